package com.MinoVik.SongsAppMusics;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every 500 ms between start() and stop(), e.g. to blink a view.
 */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            action.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable action) {
        this.action = action;
    }

    /** Runs the action now and then every 500 ms; does nothing while already running. */
    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    /** Stops the repeats; a pending run is dropped. */
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
