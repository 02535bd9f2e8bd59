/*
 * Stand-in for the uk.co.deanwild MaterialShowcaseView library, written for this project: the
 * settings of a sequence (only the delay before each item).
 */
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {

    long delay = 0;

    public void setDelay(long delay) {
        this.delay = delay;
    }
}
