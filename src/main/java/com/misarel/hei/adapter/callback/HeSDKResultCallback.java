package com.misarel.hei.adapter.callback;

import com.misarel.hei.adapter.constants.ResultCode;

/**
 * Result of a channel registration, e.g. the push token.
 */
public interface HeSDKResultCallback {

    void onResult(ResultCode resultCode, String msg);
}
