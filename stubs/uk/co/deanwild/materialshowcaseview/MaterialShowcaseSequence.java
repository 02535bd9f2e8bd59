/*
 * Stand-in for the uk.co.deanwild MaterialShowcaseView library, written for this project: shows
 * its items one at a time, each after the configured delay. A sequence with an id is shown only
 * once, remembered in SharedPreferences; one without an id shows every time.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {

    private static final String PREFS_NAME = "material_showcaseview_prefs";

    private final Activity activity;
    private final String sequenceId;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ShowcaseConfig config = new ShowcaseConfig();

    public MaterialShowcaseSequence(Activity activity) {
        this(activity, null);
    }

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView item) {
        items.add(item);
        return this;
    }

    public void start() {
        if (sequenceId != null) {
            SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs.getBoolean(sequenceId, false)) {
                return;
            }
            prefs.edit().putBoolean(sequenceId, true).apply();
        }

        showItem(0);
    }

    /**
     * Shows the item at index after the delay; its dismissal shows the next one.
     */
    private void showItem(final int index) {
        if (index >= items.size()) {
            return;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                items.get(index).show(activity, new Runnable() {
                    @Override
                    public void run() {
                        showItem(index + 1);
                    }
                });
            }
        }, config.delay);
    }
}
