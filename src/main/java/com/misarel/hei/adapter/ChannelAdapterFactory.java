/*
 * Keeps a single registry that loads channel adapters by reflection from a comma-separated list in
 * the asset config. Each adapter is stored under its channel name and also under every login,
 * payment and share type it declares. getInstance creates the registry on first use.
 * initChannelAdapters must run before any lookup, or the map is empty.
 */
package com.misarel.hei.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.misarel.hei.android.utils.HeLog;
import com.misarel.hei.android.utils.PropertiesUtils;

import java.util.HashMap;
import java.util.Map;

public class ChannelAdapterFactory {

    /**
     * Created on first use in getInstance, without locking.
     */
    private static ChannelAdapterFactory instance;
    private static final String TAG = "[ChannelAdapterFactory] ";
    /**
     * Configured names are appended without a separator. For example, "GooglePlay" loads
     * com.misarel.hei.channel.ChannelAdapterGooglePlay.
     */
    private final String CLASS_NAME_PREFIX = "com.misarel.hei.channel.ChannelAdapter";

    /**
     * Set once at least one adapter has loaded; after that, later init calls do nothing. If every
     * class fails, it stays false and a later call tries again.
     */
    private boolean channelInit = false;
    /**
     * Several keys can point to the same adapter; a later put with the same key replaces the
     * earlier entry.
     */
    private Map<String, ChannelAdapterBase> _channelAdapters = null;

    private ChannelAdapterFactory() {
        _channelAdapters = new HashMap<String, ChannelAdapterBase>();
    }

    public static ChannelAdapterFactory getInstance() {
        if (instance == null) {
            instance = new ChannelAdapterFactory();
        }
        return instance;
    }

    /**
     * 获取指定的adapter
     */
    public ChannelAdapterBase getChannelAdapter(String type) {
        return _channelAdapters.get(type);
    }

    /**
     * 获取所有的adapter
     */
    public Map<String, ChannelAdapterBase> getAllChannelAdapter() {
        return _channelAdapters;
    }

    /**
     * 加载配置中的所有adapter
     * <p>
     * 加载流程：<br>
     * 读取配置文件的类名数组，拼接后进行反射读取<br>
     * 然后对loginTypes，paymentType，shareTypes进行拆分，记录所有的平台标记<br>
     * 最后添加到_channelAdapters中<br>
     */
    public void initChannelAdapters(Context activity) {

        if (!channelInit) {
            String nameStr = PropertiesUtils.getInstance().getBasicConfigValueFromAssets(activity, "gsp_class_names");
            // Entries are not trimmed, so a space after a comma becomes part of the class name and
            // that class fails to load.
            String[] classNameArray = nameStr.split(",");
            String className = "";
            for (int i = 0; i < classNameArray.length; i++) {
                try {
                    className = classNameArray[i];
                    String fullClassName = CLASS_NAME_PREFIX + className;
                    HeLog.i(TAG + " 准备实例化 : " + fullClassName);
                    // forName throws ClassNotFoundException rather than returning null, so a
                    // missing class ends up in the catch block.
                    Class classInstance = Class.forName(fullClassName);
                    if (classInstance != null) {
                        // 检测class是不是ChannelAdapterBase的子类
                        classInstance.asSubclass(ChannelAdapterBase.class);
                        ChannelAdapterBase adapter = (ChannelAdapterBase) classInstance.newInstance();
                        _channelAdapters.put(adapter.getChannelName(), adapter);
                        HeLog.i(TAG + " 实例化SDK" + fullClassName + ", 地址 = " + adapter);
                        String loginTypes = adapter.getLoginTypes();
                        if (!TextUtils.isEmpty(loginTypes)) {
                            String[] types = loginTypes.split(",");
                            for (int j = 0; j < types.length; j++) {
                                // Type keys share one map with channel names, so a type equal to
                                // another channel's name replaces that entry.
                                _channelAdapters.put(types[j], adapter);
                                HeLog.i(TAG + " SDK  LoginTypes :    " + types[j]);
                            }
                        }
                        String paymentTypes = adapter.getPaymentTypes();
                        if (!TextUtils.isEmpty(paymentTypes)) {
                            String[] types = paymentTypes.split(",");
                            for (int j = 0; j < types.length; j++) {
                                _channelAdapters.put(types[j], adapter);
                                HeLog.i(TAG + " SDK  PayTypes :    " + types[j]);
                            }
                        }
                        String shareTypes = adapter.getShareTypes();
                        if (!TextUtils.isEmpty(shareTypes)) {
                            String[] types = shareTypes.split(",");
                            for (int j = 0; j < types.length; j++) {
                                _channelAdapters.put(types[j], adapter);
                                HeLog.i(TAG + " SDK  ShareTypes :    " + types[j]);
                            }
                        }
                        channelInit = true;
                    } else {
                        HeLog.i(TAG + " 实例化SDK" + fullClassName + ", 失败  class not find ");
                    }
                } catch (Exception e) {
                    // A failure is logged and the loop moves on to the next configured name.
                    HeLog.i(TAG + " 实例化SDK 失败 Exception ： " + e.getMessage());

                }
            }
        }
    }
}
