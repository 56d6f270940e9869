// Stand-in for the Google Play Billing client (com.android.billingclient:billing) and the Play billing service behind it:
// only what MainActivity calls. Not the real library; see README.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.json.JSONArray;

public class BillingClient {

    public interface ProductType {
        String INAPP = "inapp";
    }

    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    // The buyer in Play's purchase screen: by default the purchase is cancelled, unpaid.
    public static BiConsumer<BillingFlowParams, PurchasesUpdatedListener> buyer = (params, listener) ->
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled the purchase"), null);

    private PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean connected;

    /**
     * Ignores the context, and the client is its own builder; the real newBuilder returns a
     * separate BillingClient.Builder.
     */
    public static BillingClient newBuilder(Context context) {
        return new BillingClient();
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
        return this;
    }

    public BillingClient enablePendingPurchases() {
        return this;
    }

    public BillingClient build() {
        return this;
    }

    /**
     * Always succeeds and calls back at once on the caller's thread, unlike the real client, which
     * reports setup asynchronously.
     */
    public void startConnection(BillingClientStateListener listener) {
        connected = true;
        listener.onBillingSetupFinished(result());
    }

    public void endConnection() {
        connected = false;
    }

    /**
     * Answers at once from the bundled play-catalogue.json instead of querying Play.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        if (connected) {
            try (InputStream in = BillingClient.class.getResourceAsStream("play-catalogue.json")) {
                JSONArray catalogue = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (int i = 0; i < catalogue.length(); i++) {
                    ProductDetails details = new ProductDetails(catalogue.getJSONObject(i));
                    for (QueryProductDetailsParams.Product product : params.productList)
                        if (product.productId.equals(details.getProductId()) && product.productType.equals(details.getProductType()))
                            found.add(details);
                }
            } catch (Exception e) {
                listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.ERROR, e.getMessage()), found);
                return;
            }
        }
        listener.onProductDetailsResponse(result(), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Runs buyer before returning, whereas the real client opens Play's purchase screen and
        // reports the outcome later through the listener.
        if (connected)
            buyer.accept(params, purchasesUpdatedListener);
        return result();
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        listener.onConsumeResponse(result(), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(result());
    }

    private BillingResult result() {
        return connected ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected");
    }
}
