/*
 * Receives Firebase Cloud Messaging messages and token refreshes for the app. A data payload
 * enqueues one MyWorker job, and a notification payload is shown as a system notification. Tapping
 * that notification opens the app's launcher activity with the message id, title, body and every
 * data entry as string extras. Each message's data map is also forwarded to
 * PushAdapterGooglePlay.callback, a static field shared with the adapter. New tokens are only
 * stored in shared preferences under "notification_token".
 */
package com.misarel.hei.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.misarel.hei.android.utils.HeLog;
import com.misarel.hei.android.utils.HeSharedPreferences;

import java.util.Map;
import java.util.UUID;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        HeLog.d(TAG + "From: " + remoteMessage.getFrom());
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            HeLog.d(TAG + "Message data payload: " + remoteMessage.getData());
            scheduleJob();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            HeLog.d(TAG + "onMessageReceived getBody: " + remoteMessage.getNotification().getBody());
            sendNotification(remoteMessage);
        }

        // 通知上层消息已到达
        if (PushAdapterGooglePlay.callback != null) {
            PushAdapterGooglePlay.callback.onNotificationMessageArrived(remoteMessage.getData());
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();

        // Only logs; no resync is carried out in this method.
        HeLog.e("当应用实例收到此回调时，应该执行一次与应用服务器的完全同步");
    }

    /**
     * Called when the FCM token is refreshed.
     */
    @Override
    public void onNewToken(String token) {
        HeLog.d(TAG + "  Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    /**
     * Schedule a job using WorkManager.
     */
    private void scheduleJob() {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MyWorker.class)
                .build();
        // Each data message enqueues a new, independent one-time request, so several quick
        // messages give several MyWorker runs.
        WorkManager.getInstance().beginWith(work).enqueue();
    }

    /**
     * Handle the message right away.
     */
    private void handleNow() {
        HeLog.d(TAG + "Short lived task is done.");
    }

    /**
     * Store the token in the local preferences.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // The token is written to local preferences only; nothing is sent over the network here.
        HeSharedPreferences.put(this, "notification_token", token);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param remoteMessage FCM message body received.
     */
    private void sendNotification(RemoteMessage remoteMessage) {
        String messageBody = remoteMessage.getNotification().getBody();
        String messageTitle = remoteMessage.getNotification().getTitle();
        String messageId = remoteMessage.getMessageId();
        Map<String, String> extraMap = remoteMessage.getData();

        // This needs the package to declare a launcher activity, because the next line uses the
        // returned intent directly.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getApplicationInfo().packageName);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle bundle = new Bundle();
        bundle.putString("messageId", messageId);
        bundle.putString("title", messageTitle);
        bundle.putString("content", messageBody);
        // Data entries are added after the fixed keys, so a data key named "title", "content" or
        // "messageId" overwrites the notification's own value in the extras.
        if (extraMap != null && extraMap.size() != 0){
            for(Map.Entry<String, String> entry : extraMap.entrySet()){
                bundle.putString(entry.getKey(), entry.getValue());
                HeLog.d(TAG + " sendNotification Key = " + entry.getKey() + ", Value = " + entry.getValue());
            }
        }
        intent.putExtras(bundle);

        // A random request code keeps each PendingIntent distinct, so FLAG_UPDATE_CURRENT does not
        // replace the extras of an earlier notification's intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, UUID.randomUUID().hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        int icon = getApplicationInfo().icon;

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "53")
                        .setSmallIcon(icon)
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("53",
                    "GooglePlay",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }

}
