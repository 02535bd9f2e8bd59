package com.telmelio.util;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Posts a runnable to the handler at most once until off() re-arms it. singleInvoke may be called
 * from any thread.
 */
public class SingleInvoker {

    private final Handler handler;
    private final AtomicBoolean invoked = new AtomicBoolean(false);

    public SingleInvoker(Handler handler) {
        this.handler = handler;
    }

    public void singleInvoke(Runnable runnable) {
        if (invoked.compareAndSet(false, true)) {
            handler.post(runnable);
        }
    }

    public void off() {
        invoked.set(false);
    }

    public boolean isInvoked() {
        return invoked.get();
    }
}
