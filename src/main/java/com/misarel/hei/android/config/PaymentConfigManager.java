/*
 * Loads the per-channel product catalogue for payments and keeps it in memory for lookups.
 * initPaymentDynamicConfig runs once, asks the channel adapter whether its channel needs a config,
 * and calls downloadConfigAndUpdate. That method sends the stored config version to the server. A
 * new response is written to a cache file and parsed; otherwise the cached file is parsed instead.
 * parse fills the static channelConfigMap and reports the outcome through ChannelSDKCallback with
 * code 1 for success or 0 for failure. The getters and updataProductData then read or patch that
 * shared map.
 */
package com.misarel.hei.android.config;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.misarel.hei.adapter.ChannelAdapterBase;
import com.misarel.hei.adapter.ChannelAdapterFactory;
import com.misarel.hei.adapter.callback.ChannelSDKCallback;
import com.misarel.hei.adapter.entity.PaymentInfo;
import com.misarel.hei.android.HeSDKBuilder;
import com.misarel.hei.android.helper.HeSDKPayHelper;
import com.misarel.hei.android.okhttp.util.Parameter;
import com.misarel.hei.android.utils.FileUtils;
import com.misarel.hei.android.utils.HeLog;
import com.misarel.hei.android.utils.HeSharedPreferences;
import com.misarel.hei.android.utils.SysUtils;
import com.misarel.hei.net.callback.HeSDKNetCallback;
import com.misarel.hei.net.payment.HeSDKPaymentHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentConfigManager {

    /**
     * Shared by all callers. The outer key is the sdkCode built in parse, either the channel name
     * or "channelName_channelAppId". The inner map goes from each product key in the JSON to a
     * PaymentInfo.
     */
    private static Map<String, Map<String, PaymentInfo>> channelConfigMap = new HashMap<>();

    private static final String TAG = "[PaymentDynamicConfigManager] ";

    /**
     * Guards initPaymentDynamicConfig so that only its first call does any work on this singleton.
     */
    private boolean loadPaymentConfig = false;

    /**
     * Holder idiom: the JVM creates the instance when getInstance first touches Inner, and class
     * initialisation makes that creation happen only once.
     */
    private static class Inner {
        private static final PaymentConfigManager instance = new PaymentConfigManager();
    }

    private PaymentConfigManager() {
    }

    public static PaymentConfigManager getInstance() {
        return Inner.instance;
    }

    protected String getConfigName(Context context) {
        return "payment_dynamic_config";
    }

    /**
     * Cache directory path with a trailing separator, so callers join it directly with
     * getConfigName to get the config file path.
     */
    protected String getCachePath(Context context) {
        return context.getCacheDir() + File.separator;
    }

    /**
     * Reads the version that is sent to the server. It is "0" when the preference is missing or
     * empty.
     */
    protected String getLocalConfigVersion(Context context) {
        String version = HeSharedPreferences.getString(context, "he_payconfig_version");
        if (TextUtils.isEmpty(version)) {
            return "0";
        }
        return version;
    }

    /**
     * 解析计费配置文件，更新配置到内存
     *
     * @param str
     * @param channelAppId
     * @param channelName
     * @param callback
     */
    protected void parse(String str, String channelAppId, String channelName, ChannelSDKCallback callback) {
        HeLog.d(TAG + " Parse Config str:" + str);
        try {
            JSONObject jsonSt = new JSONObject(str);
            String sdkCode = channelName;
            HeLog.d(TAG + " Parse Config channelId:" + channelName);
            HeLog.d(TAG + " Parse Config channelName:" + channelName);

            // With a channel app id the lookup key gains a suffix. For example, channel "chan" and
            // app id "42" give sdkCode "chan_42"; an empty app id leaves just "chan".
            if (!TextUtils.isEmpty(channelAppId)) {
                sdkCode = channelName + "_" + channelAppId;
            }

            // A config without this sdkCode counts as a failure (code 0), and nothing already in
            // channelConfigMap is changed.
            if (jsonSt.has(sdkCode)) {
                JSONObject js = jsonSt.getJSONObject(sdkCode);//取出channel
                Map<String, PaymentInfo> mapPaymentInfo = new HashMap<>();
                Iterator<String> iterator = js.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // getJSONObject throws if a product value is not an object. The whole parse
                    // then lands in the catch and reports 0, and no partial map is stored.
                    JSONObject productJson = js.getJSONObject(key);
                    PaymentInfo info = new PaymentInfo();
                    // optString yields "" for a missing field, so absent goodsId, sku or skuType
                    // become empty strings rather than errors.
                    info.setGoodsId(productJson.optString("goodsId"));
                    info.setSku(productJson.optString("sku"));
                    info.setSkuType(productJson.optString("skuType"));
                    mapPaymentInfo.put(key, info);
                }
                HeLog.d(TAG + " Parse Config channelConfigMap  sdkCode:  " + sdkCode+"  size : "+mapPaymentInfo.size());
                // Replaces any earlier map for this sdkCode as a whole; entries from a previous
                // parse are not merged.
                channelConfigMap.put(sdkCode, mapPaymentInfo);
                callback.onResult(1, 0, "");
            } else {
                HeLog.d(TAG + " Parse Config 不包含此计费渠道:" + sdkCode);
                callback.onResult(0, 0, "");
            }

        } catch (JSONException e) {
            HeLog.e(TAG, " Parse Config 支付配置文件解析出现异常", e);
            callback.onResult(0, 0, "");
        }
    }


    /**
     * 根据版本决议拉取或获取本地缓存的计费配置/并解析
     *
     * @param context
     * @param callback
     */
    protected void downloadConfigAndUpdate(final Context context, final String channelAppId, final String channelName, final ChannelSDKCallback callback) {
        String appId = HeSDKBuilder.getInstance().getAppId();
        String platform = HeSDKBuilder.getInstance().getDcPlatform();
        Parameter params = new Parameter();
        params.add("appId", appId);
        params.add("version", getLocalConfigVersion(context));
        params.add("platform", platform);
        params.add("packageName", SysUtils.getPackageName(context));
        // The callback may run later, so the result arrives only through the ChannelSDKCallback;
        // the method itself returns nothing.
        HeSDKPaymentHelper.getInstance().getPaymentConfig(context, params, new HeSDKNetCallback() {
            @Override
            public void onResult(ResultCode code, String response) {
                // 返回结果为空、代表服务端的版本号是最新，故读取缓存文件
                if (code == ResultCode.SUCCESS &&
                        !TextUtils.isEmpty(response) && !"null".equals(response)) {
                    //上次提交版本号返回新配置数据成功，先存入文件
                    // writeFilesToCache appends, so the older config is deleted first.
                    new File(getCachePath(context) + getConfigName(context)).delete();
                    // The cached copy serves as the fallback on later runs when the server sends
                    // no new data or the request fails.
                    FileUtils.writeFilesToCache(response, getCachePath(context) + getConfigName(context));
                    parse(response, channelAppId, channelName, callback);
                } else {//下载出错或者版本号相等不需要下载
                    // This branch covers three cases: request failure, an empty body, and the
                    // literal text "null". All of them fall back to the last cached file.
                    final String fileStr = FileUtils.readFilesFromCache(getCachePath(context) + getConfigName(context));
                    if (!TextUtils.isEmpty(fileStr)) {
                        parse(fileStr, channelAppId, channelName, callback);
                    } else {
                        HeLog.d(TAG + " downloadConfigAndUpdate 缓存到本地的计费信息为空 ");
                        // Only this path checks callback for null; parse calls it directly.
                        if (callback != null) {
                            callback.onResult(0, 0, "");
                        }
                    }
                }
            }
        });
    }


    /**
     * 获取游戏的商品信息,此商品信息为后台的商品信息
     *
     * @param channelName
     * @return
     */
    public PaymentInfo getPaymentInfo(String channelName, String goodid) {
        // The lookup uses the exact key given. It returns null when parse stored nothing under
        // that string.
        Map<String, PaymentInfo> payMap = getAllProducInfos(channelName);
        PaymentInfo paymentInfo = null;
        if (payMap != null) {
            // Debug builds log every product of the channel before the single lookup.
            if(HeSDKBuilder.getInstance().isDebug()){
                for (String key : payMap.keySet()) {
                    PaymentInfo info = payMap.get(key);
                    HeLog.d(TAG + " getPaymentInfo channelName = " + channelName + "  PaymentInfo= " + info.toString());
                }
            }
            // The key is the JSON product key chosen in parse, not the goodsId field inside
            // PaymentInfo. Missing keys give null.
            paymentInfo = payMap.get(goodid);
        }
        return paymentInfo;
    }

    /**
     * 获取游戏的所有商品信息
     *
     * @param channelName
     * @return
     */
    public Map<String, PaymentInfo> getAllProducInfos(String channelName) {
        return channelConfigMap.get(channelName);
    }


    /**
     * Always returns a new list, empty when nothing is loaded for the channel. Its order follows
     * HashMap iteration, so it is not stable.
     */
    public List<PaymentInfo> getAllProducInfoList(String channelName) {
        List<PaymentInfo> list = new ArrayList<>();
        if (channelConfigMap == null || channelConfigMap.size() == 0) return list;
        Map<String, PaymentInfo> payMap = channelConfigMap.get(channelName);
        if (payMap == null || payMap.size() == 0) return list;
        for (Iterator iterator = payMap.values().iterator(); iterator.hasNext(); ) {
            PaymentInfo info = (PaymentInfo) iterator.next();
            list.add(info);
        }
        return list;
    }


    /**
     * 更新商品信息
     *
     * @param sdkCode 渠道名称
     * @param newInfo 更新内容
     */
    public void updataProductData(String sdkCode, Map<String, PaymentInfo> newInfo) {
        // Only keys already present for sdkCode are replaced; keys that exist only in newInfo are
        // ignored. Putting to an existing key is not a structural change, so it does not break the
        // entrySet iteration.
        Map<String, PaymentInfo> oldInfo = channelConfigMap.get(sdkCode);
        for (Map.Entry<String, PaymentInfo> entry : oldInfo.entrySet()) {
            if (newInfo.containsKey(entry.getKey())) {
                HeLog.d("[PaymentDynamicConfigManager]  updataProductData  entry.getKey() = " + entry.getKey());
                oldInfo.put(entry.getKey(), newInfo.get(entry.getKey()));
            }
        }
    }


    /**
     * 初始化计费配置文件,由于计费配置只需要打开程序获取一次，可以在此处加标志位
     * activity
     */
    public void initPaymentDynamicConfig(final Activity activity) {
        if (loadPaymentConfig) {
            HeLog.d(TAG + " initPaymentDynamicConfig Only Onice ");
            return;
        }
        // The flag is set before the adapter check, so later calls return early even when no
        // config was needed or the download failed.
        loadPaymentConfig = true;
        final String channelName = HeSDKBuilder.getInstance().getChannelName();
        ChannelAdapterBase channelAdapter = ChannelAdapterFactory.getInstance().getChannelAdapter(channelName);
        if (channelAdapter != null && channelAdapter.getPaymentConfig()) {
            HeLog.i(TAG + " 当前" + channelName + " 渠道需要请求计费文件配置");
            String channelAppId = channelAdapter.getPayAdapter().getChannelAppId();
            // The application context is passed rather than the activity for the cache and network
            // work; the activity is kept only for the follow-up product request.
            downloadConfigAndUpdate(activity.getApplication(), channelAppId, channelName, new ChannelSDKCallback() {
                @Override
                public void onResult(int code, int result, String desc) {
                    if (code == 1) {

                        // After a successful load, the full product info is requested only for the
                        // one channel name written here.
                        if (channelName.equals("googleplay")) {
                            HeSDKPayHelper.getInstance().requestAllProductInfo(activity, "googleplay");
                        }
                    }
                }
            });
        }
    }


}
