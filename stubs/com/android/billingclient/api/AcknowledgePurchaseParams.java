// Stand-in for the Google Play Billing client (com.android.billingclient:billing) and the Play billing service behind it:
// only what MainActivity calls. Not the real library; see README.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    String purchaseToken;

    /**
     * newBuilder returns the params object itself, where the real library returns a separate
     * Builder.
     */
    public static AcknowledgePurchaseParams newBuilder() {
        return new AcknowledgePurchaseParams();
    }

    public AcknowledgePurchaseParams setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
        return this;
    }

    public AcknowledgePurchaseParams build() {
        return this;
    }
}
