/*
 * Drives SdkClient's permission, exit and dc-platform calls in a started app and checks what
 * reaches the game through UnityPlayerActivity.CALLS, read back with lastCall.
 * permissionAnswersReachTheGame is one sequence whose steps build on each other. Each answer given
 * through host.answerPermissions is checked against the game's callback, against the next request
 * the shadow activity recorded, and against the screens started since the last look. Those screens
 * are drained by started. The other two tests each check a single answer.
 */
package com.misarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.misarel.hei.common.SdkClient;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Permission requests, exit and the dc platform answer the game. */
public class PermissionsExitTest extends AppCase {
    /**
     * Permission names are written out as plain strings, because they are passed to SdkClient and
     * compared with the shadow's recorded request lists.
     */
    private static final String CAMERA = "android.permission.CAMERA";
    private static final String AUDIO = "android.permission.RECORD_AUDIO";
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Built the way started renders an intent: the action, a space, then the data string. That
     * lets it be compared directly with started's entries.
     */
    private static final String SETTINGS = Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:com.misarel.cupid.gp";

    @Test
    public void permissionAnswersReachTheGame() throws Exception {
        ShadowActivity game = shadowOf(host.game.get());
        assertFalse(SdkClient.hasPermissions(new String[]{CAMERA}));
        SdkClient.requestPermissions(new String[]{CAMERA, AUDIO});
        // The code is kept to show that the repeated request after a denial carries a new request
        // code.
        int first = game.getLastRequestedPermission().requestCode;

        host.answerPermissions("deny"); // constantRequest asks again
        // A denial reports status 0 with an empty second argument.
        assertEquals("SdkCallback.onRequestPermissionResult(0, )", lastCall("onRequestPermissionResult"));
        ShadowActivity.PermissionsRequest again = game.getLastRequestedPermission();
        assertNotEquals(first, again.requestCode);
        assertEquals(Arrays.asList(CAMERA, AUDIO), Arrays.asList(again.requestedPermissions));
        // started also drains the queue of started screens, so the check after denyForever sees
        // only what that answer started.
        assertFalse(started(game).contains(SETTINGS));

        host.answerPermissions("denyForever"); // the app's settings screen instead of another request
        assertEquals("SdkCallback.onRequestPermissionResult(0, )", lastCall("onRequestPermissionResult"));
        assertEquals(Arrays.asList(SETTINGS), started(game));

        SdkClient.requestPermissions(new String[]{CAMERA});
        host.answerPermissions("grant");
        // A full grant reports status 1. hasPermissions needs every listed permission, so adding
        // AUDIO, which is still denied, makes it false.
        assertEquals("SdkCallback.onRequestPermissionResult(1, )", lastCall("onRequestPermissionResult"));
        assertTrue(SdkClient.hasPermissions(new String[]{CAMERA}));
        assertFalse(SdkClient.hasPermissions(new String[]{CAMERA, AUDIO}));

        UnityPlayerActivity.CALLS.clear();
        SdkClient.requestPermissions(new String[]{AUDIO, STORAGE});
        host.answerPermissions("grant", AUDIO);
        // A partial grant gives two callbacks. The first is status 0 listing the granted AUDIO,
        // the second is another status 0, and only STORAGE is asked for again.
        assertEquals(Arrays.asList("SdkCallback.onRequestPermissionResult(0, [\"" + AUDIO + "\"])",
                "SdkCallback.onRequestPermissionResult(0, )"), UnityPlayerActivity.CALLS);
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(game.getLastRequestedPermission().requestedPermissions));
        // Drains the screens started so far, so the final check sees only what the last request
        // starts.
        started(game);

        // a request while that one is pending is cancelled by the system: a denial, told once, not asked again
        UnityPlayerActivity.CALLS.clear();
        SdkClient.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"});
        assertEquals(Arrays.asList("SdkCallback.onRequestPermissionResult(0, )"), UnityPlayerActivity.CALLS);
        // The cancelled request opens no settings screen either.
        assertEquals(Arrays.asList(), started(game));
    }

    /** The screens started since the last look, each as its action and data. */
    private static List<String> started(ShadowActivity activity) {
        List<String> screens = new ArrayList<>();
        // The loop ends at the first null, once no started intent is left. Each read removes its
        // intent, so a second call returns only newer ones.
        for (Intent i; (i = activity.getNextStartedActivity()) != null; ) {
            screens.add(i.getAction() + (i.getData() == null ? "" : " " + i.getDataString()));
        }
        return screens;
    }

    @Test
    public void exitAnswersWithoutAChannelExitScreen() throws Exception {
        SdkClient.exit();
        host.settle(100);
        assertEquals("SdkCallback.onExit(0, true)", lastCall("onExit"));
    }

    @Test
    public void dcPlatformIsTheConfiguredOne() {
        assertEquals("googleplay", SdkClient.getDcPlatform());
    }
}
