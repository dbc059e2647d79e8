package com.misarel.hei.adapter.callback;

import java.util.Map;

/**
 * Push messages received by the channel, with their data as extras.
 */
public interface ChannelSDKPushCallback {

    void onNotificationMessageArrived(Map<String, String> extras);

    void onNotificationMessageClicked(Map<String, String> extras);
}
