package com.galrivio.saudshuraim;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a fixed interval between start() and stop(), for example to
 * blink a time display while playback is paused.
 */
final class PeriodicRunner {
    static final long DEFAULT_INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final long intervalMillis;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, intervalMillis);
            }
        }
    };

    PeriodicRunner(Runnable task) {
        this.task = task;
        this.intervalMillis = DEFAULT_INTERVAL_MILLIS;
    }

    void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
