// Stand-in for the Google Play Billing 3.x listener SkuDetailsResponseListener (answered by StandInStore on the main looper).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
