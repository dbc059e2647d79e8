/*
 * Signs a player in through a per-channel adapter and tracks the result, keeping the logged-in
 * user, the listener and the last login channel in static fields that every instance shares. login
 * first tries a cached session stored in shared preferences under keys suffixed with the channel
 * name. Otherwise loginByPayChannel runs the channel adapter's login and forwards its token to the
 * user center, and saveUserInfo merges the returned JSON into the shared user and caches it.
 * logout, submitUser and getVerifiedInfo then act on that user. The listener must be set before
 * login, and login or loginByPhoneNum must succeed before logout or submitUser will act.
 */
package com.misarel.hei.android.helper;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.misarel.hei.adapter.ChannelAdapterBase;
import com.misarel.hei.adapter.ChannelAdapterFactory;
import com.misarel.hei.adapter.callback.ChannelSDKCallback;
import com.misarel.hei.adapter.callback.ChannelSDKLoginCallback;
import com.misarel.hei.adapter.callback.ChannelSDKUserDetialCallback;
import com.misarel.hei.adapter.callback.ChannelSDKVerifiedCallback;
import com.misarel.hei.adapter.entity.UserInfo;
import com.misarel.hei.adapter.function.AccountAdapterBase;
import com.misarel.hei.android.HeSDKBuilder;
import com.misarel.hei.android.callback.HeSDKAccountListener;
import com.misarel.hei.android.okhttp.util.Parameter;
import com.misarel.hei.android.utils.HeLog;
import com.misarel.hei.android.utils.HeSharedPreferences;
import com.misarel.hei.android.view.MobileLoginDialog;
import com.misarel.hei.android.view.NameVarifyDialog;
import com.misarel.hei.net.callback.HeSDKNetCallback;
import com.misarel.hei.net.usercenter.HeSDKUserCenterHelper;

import org.json.JSONObject;

public class HeSDKAccountHelper {
    /**
     * Created lazily by getInstance; all state below is static, so a second instance would still
     * share the same listener, channel and user.
     */
    public static HeSDKAccountHelper instance;

    public static HeSDKAccountHelper getInstance() {
        if (instance == null) {
            instance = new HeSDKAccountHelper();
        }
        return instance;
    }

    /**
     * Receives every result as a status code: 1 means success, 2 means cancelled and 0 means
     * failure.
     */
    private static HeSDKAccountListener _listener = null;
    /**
     * Set on every login call, even one that then fails, and used by logout, submitUser and
     * saveUserInfo to pick the channel.
     */
    private static String _loginChannelName = null;
    /**
     * Starts as an empty, not-logged-in user; saveUserInfo marks it logged in only once a
     * non-empty channelUid arrives.
     */
    private static UserInfo _user = new UserInfo();
    private static final String TAG = "[HeSDKAccountHelper]  ";


    public void setAccountListener(HeSDKAccountListener listener) {
        HeLog.i(TAG + " setAccountListener, call ...");
        _listener = listener;
    }

