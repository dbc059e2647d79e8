/*
 * Static lookups of named settings from the basic config in the app's assets, read through
 * PropertiesUtils. Most getters return the raw string for one fixed key. Some build the key from a
 * channel number or a login platform name. Others post-process the value: it is turned into a
 * DcServerNode, split into a list of platforms, or, for icons, resolved as a drawable resource id
 * instead.
 */
package com.misarel.gsp.android.config;

import android.content.Context;

import com.misarel.gsp.android.dc.model.DcServerNode;
import com.misarel.gsp.android.utils.ContextUtils;
import com.misarel.hei.android.utils.PropertiesUtils;

public class GspResConfig {
    /**
     * Every getter passes the Context to PropertiesUtils on each call; this class keeps no cached
     * values.
     */
    public static String getBridgeClassName(Context context) {
        return PropertiesUtils.getInstance().getBasicConfigValueFromAssets(context, "gsp_bridgeClassName");
    }

    public static String getGspAppId(Context context) {
        return PropertiesUtils.getInstance().getBasicConfigValueFromAssets(context, "gsp_android_appid");
    }

    public static String getNotificationKey(Context context) {
        return PropertiesUtils.getInstance().getBasicConfigValueFromAssets(context, "gsp_notification_key");
    }

    /**
     * The key ends with the channel number, for example channel 3 reads
     * gsp_payment_channel_class_name_3.
     */
    public static String getPaymentChannelClassName(Context context, int channel) {
        return PropertiesUtils.getInstance().getBasicConfigValueFromAssets(context, "gsp_payment_channel_class_name_" + channel);
    }

    public static String getDynamicConfigUrl(Context context) {
        return PropertiesUtils.getInstance().getBasicConfigValueFromAssets(context, "gsp_dynamic_config_url");
    }

    /**
     * Reads a separate _http key next to getDynamicConfigUrl; which of the two is used is up to
     * the caller.
     */
    public static String getDynamicConfigUrl_http(Context context) {
        return PropertiesUtils.getInstance().getBasicConfigValueFromAssets(context, "gsp_dynamic_config_url_http");
    }

    public static String getPaymentHost(Context context) {
        return PropertiesUtils.getInstance().getBasicConfigValueFromAssets(context, "gsp_payment_host");
    }

    /**
     * Same pairing as the dynamic config URL: a separate _http key beside gsp_payment_host.
     */
    public static String getPaymentHost_http(Context context) {
        return PropertiesUtils.getInstance().getBasicConfigValueFromAssets(context, "gsp_payment_host_http");
    }

    public static String getLogCenterHost(Context context) {
        return PropertiesUtils.getInstance().getBasicConfigValueFromAssets(context, "gsp_logcenter_host");
    }

    public static String getDcFile(Context context) {
        return PropertiesUtils.getInstance().getBasicConfigValueFromAssets(context, "gsp_dc_file");
    }

    public static String getDcUniqueKey(Context context) {
        return PropertiesUtils.getInstance().getBasicConfigValueFromAssets(context, "gsp_dc_uniqueKey");
    }

    public static String getDcPlatform(Context context) {
        return PropertiesUtils.getInstance().getBasicConfigValueFromAssets(context, "gsp_dc_platform");
    }

    public static String getDcSubPlatform(Context context) {
        return PropertiesUtils.getInstance().getBasicConfigValueFromAssets(context, "gsp_dc_subplatform");
    }

    /**
     * The raw string under gsp_dc_serverNode is handed to DcServerNode.valueOf, so the configured
     * text must be a name that method accepts.
     */
    public static DcServerNode getDcServerNode(Context context) {
        return DcServerNode.valueOf(PropertiesUtils.getInstance().getBasicConfigValueFromAssets(context, "gsp_dc_serverNode"));
    }

    public static String getNotificationPushUrl(Context context) {
        return PropertiesUtils.getInstance().getBasicConfigValueFromAssets(context, "gsp_notification_push_url");
    }

    /**
     * Returned as the raw string; any numeric parsing or range check is left to the caller, as
     * with the end hour.
     */
    public static String getNotificationStartHour(Context context) {
        return PropertiesUtils.getInstance().getBasicConfigValueFromAssets(context, "gsp_notification_start_hour");
    }

    public static String getNotificationEndHour(Context context) {
        return PropertiesUtils.getInstance().getBasicConfigValueFromAssets(context, "gsp_notification_end_hour");
    }

    /**
     * These three defaults correspond in name to the zoneId, serverId and serverName parameters of
     * the full BasicEnvironment.create.
     */
    public static String getDefaultZoneId(Context context) {
        return PropertiesUtils.getInstance().getBasicConfigValueFromAssets(context, "gsp_default_zone_id");
    }

    public static String getDefaultServerId(Context context) {
        return PropertiesUtils.getInstance().getBasicConfigValueFromAssets(context, "gsp_default_server_id");
    }

    public static String getDefaultServerName(Context context) {
        return PropertiesUtils.getInstance().getBasicConfigValueFromAssets(context, "gsp_default_server_name");
    }

    /**
     * Split on commas with no trimming, so "a, b" yields "a" and " b", and an empty value yields
     * one empty entry; the value must not be null, since split is called on it directly.
     */
    public static String[] getHeLoginPlatforms(Context context) {
        return PropertiesUtils.getInstance().getBasicConfigValueFromAssets(context, "gsp_he_login_platforms").split(",");
    }

    /**
     * Each entry from getHeLoginPlatforms is placed in the key, for example platform abc reads
     * gsp_he_login_platform_abc_class_name.
     */
    public static String getHeLoginPlatformClassName(Context context, String platform) {
        return PropertiesUtils.getInstance().getBasicConfigValueFromAssets(context, "gsp_he_login_platform_" + platform + "_class_name");
    }

    public static String getHeLoginPlatformDisplayName(Context context, String platform) {
        return PropertiesUtils.getInstance().getBasicConfigValueFromAssets(context, "gsp_he_login_platform_" + platform + "_display_name");
    }

    /**
     * Unlike the other getters, this resolves a drawable resource named
     * gsp_he_login_platform_<platform>_icon through ContextUtils rather than reading the assets
     * config.
     */
    public static int getHeLoginPlatformIconId(Context context, String platform) {
        return ContextUtils.getResIdByString(context, "drawable", "gsp_he_login_platform_" + platform + "_icon");
    }
}
