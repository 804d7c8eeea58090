/*
 * Drives a repeating tick on the main looper every 500 ms. start schedules the loop once; each run
 * calls the tick and reschedules itself until stop removes it.
 */
package com.mivorio.dev455241.app414934;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start and stop. */
class BlinkController
{
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable()
    {
        @Override
        public void run()
        {
            tick.run();
            // Reschedules after the tick, so a slow tick pushes later ticks back instead of
            // overlapping them.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkController(Runnable tick)
    {
        this.tick = tick;
    }

    void start()
    {
        // Repeated starts are ignored, so only one loop is ever pending.
        if (!running)
        {
            running = true;
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    void stop()
    {
        running = false;
        handler.removeCallbacks(loop);
    }
}
