/*
 * A process-wide singleton that drives a repeating task through a Handler on the main looper, so
 * each CrashUpload.logService call runs on the main thread; start and cancel only add or remove
 * the one shared Runnable.
 */
package com.misarel.hei.android.observer;

import android.os.Handler;
import android.os.Looper;

import com.misarel.hei.android.crash.CrashUpload;

/**
 * Runs CrashUpload.logService every 30 s between startBgService (the game activity's resume) and
 * cancelBgService (its pause); each start begins a new 30 s period.
 */
public class TimerObserver {
    private static final long PERIOD = 30 * 1000;
    private static TimerObserver instance;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The next run is scheduled before the upload, so the runs stay 30 s apart, counted
            // from the start of each run.
            handler.postDelayed(this, PERIOD);
            CrashUpload.getInstance().logService();
        }
    };

    private TimerObserver() {
    }

    public static synchronized TimerObserver getInstance() {
        if (instance == null) {
            instance = new TimerObserver();
        }
        return instance;
    }

    public void startBgService() {
        // Removing any pending run first keeps a single chain; without it, two resumes in a row
        // would leave two interleaved 30 s chains running.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, PERIOD);
    }

    public void cancelBgService() {
        handler.removeCallbacks(runnable);
    }
}
