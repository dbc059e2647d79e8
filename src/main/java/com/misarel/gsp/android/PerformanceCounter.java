package com.misarel.gsp.android;

import android.os.SystemClock;

import com.misarel.hei.android.utils.HeLog;

/**
 * Writes named time marks to the log: time since the first mark and since the previous one.
 */
public class PerformanceCounter {
    private static final PerformanceCounter instance = new PerformanceCounter();

    private long startTime = -1;
    private long lastTime;

    public static PerformanceCounter getInstance() {
        return instance;
    }

    public synchronized void add(String name) {
        long now = SystemClock.elapsedRealtime();
        if (startTime < 0) {
            startTime = now;
            lastTime = now;
        }
        HeLog.d("PerformanceCounter " + name + ": " + (now - startTime) + " ms since start, "
                + (now - lastTime) + " ms since last mark");
        lastTime = now;
    }
}
