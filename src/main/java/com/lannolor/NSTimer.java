package com.lannolor;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot timer on its own java.util.Timer thread; the task runs there, not on the UI thread.
 */
public class NSTimer {
    private final Timer timer = new Timer(true);

    public static NSTimer scheduledTimerWithTimeInterval(double seconds, TimerTask task) {
        NSTimer nsTimer = new NSTimer();
        nsTimer.timer.schedule(task, (long) (seconds * 1000));
        return nsTimer;
    }

    public void invalidate() {
        timer.cancel();
    }
}
