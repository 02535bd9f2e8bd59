/*
 * Gathers Soul objects and answers chat input on their behalf by picking a random response or
 * spontaneous message from any of them. response and spontaneous take elapsed milliseconds on each
 * call. response fires only when enabled and once at least 1200 ms have built up; then it turns
 * itself off and resets its counter. Each picks its message on the calling thread and hands it to
 * its listener inside a Runnable passed to a SingleInvoker built on a main-looper Handler; that
 * Runnable calls invoker.off() when it has run. Both random pickers shuffle the shared soul list
 * in place, so its order changes between calls.
 */
package com.telmelio.lien.Model;

import android.os.Handler;
import android.os.Looper;

import com.telmelio.util.SingleInvoker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InteractionMediator {
    /**
     * Marked volatile so that a value set by setResponseEnable on another thread is seen by
     * response(). It is cleared after each response is dispatched.
     */
    private volatile boolean isResponseEnable = false;
    /**
     * Time builds up only while responses are enabled, because the disabled check returns before
     * the addition.
     */
    private long enableResponseMessageWithElapsedTime = 0;

    private List<Soul> souls = new ArrayList<>();

    private SingleInvoker invoker;

    public InteractionMediator() {
        this.invoker = new SingleInvoker(new Handler(Looper.getMainLooper()));
    }

    public void addSoul(Soul soul) {
        if (soul == null) return;

        souls.add(soul);
    }

    /**
     * Looks for a soul whose getId() equals this one's and replaces it, or appends the soul if
     * none matches. Long.equals is called on each listed soul's id, so every soul already in the
     * list needs a non-null id.
     */
    public void setOrAddSoul(Soul soul) {
        if (soul == null) return;

        // set
        int i = -1;
        for (Soul s : souls) {
            if (s.getId().equals(soul.getId())) {
                i = souls.indexOf(s);
            }
        }

        // if not set, just add
        if (i != -1) {
            souls.set(i, soul);
        } else {
            souls.add(soul);
        }
    }

    /**
     * Counts matching interactions, not souls: one soul with two interactions both triggered by
     * "hi" adds 2.
     */
    public int isMatchTrigger(String inputTrigger) {
        int count = 0;

        for (Soul soul : souls) {
            for (Interaction interaction : soul.interactions()) {
                if (interaction.isMatchTriggerWord(inputTrigger)) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Shuffling the list first makes a random soul answer first. The first non-null response wins,
     * and the result is null when none match.
     */
    public String getRandomResponse(String inputTrigger) {
        Collections.shuffle(souls);

        for (Soul soul : souls) {
            String response = soul.getRandomResponse(inputTrigger);
            if (response != null) {
                return response;
            }
        }

        return null;
    }

    public void setResponseEnable(boolean b) {
        isResponseEnable = b;
    }

    public boolean isResponseEnable() {
        return isResponseEnable;
    }

    /**
     * Example: after enabling, three calls with 500 ms bring the total to 500, 1000 and 1500, so
     * only the third call dispatches. A null word still posts a Runnable, which then only calls
     * off().
     */
    public void response(long deltaMillis, final OnResponseListener responseListener) {
        if (!isResponseEnable)
            return;

        // wait at least 1200 ms of elapsed time before responding
        enableResponseMessageWithElapsedTime += deltaMillis;
        if (enableResponseMessageWithElapsedTime < 1200L) {
            return;
        }

        final String responseWord = getRandomResponse(responseListener.getInputTrigger());
        invoker.singleInvoke(new Runnable() {
            @Override
            public void run() {
                if (responseWord != null) {
                    responseListener.onResponse(responseWord);
                }

                invoker.off();
            }
        });

        // Resetting here gives at most one response per enablement, so setResponseEnable(true) is
        // needed before the next one.
        isResponseEnable = false;
        enableResponseMessageWithElapsedTime = 0;
    }

    public String getRandomSpontaneous() {
        Collections.shuffle(souls);

        for (Soul soul : souls) {
            String spontaneous = soul.getRandomSpontaneous();
            if (spontaneous != null) {
                return spontaneous;
            }
        }

        return null;
    }

    /**
     * Timing is left entirely to the listener's isEnableSpontaneous; unlike response, there is no
     * internal flag or counter.
     */
    public void spontaneous(long deltaMillis, final OnSpontaneousListener spontaneousListener) {
        if (!spontaneousListener.isEnableSpontaneous(deltaMillis))
            return;

        final String message = getRandomSpontaneous();
        invoker.singleInvoke(new Runnable() {
            @Override
            public void run() {
                if (message != null) {
                    spontaneousListener.onSpontaneous(message);
                }

                invoker.off();
            }
        });
    }


    public interface OnResponseListener {
        String getInputTrigger();
        void onResponse(String message);
    }

    public interface OnSpontaneousListener {
        boolean isEnableSpontaneous(long deltaMillis);
        void onSpontaneous(String message);

    }
}
