/*
 * Static account entry points for the game, each a thin forward to the HeSDKAccountHelper
 * singleton. login picks between the phone-number flow and a channel login by the platform string,
 * and isLogin and getUser read the user the helper currently holds.
 */
package com.misarel.hei.android.open;

import android.app.Activity;

import com.misarel.hei.adapter.callback.ChannelSDKVerifiedCallback;
import com.misarel.hei.adapter.entity.UserInfo;
import com.misarel.hei.android.callback.HeSDKAccountListener;
import com.misarel.hei.android.helper.HeSDKAccountHelper;

/**
 * 用户中心：账号接口
 */
public class HeSDKUserCenter {

    /**
     * Login platform that opens the SDK's own phone-number login instead of a channel login.
     */
    private static final String PLATFORM_MOBILE = "mobile";

    public static void setListener(HeSDKAccountListener listener) {
        HeSDKAccountHelper.getInstance().setAccountListener(listener);
    }

    public static void login(Activity activity, String platform) {
        // Only the exact, case-sensitive string "mobile" selects the phone-number login; any other
        // value, null included, goes to the channel login with that platform.
        if (PLATFORM_MOBILE.equals(platform)) {
            HeSDKAccountHelper.getInstance().loginByPhoneNum(activity);
        } else {
            HeSDKAccountHelper.getInstance().login(activity, false, platform);
        }
    }

    public static void switchAccount(Activity activity, String platform) {
        // This calls the same helper login as a first login, with the flag set to true to mark an
        // account switch; "mobile" gets no special handling here.
        HeSDKAccountHelper.getInstance().login(activity, true, platform);
    }

    public static void logout(Activity activity) {
        HeSDKAccountHelper.getInstance().logout(activity);
    }

    public static void sumbitUserInfo(Activity activity, UserInfo userInfo) {
        HeSDKAccountHelper.getInstance().submitUser(activity, userInfo);
    }

    public static void getVerifiedInfo(Activity activity, ChannelSDKVerifiedCallback callback) {
        HeSDKAccountHelper.getInstance().getVerifiedInfo(activity, callback);
    }

    public static boolean isLogin() {
        // Reads the login flag from the user object the helper returns.
        return getUser().isLogin();
    }

    public static UserInfo getUser() {
        return HeSDKAccountHelper.getInstance().getUser();
    }
}
