/*
 * Collects analytics events, fills them with device, game and session fields, and queues them as
 * JSON for upload. dc() checks each event against a schema first, while record() skips that check;
 * both add shared fields through commonDc and then call sdkDc. sdkDc pushes the JSON string to the
 * DataQueue, wakes the daemon sender thread waiting on msgEvent, and passes the event to
 * registered callbacks. The sender thread posts the queue in batches to the URL chosen from the
 * DcServerNode. On API 14 and above, an inner lifecycle adapter runs a heartbeat and a queue flush
 * on the shared Timer and cancels both when the app goes to the background.
 */
package com.misarel.gsp.android.dc;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.misarel.gsp.android.AppTaskManager;
import com.misarel.gsp.android.ApplicationLifeCycle;
import com.misarel.gsp.android.BasicEnvironment;
import com.misarel.gsp.android.GspLocalStorage;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.GspMetaInfo;
import com.misarel.gsp.android.config.GspResConfig;
import com.misarel.gsp.android.dc.model.DcServerNode;
import com.misarel.gsp.android.utils.ListUtils;
import com.misarel.hei.android.utils.HeLog;
import com.misarel.hei.android.utils.HeSharedPreferences;
import com.misarel.hei.android.utils.NetworkUtils;
import com.misarel.hei.android.utils.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * base level data center agent class
 */
public final class GspDcAgent {

    /**
     * 留存事件（启动游戏）中，用户的类型
     */
    public enum GameUpdateCategory {
        START, END;
    }

    /**
     * 激活事件中，用户的类型
     */
    public enum UserActiveCategory {
        FIRST_OPEN, MARKET;
    }

    /**
     * DcCallback接口，接收打点回调
     */
    public interface DcCallback {
        /**
         * Called on the thread that logged the event, with the same params map, after that map has
         * already been serialized into the queue, so changes a callback makes do not alter what is
         * uploaded.
         */
        public void dc(String actype, Map<String, String> values);
    }

    private static final String TAG = "GspDcAgent";

    /**
     * Context for the DataQueue, local storage flags and the network lookups in commonDc.
     */
    Application app;
    /**
     * Daemon timer named DcTimer that runs both the heartbeat and the flush tasks of the lifecycle
     * adapter, so it does not keep the process alive.
     */
    private Timer dcTimer = new Timer("DcTimer", true);

    private GspMetaInfo metaInfo;

    private GspMetaHive metaHive;

    private String platform;
    private String sub_platform;
    private String channelId;
    private DataQueue queue;
    private String uniqueKey;

    /**
     * Monitor shared by pushData, which notifies, and the sender thread, which waits; one wakeup
     * can send several batches because sendDataToServer loops while the queue reports data.
     */
    final Object msgEvent = new Object();
    private String dcUrl;
    /**
     * elapsedRealtime of the first user_load in this process; 0 means none yet, and it is never
     * reset afterwards.
     */
    private long userLoadTime;

    /**
     * Returned by the schema and dc methods on success; any other return value is the schema error
     * reason.
     */
    private static final String CHECK_RESULT = "success";

    /**
     * A concurrent queue, so callbacks can be added while sdkDc iterates on another thread without
     * a ConcurrentModificationException.
     */
    private Queue<DcCallback> dcCallbacks = new ConcurrentLinkedQueue<DcCallback>();

