/*
 * Google Play payment channel: it caches product details fetched from the store, starts purchases
 * through the Sdk singleton and sends successful purchases to the GSP payment server for checking.
 * init starts the Sdk and hands it a task that launches a daemon thread, which retries the product
 * fetch every second until it succeeds, then publishes productJson and productMap. Until
 * productMap is set, product lookups fall back to the configured info in PaymentChannel. callPay
 * records each purchase's data and signature in the Sdk's maps by order id, and
 * constructRepayRequestParameters rebuilds the same three-field server request from those maps
 * plus a given set of orders.
 */
package com.misarel.gsp.android.googleplay;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.misarel.gsp.android.GspMetaInfo;
import com.misarel.gsp.android.bridge.GspBridge;
import com.misarel.gsp.android.config.PaymentDynamicConfigManager;
import com.misarel.gsp.android.exception.GspErrorCode;
import com.misarel.gsp.android.payment.AppOrderId;
import com.misarel.gsp.android.payment.OrderInitInfo;
import com.misarel.gsp.android.payment.PaymentChannel;
import com.misarel.gsp.android.utils.ContextUtils;
import com.misarel.gsp.android.utils.HeLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentChannelForGoogleplay extends PaymentChannel {

    static final String TAG = PaymentChannelForGoogleplay.class.getName();

    /**
     * Written once by the loader thread in init and read by the API methods on other threads,
     * hence volatile; productJson is assigned before productMap, so a non-null map means
     * productJson is already set.
     */
    private volatile Map<String, GPProductInfo> productMap;
    private volatile JSONObject productJson;

    /**
     * Runs the server check on a background task, so the billing callback returns without waiting
     * for the network request.
     */
    private void sendGspCheckRequest(final PaymentCallback callback, final String orderId,
                                     final Map<String, String> params) {
        ContextUtils.executeTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                sendPaymentRequestToGspPaymentServer(callback, orderId, params);
                return null;
            }
        }, new Void[0]);
    }

    /**
     * Until the loader thread finishes, each call fetches product details from Google Play
     * synchronously and does not cache them. Null means no product ids were configured or the
     * fetch failed.
     */
    @Override
    public String getProductInfoApi() {
        if (productMap != null) {
            Log.d(TAG, "productMap!=null,productMap=" + productMap);
            return productJson.toString();
        } else {
            JSONObject jsonObject = getGooglePlayProductsInfos();
            if (jsonObject != null) {
                Log.d(TAG, "productMap==null,jsonObject!=null,jsonObject=" + jsonObject);
                return jsonObject.toString();
            }else {
                Log.d(TAG, "productMap==null,jsonObject==null");
                return null;
            }
        }
    }

    /**
     * Same lookup as getProductInfo: null for a product Google Play did not return, or the
     * configured value from PaymentChannel while the map is still loading.
     */
    @Override
    public String getRemoteProductInfo(String productId, String key) {
        if (productMap != null) {
            GPProductInfo gpProductInfo = productMap.get(productId);
            if (gpProductInfo == null) {
                return null;
            }
            return gpProductInfo.get(key);
        } else {
            // Falls back to PaymentChannel's configured value for this channel's number.
            return getProductInfo(getChannelId(), productId, key);
        }
    }

    @Override
    public String getProductInfo(String productId, String key) {
        if (productMap != null) {
            GPProductInfo gpProductInfo = productMap.get(productId);
            if (gpProductInfo == null) {
                return null;
            }
            return gpProductInfo.get(key);
        } else {
            return getProductInfo(getChannelId(), productId, key);
        }
    }

    /**
     * Before productMap is loaded this returns the configured type; afterwards it returns the type
     * field Google Play reported.
     */
    public String getProductType(String productId) {
        return getProductInfo(productId, "googleplay.type");
    }

    /**
     * Splits ids into inapp and subs by type, then queries Google Play in batches of at most 20
     * ids per type. Each returned string is parsed, so one malformed product throws and fails the
     * whole call.
     */
    List<GPProductInfo> getGoogleProductInfos(Set<String> productIds) throws Exception {
        Log.i(TAG, "---Start getGoogleProductInfos(Set<String> productIds) in PaymentChannelForGoogleplay!!!");
        List<String> inapps = new ArrayList<String>();
        List<String> subs = new ArrayList<String>();

        for (String productId : productIds) {
            String prodcutType = getProductType(productId);
            // Both values are accepted because getProductType reads the configured type before
            // productMap is loaded and Google Play's type afterwards; any other value, including
            // null, is treated as a subscription.
            if ("gameCoin".equals(prodcutType) || "inapp".equals(prodcutType)) {
                inapps.add(productId);
            } else {
                subs.add(productId);
            }
        }
        List<GPProductInfo> result = new ArrayList<GPProductInfo>(inapps.size() + subs.size());
        // Reused for every batch and cleared first so each query sees only its own ids.
        List<String> temp = new ArrayList<String>();
        if (inapps.size() > 0) {
            for (int i = 0; i < inapps.size();) {
                temp.clear();
                // Batch bounds, e.g. for 45 ids: [0,20), [20,40), then [40,45) once i + 20 is no
                // longer below the size; i then steps to 60 and the loop ends.
                if (i + 20 < inapps.size()) {
                    temp.addAll(inapps.subList(i, i + 20));
                } else {
                    temp.addAll(inapps.subList(i, inapps.size()));
                }
                i = i + 20;
                List<String> inappProducts = Sdk.getInstance().queryProductListByConfig("inapp", temp,
                        GspMetaInfo.getInstance().getPackageName());
                // A null reply skips that batch instead of failing the call.
                if (inappProducts != null) {
                    for (String str : inappProducts) {
                        result.add(GPProductInfo.parse(str));
                    }
                }
            }
        }

        if (subs.size() > 0) {
            for (int i = 0; i < subs.size();) {
                temp.clear();
                if (i + 20 < subs.size()) {
                    temp.addAll(subs.subList(i, i + 20));
                } else {
                    temp.addAll(subs.subList(i, subs.size()));
                }
                i = i + 20;
                List<String> subsProducts = Sdk.getInstance().queryProductListByConfig("subs", temp,
                        GspMetaInfo.getInstance().getPackageName());
                if (subsProducts != null) {
                    for (String str : subsProducts) {
                        result.add(GPProductInfo.parse(str));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns null when no product ids are configured for this channel or when fetching or
     * converting throws; the exception is only logged.
     */
    public JSONObject getGooglePlayProductsInfos() {
        Set<String> productIds = PaymentDynamicConfigManager.getInstance().getAllProductIdInfos(this.getChannelId());
        if (productIds == null) {
            Log.i(TAG, "productIds is null !!!");
            return null;
        }
        try {
            List<GPProductInfo> infos = getGoogleProductInfos(productIds);
            JSONObject json = GPProductInfo.parseList(infos);
            return json;
        } catch (Exception e) {
            HeLog.e(TAG, e.getMessage(), e);
        }
        return null;
    }
    
    @Override
    public void init(Activity activity, GspBridge bridge, PaymentCallback callback) {
        Log.i(TAG, "---start init order!");
        super.init(activity, bridge, callback);
        // The Runnable is handed to Sdk.init, which decides when the product loader thread starts.
        Sdk.getInstance().init(activity, new Runnable() {
            @Override
            public void run() {
                Thread gpProductThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Retries once per second until a fetch succeeds; an interrupt during the
                        // sleep ends the loop without setting productMap, leaving lookups on the
                        // config fallback.
                        while (true) {
                            JSONObject jsonObject = getGooglePlayProductsInfos();
                            if (jsonObject != null) {
                                // Set before the map so getProductInfoApi never sees a map without
                                // its JSON.
                                productJson = jsonObject;
                                Map<String, GPProductInfo> mapTemp = new HashMap<String, GPProductInfo>();
                                // If an entry fails to parse, the error is logged and the map
                                // published below holds only the entries read before it.
                                try {
                                    JSONArray inapps = jsonObject.getJSONArray("inapp");
                                    for (int i = 0; i < inapps.length(); i++) {
                                        String productId = inapps.getJSONObject(i).getString("productId");
                                        GPProductInfo gpProductInfo = GPProductInfo.parse(inapps.getJSONObject(i)
                                                .toString());
                                        mapTemp.put(productId, gpProductInfo);
                                    }
                                    JSONArray subs = jsonObject.getJSONArray("subs");
                                    for (int i = 0; i < subs.length(); i++) {
                                        String productId = subs.getJSONObject(i).getString("productId");
                                        GPProductInfo gpProductInfo = GPProductInfo.parse(subs.getJSONObject(i)
                                                .toString());
                                        mapTemp.put(productId, gpProductInfo);
                                    }
                                } catch (JSONException e) {
                                    HeLog.e(TAG, e.getMessage(), e);
                                }
                                productMap = mapTemp;
                                break;
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                break;
                            }
                        }
                    }
                });
                // Daemon, so the polling thread does not keep the process alive.
                gpProductThread.setDaemon(true);
                gpProductThread.start();
            }
        });
    }

    @Override
    protected void callPay(final AppOrderId id, final PaymentCallback paymentCallback, String productId, String type,
                           Map<Integer, String> extras) {
        final String orderID = id.getOrderId();
        Sdk.getInstance().pay(activity, productId, orderID, new Sdk.SdkPayCallBack() {

            @Override
            public void payResult(int requestcode, int resultcode, String purchaseData, String dataSignature) {
                Log.i(TAG, "=====================requestCode=" + requestcode);
                // Only a result carrying the request code GoogleplayPayActivity stored in the Sdk
                // counts; any other code is treated as an abort of this order.
                if (requestcode == Sdk.getInstance().getRequestCode()) {
                    Log.i(TAG, "=====================responseCode=" + resultcode);
                    // billing response codes
                    switch (resultcode) {
                        case 0:
                            try {
                                // Stored by order id so constructRepayRequestParameters can send
                                // this purchase again later.
                                Sdk.getInstance().getPurchaseDataMap().put(orderID, purchaseData);
                                Sdk.getInstance().getDataSignatureMap().put(orderID, dataSignature);
                                Map<String, String> params = new HashMap<String, String>(2);
                                // The request wraps this single purchase in a JSON array, the same
                                // list format constructRepayRequestParameters builds for many
                                // orders.
                                JSONArray dataArray = new JSONArray();
                                dataArray.put(purchaseData);
                                params.put("purchaseDatas", dataArray.toString());
                                params.put("dataSignatures", dataSignature);
                                params.put("orderIds", orderID);
                                Log.i(TAG,
                                        "Sdk.BILLING_RESPONSE_RESULT_OK===========================send = " + params.toString());
                                sendGspCheckRequest(paymentCallback, orderID, params);
                            } catch (Exception e) {
                                HeLog.e(TAG, e.getMessage(), e);
                                paymentCallback.onPayFailure(GspErrorCode.UNKNOWN, orderID, e.getMessage());
                            }
                            break;
                        // Code 1 is the user cancel that GoogleplayPayActivity sends, reported as
                        // an abort rather than a failure.
                        case 1:
                            paymentCallback.onPayAbort(orderID);
                            break;
                        case 2:
                            paymentCallback.onPayFailure(GspErrorCode.NET_ERROR, orderID, "Network connection is down");
                            break;
                        case 3:
                            paymentCallback.onPayFailure(GspErrorCode.UNKNOWN, orderID,
                                    "Billing API version is not supported for the type requested");
                            break;
                        case 4:
                            paymentCallback.onPayFailure(GspErrorCode.UNKNOWN, orderID,
                                    "Requested product is not available for purchase");
                            break;
                        case 5:
                            paymentCallback.onPayFailure(GspErrorCode.TRANSACTION_INVALID_ARGUMENT, orderID,
                                    "Invalid arguments provided to the API");
                            break;
                        case 6:
                            paymentCallback.onPayFailure(GspErrorCode.UNKNOWN, orderID, "Fatal error during the API action");
                            break;
                        case 7:
                            Log.i(TAG, "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED start... TRANSACTION_GSP_PAYMENT_SERVER_PAY_ERROR");
                            paymentCallback.onPayFailure(GspErrorCode.TRANSACTION_GSP_PAYMENT_SERVER_PAY_ERROR, orderID,
                                    "Failure to purchase since item is already owned");
                            Log.i(TAG, "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED end... TRANSACTION_GSP_PAYMENT_SERVER_PAY_ERROR");
                            break;
                        case 8:
                            paymentCallback.onPayFailure(GspErrorCode.UNKNOWN, orderID,
                                    "Failure to consume since item is not owned");
                            break;
                        default:
                            paymentCallback.onPayFailure(GspErrorCode.UNKNOWN, orderID, "responseCode error");
                            break;
                    }
                } else {
                    Log.i(TAG, "onPayAbort==========================orderID = " + orderID);
                    paymentCallback.onPayAbort(orderID);
                }
            }
        });
    }

    @Override
    protected void dealPaymentCallback(String notificationData) {
        Sdk.getInstance().consumePurchase(notificationData);
    }

    /**
     * Builds three parallel lists: purchaseDatas as a JSON array, and dataSignatures and orderIds
     * as comma-joined text. Every purchase stored in the Sdk comes first, then placeholders "{}"
     * and "-" for the given orders that have none. For example, stored A plus orders A and B give
     * ["dataA","{}"], "sigA,-" and "A,B".
     */
    @Override
    protected Map<String, String> constructRepayRequestParameters(Map<String, OrderInitInfo> orderInfos) {
        Log.i(TAG, "orderInfo = " + orderInfos.toString());
        Map<String, String> params = new HashMap<String, String>(3);
        JSONArray data = new JSONArray();
        StringBuilder tempSignatureData = new StringBuilder();
        StringBuilder tempOrderIds = new StringBuilder();

        for (Map.Entry<String, String> entry : Sdk.getInstance().getPurchaseDataMap().entrySet()) {
            String key = entry.getKey();
            data.put(entry.getValue());
            if (tempSignatureData.length() > 0) {
                tempSignatureData.append(',');
                tempOrderIds.append(',');
            }
            tempSignatureData.append(Sdk.getInstance().getDataSignatureMap().get(key));
            tempOrderIds.append(key);
        }

        for (Map.Entry<String, OrderInitInfo> entry : orderInfos.entrySet()) {
            String key = entry.getKey();
            // Orders whose id already appears in the joined id text get no placeholder.
            if (!tempOrderIds.toString().contains(key)) {
                data.put("{}");
                if (tempSignatureData.length() > 0) {
                    tempSignatureData.append(',');
                    tempOrderIds.append(',');
                }
                tempSignatureData.append("-");
                tempOrderIds.append(key);
            }
        }
        // Parameters are added only when at least one order id was collected; otherwise the map is
        // returned empty.
        if (tempOrderIds.toString().length() != 0) {
            params.put("purchaseDatas", data.toString());
            params.put("dataSignatures", tempSignatureData.toString());
            params.put("orderIds", tempOrderIds.toString());
            Log.i(TAG, "params = " + params.toString());
        }
        return params;
    }

    /**
     * The same number keys this channel's config lookups and the type lookup in
     * GoogleplayPayActivity.
     */
    @Override
    public int getChannelId() {
        return GoogleplayPayActivity.CHANNEL_NO;
    }

    @Override
    protected boolean isPaymentPaySendFromFrontEnd() {
        return true;
    }

    @Override
    public boolean isUseLocalOrderStorage() {
        return false;
    }
}
