/*
 * Bridges the game's native calls to the HeSDK account, payment, push, permission, analytics and
 * crash services, and sends their results back through one SdkCallback. The constructor stores the
 * Activity and callback in static fields that every static entry point and listener reads, so it
 * must run before any of them. The constructor also registers the purchase, account and notify
 * listener fields with the SDK. Most entry points move onto the UI thread with runOnUiThread
 * before calling the SDK, and the listeners return to the UI thread before calling the callback.
 * Product lists and user info go back to the game as JSON strings built by the two toJsonForGame
 * overloads.
 */
package com.misarel.hei.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.misarel.gsp.android.BasicEnvironment;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.hei.adapter.callback.ChannelSDKCallback;
import com.misarel.hei.adapter.callback.ChannelSDKVerifiedCallback;
import com.misarel.hei.adapter.entity.PaymentInfo;
import com.misarel.hei.adapter.entity.UserInfo;
import com.misarel.hei.android.HeSDKBuilder;
import com.misarel.hei.android.callback.HeSDKAccountListener;
import com.misarel.hei.android.callback.HeSDKNotifyListener;
import com.misarel.hei.android.callback.HeSDKPurchaseListener;
import com.misarel.hei.android.crash.CrashHelper;
import com.misarel.hei.android.crash.ErrorLogHelper;
import com.misarel.hei.android.helper.HeSDKPayHelper;
import com.misarel.hei.android.helper.HeSDKPushHelper;
import com.misarel.hei.android.helper.HeSDKUIHelper;
import com.misarel.hei.android.open.HeSDKPurchase;
import com.misarel.hei.android.open.HeSDKUserCenter;
import com.misarel.hei.android.permissions.HePermissions;
import com.misarel.hei.android.permissions.OnPermission;
import com.misarel.hei.android.utils.HeLog;
import com.misarel.hei.android.utils.HeSharedPreferences;
import com.misarel.hei.android.utils.PropertiesUtils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkClient {
    private static final String TAG = "[SdkClient] ";
    /**
     * Shared by all static methods and listeners. Each constructor call overwrites it, so the
     * Activity of the most recently built instance is the one used.
     */
    private static Activity activity;
    /**
     * Set alongside activity by the constructor. The listeners and permission handlers call it
     * without a null check.
     */
    private static SdkCallback sdkCallback;

    public SdkClient(Activity activity, final SdkCallback sdkCallback) {
        SdkClient.activity = activity;
        SdkClient.sdkCallback = sdkCallback;
        // GspMetaHive pulls the current level through this callback. Each pull asks sdkCallback
        // twice: first to push the value into HeSDKBuilder, then to return it.
        GspMetaHive.getInstance().registerUserInfo(new GspMetaHive.UserInfoCallback() {
            @Override
            public String onUserLeverl() {
                HeSDKBuilder.getInstance().setLevel(sdkCallback.onGetLevel());
                return  sdkCallback.onGetLevel();
            }
        });
        // The listener fields are instance initializers, which Java runs before the constructor
        // body, so they are already non-null when handed to the SDK here.
        HeSDKPurchase.setListener(activity, purchaseListener);
        HeSDKUserCenter.setListener(accountListener);
        HeSDKPushHelper.getInstance().setNotifyListener(notifyListener);
    }

    /**
     * Requires the constructor to have run, because activity is dereferenced with no null check
     * here. The login outcome arrives later through accountListener.onLogin, not as a return
     * value.
     */
    public static void login(final String platform) {
        HeLog.i(TAG + "Unity call Android --- login ...");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HeSDKUserCenter.login(activity, platform);
            }
        });
    }

    /**
     * Has the same precondition as login. The result comes back through
     * accountListener.onSwitchAccount.
     */
    public static void switchAccount(final String platform) {

        HeLog.i(TAG + "Unity call Android --- changeAccount ...");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HeSDKUserCenter.switchAccount(activity, platform);
            }
        });
    }

    /**
     * Has the same precondition as login. The result comes back through accountListener.onLogout
     * as a code only.
     */
    public static void logout() {
        HeLog.i(TAG + "Unity call Android --- logout ...");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HeSDKUserCenter.logout(activity);
            }
        });
    }

    public static void submitRoleData(String json) {
        HeLog.i(TAG + "Unity call Android --- submitRoleData， json : " + json);
        // The JSON is parsed on the calling thread before the activity check, so parsing happens
        // even when only the submission is skipped.
        final UserInfo user = UserInfo.getEntry(json);
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HeSDKUserCenter.sumbitUserInfo(activity, user);
                }
            });
        }
    }

    /**
     * gsp日志上传：gaToken  gameUserId 关联
     *
     * @param gameUserId 游戏角色id
     */
    public static void setGameUserIdForGSP(final String gameUserId, String serverId) {
        // A null id skips every step below, including the pending-order check and the push alias.
        if (gameUserId != null) {
            HeLog.i(TAG + "Unity call Android   setGameUserIdForGSP =" + gameUserId);
            HeSDKBuilder.getInstance().setUserId(gameUserId);
            // Also kept in shared preferences under he_userId, besides being set on the builder
            // and the environment.
            HeSharedPreferences.put(activity,"he_userId",gameUserId);
            BasicEnvironment.getInstance().changeGameUserId(gameUserId, serverId);
            // The no-argument Handler binds to the calling thread's Looper, so this must be called
            // from a thread that has one. The missing-order query runs 1000 ms later on that
            // thread, and its results come back through purchaseListener.queryMissOrder.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    HeSDKPayHelper.getInstance().queryMissOrder(activity);
                }
            }, 1000);
            HeSDKPushHelper.getInstance().getLaunchIntent(activity);
            HeSDKPushHelper.getInstance().setAlias(activity, gameUserId);
        }

    }

    public static void callPay(String json) {
        HeLog.i(TAG + "Unity call Android --- callPay， json : " + json);
        if (activity != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                // optString yields "" for absent keys. For example,
                // {"goodsId":"g1","channelName":"c"} gives a PaymentInfo with goodsId "g1" and an
                // empty price, name, desc and payload. channelName is not stored on PaymentInfo;
                // it is passed to pay as its own argument.
                final String goodsId = jsonObject.optString("goodsId");
                final String channelName = jsonObject.optString("channelName");
                final String price = jsonObject.optString("price");
                final String name = jsonObject.optString("name");
                final String desc = jsonObject.optString("desc");
                final String developerPayload = jsonObject.optString("developerPayload");
                final PaymentInfo paymentInfo = new PaymentInfo();
                paymentInfo.setGoodsId(goodsId);
                paymentInfo.setPrice(price);
                paymentInfo.setName(name);
                paymentInfo.setDesc(desc);
                paymentInfo.setDeveloperPayload(developerPayload);
                // The pay result comes back asynchronously through purchaseListener.purchased.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        HeSDKPurchase.pay(activity, channelName, paymentInfo);
                    }
                });
            } catch (JSONException e) {
                // Malformed JSON is only printed: pay is not called and sdkCallback is not told.
                e.printStackTrace();
            }
        }
    }

    public static void queryPurchaseHistory() {
        HeLog.i(TAG + "Unity call Android --- queryPurchaseHistory ");
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The history comes back through purchaseListener.queryPurchaseHistoryAsync.
                    HeSDKPurchase.queryPurchaseHistoryAsync(activity);
                }
            });
        }
    }

    public static void requestAllProductInfo() {
        HeLog.i(TAG + "Unity call Android --- requestAllProductInfo ");
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The product list comes back through purchaseListener.queryAllProductInfo.
                    HeSDKPurchase.requestAllProductInfo();
                }
            });
        }
    }

    public static void dc(String ac_type, String extract) {
        HeLog.i(TAG + "Unity call Android --- dc， _ac_type : " + ac_type);
        HeLog.i(TAG + "Unity call Android --- extract， extract : " + extract);
        Map<String, String> extractMap = null;
        // For example, extract {"lv":"5","map":"m1"} becomes a map of those two pairs that is
        // logged and recorded with the event. A null or empty extract records the event with a
        // null map instead.
        if (!TextUtils.isEmpty(extract)) {
            Type type = new TypeToken<HashMap<String, String>>() {}.getType();
            extractMap = new Gson().fromJson(extract, type);
            for (Map.Entry<String, String> entry : extractMap.entrySet()) {
                HeLog.d(TAG + "  Key = " + entry.getKey() + ", Value = " + entry.getValue());
            }
            GspDcAgent.getInstance().record(ac_type, extractMap);
        } else {
            GspDcAgent.getInstance().record(ac_type, null);
        }

    }

    public static void requestPermissions(String[] permissionNames) {

        HeLog.d(TAG + "Unity call Android --- requestPermissions ");
        if (activity != null) {
            // The result goes to sdkCallback.onRequestPermissionResult, not to a return value. No
            // callback happens when activity is unset.
            HePermissions.with(activity)
                    // 申请多个权限
                    .constantRequest()
                    .permission(permissionNames)
                    .request(new OnPermission() {
                        @Override
                        public void hasPermission(List<String> granted, boolean isAll) {
                            // Reports 1 with "" when every permission is granted. Otherwise it
                            // reports 0 with the granted names as a JSON array, for example
                            // ["android.permission.CAMERA"].
                            if (isAll) {
                                HeLog.i(TAG + "获取权限成功");
                                sdkCallback.onRequestPermissionResult(1, "");

                            } else {
                                HeLog.i(TAG + "获取权限成功，部分权限未正常授予");
                                Gson gson = new Gson();
                                sdkCallback.onRequestPermissionResult(0, gson.toJson(granted));
                            }
                        }

                        @Override
                        public void noPermission(List<String> denied, boolean quick) {
                            // Denial always reports 0 with an empty string, before deciding
                            // whether to open settings. When quick is true, the user is sent to
                            // the system permission settings page.
                            sdkCallback.onRequestPermissionResult(0, "");
                            if (quick) {
                                HeLog.i(TAG + "被永久拒绝授权，请手动授予权限");
                                //如果是被永久拒绝就跳转到应用权限系统设置页面
                                HePermissions.gotoPermissionSettings(activity);
                            } else {
                                HeLog.i(TAG + "获取权限失败");
                            }
                        }
                    });
        }
    }

    /**
     * Returns false when the constructor has not run, instead of throwing.
     */
    public static boolean hasPermissions(String[] permissions) {
        if (activity != null) {
            return HePermissions.isHasPermission(activity, permissions);
        } else {
            return false;
        }
    }

    public static void exit() {
        // Forwards the exit dialog's status with a fixed true as the second argument. msgType and
        // msg are logged nowhere and dropped.
        final ChannelSDKCallback exitCallback = new ChannelSDKCallback() {
            @Override
            public void onResult(int status, int msgType, String msg) {
                HeLog.d(TAG + "Android call Unity --- exit， status : " + status);
                sdkCallback.onExit(status, true);
            }
        };
        HeLog.d(TAG + "Unity call Android --- exit ");
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HeSDKUIHelper.getInstance().exit(activity, exitCallback);
                }
            });
        }
    }

    public static void getVerifiedInfo() {
        // Passes the verified flag, the adult value and the age to the game unchanged.
        final ChannelSDKVerifiedCallback verifiedCallback = new ChannelSDKVerifiedCallback() {
            @Override
            public void onResult(boolean verified, int adult, int age) {
                HeLog.d(TAG + "Android call Unity --- getVerifiedInfo， verified : " + verified + "   adult : " + adult + "   age : " + age);
                sdkCallback.onVerifiedResult(verified, adult, age);
            }
        };
        HeLog.d(TAG + "Unity call Android --- getVerifiedInfo ");
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HeSDKUserCenter.getVerifiedInfo(activity, verifiedCallback);
                }
            });
        }
    }

    public static String getDcPlatform() {
        if (activity != null) {
            // Reads the gsp_dc_platform key from the asset config. It returns "" when the
            // constructor has not run.
            return PropertiesUtils.getInstance().getBasicConfigValueFromAssets(activity, "gsp_dc_platform");
        }
        return "";
    }

    public static void gdprSetting() {
        String channelName = HeSDKBuilder.getInstance().getChannelName();
        // Only the googleplay channel goes on to open the GDPR screen; every other channel logs
        // and returns.
        if (!channelName.equals("googleplay")) {
            HeLog.i(TAG + " 当前仅GooglePlay支持GDPR");
            return;
        }
        try {
            // The screen is looked up by name at runtime, so its class may be absent from the
            // build. A missing class throws ClassNotFoundException, which is logged.
            if (Class.forName("com.misarel.hei.android.HeGDPRActivity") != null) {
                Intent intent = new Intent();
                intent.setClassName(activity, "com.misarel.hei.android.HeGDPRActivity");
                intent.putExtra("type", 0);
                activity.startActivity(intent);
            } else {
                HeLog.e(TAG + " 未引入GDPR SDK");
            }
        } catch (ClassNotFoundException e) {
            HeLog.e(TAG + " 未引入GDPR SDK");
        }
    }

    public static void saveCrashInfo(String msg, String stacktrace, String ver) {
        HeLog.i("SdkClient" + "   msg : " + msg);
        // Example: msg "boom" with stacktrace "at f" becomes "boom\nstack traceback:\nat f". The
        // version is uppercased, so "v1.2a" becomes "V1.2A".
        msg = msg + "\n";
        String version = ver.toUpperCase();
        msg = msg + "stack traceback:" + "\n" + stacktrace;
        CrashHelper.getInstance().saveCrashMsg(msg, version);
    }

    public static void saveLogInfo(String msg, String stacktrace, String ver) {
        // Lowercases the version, unlike saveCrashInfo, and hands msg and stacktrace over as
        // separate values instead of joining them.
        String version = ver.toLowerCase();
        ErrorLogHelper.getInstance().saveErrorLog(msg, stacktrace, version);
    }


    /**
     * Receives payment results from HeSDKPurchase and relays each one to the game on the UI
     * thread.
     */
    private HeSDKPurchaseListener purchaseListener = new HeSDKPurchaseListener() {
        @Override
        public void purchased(final int code, final String orderId, final String message, final PaymentInfo paymentInfo) {
            HeLog.i(TAG + "Android call Unity --- purchased code: " + code + "  orderId:" + orderId + "  extra:" + message);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null paymentInfo sends "" in place of its extras string.
                    sdkCallback.onPayResult(code, orderId, message, paymentInfo != null ? paymentInfo.getExtras() : "");
                }
            });

        }

        @Override
        public void queryMissOrder(final int code, final List<PaymentInfo> products) {
            // A null or empty list sends no callback at all. The history and product queries below
            // send "" in that case instead.
            if (products == null || products.size() == 0) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HeLog.i(TAG + "Android call Unity --- queryMissOrder code: " + code + "  products:" + toJsonForGame(products));
                    sdkCallback.onQueryMissOrder(code, toJsonForGame(products));
                }
            });
        }


        @Override
        public void queryPurchaseHistoryAsync(final int code, final List<PaymentInfo> products) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty or null history is still reported, with "" as the product string.
                    if (products == null || products.size() == 0) {
                        sdkCallback.onQueryPurchaseHistory(code, "");
                    } else {
                        HeLog.i(TAG + "Android call Unity --- queryPurchaseHistoryAsync code: " + code + "  products:" + toJsonForGame(products));
                        sdkCallback.onQueryPurchaseHistory(code, toJsonForGame(products));
                    }
                }
            });
        }

        @Override
        public void queryAllProductInfo(final int code, final List<PaymentInfo> products) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty or null product list is still reported, with "" as the product
                    // string.
                    if (products == null || products.size() == 0) {
                        sdkCallback.onQueryAllProducts(code, "");
                    } else {
                        HeLog.i(TAG + "Android call Unity --- queryAllProductInfo code: " + code + "  products:" + toJsonForGame(products));
                        sdkCallback.onQueryAllProducts(code, toJsonForGame(products));
                    }
                }
            });

        }
    };

    /**
     * Relays login, logout and account-switch results to the game on the UI thread, turning
     * UserInfo into JSON.
     */
    private HeSDKAccountListener accountListener = new HeSDKAccountListener() {
        @Override
        public void onLogin(final int code, final UserInfo userinfo, final String message) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HeLog.i(TAG + "Android call Unity --- onLogin code: " + code + "  UserInfo:" + toJsonForGame(userinfo) + "  errorMsg:" + message);
                    // On failure the user info is usually absent, and toJsonForGame turns that
                    // into "".
                    sdkCallback.onLogin(code, message, toJsonForGame(userinfo));
                }
            });
        }

        @Override
        public void onLogout(final int code, String message) {
            HeLog.i(TAG + "Android call Unity --- onLogout code: " + code);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the code is forwarded; the SDK's message is dropped.
                    sdkCallback.onLogout(code);
                }
            });
        }

        @Override
        public void onSwitchAccount(final int code, final UserInfo userinfo, final String errorMsg) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HeLog.i(TAG + "Android call Unity --- onSwitchAccount code: " + code + "  UserInfo:" + toJsonForGame(userinfo));
                    sdkCallback.onSwitchAccount(code, errorMsg, toJsonForGame(userinfo));
                }
            });
        }

    };

    public String toJsonForGame(UserInfo userInfo) {
        // Returns "" for a null user or an empty heiToken. Otherwise it returns a four-key object:
        // channelUserName, channelToken, headimgurl and heiToken.
        if (userInfo == null || TextUtils.isEmpty(userInfo.getHeiToken())) {
            return "";
        }
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("channelUserName", userInfo.getChannelUserName());
            jsonObj.put("channelToken", userInfo.getChannelToken());
            jsonObj.put("headimgurl", userInfo.getHeadimgurl());
            jsonObj.put("heiToken", userInfo.getHeiToken());
            return jsonObj.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private HeSDKNotifyListener notifyListener = new HeSDKNotifyListener() {
        @Override
        public void onMessageReceived(final String extra) {
            HeLog.i(TAG + "Android call Unity --- onMessageReceived " + extra);
            // Delivery is delayed 500 ms on the Looper of the thread that received the message. It
            // is not moved to the UI thread explicitly.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sdkCallback.onNotificationResult(extra);
                }
            }, 500);
        }

    };

    /**
     * Any exception, including the NullPointerException from a null list, makes the whole result
     * "" rather than a partial array.
     */
    public String toJsonForGame(List<PaymentInfo> products) {
        try {
            JSONArray productsArray = new JSONArray();
            for (int i = 0; i < products.size(); i++) {
                PaymentInfo paymentInfo = products.get(i);
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("goodsId", paymentInfo.getGoodsId());
                jsonObj.put("sku", paymentInfo.getSku());
                jsonObj.put("skuType", paymentInfo.getSkuType());
                // expiresTime is stored as a string by concatenation, while purchaseTime keeps its
                // getter's type.
                jsonObj.put("expiresTime", "" + paymentInfo.getExpiresTime());
                jsonObj.put("purchaseTime", paymentInfo.getPurchaseTime());
                jsonObj.put("orderId", paymentInfo.getOrderId());
                jsonObj.put("currency", paymentInfo.getCurrency());
                jsonObj.put("price", paymentInfo.getPrice());
                jsonObj.put("autoRenew", paymentInfo.isAutoRenewing());
                if (!TextUtils.isEmpty(paymentInfo.getExtras())) {
                    // merge the extras JSON into the product entry; malformed extras are skipped
                    try {
                        JSONObject extras = new JSONObject(paymentInfo.getExtras());
                        Iterator<String> iterator = extras.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            // Extras keys override the fixed fields of the same name. For example,
                            // extras {"price":"9.99","tag":"a"} replaces price and adds tag.
                            jsonObj.put(key, extras.opt(key));
                        }
                    } catch (Exception e) {

                    }
                }
                productsArray.put(jsonObj);
            }
            return productsArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
