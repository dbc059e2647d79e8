// Stand-in for Google Play Billing 3.x AcknowledgePurchaseParams: names the purchase (by its token) that StandInStore acts on.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    String purchaseToken;

    private AcknowledgePurchaseParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return params;
        }
    }
}
