package com.bravenix.degung.terbaik.terlengkap;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second, e.g. to blink the time of a paused track.
 */
class Blinker
{
    private static final long INTERVAL_MILLISECS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable()
    {
        @Override
        public void run()
        {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLISECS);
        }
    };

    Blinker(Runnable tick)
    {
        this.tick = tick;
    }

    /**
     * Starts the ticks; a second call while they run changes nothing.
     */
    void start()
    {
        if (!running)
        {
            running = true;
            handler.postDelayed(loop, INTERVAL_MILLISECS);
        }
    }

    void stop()
    {
        running = false;
        handler.removeCallbacks(loop);
    }
}
