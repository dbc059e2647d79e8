// Stand-in for the Google Play Billing 3.x listener ConsumeResponseListener (answered by StandInStore on the main looper).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