    /**
     * Returns true only when an asynchronous channel login was started; a cache hit, a missing
     * listener or a missing adapter all return false, and the outcome arrives through the
     * listener.
     */
    public boolean login(final Activity activity, final boolean isChange, final String channelName) {
        _loginChannelName = channelName;
        HeLog.i(TAG + " login, call ...");
        HeLog.d(TAG + " login, isChange = " + isChange + ", channelName = " + channelName);
        if (_listener == null) {
            HeLog.w(TAG + " 检测到没有设置回调函数，请调用setAccountListener传递有效的回调函数才能收到回调!");
            return false;
        }

        final ChannelAdapterBase channelAdapter = ChannelAdapterFactory.getInstance().getChannelAdapter(channelName);
        if (channelAdapter == null) {
            _listener.onLogin(0, null, "未找到到登陆接口，请检查配置信息");
            return false;
        }

        // The cache keys are per channel, so a session cached for one channel is never served for
        // another.
        long expireTime = HeSharedPreferences.getLong(activity, "he_login_expireTime_" + channelName);
        String userInfo = HeSharedPreferences.getString(activity, "he_login_userInfo_" + channelName);//获取本地Token缓存
        // A channel without an account adapter uses no cache; loginByPayChannel reports its failure.
        boolean useLoginCache = channelAdapter.getAccountAdapter() != null && channelAdapter.getAccountAdapter().useLoginCache();
        HeLog.d(TAG + " 当前登陆过期时间为 ： " + expireTime);
        HeLog.d(TAG + " 当前登陆时间为 ： " + System.currentTimeMillis());
        // A cached session is used only while now is before the stored expiry; logout stores 0
        // there, so a logged-out channel always falls through to a real login.
        if (System.currentTimeMillis() < expireTime && !TextUtils.isEmpty(userInfo) && useLoginCache) {//没过期就调用本地的Token
            HeLog.d(TAG + " 当前登陆Token尚未过期  获取本地缓存返回游戏");
            // Refills the shared user from the cached JSON and marks it logged in, so logout and
            // submitUser work after a cache hit.
            saveUserInfo(activity, channelName, userInfo);
            if (!isChange) {
                _listener.onLogin(1, UserInfo.getEntry(userInfo), "");
            } else {
                _listener.onSwitchAccount(1, UserInfo.getEntry(userInfo), "");
            }

            // The cache hit has already been reported to the listener, so false here does not mean
            // failure.
            return false;
        }
        loginByPayChannel(activity, isChange, channelName, channelAdapter, new HeSDKNetCallback() {
            @Override
            public void onResult(ResultCode resultCode, String msg) {
                HeLog.d(TAG + " opsLogin, callback, resultCode = " + resultCode + ", channelName = " + channelName);
                // Discards the previous user before the new result is merged, so fields from an
                // earlier account cannot survive into this one.
                _user = new UserInfo();
                if (resultCode == ResultCode.SUCCESS) {
                    saveUserInfo(activity, channelName, msg);
                    // The detail fetch gets the user that saveUserInfo has just filled, and the
                    // listener hears nothing until that fetch ends.
                    if (channelAdapter.getAccountAdapter().needGetDetialInfo()) {
                        channelAdapter.getAccountAdapter().getUserDetialInfo(activity, getUser(), new ChannelSDKUserDetialCallback() {
                            @Override
                            public void onSuccess(UserInfo userInfo) {
                                _user = userInfo;
                                // Only the cached user JSON is replaced with the detailed one; the
                                // expiry written by saveUserInfo stays as it was.
                                HeSharedPreferences.put(activity, "he_login_userInfo_" + channelName, _user.toJson());
                                if (!isChange) {
                                    _listener.onLogin(1, userInfo, "");
                                } else {
                                    _listener.onSwitchAccount(1, userInfo, "");
                                }
                            }

                            @Override
                            public void onFailed(String msg) {
                                if (!isChange) {
                                    // The channel login itself succeeded, so the user passed here
                                    // still holds the basic fields saved above, though the status
                                    // reports failure.
                                    _listener.onLogin(0, getUser(), msg);
                                } else {
                                    _listener.onSwitchAccount(0, getUser(), msg);
                                }
                            }
                        });


                    } else if (!isChange) {
                        _listener.onLogin(1, getUser(), msg);
                    } else {
                        _listener.onSwitchAccount(1, getUser(), msg);
                    }

                } else if (resultCode == ResultCode.CANCEL) {
                    if (!isChange) {
                        _listener.onLogin(2, getUser(), msg);
                    } else {
                        _listener.onSwitchAccount(2, getUser(), msg);
                    }


                } else {
                    if (!isChange) {
                        _listener.onLogin(0, getUser(), msg);
                    } else {
                        _listener.onSwitchAccount(0, getUser(), msg);
                    }
                }
            }
        });

        return true;
    }

