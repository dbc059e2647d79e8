package com.misarel.hei.net.callback;

/**
 * Result of creating an order on the payment server.
 */
public interface HeSDKCreatOrderCallback {

    /**
     * @param orderId  the order id the payment server gave
     * @param response the server's whole "ret" JSON of the new order
     */
    void onSuccess(String orderId, String response);

    void onFailed(String msg);
}
