/*
 * Checks the push path from end to end. The Firebase token is stored in HeSharedPreferences at
 * start, and a pushed message becomes a notification on channel 53 with one MyWorker run. The
 * notification's extras are handed back to the game as JSON in onNotificationResult, either after
 * a tap in a running app or, on a cold start, once setGameUserIdForGSP is called.
 * SwitchOffApplication repeats this with notification_switch set to false to show that none of it
 * happens. Host.settle moves time on between the steps.
 */
package com.misarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.misarel.cupid.gp.CupidMainApplication;
import com.misarel.hei.android.utils.HeSharedPreferences;
import com.misarel.hei.android.utils.PropertiesUtils;
import com.misarel.hei.common.SdkClient;
import com.misarel.hei.push.MyFirebaseMessagingService;
import com.misarel.hei.push.MyWorker;
import com.misarel.host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Properties;

/** Push token, notification, and the tap back into the game. */
public class PushTest extends AppCase {

    /** The shipped app with notification_switch=false in the basic config it reads. */
    public static class SwitchOffApplication extends CupidMainApplication {
        /**
         * Loads the basic config, then overwrites notification_switch in the private basicConfig
         * through reflection, so the switch is already false when super.onCreate runs. Any
         * reflection failure becomes an IllegalStateException, so the test errors out instead of
         * running with the switch on.
         */
        @Override
        public void onCreate() {
            try {
                PropertiesUtils config = PropertiesUtils.getInstance();
                // Makes basicConfig load from the assets before the field is read below; the
                // returned value is not needed.
                config.getBasicConfigValueFromAssets(this, "notification_switch");
                Field loaded = PropertiesUtils.class.getDeclaredField("basicConfig");
                loaded.setAccessible(true);
                ((Properties) loaded.get(config)).setProperty("notification_switch", "false");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    /**
     * All posted notifications, taken from the shadow of the notification manager; the tests read
     * the first one.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The launcher started from a notification's intent, then the game activity the splash starts. */
    private void coldStartFromNotification() throws Exception {
        // The package's launch intent carries the extras a notification would add. After the
        // splash's 1500 ms delay, the game activity is started from the intent the splash
        // recorded.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName())
                .putExtra("messageId", "m1").putExtra("he-tag", "t1").putExtra("reward", "gold");
        Activity splash = Host.start(launch).get();
        Host.settle(1500);
        Host.start(shadowOf(splash).getNextStartedActivity());
        // Setting the game user id is the point at which the cold start's extras are handed to the
        // game; the callers check that.
        SdkClient.setGameUserIdForGSP("u1", "s1");
        Host.settle(600);
    }

    @Test
    public void tokenIsKeptAtStartAndReplacedWhenRefreshed() throws Exception {
        // The token Firebase holds must already be stored at start, before any refresh happens.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, HeSharedPreferences.getString(host.app, "notification_token"));
        // Builds and creates the messaging service directly, so onNewToken runs as it would on a
        // token refresh.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("tok-2");
        assertEquals("tok-2", HeSharedPreferences.getString(host.app, "notification_token"));
    }

    @Test
    public void messagePostsANotificationSchedulesTheWorkerAndItsTapReachesTheGame() throws Exception {
        host.push("{\"he-tag\":\"t1\",\"reward\":\"gold\"}", "Daily gift", "Come back for gold");
        Host.settle(300);
        Notification n = notifications().get(0);
        assertEquals("53", n.getChannelId());
        assertEquals("Daily gift", shadowOf(n).getContentTitle());
        assertEquals("Come back for gold", shadowOf(n).getContentText());
        Bundle extras = shadowOf(n.contentIntent).getSavedIntent().getExtras();
        assertEquals("Daily gift", extras.getString("title"));
        assertEquals("Come back for gold", extras.getString("content"));
        assertEquals("gold", extras.getString("reward"));
        assertNotNull(extras.getString("messageId"));
        // The worker is looked up by its class name used as a tag. There must be exactly one run,
        // and it must have succeeded.
        List<WorkInfo> work = WorkManager.getInstance(host.app).getWorkInfosByTag(MyWorker.class.getName()).get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.SUCCEEDED, work.get(0).getState());

        host.tap();
        Host.settle(400);
        // Checking at 400 ms and again at 600 ms after the tap brackets the 500 ms named in the
        // message.
        assertNull("the game is told 500 ms after the tap", lastCall("onNotificationResult"));
        Host.settle(200);
        String call = lastCall("onNotificationResult");
        // The JSON is cut from the first '{' to the last '}' of the recorded call text.
        JSONObject back = new JSONObject(call.substring(call.indexOf('{'), call.lastIndexOf('}') + 1));
        assertEquals("gold", back.getString("reward"));
        assertEquals("t1", back.getString("he-tag"));
        assertEquals("Daily gift", back.getString("title"));
    }

    @Test
    public void coldStartFromANotificationHandsItsExtrasOverAtSetGameUserId() throws Exception {
        coldStartFromNotification();
        String call = lastCall("onNotificationResult");
        assertNotNull(call);
        assertEquals("gold", new JSONObject(call.substring(call.indexOf('{'), call.lastIndexOf('}') + 1)).getString("reward"));
    }

    @Test
    @Config(application = SwitchOffApplication.class)
    public void switchOffRegistersNothingAndHandsNothingToTheGame() throws Exception {
        // With the switch off, no token is stored at start.
        assertNull(HeSharedPreferences.getString(host.app, "notification_token"));
        host.push("{\"he-tag\":\"t1\",\"reward\":\"gold\"}", "Daily gift", "Come back for gold");
        host.tap();
        Host.settle(600);
        // A tap and a cold start are both tried before the single check that nothing reached the
        // game.
        coldStartFromNotification();
        assertNull(lastCall("onNotificationResult"));
    }
}
