/*
 * Runs in-game purchases and the recovery of purchases that were paid but not delivered, and
 * reports every outcome to the game listener plus an analytics event. A purchase goes through pay,
 * which checks init, channel adapter and login, then creatOrderByGts. After that the channel's pay
 * adapter takes over, and verifyOrderByGts follows, retrying while the server answers RETRY. Each
 * created order is written to the local miss-order database right after creation and deleted when
 * the channel or server gives a final result. queryMissOrder later recovers what is left, either
 * through the channel's own purchase query (the Google Play, Huawei and vivo branches) or by
 * sending the cached order IDs to the server. init must run first: it sets the static listener,
 * the database and the init flag, and queryMissOrder reads that database without checking the
 * flag. The instance fields retryCount and sendCallBack tie one verification retry chain to the
 * most recent pay call.
 */
package com.misarel.hei.android.helper;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.misarel.gsp.android.GspMetaInfo;
import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.hei.adapter.ChannelAdapterBase;
import com.misarel.hei.adapter.ChannelAdapterFactory;
import com.misarel.hei.adapter.callback.ChannelSDKCallback;
import com.misarel.hei.adapter.callback.ChannelSDKRequestProductCallback;
import com.misarel.hei.adapter.entity.PaymentInfo;
import com.misarel.hei.adapter.entity.UserInfo;
import com.misarel.hei.adapter.function.PayAdapterBase;
import com.misarel.hei.android.HeSDKBuilder;
import com.misarel.hei.android.callback.HeSDKPurchaseListener;
import com.misarel.hei.android.config.PaymentConfigManager;
import com.misarel.hei.android.constants.HeiErrorCode;
import com.misarel.hei.android.okhttp.util.Parameter;
import com.misarel.hei.android.open.HeSDKUserCenter;
import com.misarel.hei.android.utils.HeLog;
import com.misarel.hei.android.utils.HeSharedPreferences;
import com.misarel.hei.android.utils.LocaleUtils;
import com.misarel.hei.android.utils.SysUtils;
import com.misarel.hei.android.utils.UDIDUtils;
import com.misarel.hei.android.utils.UIUtils;
import com.misarel.hei.db.HeDaoUtils;
import com.misarel.hei.db.MissOrderInfo;
import com.misarel.hei.net.callback.HeSDKCreatOrderCallback;
import com.misarel.hei.net.callback.HeSDKNetCallback;
import com.misarel.hei.net.payment.HeSDKPaymentHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付 Helper
 */
public class HeSDKPayHelper implements HeSDKPurchaseListener {

    /**
     * Prefix put in front of every log message written by this class.
     */
    private static final String TAG = "[HeSDKPayHelper]  ";
    /**
     * retryCount is incremented before each validation request, and RETRY stops only once it
     * exceeds this value. So requests 1 to 4 that answer RETRY are rescheduled, and a fifth RETRY
     * (retryCount 5 > 4) ends the chain with a failure. That gives at most five requests per
     * order.
     */
    private static final int STOP_LOOP_UNKNOWN_RETRY_MAX_COUNT = 4;
    /**
     * Delay in milliseconds before a RETRY answer triggers the next validation request. Four waits
     * add up to 20 seconds on top of network time.
     */
    private static final long PERIOD = 5 * 1000;

    /**
     * Counts validation requests in the current verification chain. It is reset to zero by each
     * private pay call, so it belongs to the newest order only.
     */
    private int retryCount = 0;
    /**
     * Becomes true once verifyOrderByGts has delivered a final SUCCESS result or the retry-limit
     * failure. Any later response in the same chain is then dropped after hiding the loading
     * dialog.
     */
    private boolean sendCallBack = false;
    /**
     * Set only by init. pay and queryPurchaseHistoryAsync refuse to run while it is false.
     */
    private static boolean isInitSuccess;
    /**
     * Shared game callback that all four forwarding methods read. When it is null, results are
     * silently discarded.
     */
    private static HeSDKPurchaseListener listener;
    /**
     * Local store of created-but-unfinished orders, built in init. The miss-order recovery paths
     * read it and clear it.
     */
    private static HeDaoUtils db;
    public static HeSDKPayHelper instance;

    /**
     * Creates the shared instance on first call and returns the same object afterwards.
     */
    public static HeSDKPayHelper getInstance() {
        if (instance == null)
            instance = new HeSDKPayHelper();

        return instance;
    }

    /**
     * <h3>初始化</h3>
     *
     * @param activity 游戏 Activity
     */
    public void init(Activity activity, HeSDKPurchaseListener purchaseListener) {
        HeLog.i(TAG + " init call ...");
        // Each init replaces the static listener, so only the most recent caller receives results.
        HeSDKPayHelper.listener = purchaseListener;
        isInitSuccess = true;
        // A new database helper is created on every init, bound to the given activity.
        HeSDKPayHelper.db = new HeDaoUtils(activity);
    }

    /**
     * 关闭本地订单数据库
     */
    public void onDestory() {
        // Closes the local order database only if init has created one.
        if (db != null) db.CloseDB();
    }

    /**
     * 支付接口
     *
     * @param activity
     * @param channelName
     * @param info
     */
    public void pay(final Activity activity, String channelName, final PaymentInfo info) {
        HeLog.d(TAG + " startPay call ...channelName ： " + channelName);
        // Without init, the game gets status 0 with an empty order id and a null PaymentInfo, and
        // no order is created.
        if (!isInitSuccess) {
            HeLog.e(TAG + " 终止执行，警告: 使用支付相关接口前必须先调用init进行初始化!");
            purchased(0, "", "init failed", null);
            return;
        }
        try {
            ChannelAdapterBase channelAdapter = null;
            PayAdapterBase payAdapter;
            String platformName = "";
            // An empty channelName leaves the adapter null and platformName empty, so the failure
            // message becomes just " SDK未找到".
            if (!TextUtils.isEmpty(channelName)) {
                channelAdapter = ChannelAdapterFactory.getInstance().getChannelAdapter(
                        channelName);
                // When the factory has no adapter for the name, the requested name itself is used
                // in the error message so it shows what was asked for.
                platformName = channelAdapter == null ? channelName : channelAdapter.getChannelName();
            }
            // A missing adapter and an adapter without pay support both end here with status 0.
            if (channelAdapter == null || channelAdapter.getPayAdapter() == null) {
                HeLog.e(TAG + " 获取支付插件失败, 可能该渠道工程没有引入, 当前的支付渠道为 : "
                        + platformName);
                purchased(0, "", platformName
                        + " SDK未找到", info);
                return;
            }
            payAdapter = channelAdapter.getPayAdapter();
            HeLog.d(TAG + " PaymentInfo : " + info.toString());
            // The login gate applies only when the adapter requires login and no user is logged
            // in. It reports status 0 "login failed" and records PAYMENT_NEED_LOGIN, and no server
            // order is created.
            if (payAdapter.needLogin(activity) && !HeSDKUserCenter.isLogin()) {
                HeLog.i(TAG + " 支付之前必须先登录, 正在自动唤起登录");
                purchased(0, "", "login failed", info);
                dcPaymentStatus(HeiErrorCode.PAYMENT_NEED_LOGIN, "hei_init_orderId", "", "payment need Login ");
            } else {
                pay(activity, channelName, payAdapter, info);
            }
        } catch (Exception e) {
            HeLog.e(TAG, "支付失败", e);
            getInstance().purchased(0,
                    "", e.getMessage(), null);
        }
    }

