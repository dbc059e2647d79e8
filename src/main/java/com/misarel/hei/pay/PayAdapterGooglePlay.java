/*
 * Connects the payment adapter to the Google Play Billing client. init opens the connection, and
 * once it reports OK, initPaySuccess gates pay and the product, history and purchase queries. pay
 * turns the SkuDetails JSON held in a PaymentInfo into a billing flow; the outcome arrives later
 * through purchasesUpdatedListener, which stores the purchases and reports a numeric status to the
 * ChannelSDKCallback. The stored purchases and order feed getVerifyOrderExtra, and savePaymentMsg
 * consumes or acknowledges them through commodityHandling. Several fields are static, so the last
 * pay call and the last purchase update are shared by all instances.
 */
package com.misarel.hei.pay;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.misarel.hei.adapter.callback.ChannelSDKCallback;
import com.misarel.hei.adapter.callback.ChannelSDKRequestProductCallback;
import com.misarel.hei.adapter.entity.PaymentInfo;
import com.misarel.hei.adapter.entity.UserInfo;
import com.misarel.hei.adapter.function.PayAdapterBase;
import com.misarel.hei.android.utils.HeLog;
import com.misarel.hei.android.utils.HeSharedPreferences;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PayAdapterGooglePlay extends PayAdapterBase {
    private static final String TAG = "PayAdapterGooglePlay";
    /**
     * Created anew by each init call, including the reconnect after a disconnect; destory sets it
     * to null only when the client was ready.
     */
    private BillingClient billingClient;
    /**
     * Set true only in the OK setup callback and false on disconnect; pay and every query method
     * check it first and report result 0 when it is false.
     */
    private boolean initPaySuccess = false;
    /**
     * Callback from the latest pay call; the purchase listener and resume report to it, and both
     * skip reporting while it is null.
     */
    private ChannelSDKCallback channelSDKCallback;
    /**
     * Static: the list from the most recent OK purchase update. getVerifyOrderExtra and
     * savePaymentMsg read it and expect a purchase update to have arrived first.
     */
    private static List<Purchase> purchaseInfo;
    /**
     * Static: PaymentInfo from the latest pay call. Its order id goes into the verification map
     * and decides whether savePaymentMsg finishes anything.
     */
    private static PaymentInfo payInfo;
    /**
     * Static: sku type from the latest pay call that got past the init check; savePaymentMsg uses
     * it to choose consume or acknowledge for every stored purchase.
     */
    private static String skuType;
    /**
     * Set true only when launchBillingFlow returns OK, and cleared when the purchase update
     * arrives or the launch fails, so resume can tell that the flow is still open.
     */
    private static boolean launchBilling;   //是否需要backtogame onresume cancle

    /**
     * Only logs the consume outcome; nothing is reported to the caller and nothing is retried on
     * failure.
     */
    private ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
            HeLog.d("GooglePlay ConsumeResponseListener： " + billingResult.getResponseCode());
            HeLog.d("GooglePlay ConsumeResponseListener： " + (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ? "Consume Success" : "Consume Failed"));
        }
    };

    /**
     * Only logs the acknowledge outcome; queryPurchases later passes every matched purchase
     * through commodityHandling again, which acknowledges any purchase not yet acknowledged.
     */
    private AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            HeLog.d("GooglePlay AcknowledgePurchaseResponseListener： " + billingResult.getResponseCode());
            HeLog.d("GooglePlay AcknowledgePurchaseResponseListener： " + (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ? "Acknowledge Success" : "Acknowledge Failed"));
        }
    };

    /**
     * Receives the result of each billing flow started by pay and maps it to the first callback
     * argument: 1 for a purchased item, 2 for pending or cancelled, 3 for already owned, and 0 for
     * any other failure.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // Cleared first so that a later resume does not report this flow a second time.
            launchBilling = false;
            HeLog.d("GooglePlay,Pay  onPurchasesUpdated ： " + billingResult.getResponseCode());
            HeLog.d("GooglePlay,Pay  onPurchasesUpdated purchases： " + (null == purchases || purchases.size() == 0 ? 0 : purchases.size()));
            // An OK response with a null purchases list skips both branches below and ends in the
            // final else, where it is reported as 0.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                //[成功]
                HeLog.d("GooglePlay,Pay  SUCCESS");
                // Stored before the loop, so getVerifyOrderExtra and savePaymentMsg see every
                // purchase of this update, pending ones included.
                purchaseInfo = purchases;
                // The callback fires once per purchase, so two purchased items give two calls with
                // 1. Any state other than PURCHASED or PENDING gives no call.
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        HeLog.d("GooglePlay,Pay  Purchase : " + purchase.getOriginalJson());
                        if (channelSDKCallback != null)
                            channelSDKCallback.onResult(1, 201, "");
                    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        if (channelSDKCallback != null)
                            channelSDKCallback.onResult(2, 200, "");
                    }
                }

            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                if (channelSDKCallback != null)
                    channelSDKCallback.onResult(3, 208, "");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                //[取消]
                HeLog.d("GooglePlay,Pay  CANCLED");
                if (channelSDKCallback != null)
                    channelSDKCallback.onResult(2, 200, "");
            } else {
                //[失败]
                HeLog.d("GooglePlay,Pay  FAILED " + billingResult.getDebugMessage());
                if (channelSDKCallback != null)
                    channelSDKCallback.onResult(0, 200, "");
            }

        }
    };


    /**
     * Precondition: init has reported OK. The callback and payInfo are stored before the init
     * check, so even a call that fails replaces the previous ones.
     */
    @Override
    public void pay(Activity activity, PaymentInfo info, UserInfo userInfo, ChannelSDKCallback callback) {
        channelSDKCallback = callback;
        payInfo = info;
        // Result 0 with code 203 marks a call made before the billing connection is ready; the
        // other early failures use 200.
        if (!initPaySuccess) {
            HeLog.d("GooglePlay pay  init failed  ");
            channelSDKCallback.onResult(0, 203, "");
            return;
        }
        skuType = info.getSkuType();
        // Only subscriptions need the device feature check; every other sku type goes straight on
        // to the billing flow.
        if (skuType.equals("autoRenewableSubscriptions")) {
            if (billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() !=
                    BillingClient.BillingResponseCode.OK) {
                channelSDKCallback.onResult(0, 200,
                        "The current device does not support the autoRenewableSubscriptions function");
                return;
            }
        }
        // Expected to hold the SkuDetails JSON that querySkuDetailsAsync stored in this
        // PaymentInfo.
        String skuDetailsStr = info.getOriginalJson();
        HeLog.d("GooglePlay ChannelPayInfo skuType： " + skuType);
        HeLog.d("GooglePlay ChannelPayInfo jsonSkuDetails： " + skuDetailsStr);
        // Null or empty JSON ends the call here, before SkuDetails parsing would throw.
        if (TextUtils.isEmpty(skuDetailsStr)) {
            channelSDKCallback.onResult(0, 200, "SkuDetails null");
            return;
        }

        SkuDetails skuDetails = null;
        try {
            // A parse failure is caught below and reported as result 0.
            skuDetails = new SkuDetails(skuDetailsStr);

            BillingFlowParams.Builder build = BillingFlowParams.newBuilder();
            build.setSkuDetails(skuDetails);
            //关联用户信息
            build.setObfuscatedAccountId(userInfo.getUserID());
            //关联订单号
            build.setObfuscatedProfileId(info.getOrderId());
            // queryPurchases reads the profile id back into setOrderId, which ties a restored
            // purchase to the order id passed here.
            BillingFlowParams params = build.build();

            // The final result arrives asynchronously in purchasesUpdatedListener; the return
            // value only says whether the purchase screen opened.
            BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                launchBilling = true;
                //支付界面拉起成功， 会在PurchasesUpdatedListener 中回调， 本地不做处理
                //launchBillingFlow 返回成功非代表支付成功，只是说明支付界面拉起成功
                HeLog.d("GooglePlay 支付界面已成功拉起 在PurchasesUpdatedListener中处理回调结果 ");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // Non-OK launch results are only logged. launchBilling is cleared so that resume
                // does not report a flow that never opened.
                HeLog.d("GooglePlay 用户取消购买 ： " + billingResult.getDebugMessage());
                launchBilling = false;
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                HeLog.d("GooglePlay 用户已经拥有此商品 ： " + billingResult.getDebugMessage());
                launchBilling = false;
            } else {
                //支付失败
                launchBilling = false;
                HeLog.d("GooglePlay 支付异常 ： " + billingResult.getDebugMessage());
            }
        } catch (JSONException e) {
            launchBilling = false;
            HeLog.e(TAG, e.getMessage(), e);
            // [失败]
            channelSDKCallback.onResult(0, 200, "");
        }
    }

    /**
     * Splits the product list by sku type: every entry whose type is not
     * autoRenewableSubscriptions is queried as INAPP. For example, three products with one
     * subscription give a two-sku query.
     */
    @Override
    public void requestInAppProductInfo(Activity activity, List<PaymentInfo> productDataList, ChannelSDKRequestProductCallback callback) {
        HeLog.d("GooglePlay requestInAppProductInfo INAPP call... ");
        if (!initPaySuccess) {
            HeLog.d("GooglePlay pay  init failed  ");
            callback.onResult(0, null);
            return;
        }
        List<String> skulist = new ArrayList<String>();
        List<PaymentInfo> newProductDataList = new ArrayList<PaymentInfo>();
        for (PaymentInfo paymentInfo : productDataList) {
            if (!paymentInfo.getSkuType().equals("autoRenewableSubscriptions")) {
                skulist.add(paymentInfo.getSku());
                newProductDataList.add(paymentInfo);
            }
        }
        //[异常]
        if (skulist.size() == 0) {
            callback.onResult(0, null);
            HeLog.d("GooglePlay 查询商品信息异常 内购商品为空 ");
            return;
        }
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skulist).setType(BillingClient.SkuType.INAPP);
        // Only the filtered entries are passed on, so querySkuDetailsAsync matches the results
        // against in-app products alone.
        querySkuDetailsAsync(params, newProductDataList, callback);
    }


    /**
     * Mirror of requestInAppProductInfo that keeps only autoRenewableSubscriptions entries and
     * queries them as SUBS.
     */
    @Override
    public void requestSubProductInfo(Activity activity, List<PaymentInfo> productDataList, ChannelSDKRequestProductCallback callback) {
        HeLog.d("GooglePlay requestSubProductInfo SUBS call... ");
        if (!initPaySuccess) {
            HeLog.d("GooglePlay pay  init failed  ");
            callback.onResult(0, null);
            return;
        }
        List<String> skulist = new ArrayList<String>();
        List<PaymentInfo> newProductDataList = new ArrayList<PaymentInfo>();
        for (PaymentInfo paymentInfo : productDataList) {
            if (paymentInfo.getSkuType().equals("autoRenewableSubscriptions")) {
                skulist.add(paymentInfo.getSku());
                newProductDataList.add(paymentInfo);
            }
        }
        //[异常]
        if (skulist.size() == 0) {
            callback.onResult(0, null);
            HeLog.d("GooglePlay 查询商品信息异常 当前无订阅商品 ");
            return;
        }
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skulist).setType(BillingClient.SkuType.SUBS);
        querySkuDetailsAsync(params, newProductDataList, callback);
    }

    /**
     * Reports past INAPP purchases as new PaymentInfo objects. Each one takes goods id, price,
     * type and currency from the caller's product, and token, JSON, signature and time from the
     * history record.
     */
    @Override
    public void queryInAPPPurchaseHistoryAsync(Activity activity, List<PaymentInfo> productDataList, ChannelSDKRequestProductCallback callback) {
        if (!initPaySuccess) {
            HeLog.d("GooglePlay pay  init failed  ");
            callback.onResult(0, null);
            return;
        }
        PurchaseHistoryResponseListener mListener = new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(
                    BillingResult billingResult, List<PurchaseHistoryRecord> PurchaseHistoryRecordlist) {
                List<PaymentInfo> products = new ArrayList<PaymentInfo>();
                //[成功]
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // A record matches every product with the same sku, so a sku listed twice in
                    // productDataList yields two items; records with no match are dropped.
                    if (PurchaseHistoryRecordlist.size() != 0) {
                        for (PurchaseHistoryRecord purchaseHistoryRecord : PurchaseHistoryRecordlist) {
                            HeLog.d("GooglePlay queryInAPPPurchaseHistoryAsync PurchaseHistoryRecord ： " + purchaseHistoryRecord.toString());
                            for (PaymentInfo info : productDataList) {
                                if (info.getSku().equals(purchaseHistoryRecord.getSku())) {
                                    PaymentInfo item = new PaymentInfo();
                                    item.setGoodsId(info.getGoodsId());
                                    item.setPrice(info.getPrice());
                                    item.setSku(purchaseHistoryRecord.getSku());
                                    item.setSkuType(info.getSkuType());
                                    item.setCurrency(info.getCurrency());
                                    item.setPurchaseToken(purchaseHistoryRecord.getPurchaseToken());
                                    item.setOriginalJson(purchaseHistoryRecord.getOriginalJson());
                                    item.setSignature(purchaseHistoryRecord.getSignature());
                                    // The purchase time is stored twice: once as a decimal string
                                    // and once as the raw value for setPaytime.
                                    item.setPurchaseTime("" + purchaseHistoryRecord.getPurchaseTime());
                                    item.setPaytime(purchaseHistoryRecord.getPurchaseTime());
                                    products.add(item);
                                }
                            }
                        }
                    }
                    // Result 1 even when no record matched, with an empty list; only a non-OK
                    // response gives 0.
                    callback.onResult(1, products);
                } else {
                    //[失败]
                    callback.onResult(0, products);
                }
            }
        };
        // querySUBSPurchaseHistoryAsync uses the same listener logic; only the sku type passed
        // here differs.
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, mListener);
    }

    /**
     * Same mapping as queryInAPPPurchaseHistoryAsync, applied to subscription history.
     */
    @Override
    public void querySUBSPurchaseHistoryAsync(Activity activity, List<PaymentInfo> productDataList, ChannelSDKRequestProductCallback callback) {
        if (!initPaySuccess) {
            HeLog.d("GooglePlay pay  init failed  ");
            callback.onResult(0, null);
            return;
        }
        PurchaseHistoryResponseListener mListener = new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(
                    BillingResult billingResult, List<PurchaseHistoryRecord> PurchaseHistoryRecordlist) {
                List<PaymentInfo> products = new ArrayList<PaymentInfo>();
                //[成功]
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (PurchaseHistoryRecordlist.size() != 0) {
                        for (PurchaseHistoryRecord purchaseHistoryRecord : PurchaseHistoryRecordlist) {
                            HeLog.d("GooglePlay querySUBSPurchaseHistoryAsync PurchaseHistoryRecord ： " + purchaseHistoryRecord.toString());
                            for (PaymentInfo info : productDataList) {
                                if (info.getSku().equals(purchaseHistoryRecord.getSku())) {
                                    PaymentInfo item = new PaymentInfo();
                                    item.setGoodsId(info.getGoodsId());
                                    item.setPrice(info.getPrice());
                                    item.setSku(purchaseHistoryRecord.getSku());
                                    item.setSkuType(info.getSkuType());
                                    item.setCurrency(info.getCurrency());
                                    item.setPurchaseToken(purchaseHistoryRecord.getPurchaseToken());
                                    item.setOriginalJson(purchaseHistoryRecord.getOriginalJson());
                                    item.setSignature(purchaseHistoryRecord.getSignature());
                                    item.setPurchaseTime("" + purchaseHistoryRecord.getPurchaseTime());
                                    item.setPaytime(purchaseHistoryRecord.getPurchaseTime());
                                    products.add(item);
                                }
                            }
                        }
                    }
                    callback.onResult(1, products);
                } else {
                    //[失败]
                    callback.onResult(0, products);
                }
            }
        };
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, mListener);
    }

    /**
     * Checks both purchase caches in turn and may call the callback up to twice, once for each
     * type that yields items to hand back.
     */
    @Override
    public void queryPurchases(Activity activity, List<PaymentInfo> productDataList, ChannelSDKRequestProductCallback callback) {
        if (!initPaySuccess) {
            HeLog.d("GooglePlay pay  init failed  ");
            callback.onResult(0, null);
            return;
        }

        // Both queries run synchronously before either list is handled; the private overload then
        // handles each result.
        Purchase.PurchasesResult inappResult =
                billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        Purchase.PurchasesResult subsResult =
                billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        // 内购待处理
        HeLog.d("GooglePlay queryPurchases  INAPP ");
        queryPurchases(activity, inappResult, productDataList, callback);
        // 订阅待处理
        HeLog.d("GooglePlay queryPurchases  SUBS ");
        queryPurchases(activity, subsResult, productDataList, callback);
    }


    /**
     * Must run before any other billing call. The connection result sets initPaySuccess, and a
     * successful setup triggers the product-info request through requestAllProductInfo.
     */
    public void init(Activity activity) {
        billingClient = BillingClient
                .newBuilder(activity)
                .enablePendingPurchases()
                .setListener(purchasesUpdatedListener)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    initPaySuccess = true;
                    HeLog.d("GooglePlay, The BillingClient is ready. You can query purchases ");
                    // The activity captured by this init call is reused for the product request
                    // and for every reconnect.
                    requestAllProductInfo(activity);
                } else {
                    HeLog.e("GooglePlay, The BillingClient init failed :  " + billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Cleared before reconnecting, so calls made in the meantime report failure
                // instead of using a disconnected client.
                initPaySuccess = false;
                HeLog.d("GooglePlay, The BillingClient Disconnected,   reStartConnection ");
                // Builds a new BillingClient rather than reconnecting the old one; each disconnect
                // repeats this.
                PayAdapterGooglePlay.this.init(activity);
            }
        });
    }

    /**
     * Ends the connection only when the client is ready; a client still connecting is left alone,
     * and any exception is logged.
     */
    public void destory(Activity activity) {
        try {
            if (billingClient != null && billingClient.isReady()) {
                billingClient.endConnection();
                billingClient = null;
            }
        } catch (Exception e) {
            HeLog.e("GooglePlay, destory execption : " + e.getMessage());
        }

    }

    /**
     * If the activity resumes while launchBilling is still true, the flow has opened but no
     * purchase update has arrived yet. The caller is then told 2, the same value used for a
     * cancel.
     */
    public void resume(Activity activity) {
        if (launchBilling && channelSDKCallback != null)
            channelSDKCallback.onResult(2, 200, "");
    }

    @Override
    public boolean hasQueryMissOrder() {
        return true;
    }

    @Override
    public boolean needVerifyOrderStatus() {
        return true;
    }

    /**
     * Builds the verification payload from the last purchase update. purchaseDatas is a JSON array
     * of each purchase's original JSON, and dataSignatures joins the signatures in the same order
     * with no separator, so signatures A and B give AB.
     */
    @Override
    public HashMap<String, String> getVerifyOrderExtra() {
        JSONArray purchaseArray = new JSONArray();
        StringBuilder dataSignatures = new StringBuilder();
        for (Purchase purchase : purchaseInfo) {
            purchaseArray.put(purchase.getOriginalJson());
            dataSignatures.append(purchase.getSignature());
        }
        HeLog.d("GooglePlay getOriginalJson :" + purchaseArray.toString());
        HashMap<String, String> map = new HashMap<String, String>();

        map.put("purchaseDatas", purchaseArray.toString());
        // orderIds holds the single order id from the latest pay call, even when the update
        // carried several purchases.
        map.put("orderIds", payInfo.getOrderId());
        map.put("dataSignatures", dataSignatures.toString());

        return map;
    }

    /**
     * Fills the caller's PaymentInfo objects in place with currency, SkuDetails JSON and price,
     * then passes the matched ones to the callback; the same objects stay in the caller's list.
     */
    private void querySkuDetailsAsync(SkuDetailsParams.Builder params, List<PaymentInfo> productDataList, ChannelSDKRequestProductCallback callback) {
        // Created outside the listener, so it collects only the matches from this one response.
        List<PaymentInfo> products = new ArrayList<PaymentInfo>();
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        //[成功]
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // An OK response with a null list still reports 1, with a null product
                            // list.
                            if (skuDetailsList != null) {
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    for (PaymentInfo info : productDataList) {
                                        if (info.getSku().equals(skuDetails.getSku())) {
                                            info.setCurrency(skuDetails.getPriceCurrencyCode());
                                            info.setOriginalJson(skuDetails.getOriginalJson());
                                            // Price is micros divided by one million, shown with
                                            // two decimals; for example, 1990000 micros gives
                                            // 1.99.
                                            DecimalFormat df = new DecimalFormat("0.00");
                                            info.setPrice(df.format(skuDetails.getPriceAmountMicros() * 1.0 / 1000000));
                                            products.add(info);
                                            HeLog.d("GooglePlay 获取商品信息成功 : " + info.toString());
                                            HeLog.d("GooglePlay 获取商品信息成功 skuDetails: " + skuDetails.toString());
                                        }
                                    }
                                }
                                HeLog.d("GooglePlay 获取商品信息成功 商品数量： " + products.size());
                                // When no returned sku matches a product, no callback is made for
                                // this query.
                                if (null == products || products.size() == 0) {

                                } else {
                                    callback.onResult(1, products);
                                }
                            } else {
                                // skuDetailsList is null， 内购时不中断java callback
                                callback.onResult(1, null);
                            }
                        } else {
                            //[失败]  查询失败
                            HeLog.e("GooglePlay 查询商品信息异常 ： " + billingResult.getResponseCode() + "   " + billingResult.getDebugMessage());
                            //异常时不中断java callback
                            callback.onResult(0, null);
                        }
                    }
                }
        );
    }


    /**
     * Handles one cached purchase result. Each purchase matched by sku is first consumed or
     * acknowledged through commodityHandling and then copied into a PaymentInfo. Only the items
     * the caller still has to handle are reported, with 1.
     */
    private void queryPurchases(Activity activity, Purchase.PurchasesResult resurl,
                                List<PaymentInfo> productDataList, ChannelSDKRequestProductCallback callback) {
        if (resurl.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            List<PaymentInfo> mPurchasesList = new ArrayList<PaymentInfo>();
            List<Purchase> purchasesList = resurl.getPurchasesList();
            if (purchasesList != null) {
                HeLog.d("GooglePlay queryPurchases PurchaseList ： " + purchasesList.size());
                for (Purchase purchase : purchasesList) {//遍历
                    for (PaymentInfo info : productDataList) {
                        if (info.getSku().equals(purchase.getSku())) {
                            commodityHandling(info.getSkuType(), purchase, purchase.getDeveloperPayload());
                            PaymentInfo item = new PaymentInfo();
                            item.setSkuType(info.getSkuType());
                            item.setPrice(info.getPrice());
                            item.setGoodsId(info.getGoodsId());
                            item.setSku(purchase.getSku());
                            item.setOriginalJson(purchase.getOriginalJson());
                            item.setSignature(purchase.getSignature());
                            item.setPaytime(purchase.getPurchaseTime());
                            item.setPurchaseTime("" + purchase.getPurchaseTime());
                            item.setAutoRenewing(purchase.isAutoRenewing());
                            item.setPurchaseToken(purchase.getPurchaseToken());
                            item.setPurchaseState(purchase.getPurchaseState());
                            item.setOrderId(purchase.getAccountIdentifiers().getObfuscatedProfileId());
                            item.setChannelOrderId(purchase.getOrderId());
                            item.setAcknowledged(purchase.isAcknowledged());
                            HeLog.d("GooglePlay queryPurchases getObfuscatedProfileId： " + purchase.getAccountIdentifiers().getObfuscatedProfileId());
                            HeLog.d("GooglePlay queryPurchases getObfuscatedAccountId： " + purchase.getAccountIdentifiers().getObfuscatedAccountId());
                            if (info.getSkuType().equals("autoRenewableSubscriptions")) {
                                //[订阅商品]
                                if (!purchase.isAcknowledged()) {
                                    // [未确认收据]
                                    HeLog.d("GooglePlay 订阅商品,尚未通知过用户。 返回到Core处理当前商品信息");
                                    mPurchasesList.add(item);
                                } else {
                                    //[已确认过的收据]
                                    HeLog.d("GooglePlay 订阅商品,已经通知过用户。 当前商品是否还在续订状态 ： " + purchase.isAutoRenewing());
                                    // 这里可以通过存储的数据判断当前订阅状态
                                    long valueCacheMillis = HeSharedPreferences.getLong(activity, "he_expiryMillis_" + purchase.getOrderId());
                                    HeLog.d("GooglePlay 订阅商品  商品还在续订状态 过期时间为 ： " + valueCacheMillis);
                                    long diff = valueCacheMillis - System.currentTimeMillis();
                                    // Whole hours left, truncated toward zero. An expiry 72 hours
                                    // ahead gives 72 and is skipped; one already past gives zero
                                    // or less and is reported.
                                    int hours = (int) (diff / (1000 * 60 * 60));
                                    if (valueCacheMillis < System.currentTimeMillis()) {
                                        HeLog.d("GooglePlay 订阅商品  订阅已过期 可能 GetInfo 接口数据异常 ");
                                    }
                                    if (hours < 24) { // 未缓存过期时间或24小时内过期时才处理
                                        HeLog.d("GooglePlay 订阅商品  未查询到缓存的过期时间或者距离过期时间只有 24小时以内  返回到Core处理当前商品信息 ");
                                        mPurchasesList.add(item);
                                    } else {
                                        HeLog.d("GooglePlay 订阅商品  查询到缓存的过期时间且距离过期时间较久  暂不处理  ");

                                    }
                                }
                            } else if (info.getSkuType().equals("comsubables")) {
                                mPurchasesList.add(item);
                            } else {
                                //[一次性商品] non-consumable
                                if (!purchase.isAcknowledged()) {
                                    // [未确认收据]
                                    HeLog.d("不可消耗约商品,尚未通知过用户。 返回到Core处理当前商品信息");
                                    mPurchasesList.add(item);
                                } else {
                                    //[已确认过的收据]
                                    HeLog.d("不可消耗约商品,已经通知过用户,不做处理");
                                }
                            }
                            HeLog.d("GooglePlay queryPurchases Purchase ： " + purchase.getSignature());
                            HeLog.d("GooglePlay queryPurchases Purchase ： " + purchase.getOriginalJson());
                            HeLog.d("GooglePlay queryPurchases Purchase ： " + purchase.toString());
                            HeLog.d("GooglePlay queryPurchases PaymentInfo : " + item.toString());
                        }
                    }
                }

                HeLog.d("GooglePlay queryPurchases products ： " + mPurchasesList.size());
                // An empty result gives no callback, so the caller hears nothing for this sku
                // type.
                if (null == mPurchasesList || mPurchasesList.size() == 0) {

                } else {
                    // [未确认的商品收据回调]
                    callback.onResult(1, mPurchasesList);
                }
            } else {
                HeLog.d("GooglePlay queryPurchases PurchaseList null ");
            }
        } else {
            // A failed cache query is only logged.
            HeLog.e("GooglePlay queryPurchases 异常信息 ： " + resurl.getBillingResult().getDebugMessage());
        }
    }

    /**
     * Finishes a purchase according to its sku type: comsubables are consumed, and every other
     * type is acknowledged unless it already is. Both calls are asynchronous, and their listeners
     * only log the result.
     */
    private void commodityHandling(String skuType, Purchase purchase, String productID) {
        HeLog.d("GooglePlay queryPurchases skuType： " + skuType);
        if (skuType.equals("comsubables")) {
            //[消耗型商品]comsubables
            HeLog.d("GooglePlay commodityHandling consumeAsync " + productID);
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.consumeAsync(consumeParams, consumeResponseListener);
        } else {
            //[订阅商品/非消耗]
            HeLog.d("GooglePlay commodityHandling acknowledgePurchase " + productID);
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            } else {
                HeLog.d("GooglePlay  already commodityHandling acknowledgePurchase ");
            }
        }
    }

    /**
     * Finishes each PURCHASED entry of the last purchase update using the sku type from the last
     * pay call; pending entries are left for a later queryPurchases pass.
     */
    @Override
    public void savePaymentMsg(Activity activity, String result) {
        for (Purchase purchase : purchaseInfo) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // Without an order id from pay nothing is finished here, so those purchases stay
                // unconsumed or unacknowledged until queryPurchases handles them.
                if (null == payInfo || TextUtils.isEmpty(payInfo.getOrderId())) {
                    continue;
                }

                // 发货
                commodityHandling(skuType, purchase, payInfo.getOrderId());
            }
        }
    }

    /**
     * Calls requestAllProductInfo(Activity, String) by reflection on a new instance of the named
     * helper class, passing googleplay as the channel name; any lookup or invocation failure is
     * printed and ignored.
     */
    public void requestAllProductInfo(Activity activity) {
        Class classInfo = null;
        try {
            classInfo = Class.forName("com.misarel.hei.android.helper.HeSDKPayHelper");
            Method method = classInfo.getDeclaredMethod("requestAllProductInfo", Activity.class, String.class);
            method.invoke(classInfo.newInstance(), activity, "GooglePlay".toLowerCase());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same reflective pattern to invoke queryChannelMissOrder with the same channel name.
     * Despite the shared name, it does not use the private queryPurchases overload.
     */
    public void queryPurchases(Activity activity) {
        Class classInfo = null;
        try {
            classInfo = Class.forName("com.misarel.hei.android.helper.HeSDKPayHelper");
            Method method = classInfo.getDeclaredMethod("queryChannelMissOrder", Activity.class, String.class);
            method.invoke(classInfo.newInstance(), activity, "GooglePlay".toLowerCase());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
