/*
 * Receives Firebase push messages and decides whether to pass their data payload on to
 * GspNotificationAgent. If this app is judged to be in the foreground and the keyguard is not in
 * restricted input mode, the method returns early and nothing is handed on. Before Lollipop the
 * check looks at the top running task. From Lollipop on, it walks the running processes and reads
 * the hidden processState field by reflection. Otherwise the sender and payload are logged and the
 * data map is forwarded.
 */
package com.misarel.gsp.android.notification.gcm;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.misarel.gsp.android.notification.GspNotificationAgent;
import com.misarel.gsp.android.utils.HeLog;

import java.lang.reflect.Field;
import java.util.List;

public class GspGcmListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // True while the keyguard restricts input. Both foreground checks return early only when
        // this is false, so a locked device still gets the message handled.
        boolean isApplockd = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE))
                .inKeyguardRestrictedInputMode();

        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.i("GcmNotification", "app is running....");
            // Only the single top task is requested. The app counts as running when that task's
            // top activity has this app's package name.
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if(tasks != null && tasks.size() > 0 && tasks.get(0).topActivity.getPackageName().equals(getApplicationInfo().packageName)){
                if(!isApplockd) {
                    Log.i("GcmNotification", "app is running, stop poll notification msg");
                    return;
                }
            }
        } else {
            Field processStateField = null;
            try {
                // If the reflective lookup fails, the field stays null. The getInt call below then
                // throws, the exception is logged, state stays null, and that process cannot stop
                // the handling.
                processStateField = ActivityManager.RunningAppProcessInfo.class
                        .getDeclaredField("processState");
            } catch (Exception ignored) {
            }
            List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
            Log.i("GcmNotification", "appList.size=" + appList.size());
            // A process stops the handling only when it has foreground importance, its
            // processState is 2, and its process name equals this app's package name. A matching
            // process still lets the handling go on while the keyguard is active.
            for (ActivityManager.RunningAppProcessInfo app : appList) {
                Log.i("GcmNotification", "app.importance=" + app.importance);
                if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    Log.i("GcmNotification", "app.importance=" + app.importance);
                    Integer state = null;
                    try {
                        state = processStateField.getInt(app);
                    } catch (Exception e) {
                        HeLog.e("GcmNotification", e.getMessage(), e);
                    }

                    if (state != null && state == 2) {
                        if (app.processName.equals(getApplicationInfo().packageName)) {
                            if(!isApplockd) {
                                Log.i("GcmNotification", "app is running........");
                                return;
                            }
                        }
                    }
                }
            }
        }

        String from = message.getFrom();
        Log.i("GcmNotification", "From: " + from);

        if (message.getData().size() > 0) {
            Log.i("GcmNotification", "Message data payload: " + message.getData());
        }
        if (message.getNotification() != null) {
            Log.i("GcmNotification", "Message Notification Body: " + message.getNotification().getBody());
        }

        // Only the data map is forwarded. The notification body is logged above but not passed on.
        GspNotificationAgent.getInstance().handleNotification(getApplicationContext(), message.getData());
    }
}
