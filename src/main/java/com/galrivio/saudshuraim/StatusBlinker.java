/*
 * start posts a tick that runs the task and posts itself again every BLINK_INTERVAL_MS, and stop
 * clears the flag and removes the queued tick. running is a plain field that the tick reads on the
 * main thread, so start and stop belong on the main thread too.
 */
package com.galrivio.saudshuraim;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task at a fixed interval on the main thread between start and stop, for a status display
 * that blinks while playback is paused. The task itself decides what each tick shows.
 */
public class StatusBlinker
{
    public StatusBlinker(Runnable task)
    {
        this.task = task;
        // Bound to the main looper whichever thread builds the blinker, so the task always runs on
        // the UI thread.
        handler = new Handler(Looper.getMainLooper());

        // Runs the task and schedules the next tick until stop clears running.
        tick = new Runnable()
        {
            @Override
            public void run()
            {
                // Stops a tick that was posted again after stop, for example the repost that
                // follows a task which called stop itself.
                if (! running)
                    return;

                StatusBlinker.this.task.run();
                handler.postDelayed(this, BLINK_INTERVAL_MS);
            }
        };
    }

    /**
     * A second start while running changes nothing, so the ticks never double up.
     */
    public void start()
    {
        if (running)
            return;

        running = true;
        // The first tick runs on the looper's next pass rather than after a delay, so the display
        // changes at once.
        handler.post(tick);
    }

    /**
     * Drops the pending tick. Restoring the display is left to the caller.
     */
    public void stop()
    {
        running = false;
        // Removes only the tick queued on this handler; the flag is cleared as well, for a tick
        // already running.
        handler.removeCallbacks(tick);
    }

    /**
     * The delay between ticks, so a task that toggles visibility gives one full on-off cycle per
     * second.
     */
    private static final long BLINK_INTERVAL_MS = 500;

    private final Runnable task;
    private final Runnable tick;
    private final Handler handler;

    private boolean running;
}
