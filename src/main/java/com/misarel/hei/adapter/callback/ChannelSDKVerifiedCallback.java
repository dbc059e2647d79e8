package com.misarel.hei.adapter.callback;

/**
 * Real-name verification result: adult is 1 for age above 17, else 0.
 */
public interface ChannelSDKVerifiedCallback {

    void onResult(boolean verified, int adult, int age);
}
