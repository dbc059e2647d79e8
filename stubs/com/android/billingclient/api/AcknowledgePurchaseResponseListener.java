// Stand-in for the Google Play Billing 3.x listener AcknowledgePurchaseResponseListener (answered by StandInStore on the main looper).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
