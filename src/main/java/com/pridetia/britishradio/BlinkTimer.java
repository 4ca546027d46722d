package com.pridetia.britishradio;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread twice a second from start() until stop(). The screens give it a
 * task that flips the time view's visibility, so the time blinks while playback is paused.
 */
public class BlinkTimer {
    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposts itself after each run, so the task keeps running on the main looper until
            // stop() removes the pending tick.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts the ticks; a timer already running starts over rather than ticking twice as fast. */
    public void start() {
        handler.removeCallbacks(tick);
        // The first tick comes one interval after start(), not at once.
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
