/*
 * Links game code to the GSP SDK. The constructor stores the activity and the bridge in static
 * fields and captures the creating thread's looper. It registers a level provider with GspMetaHive
 * and a bridge callback that forwards payment outcomes and data requests to the game's
 * SdkCallback. The static methods read those static fields, so an SdkClient must be built before
 * callPay or setGameUserIdForGSP. dc turns two flat JSON strings into maps for GspDcAgent. The
 * crash and log helpers pass their arguments on to the crash and error-log helpers.
 */
package com.misarel.gsp.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.bridge.GspBridge;
import com.misarel.gsp.android.bridge.GspBridgeCallback;
import com.misarel.gsp.android.crash.CrashHelper;
import com.misarel.gsp.android.crash.CrashUpload;
import com.misarel.gsp.android.crash.ErrorLogHelper;
import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.gsp.android.exception.GspErrorCode;
import com.misarel.gsp.android.utils.HeLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkClient {
    /**
     * Static and overwritten by each new SdkClient, so the static methods act on the most recently
     * constructed client.
     */
    private static Activity activity;
    private static GspBridge gspBridge;
    /**
     * Looper.myLooper() returns null on a thread without a looper. In that case postToGameThread
     * silently drops every runnable.
     */
    private Looper looper;

    public SdkClient(final Activity act, final SdkCallback sdkCallback) {
        activity = act;
        looper = Looper.myLooper();
        gspBridge = GspEnvironment.getInstance().getBridge();

        // The level is fetched from the game on every request. The log line calls onGetLevel a
        // second time.
        GspMetaHive.getInstance().registerUserInfo(
                new GspMetaHive.UserInfoCallback() {
                    @Override
                    public String onUserLeverl() {
                        HeLog.i("SdkClient  onGetLevel : " + sdkCallback.onGetLevel());
                        return sdkCallback.onGetLevel();
                    }
                }
        );

        gspBridge.registerCallback(activity, new GspBridgeCallback() {

            // Login, logout, exit and token events are accepted but ignored.
            @Override
            public void onLoginSuccess(String userId, String extra,
                                       String session) {

            }

            @Override
            public void onLoginFailure() {

            }

            @Override
            public void onLoginAbort() {

            }

            @Override
            public void onLogoutSuccess() {

            }

            @Override
            public void onLogoutFailure() {

            }

            @Override
            public void onSDKExit(boolean exitSuccess) {

            }

            @Override
            public void onNoSDKExit() {

            }

            @Override
            public void onRefreshToken(String newToken, String userId,
                                       String extra) {

            }

            @Override
            public void onPaySuccess(String requestId) {
                HeLog.i("SdkClient  onPaySuccess");
                sdkCallback.onPaySuccess(requestId);
            }

            @Override
            public void onPayFailure(GspErrorCode code, String errorMsg,
                                     String requestId) {
                HeLog.i("SdkClient  onPayFailure");
                // The error enum is reduced to its int value for the game interface.
                sdkCallback.onPayFailure(code.getValue(), errorMsg, requestId);
            }

            @Override
            public void onPayAbort(String requestId) {
                HeLog.i("SdkClient  onPayAbort");
                sdkCallback.onPayAbort(requestId);
            }

            @Override
            public void onPayPending(String requestId) {
                HeLog.i("SdkClient  onPayPending");
                sdkCallback.onPayPending(requestId);
            }

            @Override
            public void postToGameThread(Runnable runnable) {
                //发送到创建SdkClient的线程
                if (looper != null) {
                    // The runnable runs later on the thread that constructed this client, not on
                    // the calling thread.
                    new Handler(looper).post(runnable);
                }
            }

            @Override
            public String[] getData(int[] fieldsType) {
                // Slots of type 11 get the coin value, slots of type 12 get the level, and any
                // other type stays null. Example: {12, 5, 11} yields [level, null, coin].
                String[] data = new String[fieldsType.length];
                for (int i = 0; i < fieldsType.length; i++) {
                    if (fieldsType[i] == 11) {//余额
                        data[i] = sdkCallback.onGetCoin();
                    } else if (fieldsType[i] == 12) {//等级
                        data[i] = sdkCallback.onGetLevel();
                    }
                }
                // These logs call each provider once more after the array is filled.
                HeLog.i("SdkClient  onGetLevel : " + sdkCallback.onGetLevel());
                HeLog.i("SdkClient  onGetCoin : " + sdkCallback.onGetCoin());
                return data;
            }

        });

    }

    /**
     * 设置gsp用户id
     */
    public static void setGameUserIdForGSP(final String userId, final String serverId) {
        // A null userId makes the whole call a no-op. Crash upload is set up with the activity
        // stored by the last constructor call.
        if (userId != null) {
            HeLog.i("SdkClient  set game user id=" + userId);
            GspEnvironment.getInstance().changeGameUserId(userId, serverId);
            CrashUpload.getInstance().init(activity);
        }
    }


    /**
     * 支付
     *
     * @param productKey product key
     * @param productId  product id
     */
    public static void callPay(final int productKey, final String productId, final String productName) {
        HeLog.i("SdkClient  callPay");
        // Relies on gspBridge having been set by the constructor.
        gspBridge.callPay(productKey, productId, productName);
    }

    public static void dc(String dcStatement, String dcExtract) {
        HeLog.i("SdkClient  dc " + dcStatement);
        HeLog.i("SdkClient  extract " + dcExtract);
        Map<String, String> statement = new HashMap<String, String>();
        Map<String, String> extract = new HashMap<String, String>();

        try {
            if (!TextUtils.isEmpty(dcStatement)) {
                // Each top-level value is stored through getString, so numbers and booleans are
                // kept in their string form.
                JSONObject jsonObj = new JSONObject(dcStatement); //解析为JSONObject对象
                Iterator keys = jsonObj.keys();//获取keys的集合
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = jsonObj.getString(key);
                    statement.put(key, value);
                    HeLog.i("SdkClient  LogMap Key = " + key + ", Value = " + value);
                }
            } else {
                HeLog.i("SdkClient  LogMap 数据为空");

            }

        } catch (JSONException e) {
            HeLog.e(TAG, e.getMessage(), e);
        }

        try {
            if (!TextUtils.isEmpty(dcExtract)) {
                JSONObject jsonObj = new JSONObject(dcExtract); //解析为JSONObject对象
                Iterator keys = jsonObj.keys();//获取keys的集合
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = jsonObj.getString(key);
                    extract.put(key, value);
                    HeLog.i("SdkClient  extractMap Key = " + key + ", Value = " + value);
                }
            } else {
                HeLog.i("SdkClient   extractMap 数据为空");
            }

        } catch (JSONException e) {
            HeLog.e(TAG, e.getMessage(), e);
        }

        // Always called, even when both maps are empty.
        GspDcAgent.getInstance().dc(statement, extract);

    }

    private static String TAG = "SdkClient";

    public static void saveCrashInfo(String type, String stackMsg, String extra) {

        // The saved message is the type, a newline, "stack traceback:", a newline, then the stack.
        // extra must be non-null because it is upper-cased.
        String msg = type + "\n";
        HeLog.i("SdkClient   msg : " + type);
        CrashHelper.getInstance().saveCrashMsg(msg + "stack traceback:\n" + stackMsg, extra.toUpperCase());

    }

    public static void saveLogInfo(String tag, String msg, String level) {

        // level must be non-null because it is lower-cased before saving.
        ErrorLogHelper.getInstance().saveErrorLog(tag, msg, level.toLowerCase());

    }


    /**
     * Implemented by the game. The four pay methods are called from the bridge callbacks.
     * onGetCoin and onGetLevel are polled on demand whenever the SDK asks for balance or level.
     */
    public interface SdkCallback {
        /**
         * 支付成功
         *
         * @param gspPayOrderId
         */
        void onPaySuccess(String gspPayOrderId);

        /**
         * 支付失败
         *
         * @param errCode
         * @param errMsg
         * @param gspPayOrderId
         */
        void onPayFailure(int errCode, String errMsg, String gspPayOrderId);

        /**
         * 主动取消支付
         *
         * @param gspPayOrderId
         */
        void onPayAbort(String gspPayOrderId);

        /**
         * 支付未知订单
         *
         * @param gspPayOrderId
         */
        void onPayPending(String gspPayOrderId);

        String onGetCoin();

        String onGetLevel();

    }

}
