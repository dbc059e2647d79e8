package com.misarel.hei.adapter.callback;

import com.misarel.hei.adapter.entity.PaymentInfo;

import java.util.List;

/**
 * Products or purchases answered by the channel store: resultCode 1 success, 0 failure.
 */
public interface ChannelSDKRequestProductCallback {

    void onResult(int resultCode, List<PaymentInfo> products);
}
