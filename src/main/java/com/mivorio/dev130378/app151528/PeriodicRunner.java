/*
 * Runs an action over and over on a Handler, waiting intervalMs between runs. start() posts the
 * first tick one interval later, not at once. Each tick runs the action and reposts itself while
 * running is true, and stop() removes any pending tick. Calling stop() inside the action prevents
 * the repost, since running is checked after the action returns.
 */
package com.mivorio.dev130378.app151528;

import android.os.Handler;

/**
 * A simple class to call a passed-in action on specific intervals.
 */
public final class PeriodicRunner {
    int intervalMs = 500;
    private boolean running;
    Handler handler;
    Runnable tick;
    Runnable action;

    public PeriodicRunner(Runnable action) {
        this.action = action;

        tick = new Runnable() {
            @Override
            public void run() {
                if (PeriodicRunner.this.action == null)
                    return;

                PeriodicRunner.this.action.run();
                if (running)
                    handler.postDelayed(tick, intervalMs);
            }
        };

        // Bound to the constructing thread's Looper, so ticks run on that thread and the
        // constructor needs a thread with one.
        handler = new Handler();
    }

    public void start() {
        if (running)
            return;

        handler.postDelayed(tick, intervalMs);
        running = true;
    }

    public void stop() {
        handler.removeCallbacks(tick);
        running = false;
    }
}
