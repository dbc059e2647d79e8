// Stand-in for the Google Play Billing 3.x client. Google Play billing is a store service that is not rebuilt
// here: this client hands every call to StandInStore, which answers from its catalogue file and from the
// purchases it holds, and which never takes payment (a flow ends with USER_CANCELED). Answers arrive on the
// main looper, as the real client's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.context = context;
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This build checks nothing; the real builder throws when enablePendingPurchases() was not
         * called or no listener was set.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not ready");
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Setup here always succeeds with OK on the main looper; the real client can report an
        // error code or later call onBillingServiceDisconnected, which this stub never calls.
        post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) {
            return disconnected();
        }
        // Only "subscriptions" is supported here and every other feature gives
        // FEATURE_NOT_SUPPORTED, while the real client asks the Play service about each feature it
        // knows.
        return FeatureType.SUBSCRIPTIONS.equals(feature) ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Unknown feature " + feature);
    }

    /** OK means the purchase screen opened; the outcome goes to the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        if (params.skuDetails == null) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "SkuDetails must be set");
        }
        final List<Purchase> bought = new ArrayList<>();
        final BillingResult result = StandInStore.buy(context, params, bought);
        post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, bought.isEmpty() ? null : bought));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (!ready) {
            post(() -> listener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        final List<SkuDetails> found = new ArrayList<>();
        final BillingResult result = StandInStore.findProducts(params, found);
        post(() -> listener.onSkuDetailsResponse(result, found));
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        if (!ready) {
            post(() -> listener.onPurchaseHistoryResponse(disconnected(), null));
            return;
        }
        final List<PurchaseHistoryRecord> records = StandInStore.history(context, skuType);
        post(() -> listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK, ""), records));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(disconnected(), null);
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""),
                StandInStore.owned(context, skuType));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final BillingResult result = ready ? StandInStore.consume(context, params.purchaseToken) : disconnected();
        post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult result = ready ? StandInStore.acknowledge(context, params.purchaseToken) : disconnected();
        post(() -> listener.onAcknowledgePurchaseResponse(result));
    }
}
