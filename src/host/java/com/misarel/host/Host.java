package com.misarel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.misarel.hei.push.MyFirebaseMessagingService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The Android host's and the player's part under Robolectric: starts the app as a device does
 * and answers what a device, Google Play services, FCM or the player would answer.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public Activity splash;
    public ActivityController<? extends Activity> game;

    /** Launches the manifest's launcher activity on a device that is online, as the system keeps it. */
    public Host boot() throws Exception {
        System.out.println("application: " + app.getClass().getName());
        network(true);
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle(200);
        return this;
    }

    /**
     * Starts the intent's activity, lets the splash run, then starts what it asked for; the game,
     * once running (singleTask), gets that as a new intent instead.
     */
    private void launch(Intent intent) throws Exception {
        ActivityController<? extends Activity> launcher = start(intent);
        splash = launcher.get();
        settle(1500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next != null) {
            launcher.pause();
            if (game == null) {
                game = start(next);
            } else {
                System.out.println("activity: " + game.get().getClass().getName() + " (new intent)");
                game.newIntent(next).restart().resume();
            }
        }
        if (splash.isFinishing()) { // a device stops and destroys a finished activity once the next one shows
            launcher.stop().destroy();
        }
    }

    public static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        System.out.println("activity: " + c.get().getClass().getName());
        return c;
    }

    /** Lets real time and the main looper's clock run together, so threads and delayed posts both go on. */
    public static void settle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the pending Google sign-in screen; a null id cancels it. */
    public void signIn(String id, String token, String name) {
        ShadowActivity shadow = shadowOf(game.get());
        ShadowActivity.IntentForResult pending = shadow.getNextStartedActivityForResult();
        Intent data = id == null ? null : new Intent().putExtra("id", id).putExtra("idToken", token)
                .putExtra("displayName", name).putExtra("email", name.toLowerCase() + "@example.com");
        shadow.receiveResult(pending.intent, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    /** FCM delivers a message (data JSON, optional notification title and body) to the messaging service. */
    public void push(String json, String title, String body) throws Exception {
        Bundle b = new Bundle();
        JSONObject o = new JSONObject(json);
        for (Iterator<String> k = o.keys(); k.hasNext(); ) {
            String key = k.next();
            b.putString(key, o.getString(key));
        }
        b.putString("from", "fcm-stand-in");
        b.putString("message_id", "m" + System.currentTimeMillis());
        if (title != null) {
            b.putString("title", title);
            b.putString("body", body == null ? "" : body);
        }
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(b));
    }

    /** Taps the last posted notification: the system starts its intent over the game, which stops. */
    public void tap() throws Exception {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        game.pause().stop();
        launch(shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent());
    }

    /** A view of the dialog showing, by its id name. */
    public View dialogView(String idName) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d.findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName()));
    }

    /** Answers the last permission request: grant (all, or only the named ones; the others are denied), deny, or denyForever. */
    public void answerPermissions(String how, String... only) {
        Activity activity = game.get();
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[req.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String p = req.requestedPermissions[i];
            boolean granted = how.equals("grant") && (only.length == 0 || Arrays.asList(only).contains(p));
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (granted) {
                shadowOf(app).grantPermissions(p);
            } else { // a refusal short of "don't ask again" leaves the rationale to show next time
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, !how.equals("denyForever"));
            }
        }
        // as the system delivers it: the activity's pending request ends, then the result is told
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, req.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, req.requestCode), ClassParameter.from(Intent.class, data));
    }

    /** Connectivity changes as the system reports them: the sticky broadcast a receiver also hears when it registers. */
    public void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
