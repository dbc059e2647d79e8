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
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.misarel.AppTestRunner;
import com.misarel.cupid.core.Core;
import com.misarel.hei.common.SdkClient;
import com.misarel.hei.push.MyFirebaseMessagingService;
import com.misarel.stubs.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The Android host for a manual run: starts the app under Robolectric as a device would (the
 * manifest's application, the launcher activity, then the activity the splash starts), with the
 * game-server stand-in running, and feeds it the commands of a file (or standard input), one per
 * line. Usage: mvn -q test-compile exec:java@start -Dexec.args=commands.txt
 */
@RunWith(AppTestRunner.class)
public class Start {
    private ActivityController<?> game;

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("host.commands", args[0]);
        }
        GameServer.start();
        boolean ok = new JUnitCore().run(Start.class).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = start(launch);
        settle(1500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next != null) {
            game = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            System.out.println("activity: " + game.get().getClass().getName());
        }
        settle(500);
        String file = System.getProperty("host.commands");
        BufferedReader in = new BufferedReader(file == null ? new InputStreamReader(System.in) : new FileReader(file));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                run(line);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            settle(1000);
        }
    }

    private Activity start(Intent intent) throws Exception {
        Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        System.out.println("activity: " + a.getClass().getName());
        return a;
    }

    /** Lets real time and the main looper's clock run together, so threads and delayed posts both go on. */
    private static void settle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void run(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        String[] args = arg.isEmpty() ? new String[0] : arg.split("\\s+");
        String[] bars = arg.split("\\s*\\|\\s*", -1);
        Activity activity = game.get();
        ShadowActivity shadow = shadowOf(activity);
        switch (w[0]) {
            case "login": SdkClient.login(arg); break;
            case "switchAccount": SdkClient.switchAccount(arg); break;
            case "logout": SdkClient.logout(); break;
            case "submitRoleData": SdkClient.submitRoleData(arg); break;
            case "setGameUserIdForGSP": SdkClient.setGameUserIdForGSP(args[0], args[1]); break;
            case "callPay": SdkClient.callPay(arg); break;
            case "queryPurchaseHistory": SdkClient.queryPurchaseHistory(); break;
            case "requestAllProductInfo": SdkClient.requestAllProductInfo(); break;
            case "dc": SdkClient.dc(args[0], args.length > 1 ? arg.substring(args[0].length()).trim() : null); break;
            case "requestPermissions": SdkClient.requestPermissions(args); break;
            case "hasPermissions": System.out.println("hasPermissions -> " + SdkClient.hasPermissions(args)); break;
            case "exit": SdkClient.exit(); break;
            case "getVerifiedInfo": SdkClient.getVerifiedInfo(); break;
            case "getDcPlatform": System.out.println("getDcPlatform -> " + SdkClient.getDcPlatform()); break;
            case "gdprSetting": SdkClient.gdprSetting(); break;
            case "saveCrashInfo": SdkClient.saveCrashInfo(bars[0], bars[1], bars[2]); break;
            case "saveLogInfo": SdkClient.saveLogInfo(bars[0], bars[1], bars[2]); break;
            case "core": core(activity, args); break;
            case "signin": {
                ShadowActivity.IntentForResult pending = shadow.getNextStartedActivityForResult();
                Intent data = null;
                if (!"cancel".equals(args[0])) {
                    data = new Intent().putExtra("id", args[0]).putExtra("idToken", args[1])
                            .putExtra("displayName", args[2]).putExtra("email", args[2].toLowerCase() + "@example.com");
                }
                shadow.receiveResult(pending.intent, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
                break;
            }
            case "push": push(activity, bars); break;
            case "tap": {
                List<Notification> all = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
                Intent tapped = shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
                game.newIntent(tapped);
                break;
            }
            case "type": ((TextView) dialogView(args[0])).setText(arg.substring(args[0].length()).trim()); break;
            case "click": dialogView(args[0]).performClick(); break;
            case "grant":
            case "deny":
            case "denyForever": answerPermissions(activity, w[0], args); break;
            case "network": network(activity, "on".equals(arg)); break;
            case "wait": settle(Long.parseLong(arg)); break;
            case "back": {
                Dialog d = ShadowDialog.getLatestDialog();
                if (d != null && d.isShowing()) {
                    d.onBackPressed();
                } else {
                    activity.onBackPressed();
                }
                break;
            }
            default: System.out.println("unknown command: " + w[0]);
        }
    }

    private static void core(Activity activity, String[] args) throws Exception {
        for (Method m : Core.class.getMethods()) {
            if (m.getName().equals(args[0]) && m.getParameterCount() == args.length - 1 + (m.getParameterCount() > 0 && Context.class.isAssignableFrom(m.getParameterTypes()[0]) ? 1 : 0)) {
                Object[] call = new Object[m.getParameterCount()];
                int a = 1;
                for (int i = 0; i < call.length; i++) {
                    Class<?> t = m.getParameterTypes()[i];
                    call[i] = Context.class.isAssignableFrom(t) ? activity : t == int.class ? Integer.parseInt(args[a++]) : args[a++];
                }
                System.out.println("Core." + args[0] + " -> " + m.invoke(null, call));
                return;
            }
        }
        System.out.println("Core has no " + Arrays.toString(args));
    }

    private static void push(Activity activity, String[] bars) throws Exception {
        String json = bars[0];
        String title = null;
        if (json.indexOf('}') >= 0 && json.indexOf('}') < json.length() - 1) {
            title = json.substring(json.lastIndexOf('}') + 1).trim();
            json = json.substring(0, json.lastIndexOf('}') + 1);
        }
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
            b.putString("body", bars.length > 1 ? bars[1] : "");
        }
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(b));
    }

    private static View dialogView(String idName) {
        Dialog d = ShadowDialog.getLatestDialog();
        int id = d.getContext().getResources().getIdentifier(idName, "id", d.getContext().getPackageName());
        return d.findViewById(id);
    }

    private static void answerPermissions(Activity activity, String how, String[] only) {
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[req.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String p = req.requestedPermissions[i];
            boolean granted = how.equals("grant") && (only.length == 0 || Arrays.asList(only).contains(p));
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (granted) {
                shadowOf(activity.getApplication()).grantPermissions(p);
            } else {
                shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(p, how.equals("deny"));
            }
        }
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
    }

    private static void network(Activity activity, boolean on) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        activity.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
