/*
 * Drives MainActivity under Robolectric as Unity would, against the billing and UnityPlayer stubs,
 * and checks the messages it sends to the game. Actions go through call, which drains the main
 * looper so that posted work has run, and results are read back from UnityPlayer.messages with
 * sent and count. setUp clears that shared static list and builds a fresh activity and plug-in.
 * tearDown restores the default cancelling buyer after tests that swap it, usually through pay.
 */
package com.fenvarel.iapforgoogleplay;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.function.BiConsumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * unknown_item is expected back under invalidIds, and the other two ids are expected among the
     * product details.
     */
    private static final String PRODUCTS = "{\"productIds\": [\"gold_100\", \"remove_ads\", \"unknown_item\"]}";
    private static final String GOLD = "{\"productId\": \"gold_100\", \"isConsumable\": true}";
    private static final String NO_ADS = "{\"productId\": \"remove_ads\", \"isConsumable\": false}";
    /**
     * Kept so that tearDown can restore the default, cancelling buyer. buyer is static, so a
     * swapped one would leak into later tests.
     */
    private static final BiConsumer<BillingFlowParams, PurchasesUpdatedListener> UNPAID = BillingClient.buyer;

    private MainActivity plugin;

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.messages.clear();
        plugin = new MainActivity();
    }

    @After
    public void tearDown() {
        BillingClient.buyer = UNPAID;
    }

    /**
     * Draining the main looper after the action lets posted work, such as messages and toasts,
     * finish before the asserts run.
     */
    private void call(Runnable call) {
        call.run();
        shadowOf(getMainLooper()).runToEndOfTasks();
    }

    // The last message that the game got for this method, or null
    private String sent(String method) {
        String message = null;
        for (String[] m : UnityPlayer.messages)
            if (m[1].equals(method)) message = m[2];
        return message;
    }

    private long count(String method) {
        return UnityPlayer.messages.stream().filter(m -> m[1].equals(method)).count();
    }

    private void connectAndRequest() {
        call(() -> plugin.Init("IAP", "app-public-key"));
        call(() -> plugin.RequestProduct(PRODUCTS));
    }

    /**
     * Play then reports success with one purchase of productId, and the token is built from the
     * id: pay(PURCHASED, true, "gold_100") gives the token "token-gold_100".
     */
    private void pay(int purchaseState, boolean acknowledged, String productId) {
        BillingClient.buyer = (params, listener) -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""),
                Collections.singletonList(new Purchase(Collections.singletonList(productId), purchaseState, "token-" + productId, acknowledged)));
    }

    @Test
    public void connectsAndReconnects() {
        call(() -> plugin.Init("IAP", "app-public-key"));
        assertEquals("", sent("OnConnectionSuccess"));
        assertTrue(plugin.IsBillingSetupComplete());

        // A disconnect is expected to trigger a reconnect, which the stub grants at once, so a
        // second success is recorded.
        call(plugin::onBillingServiceDisconnected);
        assertEquals(2, count("OnConnectionSuccess"));

        // Five failed setups in a row are expected to use up the reconnection attempts.
        for (int i = 0; i < 5; i++)
            plugin.onBillingSetupFinished(new BillingResult(BillingResponseCode.ERROR, "error"));
        assertEquals("reconnection times reach max times", sent("OnConnectionFailed"));
    }

    @Test
    public void connectionRefused() {
        // Not wrapped in call, since running the queued task is expected to throw for this key.
        plugin.Init("IAP", "CONSTRUCT_YOUR_KEY_FROM_SEVERAL_PIECES");
        assertThrows(RuntimeException.class, () -> shadowOf(getMainLooper()).runToEndOfTasks());

        call(() -> plugin.onBillingSetupFinished(new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing unavailable")));
        assertEquals("Billing unavailable", sent("OnConnectionFailed"));
        assertEquals("Billing Service Unavailable: Billing unavailable", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void requestsProducts() throws Exception {
        connectAndRequest();
        JSONObject infos = new JSONObject(sent("OnReceiveProductInfos"));
        JSONObject gold = infos.getJSONArray("productItems").getJSONObject(0);
        // Compared as a string, so this assert fixes both the catalogue values and the order of
        // the fields.
        assertEquals("{\"productId\":\"gold_100\",\"name\":\"100 Gold\",\"title\":\"100 Gold\",\"desc\":\"A bag of 100 gold coins.\","
                + "\"formatPrice\":\"$0.99\",\"priceCurrencyCode\":\"USD\",\"productType\":\"inapp\"}", gold.toString());
        assertEquals("remove_ads", infos.getJSONArray("productItems").getJSONObject(1).getString("productId"));
        assertEquals("[\"unknown_item\"]", infos.getJSONArray("invalidIds").toString());

        // A bare array has no productIds and is rejected; the expected text has a full-width colon
        // before the echoed input.
        call(() -> plugin.RequestProduct("[\"gold_100\"]"));
        assertEquals("Data parsing error：[\"gold_100\"]", sent("OnRequestProductsFailed"));
    }

    @Test
    public void endsConnection() {
        call(() -> plugin.Init("IAP", "app-public-key"));
        plugin.EndConnection();
        call(() -> plugin.RequestProduct(PRODUCTS));
        // After EndConnection the stub answers with SERVICE_DISCONNECTED, and the name of that
        // code is expected to reach the game.
        assertEquals("SERVICE_DISCONNECTED", sent("OnRequestProductsFailed"));
    }

    @Test
    public void buyUnpaid() {
        call(() -> plugin.Init("IAP", "app-public-key"));
        call(() -> plugin.BuyProduct(GOLD));
        // This fails because no product details are loaded before RequestProduct.
        assertEquals("{\"productId\":\"gold_100\",\"error\":\"Can not find ProductDetails(gold_100)\"}", sent("OnBuyProductFailed"));

        call(() -> plugin.RequestProduct(PRODUCTS));
        call(() -> plugin.BuyProduct(GOLD));
        // With the details now loaded, the default buyer cancels.
        assertEquals("gold_100", sent("OnBuyProductCanceled"));
    }

    @Test
    public void buyPaid() {
        connectAndRequest();
        // a consumable is consumed even when acknowledged already
        pay(Purchase.PurchaseState.PURCHASED, true, "gold_100");
        call(() -> plugin.BuyProduct(GOLD));
        assertEquals("gold_100", sent("OnBuyProductComplete"));

        pay(Purchase.PurchaseState.PURCHASED, false, "remove_ads");
        call(() -> plugin.BuyProduct(NO_ADS));
        assertEquals("remove_ads", sent("OnBuyProductComplete"));
    }

    @Test
    public void buyFails() {
        connectAndRequest();
        pay(Purchase.PurchaseState.PENDING, false, "gold_100");
        call(() -> plugin.BuyProduct(GOLD));
        // A pending purchase is expected to fail, and the error names the product id, not the
        // token.
        assertEquals("{\"productId\":\"gold_100\",\"error\":\"unknown purchaseToken:gold_100\"}", sent("OnBuyProductFailed"));

        // The purchase fails with a null purchase list, and the error is expected to be the name
        // of the code.
        BillingClient.buyer = (params, listener) -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ERROR, "error"), null);
        call(() -> plugin.BuyProduct(NO_ADS));
        assertEquals("{\"productId\":\"remove_ads\",\"error\":\"ERROR\"}", sent("OnBuyProductFailed"));
    }
}
