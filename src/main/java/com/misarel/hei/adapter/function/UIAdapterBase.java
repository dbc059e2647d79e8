package com.misarel.hei.adapter.function;

import android.app.Activity;

import com.misarel.hei.adapter.callback.ChannelSDKCallback;

/**
 * Default UI adapter: no exit screen and no community of its own; the splash is shown from the
 * shipped assets (landscape.png / portrait.png).
 */
public class UIAdapterBase {

    public boolean hasChannelSplash() {
        return true;
    }

    public boolean hasExit() {
        return false;
    }

    /**
     * Status 1 exit, 2 stay; 0 when the channel has no exit screen.
     */
    public void exit(Activity activity, ChannelSDKCallback callback) {
        callback.onResult(0, 0, "not supported");
    }

    public boolean hasCommunity() {
        return false;
    }

    public void openCommunity(Activity activity, ChannelSDKCallback callback) {
        callback.onResult(0, 0, "not supported");
    }
}
