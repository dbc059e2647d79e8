// Stand-in for the Google Play Billing 3.x listener PurchasesUpdatedListener (answered by StandInStore on the main looper).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
