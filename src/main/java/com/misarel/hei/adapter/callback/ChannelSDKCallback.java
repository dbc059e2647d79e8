package com.misarel.hei.adapter.callback;

/**
 * Result of a channel call: status 1 success, 2 cancel, 0 failure (or not supported).
 */
public interface ChannelSDKCallback {

    void onResult(int status, int code, String msg);
}
