/*
 * Repeats a caller's step on the main thread every 500 ms between start and stop. The tick runs
 * the step and then posts itself again. start posts the first tick only after one interval, and
 * its running guard keeps repeated starts from chaining extra ticks.
 */
package com.mivorio.dev616728.app618328;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step every half second from start until stop, on the main thread.
 */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            step.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable step) {
        this.step = step;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        // Removing the posted tick breaks the self-reposting chain; a later start begins a new
        // one.
        running = false;
        handler.removeCallbacks(tick);
    }
}
