package com.misarel.hei.android.callback;

import com.misarel.hei.adapter.entity.UserInfo;

public interface HeSDKAccountListener {

    /**
     * Values passed as accountCode to every callback below: 0 failed, 1 success, 2 cancelled.
     */
    public static int ACCOUNT_CODE_FAILED = 0;
    public static int ACCOUNT_CODE_SUCCESS = 1;
    public static int ACCOUNT_CODE_CANCEL = 2;

    /**
     * 登录回调
     *
     * @param accountCode
     * @param userInfo     登录在线用户信息
     * @param completeMsg
     */
    void onLogin(int accountCode, UserInfo userInfo, String completeMsg);

    /**
     * 切换账号回调
     *
     * @param accountCode
     * @param userInfo     当前在线的用户信息
     * @param completeMsg
     */
    void onSwitchAccount(int accountCode, UserInfo userInfo, String completeMsg);

    /**
     * 退出/注销回调
     *
     * @param accountCode
     * @param completeMsg
     */
    void onLogout(int accountCode, String completeMsg);

}
