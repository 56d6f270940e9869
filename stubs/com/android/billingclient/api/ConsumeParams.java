// Stand-in for the Google Play Billing client (com.android.billingclient:billing) and the Play billing service behind it:
// only what MainActivity calls. Not the real library; see README.
package com.android.billingclient.api;

public class ConsumeParams {
    String purchaseToken;

    /**
     * The params object serves as its own builder, unlike the separate Builder in the real
     * library.
     */
    public static ConsumeParams newBuilder() {
        return new ConsumeParams();
    }

    public ConsumeParams setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
        return this;
    }

    public ConsumeParams build() {
        return this;
    }
}
