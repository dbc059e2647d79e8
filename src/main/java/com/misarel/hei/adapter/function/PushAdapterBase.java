package com.misarel.hei.adapter.function;

import android.content.Context;

import com.misarel.hei.adapter.callback.ChannelSDKPushCallback;
import com.misarel.hei.adapter.callback.HeSDKResultCallback;
import com.misarel.hei.adapter.constants.ResultCode;
import com.misarel.hei.android.utils.HeLog;

import java.util.Set;

/**
 * Default push adapter. A channel without its own push answers the registration with a failure;
 * the other hooks do nothing.
 */
public class PushAdapterBase {

    public void register(Context context, HeSDKResultCallback callback) {
        HeLog.w("PushAdapterBase, register not supported");
        callback.onResult(ResultCode.Failed, null);
    }

    public void handleNotification(String data, String title, ChannelSDKPushCallback callback) {
    }

    public void setTags(Context context, Set<String> tags) {
    }

    public void setAlias(Context context, String alias) {
    }
}
