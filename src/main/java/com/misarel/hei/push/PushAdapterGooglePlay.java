/*
 * Connects the push layer to Firebase. register fetches the instance ID token asynchronously and
 * reports it through the given callback. handleNotification stores the upper layer's callback in a
 * static field, which MyFirebaseMessagingService reads to forward arriving messages, so it must be
 * called before arrivals can be forwarded. setTags subscribes to a Firebase topic.
 */
package com.misarel.hei.push;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.misarel.hei.adapter.callback.ChannelSDKPushCallback;
import com.misarel.hei.adapter.callback.HeSDKResultCallback;
import com.misarel.hei.adapter.constants.ResultCode;
import com.misarel.hei.adapter.function.PushAdapterBase;
import com.misarel.hei.android.utils.HeLog;

import java.util.Set;

public class PushAdapterGooglePlay extends PushAdapterBase {
    /**
     * Static, so it is shared by all adapter instances and read directly by
     * MyFirebaseMessagingService; each handleNotification call replaces it.
     */
    public static ChannelSDKPushCallback callback;
    public static HeSDKResultCallback heSDKResultCallback;

    @Override
    public void register(Context context, HeSDKResultCallback resultCallback) {
        // Stored on each call, but the completion listener below reports through the captured
        // resultCallback parameter.
        heSDKResultCallback = resultCallback;
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // When fetching the token fails, nothing is reported to resultCallback, so
                        // the caller gets no result at all.
                        if (!task.isSuccessful()) {
                            HeLog.i("PushAdaoterGooglePlay, getInstanceId failed, the message : " + task.getException());
                            return;
                        }

                        try {
                            // Get new Instance ID token
                            String token = task.getResult().getToken();
                            HeLog.i("PushAdaoterGooglePlay, FCM Token is " + token);
                            // A null token also produces no callback.
                            if (token != null) {
                                resultCallback.onResult(ResultCode.Success, token);
                            }
                        } catch (Exception e) {
                            HeLog.i("PushAdaoterGooglePlay, getInstanceId failed, the message : " + e.getMessage());
                        }
                    }
                });
    }

    @Override
    public void handleNotification(String data, String title, ChannelSDKPushCallback callback) {
        PushAdapterGooglePlay.callback = callback;
    }

    @Override
    public void setTags(Context context, Set<String> tagList) {
        // Only the first tag is subscribed.
        for (String tag : tagList) {
            FirebaseMessaging.getInstance().subscribeToTopic(tag)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                HeLog.d("PushAdapterGooglePlay subscribe Complete");
                            } else {
                                HeLog.d("PushAdapterGooglePlay subscribe failed: ret=" + task.getException().getMessage());
                            }
                        }
                    });
            // Because of this break, which tag is "first" depends on the set's iteration order, so
            // with an unordered set the subscribed topic is not predictable.
            break;
        }
    }
}