    /**
     * Validates the price, fills in the user id, resets the verification state and creates a
     * server order. On success it persists a local record and starts the channel payment. The
     * channel result code then decides whether to verify with the server, report directly, or
     * cancel the order.
     */
    private void pay(final Activity activity, final String channelName, final PayAdapterBase payAdapter, final PaymentInfo paymentInfo) {
        HeLog.i(TAG + " pay call ...");

        // An empty price stops the flow before any server call. The game gets status 0 and
        // analytics records PAYMENT_INIT_ORDER_FAILURE.
        if (TextUtils.isEmpty(paymentInfo.getPrice())) {
            HeLog.i(TAG + " 价格获取失败");
            purchased(0, "", "支付价格为空，请检查游戏传参或者当前设备服务设置", paymentInfo);
            dcPaymentStatus(HeiErrorCode.PAYMENT_INIT_ORDER_FAILURE, "hei_init_orderId", "", "price cannot be empty ");
            return;
        }
        // When the user center has no user id, the builder's user id is written into the same
        // UserInfo object, and that object goes to both order creation and the channel pay.
        final UserInfo userInfo = HeSDKUserCenter.getUser();
        if (TextUtils.isEmpty(userInfo.getUserID())) {
            userInfo.setUserID(HeSDKBuilder.getInstance().getUserId());
        }
        HeLog.d(TAG + " pay, PaymentInfo = " + paymentInfo.toString());
        HeLog.d(TAG + " pay, UserInfo = " + userInfo.toJson());

        // Reset so verify responses for this new order are not suppressed by a previous order's
        // final result, and so its RETRY chain counts from zero.
        sendCallBack = false;
        retryCount = 0;
        // The dialog shown here stays up for the order request; onSuccess and onFailed both hide
        // it.
        showLoading(activity);
        creatOrderByGts(activity, payAdapter, paymentInfo, channelName, userInfo, new HeSDKCreatOrderCallback() {

            @Override
            public void onSuccess(final String orderId, String response) {
                HeLog.d(TAG + " pay, 订单创建完成，发起渠道支付");
                // The dialog is hidden before the channel payment UI appears, so it does not cover
                // it.
                hideLoading(activity);
                // The channel name, the server order id and the raw creation response are stored
                // on the game's PaymentInfo. The channel adapter and later callbacks therefore see
                // the server order.
                paymentInfo.setPayType(channelName);
                paymentInfo.setOrderId(orderId);
                paymentInfo.setResponse(response);
                // The local record is saved before the channel payment starts. If the app stops
                // mid-payment, queryMissOrder can still find this order id.
                MissOrderInfo missOrderInfo = toMissOrderInfo(paymentInfo);
                missOrderInfo.setChannelName(channelName);
                savePaymentInfotoLocal(missOrderInfo);
                payAdapter.pay(activity, paymentInfo, userInfo, new ChannelSDKCallback() {

                    @Override
                    public void onResult(int resultCode, int purchaseStatus, String msg) {
                        // 1：成功，2：取消，3：已拥有，其他：失败
                        switch (resultCode) {
                            // Result code 1: the loading dialog is shown again because server
                            // verification, when needed, is another network round trip.
                            case 1:
                                showLoading(activity);
                                dcPaymentStatus(HeiErrorCode.PAYMENT_SDK_SUCCESS, "payment_result_success", orderId, "payment callback success  ");
                                // Adapters that need server confirmation go through
                                // verifyOrderByGts. Otherwise success is reported at once: the
                                // local record is removed, status 1 goes to the game, and
                                // savePaymentMsg receives an empty string instead of a server
                                // response.
                                if (payAdapter.needVerifyOrderStatus()) {
                                    HeLog.d(TAG + " 正在通知我司服务器去渠道服务器查询订单状态");
                                    dcPaymentStatus(HeiErrorCode.PAYMENT_SDK_SUCCESS, "hei_pay", orderId, "comfirm  orderPayState ");
                                    verifyOrderByGts(activity, payAdapter, orderId, paymentInfo, channelName, userInfo);
                                } else {
                                    hideLoading(activity);
                                    removePaymentInfotoLocal(orderId);
                                    purchased(1, orderId, "success", paymentInfo);
                                    dcPaymentStatus(HeiErrorCode.PAYMENT_SDK_SUCCESS, "payment_result_success", orderId, "payment callback success ");
                                    payAdapter.savePaymentMsg(activity, "");
                                }
                                break;
                            // default sits before cases 2 and 3, but Java matches cases by value,
                            // so only codes other than 1, 2 and 3 arrive here. The local record is
                            // removed and the game gets status 0 with the channel message
                            // appended.
                            default:
                                removePaymentInfotoLocal(orderId);
                                purchased(0,
                                        paymentInfo.getOrderId(), "pay failed, " + msg, paymentInfo);
                                dcPaymentStatus(HeiErrorCode.PAYMENT_SDK_FAILURE, "payment_result_fail", orderId, " payment failed : " + msg);
                                break;
                            // Cancel: the game gets status 2, and the server is told to cancel the
                            // order under this adapter's channel app id.
                            case 2:
                                removePaymentInfotoLocal(orderId);
                                purchased(2,
                                        paymentInfo.getOrderId(), "abort", paymentInfo);
                                dcPaymentStatus(HeiErrorCode.PAYMENT_SDK_CANCEL, "payment_result_cancel", orderId, " cancel");
                                cancelOrderByGts(activity, orderId, channelName, payAdapter.getChannelAppId());
                                break;
                            // Already-owned item: the local record is removed, the game gets
                            // status 0 with message "has own", and analytics records
                            // PAYMENT_SDK_FAILURE.
                            case 3:
                                HeLog.d(TAG + "  这是已购买的商品，购买成功");
                                removePaymentInfotoLocal(orderId);
                                purchased(0,
                                        paymentInfo.getOrderId(), "has own", paymentInfo);
                                dcPaymentStatus(HeiErrorCode.PAYMENT_SDK_FAILURE, "payment_result_fail", orderId, "has own");
                                break;
                        }

                    }
                });
            }


            // No local record exists yet at this point. The order id passed back is whatever the
            // PaymentInfo held before creation.
            @Override
            public void onFailed(String msg) {
                hideLoading(activity);
                purchased(0,
                        paymentInfo.getOrderId(), "creat order failed, " + msg, paymentInfo);
                dcPaymentStatus(HeiErrorCode.PAYMENT_INIT_ORDER_FAILURE, "hei_init_orderId", "", "creat order failed : " + msg);
            }
        });
    }