    /**
     * Forwards the adapter's result to the callback as SUCCESS with the user-center response, as
     * CANCEL when the adapter reports code 1, and as FAILED otherwise.
     */
    public void loginByPayChannel(final Activity activity, final boolean isChange, final String channelName, final ChannelAdapterBase channelAdapter, final HeSDKNetCallback callback) {
        HeLog.d(TAG + " loginByPayChannel  isChange = " + isChange + ", channelName = " + channelName);
        final AccountAdapterBase accountAdapter = channelAdapter.getAccountAdapter();
        if (accountAdapter != null) {
            accountAdapter.login(activity, isChange, channelName, new ChannelSDKLoginCallback() {
                @Override
                public void onLogin(String token, String uid, String extra) {
                    HeLog.d(TAG + " " + channelName + "渠道登陆成功, uid = " + uid + ", extra = " + extra);

                    Parameter parameter = new Parameter();
                    // The channel app id and extra params are sent only when non-empty; uid,
                    // token, platform, channel name and app id are always sent.
                    String channelAppId = channelAdapter.getAccountAdapter().getChannelAppId();
                    if (!TextUtils.isEmpty(channelAppId))
                        parameter.add("channelAppId", channelAppId);
                    if (!TextUtils.isEmpty(extra))
                        parameter.add("extraParams", extra);
                    parameter.add("channelUid", uid);
                    parameter.add("channelToken", token);
                    parameter.add("platform", HeSDKBuilder.getInstance().getDcPlatform());
                    parameter.add("channelName", channelName);
                    parameter.add("appId", HeSDKBuilder.getInstance().getAppId());

                    // The user center's answer goes straight to the callback; in login that answer
                    // is the JSON string that saveUserInfo parses.
                    HeSDKUserCenterHelper.getInstance().loginUserCenter(activity, parameter, callback);
                }

                @Override
                public void onFailed(int code, String msg) {
                    // Any adapter failure, including a cancel, marks the current user as logged
                    // out before the callback runs.
                    _user.setLogin(false);
                    if (code == 1 ) {
                        HeLog.i(TAG + " 用户取消登陆 ... ");
                        callback.onResult(HeSDKNetCallback.ResultCode.CANCEL, msg);
                    } else {
                        HeLog.w(TAG + " " + channelName + "渠道登陆失败! errorCode = " + code + ", msg = " + msg);
                        callback.onResult(HeSDKNetCallback.ResultCode.FAILED, msg);
                    }

                }
            });

        } else {
            callback.onResult(HeSDKNetCallback.ResultCode.FAILED, "登陆接口引入失败");
        }
    }


    public void logout(final Activity activity) {
        HeLog.i(TAG + " logout, call, isLogin = " + _user.isLogin());
        // Requires a logged-in user and a recorded login channel; otherwise the listener gets
        // status 0 and no adapter is called.
        if (!_user.isLogin() || _loginChannelName == null) {
            HeLog.w(TAG + " 登出异常, 检测到当前没有登录的用户!");
            if (_listener != null) {
                _listener.onLogout(0, "初始化失败");
            }
            return;
        }
        HeLog.d(TAG + " logout, userId == " + _user.getUserID() + ", channelName = " + _loginChannelName);


        // Writing expiry 0 and an empty user string before the adapter replies means the cached
        // session is gone even if the channel logout fails.
        HeSharedPreferences.put(activity, "he_login_expireTime_" + _loginChannelName, 0L);//退出登陆清空时间戳
        HeSharedPreferences.put(activity, "he_login_userInfo_" + _loginChannelName, "");//清空缓存
        ChannelAdapterBase channelAdapter = ChannelAdapterFactory.getInstance().getChannelAdapter(_loginChannelName);
        if (channelAdapter != null) {
            channelAdapter.getAccountAdapter().logout(activity, new ChannelSDKCallback() {
                @Override
                public void onResult(int status, int code, String msg) {
                    HeLog.i(TAG + " logout channel, callback, status = " + status + ", errorCode = " + code + ", params = " + msg);
                    int callbackCode;
                    switch (status) {
                        // Only a successful channel logout (status 1) replaces the shared user
                        // with an empty one; cancel (2) and failure keep the current user logged
                        // in.
                        case 1:
                            callbackCode = 1;
                            _user = new UserInfo();
                            break;
                        case 2:
                            callbackCode = 2;
                            break;
                        default:
                            callbackCode = 0;
                            break;
                    }
                    if (_listener != null) {
                        _listener.onLogout(callbackCode, msg);
                    }
                }
            });
        } else {
            if (_listener != null) {
                _listener.onLogout(0, "未找到登出接口，请检查游戏配置");
            }
        }

    }

