/*
 * Static payment entry points for the game. Each method forwards to the HeSDKPayHelper singleton,
 * and pay first fills the order's store fields from PaymentConfigManager before handing it on.
 */
package com.misarel.hei.android.open;

import android.app.Activity;

import com.misarel.hei.adapter.entity.PaymentInfo;
import com.misarel.hei.android.callback.HeSDKPurchaseListener;
import com.misarel.hei.android.config.PaymentConfigManager;
import com.misarel.hei.android.helper.HeSDKPayHelper;
import com.misarel.hei.android.utils.HeLog;

/**
 * 支付接口
 */
public class HeSDKPurchase {

    private static final String TAG = "[HeSDKPurchase] ";

    public static void setListener(Activity activity, HeSDKPurchaseListener listener) {
        HeSDKPayHelper.getInstance().init(activity, listener);
    }

    /**
     * Completes the game's order with the channel's product of the same goodsId from the payment
     * config (store SKU, its type, currency and the store's product JSON) and starts the payment.
     */
    public static void pay(Activity activity, String channelName, PaymentInfo info) {
        // The product is looked up by channel and the game's goodsId. info is changed in place, so
        // the caller's PaymentInfo object also carries the store SKU afterwards.
        PaymentInfo product = PaymentConfigManager.getInstance().getPaymentInfo(channelName, info.getGoodsId());
        if (product != null) {
            info.setSku(product.getSku());
            info.setSkuType(product.getSkuType());
            info.setCurrency(product.getCurrency());
            info.setOriginalJson(product.getOriginalJson());
        } else {
            // Without a matching product the order is not stopped: it still goes to the helper
            // with whatever SKU, type, currency and JSON the caller set, possibly none.
            HeLog.w(TAG + " pay, no product in the payment config for " + channelName + " : " + info.getGoodsId());
        }
        HeSDKPayHelper.getInstance().pay(activity, channelName, info);
    }

    public static void queryPurchaseHistoryAsync(Activity activity) {
        HeSDKPayHelper.getInstance().queryPurchaseHistoryAsync(activity);
    }

    public static void requestAllProductInfo() {
        HeSDKPayHelper.getInstance().requestAllProductInfo();
    }
}
