package com.mivorio.dev283381.app337041;

import android.os.Handler;

/** Runs a callback every half second between start and stop, e.g. to blink a view. */
public class ProgressController {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler();
    private final Runnable callback;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            callback.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public ProgressController(Runnable callback) {
        this.callback = callback;
    }

    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
