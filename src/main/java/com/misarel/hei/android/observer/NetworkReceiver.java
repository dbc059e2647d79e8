/*
 * Turns system connectivity broadcasts into two callbacks. The constructor registers the receiver
 * on the given activity, onReceive asks ConnectivityManager for the active network on each
 * broadcast, and unRegister detaches it from that same activity.
 */
package com.misarel.hei.android.observer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.misarel.hei.android.utils.HeLog;

/**
 * Registered on the activity from construction to unRegister; each connectivity change reports
 * onAvailable when the active network is connected and onLost otherwise.
 */
public class NetworkReceiver extends BroadcastReceiver {
    private static final String TAG = "[NetworkReceiver] ";
    private final NetworkCallback callback;

    public interface NetworkCallback {
        void onAvailable();

        void onLost();
    }

    public NetworkReceiver(Activity activity, NetworkCallback callback) {
        this.callback = callback;
        // Registration happens inside the constructor, so creating the object is enough to start
        // receiving; the same activity must later be passed to unRegister.
        activity.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unRegister(Activity activity) {
        try {
            activity.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            HeLog.e(TAG, "unRegister failed", e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means there is no active network, which is reported as onLost.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            callback.onAvailable();
        } else {
            callback.onLost();
        }
    }
}
