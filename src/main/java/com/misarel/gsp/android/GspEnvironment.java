/*
 * Builds the single process-wide environment. create stores the instance in the inherited static
 * field, then init passes resource-config values to the base class and loads a bridge class named
 * in resources by reflection. Only when SDK codes are configured does init also create the two
 * dynamic config managers and register with GspMetaHive. getInstance casts the base instance back
 * to this type. Each change of game user also calls the bridge's setExtraFunction.
 */
package com.misarel.gsp.android;

import android.app.Application;
import android.text.TextUtils;

import com.misarel.gsp.android.bridge.GspBridge;
import com.misarel.gsp.android.config.GspDynamicConfigManager;
import com.misarel.gsp.android.config.GspResConfig;
import com.misarel.gsp.android.config.PaymentDynamicConfigManager;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.utils.HeLog;

public class GspEnvironment extends BasicEnvironment {
	/**
	 * Set by init through reflection; on failure the process exits, so it is non-null once init
	 * returns.
	 */
	private GspBridge bridge;
	private Application appContext;
    /**
     * Both managers stay null when no SDK codes are configured.
     */
    private GspDynamicConfigManager gspDynamicConfigManager;
    private PaymentDynamicConfigManager paymentDynamicConfigManager;

    public GspDynamicConfigManager getGspDynamicConfigManager() {
        return gspDynamicConfigManager;
    }

    public PaymentDynamicConfigManager getPaymentDynamicConfigManager() {
        return paymentDynamicConfigManager;
    }

    public GspBridge getBridge() {
		return bridge;
	}

	@Override
	public Application getApplication() {
		return appContext;
	}

	/**
	 * call this first
	 */
	public static GspEnvironment create(Application application) throws GspException {
		// The field is assigned before init runs, so if init throws, the instance stays set and a
		// retry is also rejected.
		if (instance != null) {
			throw new GspException("Environment has been initialize twice");
		}
		instance = new GspEnvironment();
		((GspEnvironment)instance).init(application);
		return (GspEnvironment)instance;
	}

	public static GspEnvironment getInstance() {
		// Returns null before create; the cast fails if the base instance was built by another
		// subclass.
		return (GspEnvironment)BasicEnvironment.getInstance();
	}
	
	/**
	 * Protected so that instances come from create.
	 */
	protected GspEnvironment() {
	}

	protected void init(Application application) throws GspException {
		appContext = application;

		super.init(
				appContext, 
				GspResConfig.getGspAppId(application), 
				GspResConfig.getDcServerNode(application), 
				GspResConfig.getDcUniqueKey(application), 
				GspResConfig.getDcPlatform(application), 
				GspResConfig.getDcSubPlatform(application), 
				GspResConfig.getDefaultZoneId(application),
				GspResConfig.getDefaultServerId(application),
				GspResConfig.getDefaultServerName(application));

		String gspBridgeClassName = GspResConfig.getBridgeClassName(application);
		try {
			// The named class needs a public no-argument constructor and must implement GspBridge.
			// Any failure, including a missing class, logs and ends the process.
			bridge = (GspBridge) Class.forName(gspBridgeClassName).newInstance();
		} catch (Exception ex) {
			HeLog.e("Environment", "Unable to init '" + gspBridgeClassName + "' for GspBridge", ex);
			System.exit(1);
		}
        // An empty or null SDK code string skips the config managers and GspMetaHive registration.
        if (TextUtils.isEmpty(GspResConfig.getSDKCodes(application))) {
            HeLog.d("当前不接入支付系统");
            return;
        }
        // Each manager's constructor loads its local config and may end the process if that fails.
        gspDynamicConfigManager = new GspDynamicConfigManager(this);
        PerformanceCounter.getInstance().add("GspDynamicConfigManager created");
		paymentDynamicConfigManager = new PaymentDynamicConfigManager(this);
        PerformanceCounter.getInstance().add("PaymentDynamicConfigManager created");

        GspMetaHive.getInstance().registerGsp(application);
	}

	@Override
	public void changeGameUserId(String id, String nickname) {
		super.changeGameUserId(id, nickname);
		// Runs after the base update, so the bridge sees the new user.
		getBridge().setExtraFunction();
	}

	@Override
	public void changeGameUserId(String id, String nickname,
								 final String zoneId, final String serverId, final String serverName, final String targetServerId) throws GspException {
		super.changeGameUserId(id, nickname, zoneId, serverId, serverName, targetServerId);
		getBridge().setExtraFunction();
	}
}
