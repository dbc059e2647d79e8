/*
 * Drives Google Play login through SdkClient. The silent sign-in fails, so the sign-in screen
 * waits for a result, and host.signIn answers it. The game's onLogin callback then carries the
 * user JSON, which the SDK also caches in sp_he_games with an expiry. The tests check that a live
 * cache answers without a server request and that logout clears both the cache and the Google
 * account. They also check that role data is sent only for a logged-in user with a creation time,
 * and that failures report status 0. probed is compared with the paths expected to reach the
 * server.
 */
package com.misarel.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.misarel.hei.account.AccountAdapterGooglePlay;
import com.misarel.AppCase;
import com.misarel.hei.common.SdkClient;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

public class GooglePlayLoginTest extends AppCase {
    /**
     * The role payload; tests blank roleCTime to make the submission be skipped.
     */
    private static final String ROLE = "{\"userId\":\"r1\",\"userName\":\"Ann\",\"type\":\"create\",\"roleCTime\":\"1700000000\"}";

    /**
     * The preferences file holding the login cache under he_login_expireTime_<channel> and
     * he_login_userInfo_<channel>.
     */
    private SharedPreferences cache() {
        return host.app.getSharedPreferences("sp_he_games", Context.MODE_PRIVATE);
    }

    /** The game asks for a login; the silent sign-in fails, so the sign-in screen waits for its result. */
    private void loginToSignInScreen(boolean change) {
        // Cleared so that await and lastCall see only this login's answers.
        UnityPlayerActivity.CALLS.clear();
        if (change) {
            SdkClient.switchAccount("googleplay");
        } else {
            SdkClient.login("googleplay");
        }
        // Runs the posted sign-in work; the sign-in screen must then be waiting with RC_SIGN_IN.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AccountAdapterGooglePlay.RC_SIGN_IN, shadowOf(host.game.get()).peekNextStartedActivityForResult().requestCode);
    }

    private String signedIn(String id, String name) throws Exception {
        loginToSignInScreen(false);
        // The token is 'tok-' plus the id, for example 'tok-1001' for id 1001, which is later
        // checked as channelToken.
        host.signIn(id, "tok-" + id, name);
        return await("onLogin");
    }

    /** How many role submissions reached the channel's account adapter. */
    private static long submitted() {
        shadowOf(Looper.getMainLooper()).idle();
        // Idles first so that queued submissions have logged, then counts HeSDK log lines
        // beginning with the adapter's submitUser message. The count covers the whole test so far.
        return ShadowLog.getLogsForTag("HeSDK").stream().filter(l -> l.msg.startsWith("AccountAdapterBase, submitUser")).count();
    }

    @Test
    public void loginGoesThroughSignInUserCenterAndGamesPlayer() throws Exception {
        String call = signedIn("1001", "Ann");
        assertTrue(call, call.startsWith("SdkCallback.onLogin(1, , {"));
        // Takes the user JSON from the first '{' and drops the final ')'.
        JSONObject user = new JSONObject(call.substring(call.indexOf('{'), call.length() - 1));
        assertEquals("Ann", user.getString("channelUserName"));
        assertEquals("tok-1001", user.getString("channelToken"));
        assertEquals("/images/1001/hires", user.getString("headimgurl"));
        assertTrue(user.getString("heiToken").length() > 0);
        // The cached expiry must lie in the future, and the cached user must carry the channel
        // uid.
        assertTrue(cache().getLong("he_login_expireTime_googleplay", 0) > System.currentTimeMillis());
        assertEquals("1001", new JSONObject(cache().getString("he_login_userInfo_googleplay", "{}")).getString("channelUid"));

        SdkClient.submitRoleData(ROLE);
        assertEquals(1, submitted());
    }

    @Test
    public void cachedLoginAnswersWithoutRequestUntilItExpires() throws Exception {
        String first = signedIn("1001", "Ann");
        // From here the server answers with an error, so the cached login must answer without any
        // request.
        probeAnswers("{\"code\":1002,\"message\":\"account frozen\"}");
        UnityPlayerActivity.CALLS.clear();
        SdkClient.login("googleplay");
        assertEquals(first, await("onLogin"));
        assertEquals(Collections.emptyList(), probed);

        // Moving the expiry 1 ms into the past forces a fresh request, which gets the error.
        cache().edit().putLong("he_login_expireTime_googleplay", System.currentTimeMillis() - 1).commit();
        UnityPlayerActivity.CALLS.clear();
        SdkClient.login("googleplay"); // the Google account is kept, so the silent sign-in succeeds
        assertTrue(await("onLogin").startsWith("SdkCallback.onLogin(0, account frozen, "));
        assertEquals(Arrays.asList("/api/login"), probed);
    }

    @Test
    public void aLoginCachedByAnEarlierSessionLogsOut() throws Exception {
        // A cache written as if by an earlier session, valid for 60 seconds. Login succeeds from
        // the cache alone, and logout then succeeds too.
        cache().edit().putLong("he_login_expireTime_googleplay", System.currentTimeMillis() + 60000)
                .putString("he_login_userInfo_googleplay", "{\"channelUid\":\"1001\",\"heiToken\":\"t1\"}").commit();
        SdkClient.login("googleplay");
        assertTrue(await("onLogin").startsWith("SdkCallback.onLogin(1, , "));
        SdkClient.logout();
        assertEquals("SdkCallback.onLogout(1)", await("onLogout"));
    }

    @Test
    public void logoutSwitchAccountAndRoleDataNeedALoggedInUser() throws Exception {
        SdkClient.logout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SdkCallback.onLogout(0)", lastCall("onLogout"));
        SdkClient.submitRoleData(ROLE);
        assertEquals(0, submitted());

        signedIn("1001", "Ann");
        // An empty roleCTime skips the submission even while logged in.
        SdkClient.submitRoleData(ROLE.replace("1700000000", ""));
        assertEquals(0, submitted());

        SdkClient.logout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SdkCallback.onLogout(1)", lastCall("onLogout"));
        // Logout sets the expiry to 0 and the user info to an empty string instead of removing
        // them, and signs out of Google.
        assertEquals(0, cache().getLong("he_login_expireTime_googleplay", -1));
        assertEquals("", cache().getString("he_login_userInfo_googleplay", null));
        assertNull(GoogleSignIn.getLastSignedInAccount(host.app));

        // switchAccount goes through the same sign-in screen but answers through onSwitchAccount.
        loginToSignInScreen(true);
        host.signIn("1002", "tok-1002", "Bob");
        String call = await("onSwitchAccount");
        assertTrue(call, call.startsWith("SdkCallback.onSwitchAccount(1, , {") && call.contains("\"channelUserName\":\"Bob\""));
    }

    @Test
    public void failedLoginsEndInStatusZero() throws Exception {
        // An unknown channel fails at once with status 0 and a configuration message.
        SdkClient.login("nosuch");
        assertEquals("SdkCallback.onLogin(0, 未找到到登陆接口，请检查配置信息, )", lastCall("onLogin"));

        loginToSignInScreen(false);
        // A sign-in that returns no account ends in status 0.
        host.signIn(null, null, null);
        assertTrue(await("onLogin").startsWith("SdkCallback.onLogin(0, , "));

        probeAnswers("{\"code\":1002,\"message\":\"account frozen\"}");
        assertTrue(signedIn("1001", "Ann").startsWith("SdkCallback.onLogin(0, account frozen, "));
        assertEquals(Arrays.asList("/api/login"), probed);
    }
}
