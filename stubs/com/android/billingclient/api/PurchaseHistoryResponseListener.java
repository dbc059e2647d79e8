// Stand-in for the Google Play Billing 3.x listener PurchaseHistoryResponseListener (answered by StandInStore on the main looper).
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
