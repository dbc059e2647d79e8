package com.misarel.hei.adapter.function;

import android.app.Activity;
import android.content.Context;

import com.misarel.hei.adapter.callback.ChannelSDKCallback;
import com.misarel.hei.adapter.callback.ChannelSDKLoginCallback;
import com.misarel.hei.adapter.callback.ChannelSDKUserDetialCallback;
import com.misarel.hei.adapter.callback.ChannelSDKVerifiedCallback;
import com.misarel.hei.adapter.entity.UserInfo;
import com.misarel.hei.android.utils.HeLog;

/**
 * Default account adapter. A channel without its own login answers "not supported" (status 0)
 * through the callback it gets; the channel adapters override what they support.
 */
public class AccountAdapterBase {

    protected static final String NOT_SUPPORTED = "not supported";

    public boolean isLoggin(Context context) {
        return false;
    }

    public boolean login(Activity activity, boolean isChange, String requestExtra, ChannelSDKLoginCallback callback) {
        HeLog.w("AccountAdapterBase, login " + NOT_SUPPORTED);
        callback.onFailed(0, NOT_SUPPORTED);
        return false;
    }

    public boolean logout(Activity activity, ChannelSDKCallback callback) {
        HeLog.w("AccountAdapterBase, logout " + NOT_SUPPORTED);
        callback.onResult(0, 0, NOT_SUPPORTED);
        return false;
    }

    /**
     * Whether the cached login of the user center may answer a login before its expiry.
     */
    public boolean useLoginCache() {
        return true;
    }

    public boolean needGetDetialInfo() {
        return false;
    }

    public void getUserDetialInfo(Activity activity, UserInfo user, ChannelSDKUserDetialCallback callback) {
        callback.onFailed(NOT_SUPPORTED);
    }

    /**
     * The channel's own app id, sent to the servers when not empty.
     */
    public String getChannelAppId() {
        return null;
    }

    /**
     * Role data of the logged-in user, for channels that collect it.
     */
    public void submitUser(Activity activity, UserInfo userInfo) {
        HeLog.d("AccountAdapterBase, submitUser : " + userInfo.toJson());
    }

    /**
     * Returns true when the channel verifies the user itself and answers the callback; false lets
     * the SDK show its own verification dialog.
     */
    public boolean getVerifiedInfo(Activity activity, UserInfo userInfo, ChannelSDKVerifiedCallback callback) {
        return false;
    }
}
