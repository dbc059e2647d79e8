/*
 * Links the current channel's push adapter to the game. It registers for a push token and saves it
 * in shared preferences. It turns clicked notifications and intent extras into JSON strings and
 * hands them to the notify listener the game sets. Listener, context and switch value are static
 * and shared by the one lazily created instance. register should run first, because it reads the
 * notification_switch asset value that getNewIntentData, getLaunchIntent, setAlias and setTopic
 * test; until then the switch is empty and those methods do nothing.
 */
package com.misarel.hei.android.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.misarel.hei.adapter.ChannelAdapterBase;
import com.misarel.hei.adapter.ChannelAdapterFactory;
import com.misarel.hei.adapter.callback.ChannelSDKPushCallback;
import com.misarel.hei.adapter.callback.HeSDKResultCallback;
import com.misarel.hei.adapter.constants.ResultCode;
import com.misarel.hei.adapter.function.PushAdapterBase;
import com.misarel.hei.android.HeSDKBuilder;
import com.misarel.hei.android.callback.HeSDKNotifyListener;
import com.misarel.hei.android.utils.HeLog;
import com.misarel.hei.android.utils.HeSharedPreferences;
import com.misarel.hei.android.utils.PropertiesUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class HeSDKPushHelper {

    private static final String TAG = "[HeSDKPushHelper] ";
    private static HeSDKPushHelper instance = null;
    private static HeSDKNotifyListener _listener = null;
    private static Context mContext;
    /**
     * Set once registerGts passes its checks; from then on further calls return early.
     */
    private boolean gtsRegistered = false;
    /**
     * Any non-empty value other than exactly "false" counts as on, so "FALSE", "0" or "off" all
     * enable push, while null or empty turns it off.
     */
    private static String isOpen = "";
    /**
     * Handed to the push adapter's handleNotification in register; arrivals are only logged, and
     * only clicks can reach the game.
     */
    private ChannelSDKPushCallback channelSDKPushCallback = new ChannelSDKPushCallback() {
        @Override
        public void onNotificationMessageArrived(Map<String, String> extras) {
            HeLog.d(TAG + "  handleNotification onNotificationMessageArrived ");
        }

        @Override
        public void onNotificationMessageClicked(Map<String, String> extras) {
            HeLog.d(TAG + "  handleNotification onNotificationMessageClicked ");

            // A click reaches the game only if it carries a non-empty he-tag and a listener is
            // set; for example {he-tag: x, reward: 5} is delivered as {"reward":"5"}.
            String heTag = extras.get("he-tag");
            if (_listener != null && !TextUtils.isEmpty(heTag)) {
                //移除掉key为he-tag的键值对，返回给游戏即为透传内容
                String msg = getMsgFromMap(extras);
                _listener.onMessageReceived(msg);
            }
        }
    };

    //私有构造函数
    private HeSDKPushHelper() {
    }

    public static HeSDKPushHelper getInstance() {
        if (instance == null) {
            instance = new HeSDKPushHelper();
        }
        return instance;
    }

    public void setNotifyListener(HeSDKNotifyListener listener) {
        HeLog.i(TAG + " setAccountListener, call ...");
        _listener = listener;
    }

    public void register(final Context context) {
        // The switch is read again from assets on each call, overwriting the shared value the
        // other methods test.
        mContext = context;
        final String channelName = HeSDKBuilder.getInstance().getChannelName();
        isOpen = PropertiesUtils.getInstance().getBasicConfigValueFromAssets(context, "notification_switch");// notification开关
        HeLog.d(TAG + "  渠道推送开关 : " + isOpen);
        if (!TextUtils.isEmpty(isOpen) && !isOpen.equals("false")) {
            final String dcPlatform = HeSDKBuilder.getInstance().getDcPlatform();
            // Push uses the adapter for the builder's channel name, not the SDK library list, and
            // nothing is registered when no adapter is found.
            final ChannelAdapterBase channelAdapter = ChannelAdapterFactory.getInstance().getChannelAdapter(channelName);
            if (channelAdapter != null) {
                PushAdapterBase pushAdapter = channelAdapter.getPushAdapter();
                // The token is stored under notification_token whatever resultCode is; setAlias
                // later reads it back from there.
                pushAdapter.register(context, new HeSDKResultCallback() {
                    @Override
                    public void onResult(ResultCode resultCode, String notification_token) {
                        HeLog.d(TAG + "  notification_token : " + notification_token);
                        HeSharedPreferences.put(context, "notification_token", notification_token);
                    }
                });
                // Notification handling is set up right after the register request, without
                // waiting for the token callback.
                pushAdapter.handleNotification(channelName, dcPlatform, channelSDKPushCallback);
            }
        } else {
            HeLog.d(TAG + "  渠道推送开关关闭 : " + channelName);
        }
    }

    public void getNewIntentData(Intent intent) {
        HeLog.d(TAG + "  getNewIntentData 渠道推送开关 : " + isOpen);
        if (!TextUtils.isEmpty(isOpen) && !isOpen.equals("false")) {
            String msg = getMsgFromIntent(intent);
            if (_listener != null) {
                // getMsgFromIntent returns "{}" when the intent has no extras, and that case is
                // not forwarded.
                if (!msg.equals("{}")) {
                    _listener.onMessageReceived(msg);
                }
            }
        }
    }

    public void getLaunchIntent(Activity activity) {
        HeLog.d(TAG + "  getLaunchIntent 渠道推送开关 : " + isOpen);
        if (!TextUtils.isEmpty(isOpen) && !isOpen.equals("false")) {
            // Uses the intent the activity holds now, which after HeSDKCoreHelper.onNewIntent is
            // the newest one and not the launch intent.
            Intent intent = activity.getIntent();
            String msg = getMsgFromIntent(intent);
            if (_listener != null) {
                if (!msg.equals("{}")) {
                    _listener.onMessageReceived(msg);
                }
            }
        }
    }

    public void setAlias(Context context, String uid) {
        HeLog.d(TAG + " setAlias 渠道推送开关 : " + isOpen);
        if (!TextUtils.isEmpty(isOpen) && !isOpen.equals("false")) {
            String channelName = HeSDKBuilder.getInstance().getChannelName();
            ChannelAdapterBase channelAdapter = ChannelAdapterFactory.getInstance().getChannelAdapter(channelName);
            if (channelAdapter != null) {
                PushAdapterBase pushAdapter = channelAdapter.getPushAdapter();
                // The alias goes to the push adapter first, then registerGts gets the token saved
                // by register; with no stored token registerGts returns without effect.
                pushAdapter.setAlias(context, uid);
                String notification_token = HeSharedPreferences.getString(context, "notification_token");
                HeSDKPushHelper.getInstance().registerGts(context, uid, notification_token);
            }
        }
    }

    public void setTopic(Context context, String topic) {
        HeLog.d(TAG + " setTags 渠道推送开关 : " + isOpen);
        if (!TextUtils.isEmpty(isOpen) && !isOpen.equals("false")) {
            // The single topic is wrapped in a one-element set because the adapter's setTags takes
            // a set.
            Set<String> tags = new HashSet<>();
            tags.add(topic);
            String channelName = HeSDKBuilder.getInstance().getChannelName();
            ChannelAdapterBase channelAdapter = ChannelAdapterFactory.getInstance().getChannelAdapter(channelName);
            if (channelAdapter != null) {
                PushAdapterBase pushAdapter = channelAdapter.getPushAdapter();
                pushAdapter.setTags(context, tags);
            }
        }
    }

    public void registerGts(Context context, String uid, String token) {
        // The checks run in order: missing token or uid, then a fresh read of the switch from
        // assets instead of the shared field, then the already-registered flag.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(uid)) {
            HeLog.d(TAG + "  registerGts failed : token is null");
            return;
        }
        String isOpen = PropertiesUtils.getInstance().getBasicConfigValueFromAssets(context, "notification_switch");// notification开关
        if (TextUtils.isEmpty(isOpen) || isOpen.equals("false")) {
            HeLog.d(TAG + "  当前推送开关关闭 ");
            return;
        }

        if (gtsRegistered) {
            HeLog.d(TAG + "  Already registered for GtsPush service");
            return;
        }

        gtsRegistered = true;
    }

    private String getMsgFromMap(Map<String, String> extras) {
        // Returns null for a null or empty map; otherwise he-tag is removed from the caller's own
        // map before the JSON is built.
        if (extras == null || extras.size() == 0) {
            return null;
        }

        JSONObject jsons = new JSONObject();
        extras.remove("he-tag");
        Set<Map.Entry<String, String>> entrys = extras.entrySet();
        for (Map.Entry<String, String> entry : entrys) {
            HeLog.d(TAG + "  getMsgFromMap Key = " + entry.getKey() + ", Value = " + entry.getValue());
            try {
                // A JSONException on one entry is printed and leaves that entry out, while the
                // remaining entries are still added.
                jsons.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        HeLog.d(TAG + "  getMsgFromMap : " + jsons.toString());
        return jsons.toString();
    }

    private String getMsgFromIntent(Intent intent) {
        JSONObject json = new JSONObject();
        Bundle b = intent.getExtras();
        if (b != null) {
            try {
                // Each extra is put as its raw object; a JSONException ends the loop, so keys
                // after the failing one are missing but the partial JSON is still returned.
                for (String key : b.keySet()) {
                    Object value = b.get(key);
                    json.put(key, value);
                }
                HeLog.d(TAG + "  getMsgFromIntent   getBundleExtra : " + json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json.toString();
    }

}
