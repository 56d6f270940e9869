// Stand-in for the Google Play Billing client (com.android.billingclient:billing) and the Play billing service behind it:
// only what MainActivity calls. Not the real library; see README.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
