/*
 * Common base for a channel's adapters. Subclasses must give the channel name and class name, and
 * may override the type lists and the get…AdapterClass methods. Each get…Adapter method creates
 * the class returned by its matching get…AdapterClass once through reflection, then caches it in a
 * field so later calls return the same instance. Without overrides, the base adapter classes are
 * created.
 */
package com.misarel.hei.adapter;

import com.misarel.hei.adapter.function.AccountAdapterBase;
import com.misarel.hei.adapter.function.BasicAdapterBase;
import com.misarel.hei.adapter.function.CommunityAdapterBase;
import com.misarel.hei.adapter.function.ExtraAdapterBase;
import com.misarel.hei.adapter.function.PayAdapterBase;
import com.misarel.hei.adapter.function.PushAdapterBase;
import com.misarel.hei.adapter.function.ShareAdapterBase;
import com.misarel.hei.adapter.function.UIAdapterBase;
import com.misarel.hei.android.utils.HeLog;

public abstract class ChannelAdapterBase implements IAdapterFactory {

    /**
     * Returns null unless a subclass overrides it.
     */
    public String getSDKVersion() {
        return null;
    }

    /**
     * 渠道标识
     */
    public abstract String getChannelName();

    /**
     * 渠道 登录的方式, 多个使用逗号分隔
     */
    public String getLoginTypes() {
        // Null or empty means the factory adds no extra keys; for example, "A,B" would register
        // this adapter under both "A" and "B".
        return null;
    }

    /**
     * 渠道 支付的方式，多个使用逗号分隔
     */
    public String getPaymentTypes() {
        // Read by the factory the same way as getLoginTypes; each comma-separated entry becomes
        // its own lookup key.
        return null;
    }

    /**
     * 渠道 分享的方式 多个使用逗号分隔
     */
    public String getShareTypes() {
        // Split on commas by the factory just like the login and payment types.
        return null;
    }


    /**
     * Defaults to false; subclasses may override it.
     */
    public boolean getPaymentConfig() {
        return false;
    }

    /**
     * 实现类名称
     */
    public abstract String getClassName();


    /**
     * Return the base account adapter class.
     */
    public Class<?> getAccountAdapterClass() {
        // A subclass points this at its own adapter class; the log line marks that the base
        // fallback was used.
        HeLog.i("ChannelAdapterBase, get super Adapter -> Account");
        return AccountAdapterBase.class;
    }

    /**
     * Return the base basic adapter class.
     */
    public Class<?> getBasicAdapterClass() {
        HeLog.i("ChannelAdapterBase, get super Adapter -> Basic");
        return BasicAdapterBase.class;
    }

    /**
     * Return the base community adapter class.
     */
    public Class<?> getCommunityAdapterClass() {
        HeLog.i("ChannelAdapterBase, get super Adapter -> Community");
        return CommunityAdapterBase.class;
    }

    /**
     * Return the base extra adapter class.
     */
    public Class<?> getExtraAdapterClass() {
        HeLog.i("ChannelAdapterBase, get super Adapter -> Extra");
        return ExtraAdapterBase.class;
    }

    /**
     * Return the base pay adapter class.
     */
    public Class<?> getPayAdapterClass() {
        HeLog.i("ChannelAdapterBase, get super Adapter -> Pay");
        return PayAdapterBase.class;
    }

    /**
     * Return the base push adapter class.
     */
    public Class<?> getPushAdapterClass() {
        HeLog.i("ChannelAdapterBase, get super Adapter -> Push");
        return PushAdapterBase.class;
    }

    /**
     * Return the base UI adapter class.
     */
    public Class<?> getUIAdapterClass() {
        HeLog.i("ChannelAdapterBase, get super Adapter -> UI");
        return UIAdapterBase.class;
    }

    /**
     * Return the base share adapter class.
     */
    public Class<?> getShareAdapterClass() {
        HeLog.i("ChannelAdapterBase, get super Adapter -> Share");
        return ShareAdapterBase.class;
    }


    // lazily created adapter instances
    private AccountAdapterBase accountAdapter;

    /**
     * The first call creates the instance with the class's no-argument constructor. If creating or
     * casting it throws, the error is printed, null is returned, and the next call tries again.
     */
    public AccountAdapterBase getAccountAdapter() {
        try {
            if (null == accountAdapter) {
                // The cast fails if an overriding get…AdapterClass returns a class that is not an
                // AccountAdapterBase.
                accountAdapter = (AccountAdapterBase) getAccountAdapterClass().newInstance();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return accountAdapter;
    }

    private BasicAdapterBase basicAdapter;

    /**
     * Same lazy create-and-cache pattern as getAccountAdapter, for the basic adapter.
     */
    public BasicAdapterBase getBasicAdapter() {
        try {
            if (null == basicAdapter) {
                basicAdapter = (BasicAdapterBase) getBasicAdapterClass().newInstance();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return basicAdapter;
    }

    private CommunityAdapterBase communityAdapter;

    /**
     * Same lazy pattern; returns null while creation keeps failing.
     */
    public CommunityAdapterBase getCommunityAdapter() {
        try {
            if (null == communityAdapter) {
                communityAdapter = (CommunityAdapterBase) getCommunityAdapterClass().newInstance();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return communityAdapter;
    }

    private ExtraAdapterBase extraAdapter;

    public ExtraAdapterBase getExtraAdapter() {
        try {
            if (null == extraAdapter) {
                extraAdapter = (ExtraAdapterBase) getExtraAdapterClass().newInstance();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return extraAdapter;
    }

    private PayAdapterBase payAdapter;

    /**
     * Same lazy pattern for the pay adapter; the class comes from getPayAdapterClass.
     */
    public PayAdapterBase getPayAdapter() {
        try {
            if (null == payAdapter) {
                payAdapter = (PayAdapterBase) getPayAdapterClass().newInstance();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return payAdapter;
    }

    private UIAdapterBase uiAdapter;

    public UIAdapterBase getUIAdapter() {
        try {
            if (null == uiAdapter) {
                uiAdapter = (UIAdapterBase) getUIAdapterClass().newInstance();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uiAdapter;
    }

    private PushAdapterBase pushAdapterBase;

    /**
     * Same lazy pattern; the cached instance is held in pushAdapterBase.
     */
    public PushAdapterBase getPushAdapter() {
        try {
            if (null == pushAdapterBase) {
                pushAdapterBase = (PushAdapterBase) getPushAdapterClass().newInstance();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pushAdapterBase;
    }

    private ShareAdapterBase shareAdapter;

    /**
     * Same lazy pattern for the share adapter, the last of the eight.
     */
    public ShareAdapterBase getShareAdapter() {
        try {
            if (null == shareAdapter) {
                shareAdapter = (ShareAdapterBase) getShareAdapterClass().newInstance();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shareAdapter;
    }

}
