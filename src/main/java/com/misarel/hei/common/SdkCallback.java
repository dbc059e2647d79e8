/*
 * The SDK reports login, logout, account switch, payment, exit, permission, notification, product
 * query and verification results to the host through these methods, while onGetLevel and onGetCoin
 * pull string values from the host.
 */
package com.misarel.hei.common;

public interface SdkCallback {
    void onLogin(int status, String msg, String userInfo);

    void onLogout(int status);

    void onSwitchAccount(int status, String msg, String userInfo);

    void onPayResult(int status, String orderId, String msg, String extras);

    void onExit(int status, boolean condition);

    void onRequestPermissionResult(int status, String result);

    void onNotificationResult(String backInfo);

    void onQueryAllProducts(int status, String products);

    void onQueryPurchaseHistory(int status, String products);

    void onVerifiedResult(boolean verified, int adult, int age);

    void onQueryMissOrder(int status, String products);

    String onGetLevel();

    String onGetCoin();
}
