package com.misarel.hei.adapter.callback;

/**
 * Result of a channel login. onFailed with code 1 means the user cancelled.
 */
public interface ChannelSDKLoginCallback {

    void onLogin(String token, String uid, String extra);

    void onFailed(int code, String msg);
}
