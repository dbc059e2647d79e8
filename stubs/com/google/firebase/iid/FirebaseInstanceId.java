// Stand-in for Firebase Instance ID (firebase-iid; the push service is not rebuilt): the FCM registration
// token is made once on this device and kept in the app's SharedPreferences "stand_in_firebase_iid".
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        Context context;
        try {
            context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            context = null;
        }
        if (context == null) {
            return Tasks.forException(new IllegalStateException("No running application"));
        }
        SharedPreferences prefs = context.getSharedPreferences("stand_in_firebase_iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "").substring(0, 11) + ":APA91b"
                    + UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        final String kept = token;
        // Returns an already completed task holding a token made on the device. The real library
        // gets the registration token from the Firebase servers and may complete later.
        return Tasks.forResult(() -> kept);
    }
}