    /**
     * 向服务器校验订单状态，结果为 RETRY 时延迟重试
     *
     * @param activity    the activity
     * @param orderId     the order id
     * @param channelName the channel name
     */
    private void verifyOrderByGts(final Activity activity, final PayAdapterBase payAdapter, final String orderId, final
    PaymentInfo payInfo, final String channelName, final UserInfo userInfo) {
        // Sends one validation request with the shared identity fields, the channel app id and the
        // adapter's extras. It reschedules itself on RETRY, and every other answer ends the chain.
        HeLog.i(TAG + " verifyOrderByGts call ...");
        // The adapter's extras are added after the common parameters built by getVerifyPar.
        HashMap<String, String> params = payAdapter.getVerifyOrderExtra();
        Parameter parameter = getVerifyPar(activity, channelName);
        if (!TextUtils.isEmpty(payAdapter.getChannelAppId())) {
            parameter.add("channelAppId", payAdapter.getChannelAppId());
        }
        if (params != null && params.size() != 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                parameter.add(entry.getKey(), entry.getValue());
                HeLog.d(TAG + " verifyOrderByGts, getVerifyOrderExtra  " + "Key = " + entry.getKey() + ", Value = " + entry.getValue());
            }
        }
        // The counter is raised before the request, so the first request runs with retryCount 1.
        retryCount++;
        HeSDKPaymentHelper.getInstance().netValidateOrder(activity, parameter, new HeSDKNetCallback() {
            @Override
            public void onResult(ResultCode code, String msg) {
                HeLog.i(TAG + " verifyOrderByGts msg : " + msg);
                // Once a final result has been sent, responses from this chain only hide the
                // loading dialog and return.
                if (sendCallBack) {
                    hideLoading(activity);
                    HeLog.i(TAG + " verifyOrderByGts  timeout, stop loop");
                    return;
                }
                // On SUCCESS the chain is marked finished and the local record removed before
                // parsing. The body is a JSON array, and each element produces its own purchased
                // call.
                if (code == ResultCode.SUCCESS) {
                    sendCallBack = true;
                    HeLog.i(TAG + " verifyOrderByGts success");
                    hideLoading(activity);
                    removePaymentInfotoLocal(orderId);
                    try {
                        JSONArray jsonArray = new JSONArray(msg);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String orderPayState = jsonObject.optString("orderPayState");
                            String errorMsg = jsonObject.optString("message");
                            PaymentInfo paymentInfo = getPaymentInfo(activity, jsonObject);
                            // Price, SKU, SKU type and currency come from the PaymentInfo the game
                            // originally passed, because getPaymentInfo fills only order, goods
                            // and subscription fields from the server entry.
                            paymentInfo.setPrice(payInfo.getPrice());
                            paymentInfo.setSku(payInfo.getSku());
                            paymentInfo.setSkuType(payInfo.getSkuType());
                            paymentInfo.setCurrency(payInfo.getCurrency());
                            // Only the exact string "SUCCESS" gives status 1. Any other state
                            // gives status 0, and paymentFailedStatus maps the state to an
                            // analytics code.
                            if (orderPayState.equals("SUCCESS")) {
                                dcPaymentStatus(HeiErrorCode.PAYMENT_HEI_SUCCESS, "hei_pay_result", orderId, "payment callback success  ");
                                purchased(1,
                                        orderId, "success", paymentInfo);
                                payAdapter.savePaymentMsg(activity, msg);
                            } else {
                                purchased(0,
                                        orderId, "verifyOrder failed ResultCode ： " + code + "  ResultMsg ： " + errorMsg, paymentInfo);
                                paymentFailedStatus(orderPayState, errorMsg, orderId);
                            }
                        }
                    } catch (JSONException e) {
                        // A parse failure records PAYMENT_HEI_SERVER_FAILURE only. The chain is
                        // already marked finished and the local record deleted, so the game
                        // listener gets no result for this order.
                        e.printStackTrace();
                        dcPaymentStatus(HeiErrorCode.PAYMENT_HEI_SERVER_FAILURE, "hei_pay_result", orderId, "Game server error : " + e.getMessage());
                    }
                } else if (code == ResultCode.RETRY) {
                    // With retryCount 5 the chain gives up. The game gets status 0 with the
                    // original PaymentInfo and the chain is marked finished, while the local
                    // record stays in the database.
                    if (retryCount > STOP_LOOP_UNKNOWN_RETRY_MAX_COUNT) {
                        sendCallBack = true;
                        hideLoading(activity);
                        purchased(0,
                                orderId, "verifyOrder failed , " + msg, payInfo);
                        dcPaymentStatus(HeiErrorCode.PAYMENT_HEI_FAILURE, "hei_pay_result", orderId, "pay failed msg : " + msg);
                        HeLog.d(TAG + " verifyOrderByGts  failed, stop retry ");
                    } else {
                        HeLog.d(TAG + " verifyOrderByGts  failed : " + retryCount);
                        // new Handler() attaches to the Looper of the thread running this
                        // callback. After PERIOD the whole request, extras included, is rebuilt
                        // and sent again.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                verifyOrderByGts(activity, payAdapter, orderId, payInfo, channelName, userInfo);
                            }
                        }, PERIOD);
                    }
                } else {
                    // Any other result code reports status 0 to the game. sendCallBack is left
                    // unchanged and the local record is not removed, so the order stays in the
                    // miss-order database.
                    hideLoading(activity);
                    purchased(0, orderId,
                            "verifyOrder failed ResultCode ： " + code + "  ResultMsg ： " + msg, payInfo);
                    // Analytics events are recorded only for FAILED and GAME_SERVER_FAILURE; other
                    // codes reach only the game callback.
                    switch (code) {
                        case FAILED:
                            dcPaymentStatus(HeiErrorCode.PAYMENT_HEI_FAILURE, "hei_pay_result", orderId, "Gts confirm failed  : " + msg);
                            break;
                        case GAME_SERVER_FAILURE:
                            dcPaymentStatus(HeiErrorCode.PAYMENT_HEI_SERVER_FAILURE, "hei_pay_result", orderId, "Game server error  : " + msg);
                            break;
                    }
                }
            }
        });
    }

    //查询所有的商品信息
    public void requestAllProductInfo() {
        // Returns the configured Google Play product list straight to the game without a channel
        // query. The status is 1 with the list, or 0 with null when the list is missing or empty.
        HeLog.i(TAG + " requestAllProductInfo call ...");
        String channelName = "googleplay";
        List<PaymentInfo> allProductInfoList = PaymentConfigManager.getInstance()
                .getAllProducInfoList(channelName);
        if (allProductInfoList == null || allProductInfoList.size() == 0) {
            queryAllProductInfo(0, null);
            return;
        }
        queryAllProductInfo(1, allProductInfoList);
    }

    //查询所有的商品信息
    public void requestAllProductInfo(Activity activity, String channelName) {
        // Asks the channel to refresh product details and writes the answers back into
        // PaymentConfigManager. The game listener is not called.
        HeLog.i(TAG + " requestAllProductInfo call ...");
        List<PaymentInfo> allProductInfoList = PaymentConfigManager.getInstance()
                .getAllProducInfoList(channelName);
        if (allProductInfoList == null || allProductInfoList.size() == 0) {
            HeLog.d(TAG + " 本地查询的商品信息为空,请检查配置文件或者当前Google服务是否可用");
            return;
        }
        final ChannelAdapterBase channelAdapterBase = ChannelAdapterFactory
                .getInstance().getChannelAdapter(channelName);

        // One callback serves both the in-app and the subscription request, so it may run twice.
        // Each run passes its own map to updataProductData, and results with a code other than 1
        // or a null list are ignored.
        ChannelSDKRequestProductCallback productCallback = new ChannelSDKRequestProductCallback() {
            @Override
            public void onResult(int resultCode, List<PaymentInfo> products) {
                if (resultCode == 1 && products != null) {
                    // Keyed by goodsId, so when one response repeats a goodsId, the later entry
                    // replaces the earlier one.
                    Map<String, PaymentInfo> targetProducts = new HashMap<String, PaymentInfo>();
                    for (int i = 0; i < products.size(); i++) {
                        PaymentInfo product = products.get(i);
                        targetProducts.put(product.getGoodsId(), product);
                        HeLog.d(TAG + " requestInAppProductInfo"
                                + ", ChannelSDKRequestProductCallback ： "
                                + product.toString());
                    }
                    PaymentConfigManager.getInstance().updataProductData(
                            channelAdapterBase.getChannelName(), targetProducts);
                }
            }
        };

        // An unknown channel ends silently here, before any request is made.
        if (channelAdapterBase == null) {
            return;
        }
        PayAdapterBase payAdapter = channelAdapterBase.getPayAdapter();
        // Both requests go out back to back; their answers arrive in whatever order the adapter
        // delivers them.
        payAdapter.requestInAppProductInfo(activity, allProductInfoList,
                productCallback);
        payAdapter.requestSubProductInfo(activity, allProductInfoList, productCallback);
    }

    //查询拥有永久性未确认订单 和 续期订阅信息
    public void queryPurchaseHistoryAsync(final Activity activity) {
        // Fixed to googleplay. In-app history is queried first and subscription history inside its
        // callback, so both lists are available at the end. Subscriptions are refreshed from the
        // server before the merged list is returned.
        HeLog.i(TAG + " queryPurchaseHistoryAsync call ...");
        if (!isInitSuccess) {
            HeLog.e(TAG + " 终止执行，警告: 使用支付相关接口前必须先调用init进行初始化!");
            return;
        }
        final List<PaymentInfo> productALLDatas = PaymentConfigManager.getInstance()
                .getAllProducInfoList("googleplay");
        if (productALLDatas == null || productALLDatas.size() == 0) {
            HeLog.d(TAG + " 本地查询的商品信息为空,请检查配置文件或者当前Google服务是否可用");
            // Missing configuration or a missing adapter returns status 0 with null to the game.
            queryPurchaseHistoryAsync(0, null);
            return;
        }
        final ChannelAdapterBase channelAdapterBase = ChannelAdapterFactory
                .getInstance().getChannelAdapter("googleplay");
        HeLog.d(TAG + " queryPurchaseHistoryAsync" + "  ChannelName : " + " " + "googleplay");
        if (channelAdapterBase == null) {
            queryPurchaseHistoryAsync(0, null);
            return;
        }
        channelAdapterBase.getPayAdapter().queryInAPPPurchaseHistoryAsync(
                activity, productALLDatas,
                new ChannelSDKRequestProductCallback() {
                    @Override
                    public void onResult(int resultCode, final List<PaymentInfo> existionINAPPList) {
                        // The in-app resultCode is ignored; its list, possibly null, is carried
                        // into the subscription step.
                        channelAdapterBase.getPayAdapter().querySUBSPurchaseHistoryAsync(
                                activity, productALLDatas,
                                new ChannelSDKRequestProductCallback() {
                                    @Override
                                    public void onResult(int resultCode, List<PaymentInfo> existionSUBSList) {
                                        // With no subscriptions found, the in-app list is returned
                                        // as is with status 1, even when that list is null.
                                        if (existionSUBSList == null || existionSUBSList.size() == 0) {
                                            HeLog.d(TAG + " queryPurchaseHistoryAsync  当前用户购买历史中没有订阅商品，返回内购商品信息 ");
                                            queryPurchaseHistoryAsync(1,
                                                    existionINAPPList);
                                            return;
                                        }
                                        // refreshSubsPayInfo calls back only on a server SUCCESS
                                        // that yields at least one entry. On any other outcome the
                                        // game receives no history callback.
                                        refreshSubsPayInfo(activity, existionINAPPList, existionSUBSList,
                                                "googleplay",
                                                new ChannelSDKRequestProductCallback() {
                                                    @Override
                                                    public void onResult(
                                                            int resultCode,
                                                            List<PaymentInfo> products) {
                                                        queryPurchaseHistoryAsync(
                                                                1,
                                                                products);
                                                    }
                                                });
                                    }
                                });
                    }
                });
    }

    /**
     * 通过渠道接口查询漏单，并按渠道分别处理查询结果
     *
     * @param activity
     * @param channelName
     */
    public void queryChannelMissOrder(final Activity activity, final String channelName) {
        // Queries the channel for existing purchases and handles them per channel. vivo sends them
        // to the server lookup, Huawei confirms them with the server, and Google Play splits them
        // between subscription refresh and order confirmation. The adapter must exist, which
        // queryMissOrder checks before calling here.
        HeLog.i(TAG + " queryChannelMissOrder call ..." + channelName);
        final ChannelAdapterBase channelAdapterBase = ChannelAdapterFactory
                .getInstance().getChannelAdapter(channelName);
        List<PaymentInfo> allProducInfoList = PaymentConfigManager.getInstance()
                .getAllProducInfoList(channelName);
        channelAdapterBase.getPayAdapter().queryPurchases(
                activity, allProducInfoList,
                new ChannelSDKRequestProductCallback() {
                    @Override
                    public void onResult(int resultCode, final List<PaymentInfo> payInfoList) {
                        if (resultCode == 1) {
                            // vivo: channel order ids are joined with commas. For example, ids 11
                            // and 12 become "11,12", which queryHeMissOrder sends to the server.
                            if (channelName.equals("vivo")) {
                                HeLog.d(TAG + "Vivo  开始漏单查询 ");
                                StringBuilder sb = new StringBuilder();
                                for (int i = 0; i < payInfoList.size(); i++) {
                                    sb.append(payInfoList.get(i).getOrderId());
                                    if (i != payInfoList.size() - 1) {
                                        sb.append(",");
                                    }
                                }
                                String orderIds = sb.toString();
                                queryHeMissOrder(activity, orderIds);
                            } else if (channelName.equals("huawei")) {
                                // Huawei: all returned purchases are confirmed with the server in
                                // one request, and nothing is sent when the list is empty.
                                if (payInfoList != null && payInfoList.size() != 0) {
                                    HeLog.d(TAG + "Huawei  开始漏单查询 ");
                                    confirmOrderByGts(activity, payInfoList, channelName);
                                }
                            } else if (channelName.equals("googleplay")) {
                                List<PaymentInfo> subsInfoList = new ArrayList<>();
                                List<PaymentInfo> confirmOrderList = new ArrayList<>();
                                for (int i = 0; i < payInfoList.size(); i++) {
                                    PaymentInfo payInfo = payInfoList.get(i);
                                    HeLog.d(TAG + "GooglePlay 查询成功 当前商品信息为 ： " + payInfo.toString());
                                    // Only acknowledged auto-renewing subscriptions skip
                                    // confirmation and go to the expiry refresh; everything else
                                    // needs server confirmation.
                                    if (payInfo.getSkuType().equals("autoRenewableSubscriptions") && payInfo.isAcknowledged()) {
                                        HeLog.d(TAG + "当前商品为续期订阅 添加到 订阅查询列表  刷新订阅过期时间  ");
                                        subsInfoList.add(payInfo);
                                        continue;
                                    }
                                    HeLog.d(TAG + "当前商品为未确认商品  添加到确认订单列表  使用Pay接口 去服务器确认订单  ");
                                    // A purchase without an order id is matched to a locally
                                    // cached order by goodsId. This lookup runs before
                                    // removeAllPaymentInfotoLocal below clears the database.
                                    if (TextUtils.isEmpty(payInfo.getOrderId())) {
                                        HeLog.d(TAG + "当前商品没有订单号 ");
                                        MissOrderInfo missOrderInfo = db.queryOneByProductId(payInfo.getGoodsId());
                                        if (missOrderInfo == null || TextUtils.isEmpty(missOrderInfo.getOrderId())) {
                                            HeLog.d(TAG + "当前商品没有订单号  本地缓存数据库中没有查到该订单号 初始化订单");
                                            HeLog.d(TAG + "当前商品缓存订单信息 ： " + missOrderInfo);
                                            // With no cached order id, a new server order is
                                            // created and confirmed separately. The item is not
                                            // added to confirmOrderList.
                                            initExtraOrderByGts(activity, channelAdapterBase, payInfo);
                                            continue;
                                        } else {
                                            HeLog.d(TAG + "当前商品没有订单号  本地缓存数据库中查到该订单号 使用Pay接口 去服务器确认订单");
                                            payInfo.setOrderId(missOrderInfo.getOrderId());
                                            confirmOrderList.add(payInfo);
                                        }

                                    } else {
                                        confirmOrderList.add(payInfo);
                                    }
                                }

                                // Refreshed subscriptions go to the game as missed orders with
                                // status 1 through queryMissOrder.
                                if (subsInfoList.size() != 0) {
                                    HeLog.d(TAG + "GooglePlay 续期订阅商品数量 ： " + subsInfoList.size());
                                    refreshSubsPayInfo(activity, null, subsInfoList,
                                            channelName,
                                            new ChannelSDKRequestProductCallback() {
                                                @Override
                                                public void onResult(
                                                        int resultCode,
                                                        List<PaymentInfo> paymentInfos) {
                                                    queryMissOrder(
                                                            1,
                                                            paymentInfos);
                                                }
                                            });
                                }

                                // All purchases that still need confirmation are sent in a single
                                // batch request.
                                if (confirmOrderList.size() != 0) {
                                    HeLog.d(TAG + "GooglePlay 未确认商品数量 ： " + confirmOrderList.size());
                                    confirmOrderByGts(activity, confirmOrderList, channelName);
                                }

                            } else {
                                // Other channels that report their own miss-order query fall
                                // through to this log only; no server query is made for them.
                                HeLog.d(TAG + " 当前渠道无漏单接口,走我司漏单查询 ");
                            }
                            // The local database is cleared right after the requests above are
                            // issued, before their answers arrive. This happens on every
                            // resultCode 1, whichever channel branch ran.
                            removeAllPaymentInfotoLocal();
                            if (payInfoList == null || payInfoList.size() == 0) {
                                HeLog.d(TAG + " 渠道漏单查询成功  没有漏单信息 ");
                            } else {
                                HeLog.d(TAG + " 渠道漏单查询成功 漏单信息数目为 ： " + payInfoList.size());
                            }
                        } else {
                            // On channel failure the local database is left untouched and the game
                            // is not notified.
                            HeLog.d(TAG + " 渠道漏单查询失败  无需返回结果到游戏");
                        }
                    }
                });
    }

    //触发漏单查询，渠道支持时优先使用渠道漏单接口
    public void queryMissOrder(Activity activity) {
        // The channel is the one configured in the builder, not the channel of any earlier pay
        // call.
        String channelName = HeSDKBuilder.getInstance().getChannelName();

        ChannelAdapterBase channelAdapterBase = ChannelAdapterFactory
                .getInstance().getChannelAdapter(channelName);
        // The channel's own query takes priority when the adapter exists and reports support for
        // it.
        if (channelAdapterBase != null
                && channelAdapterBase.getPayAdapter().hasQueryMissOrder()) {
            HeLog.d(TAG + "当前渠道支持漏单查询  使用渠道漏单查询接口");
            queryChannelMissOrder(activity, channelName);
            return;
        }
        // Fallback: all cached order ids are joined with commas. For example, three cached orders
        // a, b and c become "a,b,c", which is sent to the server.
        List<MissOrderInfo> missOrderInfos = db.queryAllAnalyticsInfo();
        if (missOrderInfos == null || missOrderInfos.size() == 0) return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < missOrderInfos.size(); i++) {
            sb.append(missOrderInfos.get(i).getOrderId());
            if (i != missOrderInfos.size() - 1) {
                sb.append(",");
            }
        }
        String orderIds = sb.toString();
        queryHeMissOrder(activity, orderIds);
    }

    //用本地缓存的订单号向服务器查询漏单
    private void queryHeMissOrder(Activity activity, String orders) {
        // Nothing is queried when there are no order ids, such as an empty vivo purchase list.
        if (TextUtils.isEmpty(orders)) {
            HeLog.d(TAG + " 当前本地没有缓存的订单");
            return;
        }
        // Filled inside the network callback and reported only after the whole array has been
        // read.
        final List<PaymentInfo> paymentInfos = new ArrayList<PaymentInfo>();

        Parameter parameter = new Parameter();
        parameter.add("orderIds", orders);
        parameter.add("userId", HeSDKBuilder.getInstance().getUserId());
        HeSDKPaymentHelper.getInstance().queryMissOrders(activity, parameter,
                new HeSDKNetCallback() {
                    @Override
                    public void onResult(ResultCode resultCode, String queryResult) {
                        HeLog.d(TAG + " query queryMissOrder , queryResult = " + queryResult);
                        if (resultCode == ResultCode.SUCCESS) {
                            try {
                                JSONArray jsonarray = new JSONArray(queryResult);
                                for (int i = 0; i < jsonarray.length(); i++) {
                                    JSONObject jsonObject = jsonarray.getJSONObject(i);
                                    int payState = jsonObject.optInt("state");
                                    // Only entries whose state equals 2 are returned to the game.
                                    // Each one carries just the goods id and order id.
                                    if (payState == 2) {
                                        // optLong yields 0 when orderId is missing or not numeric,
                                        // and that 0 is then passed on as the string "0".
                                        long orderId = jsonObject.optLong("orderId");
                                        String goodsId = jsonObject.optString("goodsId");
                                        PaymentInfo payInfo = new PaymentInfo();
                                        payInfo.setGoodsId(goodsId);
                                        payInfo.setOrderId(orderId + "");
                                        paymentInfos.add(payInfo);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The list is never null here, so only the empty check matters.
                            if (paymentInfos == null || paymentInfos.size() == 0) {
                                HeLog.i(TAG + " queryMissOrder  本地没有漏单数据");
                            } else {
                                queryMissOrder(1,
                                        paymentInfos);
                                HeLog.i(TAG + " queryMissOrder  查询到漏单信息  返回商品信息到游戏");
                            }
                            // After a SUCCESS response, every local record is deleted, even if
                            // nothing was returned or parsing stopped partway.
                            removeAllPaymentInfotoLocal();
                        } else {
                            HeLog.d(TAG + " 查询漏单失败  不返回结果到游戏 ");
                        }
                    }
                });
    }

    /**
     * 为没有订单号的商品创建订单，创建成功后向服务器确认订单
     *
     * @param activity
     * @param channelAdapter
     * @param payInfo
     */
    private void initExtraOrderByGts(final Activity activity,
                                     final ChannelAdapterBase channelAdapter, final PaymentInfo payInfo) {
        // Builds a server order for a purchase the channel reported without one. Price and
        // currency come from the configured product with the same goodsId, and the order is then
        // confirmed on its own.
        HeLog.i(TAG + " initExtraOrderByGts for cGooglePlay all ...");
        final UserInfo user = HeSDKUserCenter.getUser();
        PayAdapterBase payAdapter = channelAdapter.getPayAdapter();
        final String channelName = channelAdapter.getChannelName();
        String goodsId = payInfo.getGoodsId();
        PaymentInfo paymentInfo = PaymentConfigManager.getInstance()
                .getPaymentInfo(channelName, goodsId);
        payInfo.setPrice(paymentInfo.getPrice());
        payInfo.setCurrency(paymentInfo.getCurrency());
        // A failed creation does nothing, so that purchase is dropped from this recovery pass.
        creatOrderByGts(activity, payAdapter, payInfo, channelName, user,
                new HeSDKCreatOrderCallback() {
                    @Override
                    public void onSuccess(String orderId, String msg) {
                        HeLog.i(TAG
                                + " initExtraOrderByGts  for cGooglePlay  orderId :  "
                                + orderId);
                        payInfo.setOrderId(orderId);
                        List<PaymentInfo> paymentInfoList = new ArrayList<PaymentInfo>();
                        paymentInfoList.add(payInfo);
                        confirmOrderByGts(activity, paymentInfoList, channelName);
                    }

                    @Override
                    public void onFailed(String msg) {
                    }
                });
    }

    //向服务器确认未确认的订单，确认成功的订单作为漏单返回游戏
    private void confirmOrderByGts(final Activity activity, List<PaymentInfo> payInfoList, String channelName) {
        // Confirms a batch of purchases with one validation request. Entries that the server marks
        // SUCCESS are returned to the game as missed orders, completed with configured price and
        // SKU data.
        HeLog.i(TAG + " confirmOrderByGts call ...");
        Parameter parameter = getVerifyPar(activity, channelName);
        JSONArray purchaseDatas = new JSONArray();
        StringBuilder dataSignatures = new StringBuilder();
        StringBuilder orderIds = new StringBuilder();
        // The three lists keep the same index order. Two purchases give "o1,o2" for order ids and
        // "s1,s2" for signatures, in the same positions as the JSON array of original purchase
        // data.
        for (int i = 0; i < payInfoList.size(); i++) {
            PaymentInfo payInfo = payInfoList.get(i);
            purchaseDatas.put(payInfo.getOriginalJson());
            orderIds.append(payInfo.getOrderId());
            dataSignatures.append(payInfo.getSignature());
            if (i != payInfoList.size() - 1) {
                orderIds.append(",");
                dataSignatures.append(",");
            }
        }
        parameter.add("purchaseDatas", purchaseDatas.toString());
        parameter.add("dataSignatures", dataSignatures.toString());
        parameter.add("orderIds", orderIds.toString());
        HeSDKPaymentHelper.getInstance().netValidateOrder(activity, parameter, new HeSDKNetCallback() {
            @Override
            public void onResult(ResultCode code, String msg) {
                HeLog.i(TAG + " confirmOrderByGts msg : " + msg);
                List<PaymentInfo> paymentInfos = new ArrayList<PaymentInfo>();
                try {
                    JSONArray jsonArray = new JSONArray(msg);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String orderPayState = jsonObject.optString("orderPayState");
                        if ("SUCCESS".equals(orderPayState)) {
                            PaymentInfo paymentInfo = getPaymentInfo(activity, jsonObject);
                            // The configured product for the entry's goodsId fills in price, SKU,
                            // SKU type and currency.
                            PaymentInfo payInfo = PaymentConfigManager.getInstance().getPaymentInfo(channelName, paymentInfo.getGoodsId());
                            paymentInfo.setPrice(payInfo.getPrice());
                            paymentInfo.setSku(payInfo.getSku());
                            paymentInfo.setSkuType(payInfo.getSkuType());
                            paymentInfo.setCurrency(payInfo.getCurrency());
                            paymentInfos.add(paymentInfo);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The game is called only when at least one order was confirmed as SUCCESS.
                if (paymentInfos.size() != 0) {
                    queryMissOrder(1, paymentInfos);
                }
            }
        });
    }

    /**
     * Converts one server result entry into a PaymentInfo. When paymentExtend is present, it also
     * reads subscription expiry, auto-renew and purchase token, and caches the expiry in shared
     * preferences.
     */
    private PaymentInfo getPaymentInfo(Activity activity, JSONObject jsonObject) {
        PaymentInfo paymentInfo = new PaymentInfo();
        HeLog.i(TAG + " getExpiresTime call ..." + jsonObject.toString());
        long orderId = jsonObject.optLong("orderId");
        String channelOrderId = jsonObject.optString("channelOrderId");
        String goodsId = jsonObject.optString("goodsId");
        String paymentExtend = jsonObject.optString("paymentExtend");
        try {
            if (!TextUtils.isEmpty(paymentExtend)) {
                JSONObject jsonObj = new JSONObject(paymentExtend);
                long expiryMillis = jsonObj.optLong("expiryMillis");
                // The channel order id is cut at its first "..", so "A1..2" becomes "A1". The
                // expiry key is then "he_expiryMillis_A1" for every renewal of that purchase.
                if (channelOrderId.contains("..")) {
                    channelOrderId = channelOrderId.substring(0, channelOrderId.indexOf(".."));
                }
                HeSharedPreferences.put(activity, "he_expiryMillis_" + channelOrderId, expiryMillis);
                HeLog.i(TAG + "缓存本地过期时间Key ： " + "he_expiryMillis_" + channelOrderId);
                HeLog.i(TAG + "缓存本地过期时间Value ： " + expiryMillis);
                boolean autoRenew = jsonObj.optBoolean("autoRenew");
                String purchaseToken = jsonObj.optString("purchaseToken");
                paymentInfo.setExpiresTime(expiryMillis);
                paymentInfo.setAutoRenewing(autoRenew);
                paymentInfo.setPurchaseToken(purchaseToken);
            }
            // A paymentExtend that is not valid JSON throws before these three setters run. The
            // returned object then has no order id, goods id or extras.
            paymentInfo.setOrderId(orderId + "");
            paymentInfo.setGoodsId(goodsId);
            paymentInfo.setExtras(paymentExtend);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return paymentInfo;
    }

    /**
     * 刷新续期订阅商品的到期时间
     *
     * @param activity
     * @param INPPPayInfoList
     * @param SUBSPayInfoList
     * @param channelName
     * @param callback
     */
    private void refreshSubsPayInfo(final Activity activity, final List<PaymentInfo> INPPPayInfoList, final List<PaymentInfo> SUBSPayInfoList, final String channelName, final ChannelSDKRequestProductCallback callback) {
        // Asks the server for current subscription expiry data, then merges the refreshed
        // subscriptions with any in-app purchases given. The merged list is handed to the callback
        // with status 1.
        HeLog.i(TAG + " refreshSubsPayInfo call ...");
        Parameter parameter = getVerifyPar(activity, channelName);

        StringBuilder channelOrderIds = new StringBuilder();
        StringBuilder skus = new StringBuilder();
        StringBuilder purchaseTokens = new StringBuilder();

        for (int i = 0; i < SUBSPayInfoList.size(); i++) {
            PaymentInfo paymentInfo = SUBSPayInfoList.get(i);
            // Each list gets a comma before every entry but its own first.
            if (!TextUtils.isEmpty(paymentInfo.getChannelOrderId())) {
                if (channelOrderIds.length() > 0) {
                    channelOrderIds.append(",");
                }
                channelOrderIds.append(paymentInfo.getChannelOrderId());
            } else {
                if (skus.length() > 0) {
                    skus.append(",");
                    purchaseTokens.append(",");
                }
                skus.append(paymentInfo.getSku());
                purchaseTokens.append(paymentInfo.getPurchaseToken());
            }
        }

        // If any entry had a channel order id, only channelOrderIds is sent. For example, one
        // subscription with a channel order id and one without sends just the first.
        if (!TextUtils.isEmpty(channelOrderIds.toString())) {
            parameter.add("channelOrderIds", channelOrderIds.toString());
        } else {
            parameter.add("skus", skus.toString());
            parameter.add("purchaseTokens", purchaseTokens.toString());
        }
        HeSDKPaymentHelper.getInstance().getInfoEspriseTime(activity, parameter, new HeSDKNetCallback() {
            @Override
            public void onResult(ResultCode code, String msg) {
                HeLog.i(TAG + " refreshSubsPayInfo msg : " + msg);
                if (code == ResultCode.SUCCESS) {
                    List<PaymentInfo> paymentInfos = new ArrayList<PaymentInfo>();
                    try {
                        JSONArray jsonArray = new JSONArray(msg);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            PaymentInfo paymentInfo = getPaymentInfo(activity, jsonObject);

                            // Each refreshed entry gets price, SKU, SKU type and currency from the
                            // configured product with the same goodsId.
                            PaymentInfo payInfo = PaymentConfigManager.getInstance().getPaymentInfo(channelName, paymentInfo.getGoodsId());
                            paymentInfo.setPrice(payInfo.getPrice());
                            paymentInfo.setSku(payInfo.getSku());
                            paymentInfo.setSkuType(payInfo.getSkuType());
                            paymentInfo.setCurrency(payInfo.getCurrency());
                            paymentInfos.add(paymentInfo);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // In-app purchases are appended after the refreshed subscriptions, and the
                    // callback sees both in that order.
                    if (INPPPayInfoList != null && INPPPayInfoList.size() != 0) {
                        paymentInfos.addAll(INPPPayInfoList);
                    }

                    // An empty merged list means the callback is not invoked at all.
                    if (paymentInfos.size() == 0) return;

                    callback.onResult(1, paymentInfos);

                } else {
                    // A non-SUCCESS response only logs, so callers waiting on the callback get
                    // nothing.
                    HeLog.i(TAG + " refreshSubsPayInfo failed ");
                }
            }
        });
    }


    /**
     * Identity fields shared by validation, confirmation and expiry requests: server, zone, device
     * id, platform, channel, app and user.
     */
    private Parameter getVerifyPar(Activity activity, String channelName) {
        Parameter parameter = new Parameter();
        parameter.add("serverId", HeSDKBuilder.getInstance().getServerId());
        parameter.add("zoneId", HeSDKBuilder.getInstance().getZoneId());
        parameter.add("udid",
                UDIDUtils.getAndroidId(activity));
        parameter.add("platform", HeSDKBuilder.getInstance().getDcPlatform());
        parameter.add("channelName", channelName);
        parameter.add("appId", HeSDKBuilder.getInstance().getAppId());
        parameter.add("userId", HeSDKBuilder.getInstance().getUserId());
        return parameter;
    }


    /**
     * 取消支付订单
     *
     * @param activity
     * @param orderId
     * @param channelName
     * @param channelAppId
     */
    public void cancelOrderByGts(Activity activity, String orderId, String channelName, String channelAppId) {
        // Sends a cancel request without a callback, so its outcome is not checked or reported.
        HeLog.i(TAG + " cancelOrderByGts call ...");
        Parameter parameter = new Parameter();
        parameter.add("orderId", orderId);
        parameter.add("platform", HeSDKBuilder.getInstance().getDcPlatform());
        parameter.add("channelName", channelName);
        parameter.add("appId", HeSDKBuilder.getInstance().getAppId());
        parameter.add("userId", HeSDKBuilder.getInstance()
                .getUserId());
        // channelAppId is added only when the adapter has one, matching how creation and
        // verification send it.
        if (!TextUtils.isEmpty(channelAppId)) {
            parameter.add("channelAppId", channelAppId);
        }

        HeSDKPaymentHelper.getInstance().cancelOrders(activity, parameter);
    }


    /**
     * 创建订单，提供给所有渠道使用，
     *
     * @param activity
     * @param payAdapter
     * @param info
     * @param channelName
     * @param user
     * @param callback
     */
    private void creatOrderByGts(final Activity activity,
                                 final PayAdapterBase payAdapter, PaymentInfo info, String channelName,
                                 UserInfo user, final HeSDKCreatOrderCallback callback) {
        // Builds the order-creation request from builder, locale, app and device data, and the
        // callback receives its result. The adapter's extras are computed first but added after
        // every base field.
        HeLog.i(TAG + " placeOrderByGts call ...");
        HashMap<String, String> parMap = payAdapter.createOrderExtra(info, user);
        String currency = info.getCurrency();
        Parameter parameter = new Parameter();
        parameter.add("platform", HeSDKBuilder.getInstance().getDcPlatform());
        parameter.add("channelName", channelName);
        parameter.add("appId", HeSDKBuilder.getInstance().getAppId());
        parameter.add("userId", HeSDKBuilder.getInstance().getUserId());
        if (!TextUtils.isEmpty(payAdapter.getChannelAppId())) {
            parameter.add("channelAppId", payAdapter.getChannelAppId());
        }
        parameter.add("goodsId", info.getGoodsId());
        parameter.add("goodsName", info.getName());
        parameter.add("price", info.getPrice());
        // An empty currency is sent as "CNY".
        parameter.add("currency", TextUtils.isEmpty(currency) ? "CNY" : currency);
        parameter.add("location", LocaleUtils.getCurrentLocale(activity).getCountry());
        parameter.add("language", LocaleUtils.getCurrentLocale(activity).getLanguage());
        parameter.add("gameName", SysUtils.getAppName(activity));
        parameter.add("gameVersion", SysUtils.getVersionName(activity));
        parameter.add("dcSessionId", GspMetaInfo.getInstance().getSessionUuid());
        parameter.add("level", HeSDKBuilder.getInstance().getLevel());
        parameter.add("packageName", SysUtils.getPackageName(activity));
        parameter.add("gameEnv", "android");
        parameter.add("clientType", SysUtils.getPhoneVersion());
        parameter.add("clientSystemVersion", SysUtils.getOsVersion());
        // The sequence id is turned into a string by concatenation, whatever its numeric type.
        parameter.add("seqId", GspMetaInfo.getInstance().getSeq_id() + "");
        parameter.add("zoneId", HeSDKBuilder.getInstance().getZoneId());
        parameter.add("serverId", HeSDKBuilder.getInstance().getServerId());
        parameter.add("gameExtend", info.getDeveloperPayload());
        parameter.add("udid", UDIDUtils.getAndroidId(activity));
        parameter.add("subPlatform", GspMetaInfo.getInstance().getApkCommentSubPlatform());
        parameter.add("adChannel", GspMetaInfo.getInstance().getApkCommentChannelId());

        // The extra fields are logged under the verifyOrderByGts label even though they belong to
        // order creation.
        if (parMap != null && parMap.size() != 0) {
            for (Map.Entry<String, String> entry : parMap.entrySet()) {
                parameter.add(entry.getKey(), entry.getValue());
                HeLog.d(TAG + " verifyOrderByGts, getVerifyOrderExtra  " + "Key = " + entry.getKey() + ", Value = " + entry.getValue());
            }
        }
        HeSDKPaymentHelper.getInstance().netCreateOrder(activity, parameter,
                callback);
    }

    /**
     * Records one analytics event under a fixed category and sub-category. The error code is sent
     * as its numeric value and the step names the stage of the payment flow.
     */
    public void dcPaymentStatus(HeiErrorCode code, String step, String orderId, String message) {
        Map<String, String> dcParams = new HashMap<String, String>();
        dcParams.put("category", "hei");
        dcParams.put("sub_category", "payment");
        dcParams.put("message", message);
        dcParams.put("step", step);
        dcParams.put("code", code.getValue() + "");
        dcParams.put("order_id", orderId);
        GspDcAgent.getInstance().record("useraction_unknown_category", dcParams);
    }


    /**
     * Maps a server orderPayState to an analytics code, and any state not listed falls back to
     * PAYMENT_HEI_FAILURE. The state comes from optString, which returns an empty string instead
     * of null, so the string switch receives a non-null value.
     */
    private void paymentFailedStatus(String code, String msg, String orderId) {
        HeiErrorCode errorCode = HeiErrorCode.PAYMENT_HEI_FAILURE;
        switch (code) {
            case "CANCELLED":
                errorCode = HeiErrorCode.PAYMENT_HEI_CANCELLED;
                break;
            case "FRAUD":
                errorCode = HeiErrorCode.PAYMENT_HEI_FRAUD;
                break;
            case "DUPLICATE_ORDER":
                errorCode = HeiErrorCode.PAYMENT_HEI_DUPLICATE_ORDER;
                break;
            case "REPEAT_ADD_COIN":
                errorCode = HeiErrorCode.PAYMENT_HEI_REPEAT_ADD_COIN;
                break;
            case "ADD_COIN_ERROR":
                errorCode = HeiErrorCode.PAYMENT_HEI_ADD_COIN_ERROR;
                break;
            case "CONSUME_ERROR":
                errorCode = HeiErrorCode.PAYMENT_HEI_CONSUME_ERROR;
                break;
            case "DUPLICATE_CHANNEL_ORDER_ID":
                errorCode = HeiErrorCode.PAYMENT_HEI_DUPLICATE_CHANNEL_ORDER_ID;
                break;
        }
        dcPaymentStatus(errorCode, "hei_pay_result", orderId, msg);
    }


    /**
     * Adds one pending order to the local database; pay calls it right after the server order is
     * created.
     */
    private void savePaymentInfotoLocal(MissOrderInfo info) {
        db.add(info);
        HeLog.d(TAG + " 已经将订单信息存储至本地数据库 " + info.toString());
    }

    /**
     * Deletes the local record with this server order id once a final channel or server result
     * arrives.
     */
    private void removePaymentInfotoLocal(String orderId) {
        db.delete(orderId);
        HeLog.d(TAG + " 已经将订单信息从本地数据库删除 订单号为： " + orderId);
    }

    /**
     * Empties the whole local database; the miss-order query paths call it after they have sent
     * their queries.
     */
    private void removeAllPaymentInfotoLocal() {
        db.deleteALL();
        HeLog.d(TAG + " 清空漏单数据库 ");
    }


    //转换为本地漏单记录
    private MissOrderInfo toMissOrderInfo(PaymentInfo paymentInfo) {
        // Copies the order and product fields into a local record, with the pay time stored as the
        // current epoch milliseconds in string form.
        MissOrderInfo missOrderInfo = new MissOrderInfo();
        missOrderInfo.setOrderId(paymentInfo.getOrderId());
        missOrderInfo.setProductPrice(paymentInfo.getPrice());
        missOrderInfo.setProductDesc(paymentInfo.getDesc());
        missOrderInfo.setProductName(paymentInfo.getName());
        missOrderInfo.setProductId(paymentInfo.getGoodsId());
        missOrderInfo.setPaytime(System.currentTimeMillis() + "");
        return missOrderInfo;
    }


    /**
     * 支付结果回调
     *
     * @param status 1：成功，2：取消，0：失败
     */
    @Override
    public final void purchased(int status, String orderId, String msg, PaymentInfo paymentInfo) {
        // Forwards a purchase result to the game listener read at call time. When init has not set
        // a listener, the result is discarded.
        HeSDKPurchaseListener purchaseListener = HeSDKPayHelper.listener;
        if (purchaseListener != null) {
            purchaseListener.purchased(status, orderId, msg, paymentInfo);
        }
    }

    @Override
    public final void queryAllProductInfo(int status, List<PaymentInfo> paymentInfos) {
        // Forwards product-list results to the same static listener.
        HeSDKPurchaseListener purchaseListener = HeSDKPayHelper.listener;
        if (purchaseListener != null) {
            purchaseListener.queryAllProductInfo(status, paymentInfos);
        }
    }

    @Override
    public final void queryPurchaseHistoryAsync(int status, List<PaymentInfo> paymentInfos) {
        // Forwards purchase-history results to the same static listener.
        HeSDKPurchaseListener purchaseListener = HeSDKPayHelper.listener;
        if (purchaseListener != null) {
            purchaseListener.queryPurchaseHistoryAsync(status, paymentInfos);
        }
    }

    @Override
    public final void queryMissOrder(int status, List<PaymentInfo> paymentInfos) {
        // Forwards recovered missed orders to the same static listener; the channel, server and
        // confirmation paths all report through here.
        HeSDKPurchaseListener purchaseListener = HeSDKPayHelper.listener;
        if (purchaseListener != null) {
            purchaseListener.queryMissOrder(status, paymentInfos);
        }
    }

    /**
     * Posts to the UI thread, so network and channel callbacks can show the dialog from any
     * thread.
     */
    private void showLoading(final Activity activity) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIUtils.showLoadingDialog(activity);
            }
        });

    }

    /**
     * Also posts to the UI thread, so a hide request runs after any show request posted earlier
     * from the same flow.
     */
    private void hideLoading(final Activity activity) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIUtils.hideLoadingDialog(activity);
            }
        });

    }

}