    /**
     * Forwards role data to the login channel's adapter only after a login and only if user id,
     * user name, type and role creation time are all non-empty; every rejection only logs and
     * returns.
     */
    public void submitUser(Activity activity, UserInfo userInfo) {
        HeLog.i(TAG + " submitUser, call ...");
        if (!_user.isLogin() || _loginChannelName == null) {
            HeLog.e(TAG + " submitUser warning  >>>>>  User is null !");
            return;
        }
        HeLog.d(TAG + " submitUser, UserInfo = " + userInfo.toJson());
        if (TextUtils.isEmpty(userInfo.getUserID())) {
            HeLog.e(TAG + " submitUser,接口缺少 userId 字段");
            return;
        }
        if (TextUtils.isEmpty(userInfo.getUserName())) {
            HeLog.e(TAG + " submitUser,接口缺少 userName 字段");
            return;
        }
        if (TextUtils.isEmpty(userInfo.getType())) {
            HeLog.e(TAG + " submitUser,接口缺少 type 字段");
            return;
        }

        if (TextUtils.isEmpty(userInfo.getRoleCTime())) {
            HeLog.e(TAG + " submitUser,接口缺少 roleCTime 字段");
            return;
        }

        final ChannelAdapterBase channelAdapter = ChannelAdapterFactory.getInstance().getChannelAdapter(_loginChannelName);
        if (channelAdapter != null) {
            channelAdapter.getAccountAdapter().submitUser(activity, userInfo);
        }
    }

    public void getVerifiedInfo(final Activity activity, final ChannelSDKVerifiedCallback callback) {
        HeLog.i(TAG + " getVerifiedInfo ");
        // The channel comes from the builder's configuration, not from the channel recorded at
        // login.
        final String channelName = HeSDKBuilder.getInstance().getChannelName();

        final ChannelAdapterBase channelAdapter = ChannelAdapterFactory.getInstance().getChannelAdapter(channelName);
        boolean isShowUi = true;
        if (channelAdapter != null && _user.isLogin()) {
            // The adapter returns true when it handles verification itself; false, no adapter or
            // no logged-in user all fall back to the built-in dialog below.
            isShowUi = !channelAdapter.getAccountAdapter().getVerifiedInfo(activity, getUser(), callback);
        }

        if (isShowUi) {
            getHeVerifiedInfo(activity, callback);
        }
    }


