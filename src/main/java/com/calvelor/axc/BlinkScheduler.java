package com.calvelor.axc;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped.
 */
public class BlinkScheduler {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // The tick runs before the running check, so a tick that calls stop() is the last one.
            tick.run();
            if (running) {
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    /**
     * @param tick the work to repeat.
     */
    public BlinkScheduler(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking, unless already started.
     */
    public void start() {
        if (!running) {
            running = true;
            // The first tick comes after one interval, not at once.
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    /**
     * Stops ticking.
     */
    public void stop() {
        running = false;
        // Removing the pending tick keeps a quick stop and start from running two loops.
        handler.removeCallbacks(loop);
    }
}
