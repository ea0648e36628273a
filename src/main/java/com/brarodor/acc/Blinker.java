/*
 * Repeats a given Runnable on the main looper every 500 ms between start() and stop(); the first
 * tick comes one interval after start().
 */
package com.brarodor.acc;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms from start() until stop().
 */
public class Blinker {

    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The loop re-posts itself after each tick, so removing it in stop() ends the chain.
            handler.postDelayed(this, INTERVAL);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removing first keeps repeated start() calls from running two chains at once.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
