/*
 * Process-wide game environment: the first create call builds a single BasicEnvironment, stores it
 * in a static field, and wires its parts together, each receiving this environment. Any later
 * create throws, and getInstance throws until create has run. After setup, the getters expose the
 * parts, and changeGameUserId validates the user id and forwards it to the meta hive.
 */
package com.misarel.gsp.android;

import android.app.Application;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.gsp.android.dc.model.DcServerNode;
import com.misarel.gsp.android.exception.GspException;

/**
 * 游戏在初始化 Environment 的基本框架
 */
public class BasicEnvironment {
    protected static final String TAG = "Environment";
    //成员变量
    private Application application;
    private GspMetaInfo metaInfo;
    private GspDcAgent dcAgent;
    private GspMetaHive metaHive;
    private ApplicationLifeCycle applicationLifeCycle;

    /**
     * Holds the single environment; create refuses to run again once this is non-null.
     */
    protected static BasicEnvironment instance;

    public static BasicEnvironment create(Application application, DcServerNode dcServerNode, String dcUniqueKey, String dcPlatform, String dcSubPlatform) throws GspException {
        // Shorter form that passes an empty game id and no default zone, server or server name.
        return create(application, "", dcServerNode, dcUniqueKey, dcPlatform, dcSubPlatform, null, null, null);
    }

    public static BasicEnvironment create(
            Application application,
            String gameId,
            DcServerNode dcServerNode,
            String dcUniqueKey,
            String dcPlatform,
            String dcSubPlatform,
            String zoneId,
            String serverId,
            String serverName
    ) throws GspException {
        // A second create leaves the first environment in place and throws the checked
        // GspException.
        if (instance != null) {
            throw new GspException("Environment has been initialize twice");
        }
        // Assigned before init runs, so getInstance already returns this object while its parts
        // are still being built.
        instance = new BasicEnvironment();
        instance.init(application, gameId, dcServerNode, dcUniqueKey, dcPlatform, dcSubPlatform, zoneId,
                serverId, serverName);
        return instance;
    }

    public static BasicEnvironment getInstance() {
        // Unchecked exception, so callers need no throws clause; any access before create fails
        // here.
        if (instance == null) {
            throw new RuntimeException("Environment has not been initialize yet");
        }
        return instance;
    }

    public GspMetaHive getMetaHive() {
        return metaHive;
    }
    public GspMetaInfo getMetaInfo() {
        return metaInfo;
    }
    public GspDcAgent getDcAgent() {
        return dcAgent;
    }
    public ApplicationLifeCycle getApplicationLifeCycle() {
        return applicationLifeCycle;
    }
    public Application getApplication() {
        return application;
    }

    /**
     * Full form: rejects a null or empty gameUserId with the checked GspException, then passes the
     * channel, platform, dc and device ids to the meta hive.
     */
    public void changeGameUserId(String gameUserId, String channelCode, String channelUserId, String platform,
                                 String dcUID, String deviceID) throws GspException {
        if (TextUtils.isEmpty(gameUserId)) {
            throw new GspException("the input param gameUserId is null");
        }
        Log.i(TAG, "game userId set to: " + gameUserId);
        this.metaHive.setGameUserId(gameUserId, channelCode, channelUserId, platform, dcUID, deviceID);
    }

    /**
     * Short form makes the same empty check but throws IllegalArgumentException, so callers need
     * not handle GspException.
     */
    public void changeGameUserId(String gameUserId, String channelCode) {
        if (TextUtils.isEmpty(gameUserId)) {
            throw new IllegalArgumentException("the input param gameUserId is null");
        }
        Log.i(TAG, "game userId set to: " + gameUserId);
        this.metaHive.setGameUserId(gameUserId, channelCode);
    }


    /**
     * Protected, so instances come only from create or from subclasses.
     */
    protected BasicEnvironment() {

    }

    /**
     * Builds the parts in this order: meta info, lifecycle, meta hive with its game server, then
     * the dc agent last, recording a PerformanceCounter mark after some steps.
     */
    protected void init(
            Application application,
            String gameId,
            DcServerNode dcServerNode,
            String dcUniqueKey,
            String dcPlatform,
            String dcSubPlatform,
            String zoneId,
            String serverId,
            String serverName
    ) {
        Log.d(TAG, ">>>>> Begin init Gsp Service ");
        PerformanceCounter.getInstance().add("GspEnvironment start create");
        this.application = application;
        this.metaInfo = new GspMetaInfo(this);
        PerformanceCounter.getInstance().add("GspMetaInfo created");
        // Below API level 14, applicationLifeCycle stays null, so getApplicationLifeCycle returns
        // null there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.applicationLifeCycle = new ApplicationLifeCycle(this);
        }
        this.metaHive = new GspMetaHive(this, gameId);
        // When called through the shorter create, zoneId, serverId and serverName are all null
        // here.
        this.metaHive.setGameServer(zoneId, serverId, serverName);

        this.dcAgent = new GspDcAgent(this, dcServerNode, dcUniqueKey, dcPlatform, dcSubPlatform);
        PerformanceCounter.getInstance().add("GspDcAgent created");
    }


}
