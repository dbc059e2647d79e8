/*
 * Passes exit and community requests to the UI adapter of the channel named by HeSDKBuilder,
 * looking that adapter up once when the single instance is first created.
 */
package com.misarel.hei.android.helper;

import android.app.Activity;

import com.misarel.hei.adapter.ChannelAdapterBase;
import com.misarel.hei.adapter.ChannelAdapterFactory;
import com.misarel.hei.adapter.callback.ChannelSDKCallback;
import com.misarel.hei.adapter.function.UIAdapterBase;
import com.misarel.hei.android.HeSDKBuilder;
import com.misarel.hei.android.utils.HeLog;

public class HeSDKUIHelper {

    private static final String TAG = "[HeSDKUIHelper] ";
    private static HeSDKUIHelper instance = null;
    /**
     * Stays null for good if no adapter exists at the first getInstance, since it is never looked
     * up again; exit and openCommunity then do nothing and hasCommunity returns false.
     */
    private static ChannelAdapterBase channelAdapterBase = null;

    private HeSDKUIHelper() {
    }

    public static HeSDKUIHelper getInstance() {
        if (instance == null) {
            instance = new HeSDKUIHelper();
            String channelName = HeSDKBuilder.getInstance().getChannelName();
            channelAdapterBase = ChannelAdapterFactory.getInstance().getChannelAdapter(channelName);
        }
        return instance;
    }

    // 退出：1 成功，2 失败，0 渠道不支持退出
    public void exit(final Activity activity, final ChannelSDKCallback callback) {
        HeLog.i(TAG + " exit call ...");
        // The work runs on the activity's UI thread, so the caller's callback fires there or on
        // whatever thread the channel uses, not on the calling thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no channel adapter the caller's callback is never invoked.
                if (channelAdapterBase != null) {
                    UIAdapterBase uiAdapter = channelAdapterBase.getUIAdapter();
                    // Status 0 covers both a missing UI adapter and one that reports no exit; when
                    // exit is supported, any channel status other than 1 becomes 2, and retCode
                    // and retMsg are replaced by 0 and "".
                    if (uiAdapter != null && uiAdapter.hasExit()) {
                        uiAdapter.exit(activity, new ChannelSDKCallback() {
                            @Override
                            public void onResult(int status, int retCode, String retMsg) {
                                HeLog.i(TAG + " exit callback, status = " + status + ", errorCode = " + retCode + ", params = " + retMsg);
                                if (status == 1) {
                                    callback.onResult(1,0,"");
                                } else {
                                    callback.onResult(2,0,"");
                                }
                            }
                        });
                    } else {
                        callback.onResult(0,0,"");
                    }
                }
            }
        });
    }

    // 打开社区
    public void openCommunity(final Activity activity, final ChannelSDKCallback callback) {
        HeLog.i(TAG + " openCommunity call ...");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (channelAdapterBase != null) {
                    // The caller's callback goes straight to the channel, so it gets the channel's
                    // own status values without exit's remapping.
                    channelAdapterBase.getUIAdapter().openCommunity(activity, callback);
                }
            }
        });
    }

    // 社区
    public boolean hasCommunity() {
        HeLog.i(TAG + " hasCommunity call ...");
        if (channelAdapterBase != null) {
            return channelAdapterBase.getUIAdapter().hasCommunity();
        }
        return false;
    }
}
