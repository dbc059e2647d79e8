/*
 * Sends user-center requests (login, verification code, real-name check) as POST calls to a login
 * host that is resolved once and then cached, and turns each JSON reply into a SUCCESS or FAILED
 * result on the caller's callback. getLoginHost picks the host from the assets config, and every
 * request method appends its own path to it. Replies are read as an object with "code", "ret" and
 * "message": code 0 gives SUCCESS, any other code gives FAILED with "message", and a transport
 * error or empty body gives FAILED with the raw response. The cached host sits on the singleton,
 * so config changes after the first resolution are not seen.
 */
package com.misarel.hei.net.usercenter;

import android.content.Context;
import android.text.TextUtils;

import com.misarel.hei.android.okhttp.HttpRequest;
import com.misarel.hei.android.okhttp.listener.ResponseListener;
import com.misarel.hei.android.okhttp.util.Parameter;
import com.misarel.hei.android.utils.HeLog;
import com.misarel.hei.android.utils.PropertiesUtils;
import com.misarel.hei.net.callback.HeSDKNetCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class HeSDKUserCenterHelper {

    private static final String TAG = "[HeSDKUserCenterHelper] ";

    /**
     * Every host ends with "/" because request paths such as "api/login" are appended without a
     * leading slash; LOGIN_TW and LOGIN_OVERSEA hold the same address.
     */
    private static final String LOGIN_TEST = "https://account-test.login-cn.example/";
    private static final String LOGIN_CN = "https://account.login-cn.example/";
    private static final String LOGIN_TW = "https://account.login-global.example/";
    private static final String LOGIN_OVERSEA = "https://account.login-global.example/";

    /**
     * Created on the first getInstance call and reused afterwards, so the cached loginHost lasts
     * as long as this instance.
     */
    private static HeSDKUserCenterHelper mInstance;

    private HeSDKUserCenterHelper() {
    }

    public static HeSDKUserCenterHelper getInstance() {
        if (mInstance == null) {
            mInstance = new HeSDKUserCenterHelper();
        }
        return mInstance;
    }

    /**
     * An empty string means the host is not yet resolved; once it is non-empty, getLoginHost
     * returns it without reading config again.
     */
    private String loginHost = "";

    /**
     * Resolution order: explicit "gsp_login_host" first, then a mapping from "gsp_dc_serverNode",
     * then LOGIN_CN. For example, serverNode "TW" gives LOGIN_TW, while "KR" or an empty value
     * gives LOGIN_CN.
     */
    public String getLoginHost(Context context) {
        if (!TextUtils.isEmpty(loginHost))
            return loginHost;

        // 1.从assets基础配置中读登录地址
        loginHost = PropertiesUtils.getInstance().getBasicConfigValueFromAssets(context, "gsp_login_host");
        if (TextUtils.isEmpty(loginHost)) {
            // 2.根据大区选择登录地址
            String serverNode = PropertiesUtils.getInstance().getBasicConfigValueFromAssets(context, "gsp_dc_serverNode");
            if (!TextUtils.isEmpty(serverNode)) {
                // The comparisons are case-sensitive, so "tw" or "test" falls through to LOGIN_CN.
                if (serverNode.equals("TW")) {
                    loginHost = LOGIN_TW;
                } else if (serverNode.equals("OVERSEA")) {
                    loginHost = LOGIN_OVERSEA;
                } else if(serverNode.equals("TEST")){
                    loginHost = LOGIN_TEST;
                }else {
                    loginHost = LOGIN_CN;
                }
            } else {
                loginHost = LOGIN_CN;
            }
        }
        return loginHost;
    }



    /**
     * 登录用户中心
     */
    public void loginUserCenter(Context context, Parameter params, final HeSDKNetCallback callback){
        // For example, with serverNode "TEST" this becomes LOGIN_TEST + "api/login".
        String url = getLoginHost(context) + "api/login";
        // The result arrives later through the listener, and every branch below calls the callback
        // exactly once.
        HttpRequest.POST(context, url, params, new ResponseListener() {
            @Override
            public void onResponse(String response, Exception ex) {
                if (ex == null && !TextUtils.isEmpty(response)) {
                    HeLog.d(TAG + "loginUserCenter response : " + response);
                    try {
                        JSONObject resultJson = new JSONObject(response);
                        // optInt returns 0 when "code" is absent or not numeric, so a JSON body
                        // without "code" is treated as success, and optString then yields "" for a
                        // missing "ret".
                        int code = resultJson.optInt("code");
                        if (code == 0) {
                            String retStr = resultJson.optString("ret");
                            callback.onResult(HeSDKNetCallback.ResultCode.SUCCESS, retStr);
                        } else {
                            String message = resultJson.optString("message");
                            callback.onResult(HeSDKNetCallback.ResultCode.FAILED, message);
                        }
                    } catch (JSONException e) {
                        HeLog.e(TAG, "loginUserCenter failed", e);
                        callback.onResult(HeSDKNetCallback.ResultCode.FAILED, e.getMessage());
                    }
                } else {
                    HeLog.d(TAG + "loginUserCenter response 请求失败: " + response);
                    // The response may be null or empty here and is passed on unchanged, so
                    // callers cannot rely on a readable message.
                    callback.onResult(HeSDKNetCallback.ResultCode.FAILED, response);
                }
            }
        });
    }

    /**
     * 获取验证码
     */
    public void getVerifyCode(Context context, Parameter params, final HeSDKNetCallback callback){
        // Uses the same code/ret/message parsing as loginUserCenter, but does not log the
        // successful body.
        String url = getLoginHost(context) + "api/code";
        HttpRequest.POST(context, url, params, new ResponseListener() {
            @Override
            public void onResponse(String response, Exception ex) {
                if (ex == null && !TextUtils.isEmpty(response)) {
                    try {
                        JSONObject resultJson = new JSONObject(response);
                        int code = resultJson.optInt("code");
                        if (code == 0) {
                            String retStr = resultJson.optString("ret");
                            callback.onResult(HeSDKNetCallback.ResultCode.SUCCESS, retStr);
                        } else {
                            String message = resultJson.optString("message");
                            callback.onResult(HeSDKNetCallback.ResultCode.FAILED, message);
                        }
                    } catch (JSONException e) {
                        HeLog.e(TAG, "loginUserCenter failed", e);
                        callback.onResult(HeSDKNetCallback.ResultCode.FAILED, e.getMessage());
                    }
                } else {
                    HeLog.d(TAG + "getVerifyCode response 请求失败: " + response);
                    callback.onResult(HeSDKNetCallback.ResultCode.FAILED, response);
                }
            }
        });
    }

    /**
     * 实名制查询
     */
    public void getRealName(Context context, Parameter params, final HeSDKNetCallback callback){
        String url = getLoginHost(context) + "api/realName";
        HttpRequest.POST(context, url, params, new ResponseListener() {
            @Override
            public void onResponse(String response, Exception ex) {
                if (ex == null && !TextUtils.isEmpty(response)) {
                    try {
                        JSONObject resultJson = new JSONObject(response);
                        int code = resultJson.optInt("code");
                        if (code == 0) {
                            // Unlike the other requests, this uses strict getters, so a success
                            // reply must carry a "ret" object.
                            JSONObject retObj = resultJson.getJSONObject("ret");
                            // Success returns only "age" as a decimal string, e.g. 18 becomes
                            // "18". A missing "ret" or a missing or non-numeric "age" throws
                            // JSONException and is reported as FAILED with the exception message.
                            int age = retObj.getInt("age");
                            callback.onResult(HeSDKNetCallback.ResultCode.SUCCESS, age +"");
                        } else {
                            String message = resultJson.optString("message");
                            callback.onResult(HeSDKNetCallback.ResultCode.FAILED, message);
                        }
                    } catch (JSONException e) {
                        HeLog.e(TAG, "getRealName failed", e);
                        callback.onResult(HeSDKNetCallback.ResultCode.FAILED, e.getMessage());
                    }
                } else {
                    HeLog.d(TAG + "getRealName response 请求失败: " + response);
                    callback.onResult(HeSDKNetCallback.ResultCode.FAILED, response);
                }
            }
        });
    }
}
