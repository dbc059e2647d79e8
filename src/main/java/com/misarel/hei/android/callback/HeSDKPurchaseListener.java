package com.misarel.hei.android.callback;

import com.misarel.hei.adapter.entity.PaymentInfo;

import java.util.List;

public interface HeSDKPurchaseListener {

    /**
     * Values passed as errorCode to the callbacks below, 0 to 4. 0, 1 and 2 match the account
     * codes; 3 is pending and 4 is own.
     */
    public static int ERROR_CODE_FAIELD = 0;
    public static int ERROR_CODE_SUCCESS = 1;
    public static int ERROR_CODE_CANCEL = 2;
    public static int ERROR_CODE_PENDING = 3;
    public static int ERROR_CODE_OWN = 4;

    /**
     * 购买商品回调
     *
     * @param errorCode    错误码
     * @param internalCode 错误码
     * @param message      错误信息
     * @param paymentInfo  订单信息
     */
    void purchased(int errorCode, String internalCode, String message, PaymentInfo paymentInfo);

    /**
     * 查询补单商品回调
     *
     * @param errorCode   错误码
     * @param paymentInfo 订单信息
     */
    void queryMissOrder(int errorCode, List<PaymentInfo> paymentInfo);

    /**
     * 查询购买历史商品列表回调
     *
     * @param errorCode
     * @param paymentInfo
     */
    void queryPurchaseHistoryAsync(int errorCode, List<PaymentInfo> paymentInfo);

    /**
     * 查询所有商品列表回调
     *
     * @param errorCode
     * @param paymentInfo
     */
    void queryAllProductInfo(int errorCode, List<PaymentInfo> paymentInfo);

}
