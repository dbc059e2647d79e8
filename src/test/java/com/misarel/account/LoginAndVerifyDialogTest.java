/*
 * Works the phone-login and real-name verification dialogs through their views, found by id with
 * host.dialogView. Typing sets a view's text, and clicking idles the main looper so the click's
 * work runs. Each test first has the server answer with an error to check invalid input and failed
 * requests, then calls standInBack before the successful cases. Results reach the game as onLogin
 * and onVerifiedResult calls, and errors also show as toasts.
 */
package com.misarel.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.misarel.AppCase;
import com.misarel.hei.android.open.HeSDKUserCenter;
import com.misarel.hei.common.SdkClient;
import com.misarel.stubs.GameServer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.Period;
import java.util.Arrays;

public class LoginAndVerifyDialogTest extends AppCase {
    /**
     * Their birth dates make the second value of the verify result 1 for ADULT_ID and 0 for
     * MINOR_ID.
     */
    private static final String ADULT_ID = "11010519491231002X";
    private static final String MINOR_ID = "110105201506010016";

    private void type(String view, String text) {
        ((TextView) host.dialogView(view)).setText(text);
    }

    private void click(String view) {
        host.dialogView(view).performClick();
        // Idling after the click lets its handlers and posted work finish before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String awaitToast() throws InterruptedException {
        // Waits until at least one toast has shown, then takes the newest one.
        await(() -> ShadowToast.shownToastCount() > 0);
        return ShadowToast.getTextOfLatestToast();
    }

    private String verify(String name, String id) throws InterruptedException {
        // Cleared so that await returns this verification's answer, not an earlier one.
        UnityPlayerActivity.CALLS.clear();
        SdkClient.getVerifiedInfo();
        type("he_verify_et_name", name);
        type("he_verify_et_id", id);
        click("he_verify_btn_confirm");
        return await("onVerifiedResult");
    }

    private static int age(String id) {
        // Reads the birth date from characters 6–9 (year), 10–11 (month) and 12–13 (day). It
        // returns the whole years from that date to today, the value the SDK's age answer is
        // compared against.
        return Period.between(LocalDate.of(Integer.parseInt(id.substring(6, 10)), Integer.parseInt(id.substring(10, 12)),
                Integer.parseInt(id.substring(12, 14))), LocalDate.now()).getYears();
    }

    @Test
    public void phoneLoginDialog() throws Exception {
        SdkClient.login("mobile");
        // Closing the dialog reports status 2 with a cancel message.
        click("he_login_btn_close");
        assertEquals("SdkCallback.onLogin(2, 登录取消, )", lastCall("onLogin"));

        SdkClient.login("mobile");
        probeAnswers("{\"code\":1003,\"message\":\"wrong verification code\"}");
        // A ten-digit number is tried first, then a confirm before any code is typed. Only the
        // later confirm with a code is expected to reach /api/login.
        type("he_login_et_num", "1380013800");
        click("he_login_tv_code");
        type("he_login_et_num", "13800138000");
        click("he_login_btn_confirm");
        type("he_login_et_code", "123456");
        click("he_login_btn_confirm");
        // The server's error appears as a toast. No new result reaches the game: the last onLogin
        // is still the earlier cancel.
        assertEquals("wrong verification code", awaitToast());
        assertEquals(Arrays.asList("/api/login"), probed);
        assertEquals("SdkCallback.onLogin(2, 登录取消, )", lastCall("onLogin"));

        standInBack();
        click("he_login_tv_code");
        // Waits for the HeSDK log line written when the code request succeeds, then types the code
        // GameServer holds for that number.
        await(() -> ShadowLog.getLogsForTag("HeSDK").stream().anyMatch(l -> l.msg.contains("获取验证码成功")));
        type("he_login_et_code", GameServer.start().getSmsCode("13800138000"));
        UnityPlayerActivity.CALLS.clear();
        click("he_login_btn_confirm");
        String call = await("onLogin");
        assertTrue(call, call.startsWith("SdkCallback.onLogin(1, , {\"heiToken\":"));
        SharedPreferences cache = host.app.getSharedPreferences("sp_he_games", Context.MODE_PRIVATE);
        // The phone login is cached under the mobile channel, with a future expiry and the number
        // in the user info.
        assertTrue(cache.getLong("he_login_expireTime_mobile", 0) > System.currentTimeMillis());
        assertTrue(cache.getString("he_login_userInfo_mobile", "").contains("13800138000"));
    }

    @Test
    public void cachedPhoneLoginLogsTheUserIn() throws Exception {
        host.app.getSharedPreferences("sp_he_games", Context.MODE_PRIVATE).edit()
                .putLong("he_login_expireTime_mobile", System.currentTimeMillis() + 60000)
                .putString("he_login_userInfo_mobile", "{\"channelUid\":\"13800138000\",\"heiToken\":\"t1\"}").commit();
        SdkClient.login("mobile");
        assertTrue(await("onLogin").startsWith("SdkCallback.onLogin(1, , "));
        assertTrue(HeSDKUserCenter.isLogin());
    }

    @Test
    public void nameVerifyDialog() throws Exception {
        probeAnswers("{\"code\":1,\"message\":\"identity service busy\"}");
        SdkClient.getVerifiedInfo();
        // A name in Latin letters, then an ID with its last character changed, then the valid
        // pair. Only the last is expected to reach /api/realName.
        type("he_verify_et_name", "Zhang San");
        type("he_verify_et_id", ADULT_ID);
        click("he_verify_btn_confirm");
        type("he_verify_et_name", "张三");
        type("he_verify_et_id", ADULT_ID.replace('X', '3'));
        click("he_verify_btn_confirm");
        type("he_verify_et_id", ADULT_ID);
        click("he_verify_btn_confirm");
        // A server error answers false, 0, 0 and shows the message as a toast.
        assertEquals("SdkCallback.onVerifiedResult(false, 0, 0)", await("onVerifiedResult"));
        assertEquals("identity service busy", awaitToast());
        assertEquals(Arrays.asList("/api/realName"), probed);

        standInBack();
        // Success answers true, then 1 for the adult or 0 for the minor, then the age computed
        // from the ID.
        assertEquals("SdkCallback.onVerifiedResult(true, 1, " + age(ADULT_ID) + ")", verify("张三", ADULT_ID));
        assertEquals("SdkCallback.onVerifiedResult(true, 0, " + age(MINOR_ID) + ")", verify("李四", MINOR_ID));

        SdkClient.getVerifiedInfo();
        // Closing the dialog answers false, 0, 0.
        click("he_verify_btn_close");
        assertEquals("SdkCallback.onVerifiedResult(false, 0, 0)", lastCall("onVerifiedResult"));

        probeAnswers("{\"code\":0}"); // success without its "ret"
        assertEquals("SdkCallback.onVerifiedResult(false, 0, 0)", verify("张三", ADULT_ID));
    }
}
