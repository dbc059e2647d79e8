/*
 * Process-wide holder of SDK settings, created lazily and without locking. create reads the basic
 * config values from assets through PropertiesUtils, and later code reads them through getters;
 * user, server, zone, level and version can be overwritten at runtime through setters. The getters
 * for zone, server id and server name fall back to defaults when the stored value is null or
 * empty. The other getters return exactly what was read or set, which is null for config values
 * before create runs. create also replaces the shared SDK library list and can switch HeLog and
 * HttpRequest into debug mode.
 */
package com.misarel.hei.android;

import android.app.Application;
import android.text.TextUtils;

import com.misarel.gsp.android.dc.model.DcServerNode;
import com.misarel.hei.android.okhttp.HttpRequest;
import com.misarel.hei.android.utils.HeLog;
import com.misarel.hei.android.utils.PropertiesUtils;

import java.util.Locale;

public class HeSDKBuilder {
	/**
	 * Reported as "0" until setVersion is called; create does not touch it.
	 */
	private String version = "0";
	private String zoneId;//< 默认0
	private String serverId;//< 默认0
	private String serverName;//默认hei Game Server
	private String channelName;//默认he
	private String userId;
	private Application mApplication;
	private String screenOrientation;
	private String mainClassName;
	/**
	 * These empty-string starting values are replaced by whatever PropertiesUtils returns once
	 * create runs.
	 */
	private String appId = "";
	private String dcAppId = "";
	private String dcPlatform;
	private boolean isDebug = false;
	private String serverNode;
	private String subplatform;
	public static HeSDKBuilder instance;
	private String level = "0";//< 默认0

	/**
	 * Static, so it is shared across instances and replaced on each create call.
	 */
	private static String[] sdkLibs;

	private HeSDKBuilder() {
	}

	public static HeSDKBuilder getInstance() {
		if (instance == null) {
			instance = new HeSDKBuilder();
		}
		return instance;
	}

	public void create(Application application) {
		this.mApplication = application;
		zoneId = PropertiesUtils.getInstance().getBasicConfigValueFromAssets(application, "gsp_default_zone_id");
		serverId = PropertiesUtils.getInstance().getBasicConfigValueFromAssets(application, "gsp_default_server_id");
		serverName = PropertiesUtils.getInstance().getBasicConfigValueFromAssets(application, "gsp_default_server_name");
		serverNode = PropertiesUtils.getInstance().getBasicConfigValueFromAssets(application, "gsp_dc_serverNode");
		subplatform = PropertiesUtils.getInstance().getBasicConfigValueFromAssets(application, "gsp_dc_subplatform");
		dcAppId = PropertiesUtils.getInstance().getBasicConfigValueFromAssets(application, "gsp_dc_appid");
		appId = PropertiesUtils.getInstance().getBasicConfigValueFromAssets(application, "appId");
		dcPlatform = PropertiesUtils.getInstance().getBasicConfigValueFromAssets(application, "gsp_dc_platform");
		screenOrientation = PropertiesUtils.getInstance().getBasicConfigValueFromAssets(application, "screenOrientation");
		mainClassName = PropertiesUtils.getInstance().getBasicConfigValueFromAssets(application, "gsp_main_class");
		channelName = PropertiesUtils.getInstance().getBasicConfigValueFromAssets(application, "gsp_channel_name");
		final String channelNames = PropertiesUtils.getInstance().getBasicConfigValueFromAssets(application, "gsp_channel_names");
		if (!TextUtils.isEmpty(channelNames)) {
			// No trimming is done: "a, b" yields "a" and " b". Trailing empty entries are dropped
			// by split, so "a,b," yields two names.
			sdkLibs = channelNames.split(",");
		} else {
			// Keeps getSdkLibs non-null once create has run.
			sdkLibs = new String[]{};
		}

		if (TextUtils.isEmpty(channelName)) {
			channelName = "he";
		}

		HeLog.d("HeSDKBuilder.channelNames==" + channelNames);
		String testModule = PropertiesUtils.getInstance().getBasicConfigValueFromAssets(application, "gts_testModule");
		// Only the exact lowercase value "true" enables debug, and nothing here switches the
		// static debug flags off again.
		if (!TextUtils.isEmpty(testModule) && testModule.equals("true")) {
			isDebug = true;
			HeLog.setDebugMode(true);
			HeLog.setOnLog(true);
			HttpRequest.DEBUGMODE = true;
			HeLog.d("开启debug 日志模式");
		}
	}

	public boolean isDebug() {
		return isDebug;
	}

	public Application getApplication() {
		return mApplication;
	}

	public String getChannelName() {
		return channelName;
	}

	public String getMainClassName() {
		return mainClassName;
	}

	public String getAppId() {
		return appId;
	}

	public String getDcAppId() {
		return dcAppId;
	}

	public String getOrientation() {
		return screenOrientation;
	}

	public String getDcPlatform() {
		return dcPlatform;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String[] getSdkLibs() {
		return sdkLibs;
	}

	public String getLanguage() {
		// Read from the default locale on every call, so a locale change is picked up without
		// calling create again.
		return Locale.getDefault().getLanguage();
	}

	public String getCountry() {
		return Locale.getDefault().getCountry();
	}

	public String getServerId() {
		// For example, a null or "" config value returns "0", while a value set through
		// setServerId is returned as is.
		return TextUtils.isEmpty(serverId) ? "0" : serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getServerName() {
		return TextUtils.isEmpty(serverName) ? "hei Game Server" : serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getZoneId() {
		return TextUtils.isEmpty(zoneId) ? "0" : zoneId;
	}

	public void setZoneId(String zoneId) {
		this.zoneId = zoneId;
	}


	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getServerNode() {
		return serverNode;
	}

	public String getSubPlatform() {
		return subplatform;
	}

	public DcServerNode getDCServerNode() {
		// Enum.valueOf needs the exact constant name: a null node throws NullPointerException and
		// an unknown one throws IllegalArgumentException.
		return DcServerNode.valueOf(serverNode);
	}
}
