package com.misarel.gsp.android;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a repeating task on a Timer. A TimerTask cannot be scheduled twice, so each schdule takes a
 * fresh one from the factory; cancel stops it until the next schdule.
 */
public class AppTaskManager {

    public interface TaskFactory {
        TimerTask createTask();
    }

    private final Timer timer;
    private final TaskFactory factory;
    private final long delay;
    private final long period;
    private final boolean fixedRate;
    private TimerTask task;

    /**
     * With fixedRate the runs keep to the period (Timer.scheduleAtFixedRate); otherwise each run
     * waits the period after the previous one (Timer.schedule).
     */
    public AppTaskManager(Timer timer, TaskFactory factory, long delay, long period, boolean fixedRate) {
        this.timer = timer;
        this.factory = factory;
        this.delay = delay;
        this.period = period;
        this.fixedRate = fixedRate;
    }

    /**
     * Does nothing while a task is already scheduled.
     */
    public synchronized void schdule() {
        if (task != null) {
            return;
        }
        task = factory.createTask();
        if (fixedRate) {
            timer.scheduleAtFixedRate(task, delay, period);
        } else {
            timer.schedule(task, delay, period);
        }
    }

    public synchronized void cancel() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }
}