    public void getHeVerifiedInfo(Activity activity, final ChannelSDKVerifiedCallback callback) {
        HeLog.i(TAG + " getHeVerifiedInfo ");
        final NameVarifyDialog dialog = new NameVarifyDialog(activity);
        dialog.setOnCancelClickListener(new NameVarifyDialog.onCancelClickListener() {
            @Override
            public void onCloseClick() {
                HeLog.i(TAG + " getHeVerifiedInfo cancel");
                // Closing the dialog reports not verified, not adult and age 0.
                callback.onResult(false, 0, 0);
                dialog.cancel();
            }
        });

        dialog.setOnConfirmclickListener(new NameVarifyDialog.onConfrimClickListener() {
            @Override
            public void onConfrimClick(boolean success, int age) {
                // The adult flag is 1 only for ages above 17: age 18 gives 1, age 17 gives 0.
                callback.onResult(success, age > 17 ? 1 : 0, age);
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Mobile logins cache under the fixed suffix "mobile" and do not change the recorded login
     * channel, so saveUserInfo tags the user with whichever channel login was last called with.
     */
    public void loginByPhoneNum(final Activity activity) {
        HeLog.i(TAG + " loginByPhoneNum ");
        long expireTime = HeSharedPreferences.getLong(activity, "he_login_expireTime_mobile");
        String userInfo = HeSharedPreferences.getString(activity, "he_login_userInfo_mobile");//获取本地Token缓存
        HeLog.d(TAG + " 当前登陆过期时间为 ： " + expireTime);
        HeLog.d(TAG + " 当前登陆时间为 ： " + System.currentTimeMillis());
        // Unlike login, this path does not require a listener: the cached session is saved even
        // when no listener is set.
        if (System.currentTimeMillis() < expireTime && !TextUtils.isEmpty(userInfo)) {//没过期就调用本地的Token
            HeLog.d(TAG + " 当前登陆Token尚未过期  获取本地缓存返回游戏");
            // As for a channel login from the cache, the shared user is filled and logged in.
            saveUserInfo(activity, "mobile", userInfo);
            if (_listener != null) {
                _listener.onLogin(1, UserInfo.getEntry(userInfo), "");
            }

            return;
        }
        final MobileLoginDialog dialog = new MobileLoginDialog(activity);
        dialog.setOnCancelClickListener(new MobileLoginDialog.onCancelClickListener() {
            @Override
            public void onCloseClick() {
                HeLog.i(TAG + " loginByPhoneNum cancel");
                dialog.cancel();
                if (_listener != null) {
                    _listener.onLogin(2, null, "登录取消");
                }
            }
        });

        dialog.setOnConfirmclickListener(new MobileLoginDialog.onConfrimClickListener() {
            @Override
            public void onConfrimClick(String userInfo) {
                // The shared user is not reset first, so any field absent from this JSON keeps the
                // value from the previous user.
                saveUserInfo(activity, "mobile", userInfo);
                if (_listener != null) {
                    _listener.onLogin(1, getUser(), "");
                }
                dialog.cancel();
            }
        });
        dialog.show();
    }


    /**
     * Merges the JSON in msg into the shared user, where only non-empty fields overwrite, and
     * caches the result; every path returns false, and empty or unparseable input leaves the user
     * unchanged.
     */
    public boolean saveUserInfo(Context context, String channelName, String msg) {

        HeLog.i(TAG + " saveUserInfo call ...");
        if (!TextUtils.isEmpty(msg)) {
            try {
                JSONObject obj = new JSONObject(msg);
                String channelUid = obj.optString("channelUid");
                String channelToken = obj.optString("channelToken");
                String heiToken = obj.optString("heiToken");
                String refresh_token = obj.optString("refresh_token");
                String unionid = obj.optString("unionid");
                String adult = obj.optString("adult");
                String age = obj.optString("age");
                // optLong yields 0 when expireTime is missing, so a response without it is applied
                // to the user but never cached.
                long expireTime = obj.optLong("expireTime");
                // Only a non-empty channelUid marks the user as logged in; a response carrying
                // only tokens updates them but leaves the login flag unchanged.
                if (!TextUtils.isEmpty(channelUid)) {
                    _user.setChannelUid(channelUid);
                    _user.setLogin(true);
                }
                if (!TextUtils.isEmpty(heiToken)) {
                    _user.setHeiToken(heiToken);
                }
                if (!TextUtils.isEmpty(channelToken)) {
                    _user.setChannelToken(channelToken);
                }
                if (!TextUtils.isEmpty(refresh_token)) {
                    _user.setRefresh_token(refresh_token);
                }
                if (!TextUtils.isEmpty(unionid)) {
                    _user.setUnionid(unionid);
                }
                if (!TextUtils.isEmpty(adult)) {
                    _user.setVerified(adult);
                }
                if (!TextUtils.isEmpty(age)) {
                    _user.setAge(age);
                }
                // Tags the user with the last channel login was called with, not with the
                // channelName argument used for the cache keys.
                _user.setFrom(_loginChannelName);
                if (expireTime == 0) {//没有过期时间时不缓存
                    return false;
                }
                // For msg {"channelUid":"u1","expireTime":5000}, the user gets channelUid u1 and
                // is logged in, and the cache holds expiry 5000 with the merged user JSON, which
                // login serves only while the current time in milliseconds is below 5000.
                HeSharedPreferences.put(context, "he_login_expireTime_" + channelName, expireTime);//存时间戳
                HeSharedPreferences.put(context, "he_login_userInfo_" + channelName, _user.toJson());//存用户信息
                HeLog.d(TAG + " 当前登陆过期时间为 ： " + expireTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Never returns null: a null shared user is replaced by a fresh, not-logged-in one.
     */
    public UserInfo getUser() {
        if (_user == null) {
            HeLog.w("HeSDKAccountHelper , error >>>>> getUser = null, create newUser !!!!!");
            _user = new UserInfo();
        }
        return _user;
    }
}
