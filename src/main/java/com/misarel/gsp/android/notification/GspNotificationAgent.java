/*
 * Handles push notifications: it registers a Firebase-backed message provider, stores the device
 * token, and turns incoming message data into system notifications. registerGsp must be called
 * before getMessageProvider or destroy return or use a provider. handleNotification logs an
 * analytics arrival event and then builds a notification whose id comes from the numeric part of
 * the nid field.
 */
package com.misarel.gsp.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.misarel.gsp.android.GspLocalStorage;
import com.misarel.gsp.android.GspMetaInfo;
import com.misarel.gsp.android.R;
import com.misarel.gsp.android.config.GspDynamicConfigManager;
import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.notification.gcm.GcmMessageProvider;
import com.misarel.gsp.android.utils.HeLog;

import java.util.HashMap;
import java.util.Map;

public class GspNotificationAgent {

    private static GspNotificationAgent instance;

    private GSPMessageProvider messageProvider;

    public void registerGsp(final Context context) {
        Log.d("GspNotification", ">>>>>GspNotificationAgent(GspEnvironment environment) start >>>>>");
        // The provider is created before the feature flag is checked, so it exists even when
        // notifications are turned off.
        messageProvider = new GcmMessageProvider();

        String isOpen = GspDynamicConfigManager.getInstance().getAttribute("notification.is_open");
        // Registration and token retrieval happen only when the dynamic config value is "true" in
        // any letter case; any other value or null skips them.
        if (! "true".equalsIgnoreCase(isOpen)) {
            return;
        }

        try {
            messageProvider.register(context.getApplicationContext());
        } catch (GspException e) {
            // A registration failure is only logged, and the token request below still runs.
            HeLog.e("GspNotificationAgent", e.getMessage(), e);
        }

        if (messageProvider instanceof GcmMessageProvider) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                Log.i("GcmNotification", "GspNotificationAgent(), getInstanceId failed, the message : " + task.getException());
                                return;
                            }

                            // Get new Instance ID token
                            String token = task.getResult().getToken();
                            Log.i("GcmNotification", "GspNotificationAgent(), GCM Token is " + token);
                            // The token is stored only on success, so an earlier stored token is
                            // kept when a request fails or returns null.
                            if (token != null)
                                GspLocalStorage.setStringValueByKey(context.getApplicationContext(), GspLocalStorage.KEY.gcm_notification_token, token);
                        }
                    });
        }
        Log.d("GspNotification", ">>>>>GspNotificationAgent(GspEnvironment environment) end >>>>>");
    }

    /**
     * Creates the shared instance on first use.
     */
    public static GspNotificationAgent getInstance() {
        if (instance == null)
            instance = new GspNotificationAgent();

        return instance;
    }

    public GSPMessageProvider getMessageProvider() {
        return messageProvider;
    }

    public void destroy(Context context) {
        messageProvider.onDestroy(context);
    }

    public void handleNotification(Context context, Map<String, String> data) {
        String message = data.get("body");
        String campaignId = data.get("id");
        String nid = data.get("nid");
        String dcKey = data.get("src");

        //start dc hook
        if (campaignId != null && message != null && campaignId.length() > 0 && message.length() > 0){
            Log.d("GspNotification", "start dc 88 point");
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("src", dcKey);
            GspDcAgent.getInstance().dcNotification("msg_arrival", (campaignId + "_" + nid), dcKey, null);
            Log.d("GspNotification", "end dc 88 point");
        }

        generateNotification(context, message, campaignId, nid, dcKey);
    }

    /**
     * Takes the text before the first underscore, drops its first five characters and parses the
     * rest as an int. For example, "abcde42_x" gives head "abcde42" and id 42. A null nid, a head
     * of five characters or fewer, or a non-numeric rest gives null.
     */
    private static Integer parseNotificationId(String nid) {
        if (nid == null)
            return null;
        String head = nid.split("_")[0];
        if (head.length() <= 5)
            return null;
        try {
            return Integer.valueOf(head.substring(5));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void generateNotification(Context context, String message, String campaignId, String nid, String src) {
        Integer notificationId = parseNotificationId(nid);
        // Without a parsable id no notification is shown, since the id is needed for both the
        // notification and the PendingIntent.
        if (notificationId == null) {
            HeLog.e("GspNotificationAgent", "Unable to parse notification id from nid:" + nid, null);
            return;
        }
        GspMetaInfo.getAppName(context);
        int icon = GspMetaInfo.getIcon(context);
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Customise notification, when user tap the notification, call back the client activity
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getApplicationInfo().packageName);
        Bundle bundle = new Bundle();
        bundle.putString("id", campaignId);
        bundle.putString("nid", nid);
        bundle.putString("msg", message);
        bundle.putString("src", src);

        intent.putExtras(bundle);
        // Request code and notification ID come from the numeric part of nid
        int requestCode = notificationId.intValue();

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT refreshes the extras when a PendingIntent with the same request code
        // already exists.
        PendingIntent contentIntent = PendingIntent. getActivity(context, requestCode, intent, PendingIntent. FLAG_UPDATE_CURRENT);

        Notification notification = null;
        // From Jelly Bean on, the builder uses a fixed small icon and the app icon as the large
        // icon. Older versions fall back to the legacy constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int smallIconId = R.drawable.smallicon;
            notification = new Notification.Builder(context)
                    .setContentTitle(GspMetaInfo.getAppName(context))
                    .setContentText(message).setSmallIcon(smallIconId)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon))
                    .setWhen(when).setContentIntent(contentIntent).build();
        } else {
            notification = new Notification(icon, message, when);
        }

        // Default sound, vibration and lights are enabled, and the notification is removed once
        // tapped.
        notification.defaults = Notification. DEFAULT_ALL;
        notification. flags |= Notification. FLAG_AUTO_CANCEL;

        // Notifications that share a numeric id replace each other instead of stacking.
        notificationManager.notify(requestCode, notification);
    }
}
