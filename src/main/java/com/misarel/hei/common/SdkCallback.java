package com.misarel.hei.common;

/**
 * Implemented by the game to receive results pushed from the SDK.
 */
public interface SdkCallback {
    void onLogin(int status, String userId, String sessionId);

    void onLogout(int status);

    void onSwitchAccount(int status, String userId, String sessionId);

    void onPayResult(int status, String cpOrderId, String channelOrderId, String cpParams);

    void onExit(int status, boolean condition);

    void onRequestPermissionResult(int requestCode, String result);

    void onNotificationResult(String backInfo);

    void onQueryAllProducts(int status, String products);

    void onQueryPurchaseHistory(int status, String products);

    void onVerifiedResult(boolean canVerified, int reason, int sdkOrderId);

    void onQueryMissOrder(int sdkOrderId, String cpParams);

    /**
     * Unlike the others, these two return values: the SDK pulls level and coin from the game as
     * strings.
     */
    String onGetLevel();

    String onGetCoin();
}
