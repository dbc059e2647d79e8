package com.misarel.hei.adapter.function;

import android.app.Activity;

import com.misarel.hei.adapter.callback.ChannelSDKCallback;
import com.misarel.hei.adapter.callback.ChannelSDKRequestProductCallback;
import com.misarel.hei.adapter.entity.PaymentInfo;
import com.misarel.hei.adapter.entity.UserInfo;
import com.misarel.hei.android.utils.HeLog;

import java.util.HashMap;
import java.util.List;

/**
 * Default pay adapter. A channel without its own payment answers "not supported" (status 0)
 * through the callback it gets; the channel adapters override what they support.
 */
public class PayAdapterBase {

    protected static final String NOT_SUPPORTED = "not supported";

    public void pay(Activity activity, PaymentInfo info, UserInfo userInfo, ChannelSDKCallback callback) {
        HeLog.w("PayAdapterBase, pay " + NOT_SUPPORTED);
        callback.onResult(0, 0, NOT_SUPPORTED);
    }

    public void requestInAppProductInfo(Activity activity, List<PaymentInfo> productDataList, ChannelSDKRequestProductCallback callback) {
        callback.onResult(0, null);
    }

    public void requestSubProductInfo(Activity activity, List<PaymentInfo> productDataList, ChannelSDKRequestProductCallback callback) {
        callback.onResult(0, null);
    }

    public void queryInAPPPurchaseHistoryAsync(Activity activity, List<PaymentInfo> productDataList, ChannelSDKRequestProductCallback callback) {
        callback.onResult(0, null);
    }

    public void querySUBSPurchaseHistoryAsync(Activity activity, List<PaymentInfo> productDataList, ChannelSDKRequestProductCallback callback) {
        callback.onResult(0, null);
    }

    public void queryPurchases(Activity activity, List<PaymentInfo> productDataList, ChannelSDKRequestProductCallback callback) {
        callback.onResult(0, null);
    }

    /**
     * Whether the channel finds missed orders itself; otherwise the locally stored orders are
     * asked from the payment server.
     */
    public boolean hasQueryMissOrder() {
        return false;
    }

    /**
     * Whether a channel success is confirmed with the payment server before the game is told.
     */
    public boolean needVerifyOrderStatus() {
        return false;
    }

    /**
     * Extra parameters of the order verification.
     */
    public HashMap<String, String> getVerifyOrderExtra() {
        return null;
    }

    /**
     * Extra parameters of the order creation.
     */
    public HashMap<String, String> createOrderExtra(PaymentInfo info, UserInfo userInfo) {
        return null;
    }

    /**
     * Delivery of a confirmed purchase (consume / acknowledge on the channel).
     */
    public void savePaymentMsg(Activity activity, String result) {
    }

    public boolean needLogin(Activity activity) {
        return true;
    }

    /**
     * The channel's own app id, sent to the payment server when not empty.
     */
    public String getChannelAppId() {
        return null;
    }
}
