/*
 * Repeats an action on the main thread: the runnable runs the action and then reposts itself, so
 * it keeps going until the owner removes it from the handler.
 */
package com.telsafen.babbalrai;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every intervalMillis on the main thread until blinkRunnable's callbacks are
 * removed from handler. The owner posts blinkRunnable and keeps scheduled up to date.
 */
public class ProgressBlinker {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final int intervalMillis = 500;
    public boolean scheduled;
    public final Runnable blinkRunnable;

    public ProgressBlinker(final Runnable action) {
        blinkRunnable = new Runnable() {

            @Override
            public void run() {
                action.run();
                // Posting after the action puts 500 ms between the end of one run and the start of
                // the next; nothing here posts the first run.
                handler.postDelayed(this, intervalMillis);
            }
        };
    }
}
