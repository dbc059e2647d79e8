/*
 * Replays a script against the app. main stores the command file's name and starts GameServer
 * before JUnit runs the test, which boots the app through Host. The first word of each line picks
 * either an SdkClient call, made as the game would make it, or a Host action that plays the
 * device, FCM or the player. A one-second settle after each command lets its posted and threaded
 * work go on before the next command.
 */
package com.misarel.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.misarel.AppTestRunner;
import com.misarel.cupid.core.Core;
import com.misarel.hei.common.SdkClient;
import com.misarel.stubs.GameServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * The start: the app under Robolectric with the game-server stand-in running, fed the commands of a
 * file (or standard input), one per line. Usage: mvn -q test-compile exec:java@start -Dexec.args=FILE
 */
@RunWith(AppTestRunner.class)
public class Start {

    /**
     * JUnit builds the test itself and passes it no arguments, so the file name travels as a
     * system property.
     */
    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("host.commands", args[0]);
        }
        GameServer.start();
        Result result = new JUnitCore().run(Start.class);
        // JUnit keeps failures to itself, so their traces are printed here; the exit status is 1
        // when any test failed.
        result.getFailures().forEach(f -> System.err.print(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String file = System.getProperty("host.commands");
        BufferedReader in = new BufferedReader(file == null ? new InputStreamReader(System.in) : new FileReader(file));
        Host host = new Host().boot();
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped, with no echo and no settle.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                run(host, line);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            Host.settle(1000);
        }
    }

    private static void run(Host host, String line) throws Exception {
        // args splits the text after the command word on whitespace, and bars splits it on |,
        // keeping trailing empty fields. rest is that text without its first word, or null when it
        // has only one word. For 'dc login a=1 b=2', args[0] is login and rest is 'a=1 b=2';
        // 'saveLogInfo x | y |' gives bars [x, y, ''].
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        String[] args = arg.isEmpty() ? new String[0] : arg.split("\\s+");
        String[] bars = arg.split("\\s*\\|\\s*", -1);
        String rest = args.length > 1 ? arg.substring(args[0].length()).trim() : null;
        switch (w[0]) {
            case "login": SdkClient.login(arg); break;
            case "switchAccount": SdkClient.switchAccount(arg); break;
            case "logout": SdkClient.logout(); break;
            case "submitRoleData": SdkClient.submitRoleData(arg); break;
            case "setGameUserIdForGSP": SdkClient.setGameUserIdForGSP(args[0], args[1]); break;
            case "callPay": SdkClient.callPay(arg); break;
            case "queryPurchaseHistory": SdkClient.queryPurchaseHistory(); break;
            case "requestAllProductInfo": SdkClient.requestAllProductInfo(); break;
            case "dc": SdkClient.dc(args[0], rest); break;
            case "requestPermissions": SdkClient.requestPermissions(args); break;
            case "hasPermissions": System.out.println("hasPermissions -> " + SdkClient.hasPermissions(args)); break;
            case "exit": SdkClient.exit(); break;
            case "getVerifiedInfo": SdkClient.getVerifiedInfo(); break;
            case "getDcPlatform": System.out.println("getDcPlatform -> " + SdkClient.getDcPlatform()); break;
            case "gdprSetting": SdkClient.gdprSetting(); break;
            case "saveCrashInfo": SdkClient.saveCrashInfo(bars[0], bars[1], bars[2]); break;
            case "saveLogInfo": SdkClient.saveLogInfo(bars[0], bars[1], bars[2]); break;
            case "core": core(host.game.get(), args); break;
            // The word cancel makes the id null, which cancels the sign-in.
            case "signin": host.signIn("cancel".equals(args[0]) ? null : args[0], args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null); break;
            case "push": {
                // The data JSON ends at the last }, and any text after it is 'title | body', split
                // at the first |. 'push {"k":"v"} Hi | there' gives title Hi and body there;
                // nothing after the } means no title.
                int end = arg.lastIndexOf('}') + 1;
                String[] note = end < arg.length() ? arg.substring(end).split("\\s*\\|\\s*", 2) : null;
                host.push(arg.substring(0, end), note == null ? null : note[0].trim(), note == null || note.length < 2 ? null : note[1]);
                break;
            }
            case "tap": host.tap(); break;
            // An id alone clears the field, because rest is then null.
            case "type": ((TextView) host.dialogView(args[0])).setText(rest == null ? "" : rest); break;
            case "click": host.dialogView(args[0]).performClick(); break;
            case "grant":
            case "deny":
            // The command word is passed as the answer. Permission names after it limit a grant to
            // those permissions; with no names, every requested permission is granted.
            case "denyForever": host.answerPermissions(w[0], args); break;
            case "network": host.network("on".equals(arg)); break;
            case "wait": Host.settle(Long.parseLong(arg)); break;
            case "back": {
                Dialog d = ShadowDialog.getLatestDialog();
                if (d != null && d.isShowing()) {
                    d.onBackPressed();
                } else {
                    host.game.get().onBackPressed();
                }
                break;
            }
            default: System.out.println("unknown command: " + w[0]);
        }
    }

    /** Calls the public static method of Core with that name; a Context parameter gets the game activity. */
    private static void core(Activity activity, String[] args) throws Exception {
        // Takes the first public method with that name whose count of non-Context parameters
        // equals the number of arguments. Among overloads that match this way, the pick follows
        // the order of getMethods, which Java leaves unspecified.
        for (Method m : Core.class.getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            long given = Arrays.stream(types).filter(t -> !Context.class.isAssignableFrom(t)).count();
            if (m.getName().equals(args[0]) && given == args.length - 1) {
                Object[] call = new Object[types.length];
                for (int i = 0, a = 1; i < types.length; i++) {
                    // A Context parameter takes the activity and uses up no argument; an int is
                    // parsed, and any other type gets the string. 'core foo 3 x' calls
                    // foo(Context, int, String) as foo(activity, 3, "x").
                    call[i] = Context.class.isAssignableFrom(types[i]) ? activity : types[i] == int.class ? Integer.parseInt(args[a++]) : args[a++];
                }
                System.out.println("Core." + args[0] + " -> " + m.invoke(null, call));
                return;
            }
        }
        System.out.println("Core has no " + Arrays.toString(args));
    }
}
