package com.misarel.gsp.android;

import android.text.TextUtils;

/**
 * What the environment knows of the player: game user id (also the role id), zone, server, and
 * the level asked from the game through the registered UserInfoCallback.
 */
public class GspMetaHive {

    public interface UserInfoCallback {
        String onUserLeverl();
    }

    private volatile String gameUserId;
    private volatile String gameZoneId;
    private volatile String gameServerId;
    private volatile UserInfoCallback userInfoCallback;

    public GspMetaHive(BasicEnvironment env, String gameId) {
        // Nothing reads the game id here.
    }

    public static GspMetaHive getInstance() {
        return BasicEnvironment.getInstance().getMetaHive();
    }

    /**
     * Both callers of BasicEnvironment.create hand the default zone id, server id and server name
     * from the basic config in these three places. Nothing reads the server name.
     */
    public void setGameServer(String zoneId, String serverId, String serverName) {
        this.gameZoneId = zoneId;
        this.gameServerId = serverId;
    }

    public void setGameUserId(String gameUserId, String channelCode, String channelUserId, String platform,
                              String dcUID, String deviceID) {
        this.gameUserId = gameUserId;
    }

    /**
     * The game passes the server the user is on (SdkClient.setGameUserIdForGSP); an empty one keeps
     * the current server.
     */
    public void setGameUserId(String gameUserId, String serverId) {
        this.gameUserId = gameUserId;
        if (!TextUtils.isEmpty(serverId)) {
            this.gameServerId = serverId;
        }
    }

    public void registerUserInfo(UserInfoCallback callback) {
        this.userInfoCallback = callback;
    }

    public String getGameUserId() {
        return gameUserId;
    }

    public String getGameZoneId() {
        return gameZoneId;
    }

    public String getGameServerId() {
        return gameServerId;
    }

    public String getGameRoleId() {
        return gameUserId;
    }

    /**
     * Null until the game registers its UserInfoCallback.
     */
    public String getGameLevel() {
        UserInfoCallback callback = userInfoCallback;
        return callback == null ? null : callback.onUserLeverl();
    }
}
