package com.misarel.hei.adapter.callback;

import com.misarel.hei.adapter.entity.UserInfo;

/**
 * The user completed with the channel's own player details.
 */
public interface ChannelSDKUserDetialCallback {

    void onSuccess(UserInfo userInfo);

    void onFailed(String msg);
}
