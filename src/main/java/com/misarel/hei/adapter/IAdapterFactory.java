/*
 * Declares getters for all eight kinds of functional adapter: account, basic, community, extra,
 * pay, push, share and UI. Each getter returns that kind's adapter instance. ChannelAdapterBase
 * implements the interface by creating each instance through reflection on first request and
 * caching it.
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

public interface IAdapterFactory {

    /**
     * 获取 AccountAdapterBase
     */
    public abstract AccountAdapterBase getAccountAdapter();

    /**
     * 获取 BasicAdapterBase
     */
    public abstract BasicAdapterBase getBasicAdapter();

    /**
     * 获取 CommunityAdapterBase
     */
    public abstract CommunityAdapterBase getCommunityAdapter();

    /**
     * 获取 ExtraAdapterBase
     */
    public abstract ExtraAdapterBase getExtraAdapter();

    /**
     * 获取 PayAdapterBase
     */
    public abstract PayAdapterBase getPayAdapter();

    /**
     * 获取 PushAdapterBase
     */
    public abstract PushAdapterBase getPushAdapter();

    /**
     * 获取 ShareAdapterBase
     */
    public abstract ShareAdapterBase getShareAdapter();

    /**
     * 获取 UIAdapterBase
     */
    public abstract UIAdapterBase getUIAdapter();

}
