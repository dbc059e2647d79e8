package com.misarel.hei.android.callback;

public interface HeSDKNotifyListener {

    /**
     * 推送透传内容回调
     *
     * @param extra the message data as JSON
     */
    void onMessageReceived(String extra);
}
