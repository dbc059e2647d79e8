/*
 * Keeps one count of started activities across all activities: each start raises it and each stop
 * lowers it. A stop that brings the count to zero marks the app as in background until the next
 * start. Listeners sit in two lists and are called in the order they were added. The app-level
 * listeners hear onBackground before the activity listeners hear Stop, and hear onResume before
 * those hear Start.
 */
package com.misarel.gsp.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the app's activities: hands each lifecycle state to the ActivityEventListeners, and
 * tells the ApplicationEventListeners when no activity is started any more (onBackground) and when
 * one starts again after that (onResume).
 */
public class ApplicationLifeCycle implements Application.ActivityLifecycleCallbacks {

    public enum ActivityState {
        Create, Start, Resume, Pause, Stop, SaveInstanceState, Destroy
    }

    public interface ActivityEventListener {
        void onStateChanged(Activity activity, ActivityState state, Bundle savedInstanceState);
    }

    public interface ApplicationEventListener {
        void onBackground();

        void onResume();
    }

    /**
     * Copy-on-write lists let a listener be added while a dispatch is iterating; that dispatch
     * keeps going over the listeners it started with.
     */
    private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<ActivityEventListener>();
    private final List<ApplicationEventListener> applicationEventListeners = new CopyOnWriteArrayList<ApplicationEventListener>();
    private int startedActivities;
    /**
     * False at first, so the first activity start fires no onResume.
     */
    private boolean inBackground;

    /**
     * Counting starts at this registration, so activities started before it are not in the count.
     */
    public ApplicationLifeCycle(BasicEnvironment env) {
        env.getApplication().registerActivityLifecycleCallbacks(this);
    }

    /**
     * True when the activity is the one the launcher starts for this package.
     */
    public static boolean isLaunchActivity(Activity activity) {
        // Null when the package has no launcher entry. The match is by class name only, so any
        // instance of that class counts.
        Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        return launchIntent != null && launchIntent.getComponent() != null
                && launchIntent.getComponent().getClassName().equals(activity.getClass().getName());
    }

    public void addApplicationEventListener(ApplicationEventListener listener) {
        applicationEventListeners.add(listener);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    private void changeState(Activity activity, ActivityState state, Bundle savedInstanceState) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onStateChanged(activity, state, savedInstanceState);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        changeState(activity, ActivityState.Create, savedInstanceState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        // Only a stop that brings the count to zero sets the flag, so onResume never fires without
        // an onBackground before it.
        if (inBackground) {
            inBackground = false;
            for (ApplicationEventListener listener : applicationEventListeners) {
                listener.onResume();
            }
        }
        changeState(activity, ActivityState.Start, null);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        changeState(activity, ActivityState.Resume, null);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        changeState(activity, ActivityState.Pause, null);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Example: A starts (1), B starts (2), and A stops (1) with no event. B then stops (0) and
        // onBackground fires; the next start brings the count back to 1 and fires onResume.
        startedActivities--;
        // A rotation stops and starts the activity again at once: that is no background.
        if (startedActivities == 0 && !activity.isChangingConfigurations()) {
            inBackground = true;
            for (ApplicationEventListener listener : applicationEventListeners) {
                listener.onBackground();
            }
        }
        changeState(activity, ActivityState.Stop, null);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // The bundle being saved reaches the listeners in the savedInstanceState parameter.
        changeState(activity, ActivityState.SaveInstanceState, outState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        changeState(activity, ActivityState.Destroy, null);
    }
}