    public GspDcAgent(BasicEnvironment env, DcServerNode node, String uniqueKey, String platform, String subPlatform) {
        metaInfo = env.getMetaInfo();
        metaHive = env.getMetaHive();
        userLoadTime = 0;
        app = env.getApplication();
        this.queue = new DataQueue(app);
        this.uniqueKey = uniqueKey;
        // 如果配置了apk_comment 中的渠道，优先使用apk_comment中的渠道
        platform = !android.text.TextUtils.isEmpty(metaInfo.getApkCommentPlatform()) ? metaInfo.getApkCommentPlatform()
            : platform;
        // Same override rule as for the platform above, applied to the sub-platform.
        subPlatform = !android.text.TextUtils.isEmpty(metaInfo.getApkCommentSubPlatform()) ? metaInfo
            .getApkCommentSubPlatform() : subPlatform;
        this.platform = platform;
        this.channelId = metaInfo.getApkCommentChannelId();
        this.sub_platform = subPlatform;
        // Stays null for any node other than CN, TW or OVERSEA, including a null node.
        String dcurl = null;
        if (node == DcServerNode.CN) {
            dcurl = DcServerNode.CN.getDcUrl();
        } else if (node == DcServerNode.TW) {
            dcurl = DcServerNode.TW.getDcUrl();
        } else if (node == DcServerNode.OVERSEA) {
            dcurl = DcServerNode.OVERSEA.getDcUrl();
        }
        this.dcUrl = dcurl;
        // The loop has no exit: it sleeps until pushData notifies, then drains the queue. Any
        // exception, including an interrupt during wait, is logged, and the loop waits again, so
        // the thread never ends.
        Thread dcThread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        synchronized (msgEvent) {
                            msgEvent.wait();
                        }
                        sendDataToServer();
                    } catch (Exception e) {
                        Log.e(TAG, "dc thread have a exception.", e);
                    }
                }
            }
        });

        // Daemon, so this endless loop does not block process exit.
        dcThread.setDaemon(true);
        dcThread.start();

        // Below API 14 no adapter is registered, so there is no heartbeat, no periodic flush to
        // file and no automatic game_start event.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ApplicationLifeCycle lifeCycle = env.getApplicationLifeCycle();
            // One adapter serves as both the application listener (resume and background) and the
            // activity listener (launch detection).
            final AppActivityAdapter adapter = new AppActivityAdapter();
            lifeCycle.addApplicationEventListener(adapter);
            lifeCycle.addActivityEventListener(adapter);
        }
    }

    /**
     * 获得GspDcAgent的单例实例
     */
    public static GspDcAgent getInstance() {
        // Returns the agent held by the BasicEnvironment singleton; the adapter's heartbeat and
        // game_start calls go through this.
        return BasicEnvironment.getInstance().getDcAgent();
    }

    /**
     * 添加Dc监听器，当GspDcAgent中进行dc操作后，调用DcCallback接口
     */
    public void addDcCallback(DcCallback callback) {
        dcCallbacks.add(callback);
    }

    /**
     * 获得当前的渠道号
     * 
     * @return 当前的渠道号
     */
    public String getPlatform() {
        return platform;
    }

    /**
     * 获得当前的子渠道号
     * 
     * @return 当前的子渠道号
     */
    public String getSubPlatform() {
        return sub_platform;
    }

    public String getChannelId() {
        return this.channelId;
    }
    
    /**
     * 用字符串的方式设置schema
     */
    public String updateSchemaContentString(String string) {
        // Returns CHECK_RESULT when the schema loads, otherwise the reason reported by the schema
        // SDK, which dc() then uses for its checks.
        SchemaSdkJava.PackageResponse resp = SchemaSdkJava.initContentString(string);
        if (resp.success) {
            HeLog.d("GspDcAgent<<<<<<<<<<<<<<< schema " + SchemaSdkJava.SCHEMA_VERSION_FOR_LOG
                + " sdk init by string success <<<<<<<<<<<<<<<>");
            return CHECK_RESULT;
        } else {
            HeLog.d("GspDcAgent<<<<<<<<<<<<<<< schema " + SchemaSdkJava.SCHEMA_VERSION_FOR_LOG
                + " sdk init by string failed, the reason " + resp.errorReason + " <<<<<<<<<<<<<<<");
            return resp.errorReason;
        }
    }

    /**
     * 用字符串数组设置schema
     */
    public String updateSchemaContentArray(String[] string) {
        // Same contract as updateSchemaContentString, for a schema split across several strings.
        SchemaSdkJava.PackageResponse resp = SchemaSdkJava.initContentArray(string);
        if (resp.success) {
            HeLog.d("GspDcAgent<<<<<<<<<<<<<<< schema " + SchemaSdkJava.SCHEMA_VERSION_FOR_LOG
                + " sdk init by array success <<<<<<<<<<<<<<<>");
            return CHECK_RESULT;
        } else {
            HeLog.d("GspDcAgent<<<<<<<<<<<<<<< schema " + SchemaSdkJava.SCHEMA_VERSION_FOR_LOG
                + " sdk init by array failed, the reason " + resp.errorReason + " <<<<<<<<<<<<<<<");
            return resp.errorReason;
        }
    }

    /**
     * Each pass takes a batch and joins the entries' JSON strings with commas inside brackets, so
     * {"a":"1"} and {"b":"2"} become [{"a":"1"},{"b":"2"}]. That text is URL-encoded as UTF-8 and
     * posted with _uniq_key.
     */
    final void sendDataToServer() {
        while (queue.hasData()) {
            List<DataQueue.Entry> datas = queue.getSendData();
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("_uniq_key", uniqueKey);
                StringBuilder sb = new StringBuilder("");
                for (DataQueue.Entry en : datas) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(en.data);
                }
                params.put("_batch_value", StringUtils.urlEnocdeUtf8("[" + sb.toString() + "]"));
                DataHelper.respFromPostDeflate(dcUrl, params);
                // Only reached when the post did not throw; it passes the index of the batch's
                // last entry to the queue for removal.
                queue.delSendData(datas.get(datas.size() - 1).index);
            } catch (Exception e) {
                Log.e(TAG, "sendDataToServer() Unable to post data to dc", e);
                // On failure the batch stays queued and the drain stops until the next notify.
                break;
            }
        }
    }

    /**
     * Puts every map entry into a JSONObject, queues its string form and wakes the sender. A null
     * map is logged and dropped, and no wakeup happens.
     */
    private void pushData(Map<String, String> params) {
        if (params != null) {
            JSONObject jsonObject = new JSONObject();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                try {
                    jsonObject.put(entry.getKey(), entry.getValue());
                } catch (Exception e) {
                    Log.e(TAG, "Unable to put set json object, so wierd", e);
                }
            }
            queue.push(jsonObject.toString());
            // notify must be called while holding msgEvent, or it throws
            // IllegalMonitorStateException.
            synchronized (msgEvent) {
                msgEvent.notify();
            }
        } else {
            HeLog.d("GspDcAgent>>>>>>>>>> GspDcmanager send params is null");
        }
    }

    /**
     * Null or empty values fall back, e.g. ("", "0") gives "0" and ("42", "0") gives "42".
     */
    private String getDefaultValue(String value, String defaultValue) {
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        return value;
    }

    private Map<String, String> jsonToMap(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            Iterator<?> itKey = jsonObject.keys();
            Map<String, String> params = new HashMap<String, String>();
            while (itKey.hasNext()) {
                String key = itKey.next().toString();
                params.put(key, jsonObject.getString(key));
            }
            return params;
        } catch (JSONException e) {
            Log.e(TAG, "jsonToMap() error,json:" + json, e);
            return null;
        }
    }

    /**
     * With an empty uniqueKey the event is dropped and the callbacks are not called. Otherwise the
     * event is queued first and callbacks are told afterwards.
     */
    private void sdkDc(String acType, Map<String, String> params) {
        if (TextUtils.isEmpty(uniqueKey)) {
            Log.e(TAG, "unique_key is null, dc exit...");
            return;
        }
        pushData(params);
        for (DcCallback callback : dcCallbacks)
            callback.dc(acType, params);
    }

    /**
     * 公共的需要打所有点的参数
     */
    private void commonDc(String ac_type, Map<String, String> params) {
        // put replaces earlier entries, so these shared fields overwrite any same-named keys the
        // caller passed.
        params.put("_uniq_key", uniqueKey);
        // Identity fields the game has not set yet go out as "0".
        params.put("_user_id", getDefaultValue(metaHive.getGameUserId(), "0"));
        params.put("seq_id", String.valueOf(metaInfo.getSeq_id()));
        params.put("time_zone", String.valueOf(metaInfo.getTimeZone()));
        params.put("client_time", metaInfo.getBeijingTimeStr());
        params.put("clientpixel", metaInfo.getResolution());
        params.put("clienttype", metaInfo.getDeviceModel());
        params.put("clientversion", metaInfo.getOsVersion());
        params.put("clientsize", metaInfo.getClientsize());
        params.put("gameversion", String.valueOf(metaInfo.getApkVersion()));
        params.put("dcsession_id", metaInfo.getSessionUuid());
        params.put("udid", metaInfo.getUdid());
        params.put("keyword_partition", getDefaultValue(metaHive.getGameZoneId(), "0"));
        params.put("keyword_server", getDefaultValue(metaHive.getGameServerId(), "0"));
        params.put("role_id",getDefaultValue(metaHive.getGameRoleId(), "0"));
        params.put("keyword_level", getDefaultValue(metaHive.getGameLevel(), "0"));
        params.put("ip", NetworkUtils.getIpAddress(app));
        params.put("platform", platform);
        params.put("keyword_location", metaInfo.getCountry());
        params.put("networktype", NetworkUtils.getNetworkType(app));
        params.put("carrier", GspMetaInfo.getCarrier(app));
        params.put("equipment", metaInfo.getEquipment());
        params.put("mac", metaInfo.getMacAddress());
        params.put("wifi_mac", metaInfo.getWifiMac());
        params.put("lang", metaInfo.getLanguage() + '_' + metaInfo.getCountry());
        // android_id carries the same udid value as the udid field above.
        params.put("android_id", metaInfo.getUdid());
        // The region comes from the resource config, not from the node given to the constructor.
        if (GspResConfig.getDcServerNode(BasicEnvironment.getInstance().getApplication()) == DcServerNode.CN) {
            // Below Android Q (API 29) the IMEI is sent; from Q on, the oaid, vaid and aaid values
            // are read from shared preferences under the keys shown.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                params.put("imei", metaInfo.getImei());
            } else {
                params.put("oaid", HeSharedPreferences.getString(BasicEnvironment.getInstance().getApplication(), "deviceOaid"));
                params.put("vaid", HeSharedPreferences.getString(BasicEnvironment.getInstance().getApplication(), "deviceVaid"));
                params.put("aaid", HeSharedPreferences.getString(BasicEnvironment.getInstance().getApplication(), "deviceAaid"));
            }
        } else {
            // Outside the CN node, the Google advertising id is sent instead.
            params.put("google_aid", metaInfo.getGoogleAid());
        }

        // dc() lets an event without _ac_type through, so null takes the default case.
        switch (ac_type == null ? "" : ac_type) {
            // Only the first game_install of an install gets install_key, serial number and the
            // emulator flag, and it sets the stored flag. The early return below only leaves
            // commonDc; dc() and record() still go on to send the event without these fields.
            case "game_install":
                if (!TextUtils.isEmpty(GspLocalStorage.getStringValueByKey(app, GspLocalStorage.KEY.dc_game_install))) {
                    HeLog.d("GspDcAgentdc " + "game_install" + " has saved,function exit.");
                    return;
                } else {
                    params.put("install_key", metaInfo.getInstallKey());
                    params.put("serial_number", metaInfo.getSerialNumber());
                    params.put("simulator", metaInfo.isAndroidEmulator() ? "1" : "0");
                    GspLocalStorage.setStringValueByKey(app, GspLocalStorage.KEY.dc_game_install, "true");
                }
                break;

            case "game_start":
                // "11" marks the first game_start since install, as judged by the stored flag;
                // every later start sends "2".
                String category = "11";
                if (!TextUtils.isEmpty(GspLocalStorage.getStringValueByKey(app, GspLocalStorage.KEY.dc_game_start))) {
                    category = "2";
                } else {
                    GspLocalStorage.setStringValueByKey(app, GspLocalStorage.KEY.dc_game_start, "true");
                }
                params.put("category", category);
                params.put("install_key", metaInfo.getInstallKey());
                params.put("serial_number", metaInfo.getSerialNumber());
                params.put("simulator", metaInfo.isAndroidEmulator() ? "1" : "0");
                params.put("channel_id", channelId);
                break;

            case "user_load":
                // is_new is "1" only for the first user_load on this install, then "0".
                if (TextUtils.isEmpty(GspLocalStorage.getStringValueByKey(app, GspLocalStorage.KEY.dc_user_load))) {
                    GspLocalStorage.setStringValueByKey(app, GspLocalStorage.KEY.dc_user_load, "true");
                    params.put("is_new", "1");
                } else {
                    params.put("is_new", "0");
                }

                // The first user_load in a process sends interval "0" and stores the time. Later
                // ones send milliseconds since that first one, e.g. one 90 s later sends "90000".
                if (userLoadTime == 0) {
                    userLoadTime = SystemClock.elapsedRealtime();
                    params.put("keyword_interval", "0");
                } else {
                    params.put("keyword_interval",
                        String.valueOf(SystemClock.elapsedRealtime() - userLoadTime));
                }
                params.put("viral_id", metaInfo.getSessionUuid());
                params.put("install_key", metaInfo.getInstallKey());
                break;

            case "user_new":
                params.put("install_key", metaInfo.getInstallKey());
                params.put("serial_number", metaInfo.getSerialNumber());
                // The boot time is stringified by concatenation with "".
                params.put("boot_time", metaInfo.getBootTimeMillis() + "");
                params.put("browser", metaInfo.getBrowserUserAgent());
                params.put("simulator", metaInfo.isAndroidEmulator() ? "1" : "0");
                params.put("channel_id", channelId);
                break;

            case "user_active":
                params.put("install_key", metaInfo.getInstallKey());
                params.put("serial_number", metaInfo.getSerialNumber());
                params.put("browser", metaInfo.getBrowserUserAgent());
                params.put("simulator", metaInfo.isAndroidEmulator() ? "1" : "0");
                params.put("channel_id", channelId);
                break;

            // Both message events take the same extra field.
            case "msg_activate":
            case "msg_arrival":
                params.put("browser", metaInfo.getBrowserUserAgent());
                break;

            case "ad_click":
                params.put("serial_number", metaInfo.getSerialNumber());
                params.put("channel_id", channelId);
                break;

            case "ad_user_new":
                params.put("install_key", metaInfo.getInstallKey());
                params.put("boot_time", metaInfo.getBootTimeMillis() + "");
                params.put("serial_number", metaInfo.getSerialNumber());
                params.put("channel_id", channelId);
                break;

            case "ad_user_active":
                params.put("install_key", metaInfo.getInstallKey());
                params.put("serial_number", metaInfo.getSerialNumber());
                params.put("channel_id", channelId);
                break;

            case "role_new":
                params.put("install_key", metaInfo.getInstallKey());
                params.put("serial_number", metaInfo.getSerialNumber());
                break;
            case "user_old":
                params.put("browser", metaInfo.getBrowserUserAgent());
                params.put("install_key", metaInfo.getInstallKey());
                params.put("sub_platform", sub_platform);
                params.put("serial_number", metaInfo.getSerialNumber());
                break;
            case "user_zombie":
                params.put("browser", metaInfo.getBrowserUserAgent());
                break;
            // Other ac types, including a null one, get only the shared fields above.
            default:
                break;

        }
    }

    /**
     * Returns CHECK_RESULT when the schema SDK accepts params plus the extension map, otherwise
     * its error reason, and logs both outcomes.
     */
    private String checkSchemaDc(String ac_type, Map<String, String> params, Map<String, String> map) {

        SchemaSdkJava.PackageResponse resp = SchemaSdkJava.checkRequest(params, map);

        HeLog.d("GspDcAgent>>>>>>>>>>>>>>> ac_type " + ac_type + " schema sdk check result " + resp.success + " >>>>>>>>>>>>>>>");

        if (resp.success) {
            return CHECK_RESULT;
        } else {
            String checkMsg = resp.errorReason;
            HeLog.d("GspDcAgent>>>>>>>>>>>>>>> ac_type " + ac_type + " schema sdk check fail msg : " + checkMsg + " >>>>>>>>>>>>>>>");
            return checkMsg;
        }
    }

    /**
     * 通用的记录dc的接口
     * 
     * @param params 打点参数
     * @param map 扩展参数
     * @return 校验结果
     */
    public String dc(Map<String, String> params, Map<String, String> map) {

        // A missing _ac_type is only logged; the event still goes on through the shared fields and
        // the schema check.
        String ac_type = params.get("_ac_type");
        if (TextUtils.isEmpty(ac_type)) {
            HeLog.e("当次打点 _ac_type  为空");
        }
        HeLog.d("GspDcAgent>>>>>>>>>>>>>>> dc " + ac_type + " begin >>>>>>>>>>>>>>>");

        // Fills the caller's params map in place. Storage flags such as game_install are written
        // here, before the check below.
        commonDc(ac_type, params);

        // A null or empty extension map is replaced so that dcsdkver can be added to it.
        if (ListUtils.isEmpty(map)) {
            map = new HashMap<String, String>();
        }

        // dcsdkver goes into the main params when the schema declares that field for this ac type,
        // otherwise into the extension map.
        if (SchemaSdkJava.isExistInSchema(ac_type, "dcsdkver")) {
            params.put("dcsdkver", "3.0.0");
        } else {
            map.put("dcsdkver", "3.0.0");
        }

        String check_result = checkSchemaDc(ac_type, params, map);

        // On success the extension map is sent as one JSON string under extractmap. On failure
        // nothing is queued, no callback runs, and the reason is returned.
        if (CHECK_RESULT.equals(check_result)) {
            if (!ListUtils.isEmpty(map)) {
                JSONObject jsonObject = new JSONObject(map);
                params.put("extractmap", jsonObject.toString());
            }
            sdkDc(ac_type, params);
            HeLog.d("GspDcAgent<<<<<<<<<<<<<<<< dc " + ac_type + " end <<<<<<<<<<<<<<<<");
            return CHECK_RESULT;
        }
        return check_result;

    }

    /**
     * 设置在打点的时候发送的其它参数
     * 
     * @param acType 打点的ac_type
     * @param params 除了必须的参数外，其它参数
     */
    public void record(String acType, Map<String, String> params) {
        // Sends without any schema check and stamps _schema_cver "1.0". A non-empty caller map is
        // changed in place.
        HeLog.d("GspDcAgent>>>>>>>>>>>>>>> dc " + acType + " begin >>>>>>>>>>>>>>>");
        if (TextUtils.isEmpty(uniqueKey)) {
            Log.e(TAG, "unique_key is null, dc exit...");
            return;
        }
        if (ListUtils.isEmpty(params)) {
            params = new HashMap<String, String>();
        }
        params.put("_ac_type", acType);
        params.put("_schema_cver", "1.0");
        commonDc(acType, params);
        sdkDc(acType, params);
        HeLog.d("GspDcAgent<<<<<<<<<<<<<<<< dc " + acType + " end <<<<<<<<<<<<<<<<");
    }

    /**
     * 打安卓心跳数据点
     * 
     * @param cumtime 在线多少秒
     */
    private void dcHeartbeatFront(long cumtime) {
        // cum_time is the number of seconds counted by the heartbeat task for the interval just
        // ended.
        Map<String, String> values = new HashMap<String, String>();
        values.put("cum_time", String.valueOf(cumtime));
        record("heartbeat_front", values);
    }

    /**
     * 打USER_ACTIVE事件
     */
    private void dcUserActive() {
        // Sent on each resume once a game user id is known.
        Map<String, String> values = new HashMap<String, String>();
        values.put("gofront", "1");
        record("user_active", values);
    }

    /**
     * 打启动游戏数据点
     */
    private void dcGameStart() {
        // No extra fields; the first-or-repeat category is added in commonDc.
        record("game_start", new HashMap<String, String>());
    }

    /**
     * 打通知数据点
     * 
     * @param acType 该条消息的ac_type，需要外部传入
     * @param viralId 消息dc的viral_id
     * @param src 消息打开方式
     * @param extras 消息的额外字段
     */
    public void dcNotification(String acType, String viralId, String src, String extras) {
        // The caller picks the ac type. extras is sent only when it is non-empty, while viral_id
        // and src are always put, even when null.
        Map<String, String> values = new HashMap<String, String>();
        values.put("category", "noti");
        values.put("src", src);
        values.put("sub_category", "noti_enter");
        values.put("type", "notification");
        values.put("viral_id", viralId);
        if (!StringUtils.isNullOrEmpty(extras)) {
            values.put("extras", extras);
        }
        record(acType, values);
    }

    /**
     * Ties data collection to the app lifecycle: game_start on launch, user_active on resume, a
     * heartbeat while in the foreground, and a periodic flush of the queue to file.
     */
    private class AppActivityAdapter implements ApplicationLifeCycle.ActivityEventListener,
                                                ApplicationLifeCycle.ApplicationEventListener {

        /**
         * Heartbeat every 5 minutes after a 5 minute delay, on the shared DcTimer.
         */
        private AppTaskManager heartbeatTaskManager = new AppTaskManager(dcTimer,
                                                                                      new AppTaskManager.TaskFactory() {
                                                                                          public TimerTask createTask() {
                                                                                              return new TimerTask() {

                                                                                                  // Set when the factory builds the task, so the first
                                                                                                  // beat measures from that moment.
                                                                                                  private long heartbeatStartTime = SystemClock.elapsedRealtime();

                                                                                                  public void run() {
                                                                                                      // 设置游戏在线
                                                                                                      GspDcAgent.getInstance()
                                                                                                          .dcHeartbeatFront((SystemClock.elapsedRealtime() - heartbeatStartTime) / 1000);
                                                                                                      // Reset after each beat, so cum_time covers one
                                                                                                      // interval, not the total; with the 5 minute period
                                                                                                      // each beat reports about 300.
                                                                                                      heartbeatStartTime = SystemClock.elapsedRealtime();
                                                                                                  }
                                                                                              };
                                                                                          }
                                                                                      }, 5 * 60 * 1000, 5 * 60 * 1000, true);

        /**
         * Writes the in-memory queue to file every 5 seconds, after a first delay of 5 seconds.
         */
        private AppTaskManager queueFlushTaskManager= new AppTaskManager(dcTimer,
                new AppTaskManager.TaskFactory() {
                    public TimerTask createTask() {
                        return new TimerTask() {

                            public void run() {
                                // flush to file every 5 seconds
                                queue.flushToFile();

                            }
                        };
                    }
                }, 5* 1000, 5* 1000, true);
        /**
         * The flush starts when the adapter is created in the agent constructor, before any
         * resume.
         */
        public AppActivityAdapter() {
            queueFlushTaskManager.schdule();
        }

        /**
         * Both tasks stop in the background, so no heartbeat is counted and no timed flush happens
         * until the next resume.
         */
        public void onBackground() {
            heartbeatTaskManager.cancel();
            queueFlushTaskManager.cancel();
        }

        public void onResume() {
            // user_active is skipped until a game user id other than empty or "0" is set.
            if (!TextUtils.isEmpty(metaHive.getGameUserId()) && !"0".equalsIgnoreCase(metaHive.getGameUserId())) { // 登陆后，则打点
                dcUserActive();
            }

            // 加载心跳dc
            heartbeatTaskManager.schdule();
            queueFlushTaskManager.schdule();
        }

        public void onStateChanged(Activity activity, ApplicationLifeCycle.ActivityState state, Bundle savedInstanceState) {
            // Only the Create state of the launch activity counts as a game start; it logs
            // game_start and starts the heartbeat.
            if (state == ApplicationLifeCycle.ActivityState.Create && ApplicationLifeCycle.isLaunchActivity(activity)) { // 与首页的关系确定启动游戏
                // 打点
                GspDcAgent.getInstance().dcGameStart();

                // 加载心跳dc
                heartbeatTaskManager.schdule();
                HeLog.d("GspDcAgentdcTimer add heartbeatTask ");

            }
        }
    }

}
