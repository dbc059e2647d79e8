// Stand-in for the Google Play Billing 3.x listener BillingClientStateListener (answered by StandInStore on the main looper).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
