/*
 * Declares the Google Play channel to the adapter framework by returning the account, basic, pay
 * and push adapter classes and describing the channel. getChannelName returns the lowercased code
 * "googleplay", the same key BasicAdapterGooglePlay passes to the factory. getClassName keeps the
 * original casing, "GooglePlay".
 */
package com.misarel.hei.channel;

import com.google.android.gms.common.GoogleApiAvailability;
import com.misarel.hei.account.AccountAdapterGooglePlay;
import com.misarel.hei.adapter.ChannelAdapterBase;
import com.misarel.hei.basic.BasicAdapterGooglePlay;
import com.misarel.hei.basic.SdkConfigGoogle;
import com.misarel.hei.pay.PayAdapterGooglePlay;
import com.misarel.hei.push.PushAdapterGooglePlay;

public class ChannelAdapterGooglePlay extends ChannelAdapterBase {
    @Override
    public Class<?> getAccountAdapterClass() {
        return AccountAdapterGooglePlay.class;
    }

    @Override
    public Class<?> getBasicAdapterClass() {
        return BasicAdapterGooglePlay.class;
    }

    @Override
    public Class<?> getPayAdapterClass() {
        return PayAdapterGooglePlay.class;
    }

    @Override
    public Class<?> getPushAdapterClass() {
        return PushAdapterGooglePlay.class;
    }

    @Override
    public String getChannelName() {
        return SdkConfigGoogle.CHANNEL_CODE.toLowerCase();
    }

    @Override
    public String getSDKVersion() {
        // The Google Play services version constant is an int; appending "" turns it into its
        // decimal string.
        return GoogleApiAvailability.getInstance().GOOGLE_PLAY_SERVICES_VERSION_CODE + "";
    }

    @Override
    public String getClassName() {
        return SdkConfigGoogle.CHANNEL_CODE;
    }

    @Override
    public boolean getPaymentConfig() {
        // Fixed to true for this channel.
        return true;
    }
}
