/*
 * Mutable holder for one user whose toJson and getEntry use the same key for each field, so a
 * UserInfo written by toJson and read back by getEntry returns with the same values. getEntry
 * never throws: an unparseable string is printed and an object with default values comes back, so
 * callers must check isLogin or the ids themselves. refresh_token, unionid, verified, age and from
 * have setters only and leave the object only through toJson.
 */
package com.misarel.hei.adapter.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user (user center and channel fields) and the game's role data. toJson is the
 * form cached after login and getEntry reads it back; its keys are those of the user-center
 * answer (channelUid, heiToken, adult, ...) and of the game's role JSON (userId, userName, type,
 * roleCTime).
 */
public class UserInfo {

    /**
     * Defaults to false; getEntry also gives false when the key is absent, through optBoolean.
     */
    private boolean login;
    /**
     * Maps to the JSON key "userId" in both directions.
     */
    private String userID;
    private String userName;
    private String type;
    private String roleCTime;
    private String channelUid;
    private String channelUserName;
    private String headimgurl;
    private String heiToken;
    private String channelToken;
    private String refresh_token;
    private String unionid;
    /**
     * Held under the JSON key "adult" in both directions, not "verified", so setVerified sets what
     * that key carries.
     */
    private String verified;
    private String age;
    private String from;

    public static UserInfo getEntry(String json) {
        UserInfo user = new UserInfo();
        try {
            // Throws before any field is assigned when the string isn't a JSON object, which is
            // why the catch can return the untouched defaults.
            JSONObject obj = new JSONObject(json);
            user.login = obj.optBoolean("login");
            // optString with a null fallback keeps absent keys null instead of the empty string
            // optString would give by default.
            user.userID = obj.optString("userId", null);
            user.userName = obj.optString("userName", null);
            user.type = obj.optString("type", null);
            user.roleCTime = obj.optString("roleCTime", null);
            user.channelUid = obj.optString("channelUid", null);
            user.channelUserName = obj.optString("channelUserName", null);
            user.headimgurl = obj.optString("headimgurl", null);
            user.heiToken = obj.optString("heiToken", null);
            user.channelToken = obj.optString("channelToken", null);
            user.refresh_token = obj.optString("refresh_token", null);
            user.unionid = obj.optString("unionid", null);
            user.verified = obj.optString("adult", null);
            user.age = obj.optString("age", null);
            user.from = obj.optString("from", null);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Builds a fresh JSONObject on each call, so the string reflects the fields at that moment;
     * nothing is cached.
     */
    public String toJson() {
        JSONObject obj = new JSONObject();
        try {
            // put with a null value drops the key in org.json, so unset string fields are absent
            // from the output and getEntry reads them back as null.
            obj.put("login", login);
            obj.put("userId", userID);
            obj.put("userName", userName);
            obj.put("type", type);
            obj.put("roleCTime", roleCTime);
            obj.put("channelUid", channelUid);
            obj.put("channelUserName", channelUserName);
            obj.put("headimgurl", headimgurl);
            obj.put("heiToken", heiToken);
            obj.put("channelToken", channelToken);
            obj.put("refresh_token", refresh_token);
            obj.put("unionid", unionid);
            obj.put("adult", verified);
            obj.put("age", age);
            obj.put("from", from);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    public boolean isLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUserName() {
        return userName;
    }

    public String getType() {
        return type;
    }

    public String getRoleCTime() {
        return roleCTime;
    }

    public void setChannelUid(String channelUid) {
        this.channelUid = channelUid;
    }

    public String getChannelUserName() {
        return channelUserName;
    }

    public void setChannelUserName(String channelUserName) {
        this.channelUserName = channelUserName;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public void setHeadimgurl(String headimgurl) {
        this.headimgurl = headimgurl;
    }

    public String getHeiToken() {
        return heiToken;
    }

    public void setHeiToken(String heiToken) {
        this.heiToken = heiToken;
    }

    public String getChannelToken() {
        return channelToken;
    }

    public void setChannelToken(String channelToken) {
        this.channelToken = channelToken;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    public void setVerified(String verified) {
        this.verified = verified;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public void setFrom(String from) {
        this.from = from;
    }
}
