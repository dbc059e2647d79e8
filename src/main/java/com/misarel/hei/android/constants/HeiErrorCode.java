/*
 * Payment error codes, each carrying a fixed integer; getValue returns that integer.
 */
package com.misarel.hei.android.constants;

/**
 * 计费异常定义列表
 */
public enum HeiErrorCode {

    /**
     * Values run consecutively from 30000 to 30015 in declaration order; use getValue, not
     * ordinal(), which starts at 0.
     */
    PAYMENT_UNKNOWN(30000),//未知错误
    PAYMENT_NEED_LOGIN(30001),//需要登陆
    PAYMENT_INIT_ORDER_FAILURE(30002),//初始化订单失败
    PAYMENT_SDK_SUCCESS(30003),//渠道SDK购买成功
    PAYMENT_SDK_FAILURE(30004),//渠道SDK购买失败
    PAYMENT_SDK_CANCEL(30005),//渠道SDK取消购买失败
    PAYMENT_HEI_SUCCESS(30006),//HEI服务器通知购买成功
    PAYMENT_HEI_FAILURE(30007),//HEI服务器通知购买失败
    PAYMENT_HEI_CANCELLED(30008),//HEI服务器通知取消支付
    PAYMENT_HEI_FRAUD(30009),//欺诈订单
    PAYMENT_HEI_DUPLICATE_ORDER(30010),//重复订单
    PAYMENT_HEI_REPEAT_ADD_COIN(30011),//重复支付
    PAYMENT_HEI_CONSUME_ERROR(30012),//商品消费异常
    PAYMENT_HEI_ADD_COIN_ERROR(30013),//添加gcoin异常
    PAYMENT_HEI_DUPLICATE_CHANNEL_ORDER_ID(30014),//渠道订单号已经存在
    PAYMENT_HEI_SERVER_FAILURE(30015);//HEI服务器异常


    private final int value;

    HeiErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
