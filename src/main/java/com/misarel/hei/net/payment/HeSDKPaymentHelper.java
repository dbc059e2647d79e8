package com.misarel.hei.net.payment;

import android.content.Context;
import android.text.TextUtils;

import com.misarel.hei.android.okhttp.HttpRequest;
import com.misarel.hei.android.okhttp.listener.ResponseListener;
import com.misarel.hei.android.okhttp.util.Parameter;
import com.misarel.hei.android.utils.HeLog;
import com.misarel.hei.android.utils.HeSharedPreferences;
import com.misarel.hei.android.utils.PropertiesUtils;
import com.misarel.hei.net.callback.HeSDKCreatOrderCallback;
import com.misarel.hei.net.callback.HeSDKNetCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton client of the payment server at gsp_payment_host. Every call POSTs to a path under
 * that host and reads the same {code, ret, message} answer as the user center: code 0 is SUCCESS
 * with "ret" handed on, code 2 is RETRY (the server cannot confirm the payment yet), any other code
 * is FAILED with "message". A transport error or an unreadable body is GAME_SERVER_FAILURE.
 */
public class HeSDKPaymentHelper {

    private static final String TAG = "[HeSDKPaymentHelper] ";

    private static final int CODE_RETRY = 2;

    private static HeSDKPaymentHelper mInstance;

    private HeSDKPaymentHelper() {
    }

    public static HeSDKPaymentHelper getInstance() {
        if (mInstance == null) {
            mInstance = new HeSDKPaymentHelper();
        }
        return mInstance;
    }

    private String paymentHost = "";

    /**
     * The host must end with "/" because paths are appended directly, e.g. host + "api/pay/create".
     */
    public String getPaymentHost(Context context) {
        if (TextUtils.isEmpty(paymentHost)) {
            paymentHost = PropertiesUtils.getInstance().getBasicConfigValueFromAssets(context, "gsp_payment_host");
        }
        return paymentHost;
    }

    /**
     * 获取计费配置. ret is {version, config}; the version is stored under he_payconfig_version and
     * the config (absent when the client already holds the server's version) is handed on.
     */
    public void getPaymentConfig(final Context context, Parameter params, final HeSDKNetCallback callback) {
        post(context, "api/pay/config", params, new HeSDKNetCallback() {
            @Override
            public void onResult(ResultCode code, String msg) {
                if (code != ResultCode.SUCCESS) {
                    callback.onResult(code, msg);
                    return;
                }
                try {
                    JSONObject ret = new JSONObject(msg);
                    String config = ret.optString("config");
                    if (!TextUtils.isEmpty(config)) {
                        HeSharedPreferences.put(context, "he_payconfig_version", ret.optString("version"));
                    }
                    callback.onResult(ResultCode.SUCCESS, config);
                } catch (JSONException e) {
                    HeLog.e(TAG, "getPaymentConfig failed", e);
                    callback.onResult(ResultCode.GAME_SERVER_FAILURE, e.getMessage());
                }
            }
        });
    }

    /**
     * 创建订单. ret is the new order, {orderId, ...}.
     */
    public void netCreateOrder(Context context, Parameter params, final HeSDKCreatOrderCallback callback) {
        post(context, "api/pay/create", params, new HeSDKNetCallback() {
            @Override
            public void onResult(ResultCode code, String msg) {
                String orderId = "";
                if (code == ResultCode.SUCCESS) {
                    try {
                        orderId = new JSONObject(msg).optString("orderId");
                    } catch (JSONException e) {
                        HeLog.e(TAG, "netCreateOrder failed", e);
                    }
                }
                if (TextUtils.isEmpty(orderId)) {
                    callback.onFailed(code == ResultCode.SUCCESS ? "no orderId" : msg);
                } else {
                    callback.onSuccess(orderId, msg);
                }
            }
        });
    }

    /**
     * 校验订单. ret is a JSON array with one {orderId, channelOrderId, goodsId, orderPayState,
     * message, paymentExtend} per order; RETRY while the server cannot confirm the purchase yet.
     */
    public void netValidateOrder(Context context, Parameter params, HeSDKNetCallback callback) {
        post(context, "api/pay/validate", params, callback);
    }

    /**
     * 漏单查询. ret is a JSON array of {orderId, goodsId, state}.
     */
    public void queryMissOrders(Context context, Parameter params, HeSDKNetCallback callback) {
        post(context, "api/pay/missOrders", params, callback);
    }

    /**
     * 订阅过期时间. ret is a JSON array like the validate answer, paymentExtend holding
     * expiryMillis, autoRenew and purchaseToken.
     */
    public void getInfoEspriseTime(Context context, Parameter params, HeSDKNetCallback callback) {
        post(context, "api/pay/expiry", params, callback);
    }

    /**
     * 取消订单; the answer is only logged.
     */
    public void cancelOrders(Context context, Parameter params) {
        post(context, "api/pay/cancel", params, new HeSDKNetCallback() {
            @Override
            public void onResult(ResultCode code, String msg) {
                HeLog.d(TAG + "cancelOrders " + code + " : " + msg);
            }
        });
    }

    private void post(Context context, final String path, Parameter params, final HeSDKNetCallback callback) {
        HttpRequest.POST(context, getPaymentHost(context) + path, params, new ResponseListener() {
            @Override
            public void onResponse(String response, Exception ex) {
                HeLog.d(TAG + path + " response : " + response);
                if (ex != null || TextUtils.isEmpty(response)) {
                    callback.onResult(HeSDKNetCallback.ResultCode.GAME_SERVER_FAILURE,
                            ex != null ? ex.getMessage() : response);
                    return;
                }
                try {
                    JSONObject resultJson = new JSONObject(response);
                    int code = resultJson.optInt("code");
                    if (code == 0) {
                        callback.onResult(HeSDKNetCallback.ResultCode.SUCCESS, resultJson.optString("ret"));
                    } else if (code == CODE_RETRY) {
                        callback.onResult(HeSDKNetCallback.ResultCode.RETRY, resultJson.optString("message"));
                    } else {
                        callback.onResult(HeSDKNetCallback.ResultCode.FAILED, resultJson.optString("message"));
                    }
                } catch (JSONException e) {
                    HeLog.e(TAG, path + " failed", e);
                    callback.onResult(HeSDKNetCallback.ResultCode.GAME_SERVER_FAILURE, e.getMessage());
                }
            }
        });
    }
}
