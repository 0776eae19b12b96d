package com.elnonex.monkey.androapp2020;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step every intervalMillis on the main thread. The owner starts it by posting
 * runnable and setting running; runnable runs the step and posts itself again while running.
 */
public class Blinker {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable runnable;
    public final long intervalMillis;
    public boolean running;

    public Blinker(final Runnable step) {
        this.intervalMillis = 500;
        this.runnable = new Runnable() {
            public void run() {
                if (running) {
                    step.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
