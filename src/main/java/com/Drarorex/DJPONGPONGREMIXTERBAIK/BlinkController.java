package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable on the main thread every BEAT_MS milliseconds between start() and stop().
 * The screens use it to blink the current time while playback is paused.
 */
public class BlinkController {
    static final long BEAT_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable beat = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, BEAT_MS);
            }
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts the beat; the first tick comes one beat later. A running beat is left as it is. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(beat, BEAT_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(beat);
    }
}
