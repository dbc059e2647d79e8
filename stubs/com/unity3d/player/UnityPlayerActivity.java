// Stand-in for the Unity player's main activity (the game, named by gsp_main_class). The engine is not
// rebuilt: the activity creates the SDK client as the game does and prints every SdkCallback call, one line
// each, where the game's C# side would receive it.
package com.unity3d.player;

import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.misarel.hei.android.HeSDKActivity;
import com.misarel.hei.common.SdkCallback;
import com.misarel.hei.common.SdkClient;

/**
 * Unlike Unity's UnityPlayerActivity, which in onCreate creates a UnityPlayer view and sets it as
 * the content view, this stub starts no engine and shows no game view. Its onCreate only builds an
 * SdkClient. Its onGetLevel and onGetCoin callbacks always answer the fixed strings "1" and "0".
 */
public class UnityPlayerActivity extends HeSDKActivity {
    /** Every line printed, in order, as the game would have received the calls. */
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new SdkClient(this, new SdkCallback() {
            @Override
            public void onLogin(int status, String userId, String sessionId) {
                print("onLogin", status, userId, sessionId);
            }

            @Override
            public void onLogout(int status) {
                print("onLogout", status);
            }

            @Override
            public void onSwitchAccount(int status, String userId, String sessionId) {
                print("onSwitchAccount", status, userId, sessionId);
            }

            @Override
            public void onPayResult(int status, String cpOrderId, String channelOrderId, String cpParams) {
                print("onPayResult", status, cpOrderId, channelOrderId, cpParams);
            }

            @Override
            public void onExit(int status, boolean condition) {
                print("onExit", status, condition);
            }

            @Override
            public void onRequestPermissionResult(int requestCode, String result) {
                print("onRequestPermissionResult", requestCode, result);
            }

            @Override
            public void onNotificationResult(String backInfo) {
                print("onNotificationResult", backInfo);
            }

            @Override
            public void onQueryAllProducts(int status, String products) {
                print("onQueryAllProducts", status, products);
            }

            @Override
            public void onQueryPurchaseHistory(int status, String products) {
                print("onQueryPurchaseHistory", status, products);
            }

            @Override
            public void onVerifiedResult(boolean canVerified, int reason, int sdkOrderId) {
                print("onVerifiedResult", canVerified, reason, sdkOrderId);
            }

            @Override
            public void onQueryMissOrder(int sdkOrderId, String cpParams) {
                print("onQueryMissOrder", sdkOrderId, cpParams);
            }

            @Override
            public String onGetLevel() {
                print("onGetLevel");
                return "1";
            }

            @Override
            public String onGetCoin() {
                print("onGetCoin");
                return "0";
            }
        });
    }

    private static void print(String method, Object... args) {
        StringBuilder line = new StringBuilder("SdkCallback." + method + "(");
        for (int i = 0; i < args.length; i++) {
            line.append(i == 0 ? "" : ", ").append(args[i]);
        }
        CALLS.add(line.append(")").toString());
        System.out.println(line);
    }
}
