/*
 * Runs one runnable on a Handler after a fixed delay. Each start replaces any runnable still
 * pending, and cancel withdraws it.
 */
package com.larvalabs.flow.util;

import android.os.Handler;

import java.util.concurrent.TimeUnit;

public class DelayedAction {
    public enum State {
        RUNNING, DONE;
    }

    private State currentState = State.DONE;
    private Handler handler = new Handler();
    private Runnable whenDoneAction;
    private long delayMillis = TimeUnit.SECONDS.toMillis(2);

    public DelayedAction(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    public void start(Runnable runWhenDone) {
        // Removing the previous runnable first ensures that only the latest one runs, and its
        // delay counts from this call.
        handler.removeCallbacks(whenDoneAction);
        this.whenDoneAction = runWhenDone;
        handler.postDelayed(runWhenDone, delayMillis);
        currentState = State.RUNNING;
    }

    public void cancel() {
        handler.removeCallbacks(this.whenDoneAction);
        whenDoneAction = null;
    }

}
