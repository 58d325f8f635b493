/*
 * Keeps one shared instance holding the app's Context, and posts Runnables to the main looper
 * either at once or after a delay, so they run later on the main thread.
 */
package com.lannolor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Holds the app's context and posts work to the main (UI) looper.
 */
public class DCIShared {
    private static final DCIShared instance = new DCIShared();
    public Context context;

    public static DCIShared shared() {
        return instance;
    }

    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void performAfterDelay(Runnable runnable, double seconds) {
        // Seconds become whole milliseconds by truncation: 1.5009 gives 1500.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, (long) (seconds * 1000));
    }
}
