package com.misarel.hei.basic;

/**
 * <p>
 * 谷歌渠道配置类
 */
public class SdkConfigGoogle {
    /**
     * 谷歌渠道编码
     */
    public static final String CHANNEL_CODE = "GooglePlay";
}
