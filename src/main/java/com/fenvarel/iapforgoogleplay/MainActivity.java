/*
 * Bridges a Unity game to Google Play Billing for one-time in-app products, reporting every
 * outcome back to a Unity GameObject through reflective UnitySendMessage calls. Public entry
 * points post their work to the main-thread handler. Init builds the BillingClient and connects,
 * with a capped retry loop. RequestProduct queries product details and caches them, and BuyProduct
 * needs that cache to launch a purchase flow. onPurchasesUpdated then matches the result to the
 * pending product id, and FlowFinish consumes or acknowledges that purchase before reporting
 * success.
 */
package com.fenvarel.iapforgoogleplay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity implements PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Prefixed to every message PrintLog forwards to Unity, so plugin logs can be filtered.
     */
    public static final String LOG_TAG = "[IapForGooglePlay]: ";

    //回调的GameObject名
    public static String UNITY_GO_NAME = "IAP";

    //Main线程Handler
    private static final Handler handler = new Handler(Looper.getMainLooper());

    //当前的Activity
    private Activity unityActivity;
    private Context context;

    //BillingClient相关
    private BillingClient billingClient;//billing实例
    /**
     * Set true only when setup returns OK; IsBillingSetupComplete reports it to Unity.
     */
    private boolean billingSetupComplete = false;//是否已Setup
    /**
     * Filled by OnReceiveProductsSuccess, keyed by requested id; BuyProduct fails for any id
     * missing here, so a successful RequestProduct must come before buying.
     */
    private Map<String, ProductDetails> productDetailsLiveDataMap = new HashMap<>();//请求到的商品列表集合
    /**
     * Delay before each reconnect attempt scheduled by retryBillingServiceConnection.
     */
    private final int reconnectMilliseconds = 1 * 1000;// 重连间隔(1秒)
    /**
     * Reset to 0 by OnInit and by a successful setup, so each fresh connection gets the full retry
     * budget.
     */
    private int reconnect_tries = 0;

    //临时变量相关
    private String[] cacheRequestList;//请求的商品id列表(缓存)
    /**
     * Set by BuyProduct before the flow launches; FlowFinish reads it to choose consume (true) or
     * acknowledge (false).
     */
    private boolean isConsumable;//状态变量
    /**
     * Id of the purchase in progress; each result path copies it and clears it before reporting,
     * so one purchase produces at most one result message.
     */
    private String buyProductId;//购买中商品Id
    /**
     * The counter is incremented before the check, so failures 1 to 4 schedule a reconnect and the
     * fifth sends OnConnectionFailed: four retries in all.
     */
    private static final int RECONNECT_TRY_TIMES = 5;// 重试次数

    /**
     * Billing是否已Setup完成
     */
    public boolean IsBillingSetupComplete() {
        return billingSetupComplete;
    }

    /**
     * AndroidIAP是否可用
     */
    public boolean IsIAPSupported() {
        return true;
    }


    /************************************************
     *
     *  AndroidIAP方法接口
     *
     ************************************************/

    /**
     * 初始化
     * goName：回调的GameObject名
     * googlePlayPublicKey：谷歌验证公钥。
     */
    public void Init(final String goName, final String googlePlayPublicKey) {
        // The log goes to Unity on the caller's thread, before the posted work runs.
        PrintLog("Init：" + goName + "====" + googlePlayPublicKey, false);
        // Init returns at once; billingClient exists only after this runnable has run on the main
        // looper.
        handler.post(new Runnable() {
            @Override
            public void run() {
                UNITY_GO_NAME = goName;

                // A key still containing the marker text throws on the main thread, before any
                // billing client is built.
                if (googlePlayPublicKey.contains("CONSTRUCT_YOUR"))
                    throw new RuntimeException("Please put your app's public key in MainActivity.java. See README.");

                OnInit();
            }
        });
    }

    private void OnInit() {
        // The client is bound to the activity found by reflection and reports purchase results to
        // this object's onPurchasesUpdated.
        billingClient = BillingClient
                .newBuilder(getActivity())
                .setListener(this)
                .enablePendingPurchases()
                .build();
        reconnect_tries = 0;
        // The outcome arrives later in onBillingSetupFinished or onBillingServiceDisconnected.
        billingClient.startConnection(this);
    }

    /**
     * 结束连接
     */
    public void EndConnection() {
        // Needs Init's posted task to have run, since billingClient is assigned only there.
        billingClient.endConnection();
    }

    /**
     * 请求商品
     *
     * @param ids 商品id列表（json格式）
     */
    public void RequestProduct(final String ids) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String[] idArray = null;
                try {
                    // Expects input shaped like {"productIds":["a","b"]}; a missing key or
                    // malformed text throws before idArray is assigned.
                    JSONObject jsonObject = new JSONObject(ids);
                    JSONArray jsonArray = jsonObject.getJSONArray("productIds");
                    idArray = new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        idArray[i] = jsonArray.getString(i);
                    }
                } catch (Exception e) {
                    // Only logged here; the null idArray below makes Unity receive
                    // OnRequestProductsFailed with the raw input.
                    PrintLog("RequestProduct数据传输错误：" + e.getMessage(), false);
                }

                if (idArray != null) {
                    // Kept so the success callback can match returned details to the requested
                    // ids.
                    cacheRequestList = idArray;
                    List<QueryProductDetailsParams.Product> queryProductList = new ArrayList<>();
                    for (int i = 0; i < idArray.length; i++) {
                        // Every id is queried as a one-time INAPP product.
                        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(idArray[i]).setProductType(BillingClient.ProductType.INAPP).build();
                        queryProductList.add(product);
                    }
                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(queryProductList)
                                    .build();
                    billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                            // Any non-OK code is turned into its readable name from
                            // GetResponseText before reaching Unity.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                OnReceiveProductsSuccess(list);
                            } else {
                                OnRequestProductsFailed(GetBillingResultDesc(billingResult));
                            }
                        }
                    });
                } else {
                    OnRequestProductsFailed("Data parsing error：" + ids);
                }
            }
        });
    }

    private String GetBillingResultDesc(BillingResult billingResult) {
        return GetResponseText(billingResult.getResponseCode());
    }

    /**
     * 购买商品
     * product:商品信息(json格式)，内容如下：
     * productId：对应商品Id。
     * isConsumable：是否为消耗品。
     */
    public void BuyProduct(final String productJson) {
        // Expects JSON such as {"productId":"a","isConsumable":true}.
        PrintLog("BuyProduct：" + productJson, false);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Parse errors and missing keys are only logged; Unity gets no failure message for
                // them.
                try {
                    //参数解析
                    JSONObject jsonObject = new JSONObject(productJson);
                    // Local variable that shadows the field; the field is set only once details
                    // are found.
                    String buyProductId = jsonObject.getString("productId");

                    // Details come only from an earlier RequestProduct success.
                    ProductDetails productDetails = productDetailsLiveDataMap.get(buyProductId);
                    if (productDetails != null) {
                        //需要先设置消耗类型
                        isConsumable = jsonObject.getBoolean("isConsumable");
                        //记录当前请求中商品
                        MainActivity.this.buyProductId = buyProductId;

                        List<BillingFlowParams.ProductDetailsParams> pdParamsList = new ArrayList<>();
                        BillingFlowParams.ProductDetailsParams detailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails).build();
                        pdParamsList.add(detailsParams);
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(pdParamsList).build();
                        // This result only says whether the flow started; the purchase outcome
                        // arrives later in onPurchasesUpdated.
                        BillingResult billingResult = billingClient.launchBillingFlow(getActivity(), billingFlowParams);
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            // The field still holds this id, so a later onPurchasesUpdated could
                            // still report on it.
                            OnBuyProductFailed(buyProductId, GetBillingResultDesc(billingResult));
                        }
                    } else {
                        // The pending field is left untouched here, because no flow was launched.
                        OnBuyProductFailed(buyProductId, "Can not find ProductDetails(" + buyProductId + ")");
                    }
                } catch (Exception e) {
                    PrintLog("BuyProduct数据传输错误：" + e.getMessage(), false);
                }
            }
        });
    }


    /************************************************
     *
     *  BillingClient回调接口
     *
     ************************************************/

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String billingResponseDebugMessage = billingResult.getDebugMessage();
        PrintLog("onBillingSetupFinished: " + GetBillingResultDesc(billingResult), false);
        // OK marks setup complete; the two unavailable codes are reported without retry; every
        // other code triggers a delayed reconnect.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                reconnect_tries = 0;
                billingSetupComplete = true;
                SendUnityMessage("OnConnectionSuccess", "");
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                PrintLog("Billing Service Unavailable: " + billingResponseDebugMessage, true);
                SendUnityMessage("OnConnectionFailed", billingResponseDebugMessage);
                break;
            default:
                retryBillingServiceConnection();
                break;
        }


    }

    @Override
    public void onBillingServiceDisconnected() {
        PrintLog("onBillingServiceDisconnected", false);
        // A dropped connection uses the same capped retry budget as a failed setup.
        retryBillingServiceConnection();
    }

    private void retryBillingServiceConnection() {
        reconnect_tries++;
        if (reconnect_tries >= RECONNECT_TRY_TIMES) {
            SendUnityMessage("OnConnectionFailed", "reconnection times reach max times");
            return;
        }

        // Reconnects after reconnectMilliseconds, on the main looper, reusing the existing client.
        handler.postDelayed(() -> {
            billingClient.startConnection(MainActivity.this);
        }, reconnectMilliseconds);
    }

    /************************************************
     *
     *  商品请求回调
     *
     ************************************************/

    //商品请求成功回调
    private void OnReceiveProductsSuccess(List<ProductDetails> productList) {

        //发送给Unity商品信息
        ArrayList<ProductItem> productItems = new ArrayList<ProductItem>();

        //无效商品
        ArrayList<String> invalidProductList = new ArrayList<String>();

        // Results are walked in request order, not response order.
        PrintLog("cacheRequestList:" + Arrays.toString(cacheRequestList), false);
        // With no cached request, Unity still gets a message, with both lists empty.
        if (cacheRequestList != null) {
            for (String productId : cacheRequestList) {
                // Empty ids are skipped without being listed as invalid.
                if (TextUtils.isEmpty(productId)) {
                    continue;
                }
                ProductDetails pd = null;
                // Linear search of the returned list for each requested id.
                for (ProductDetails p : productList)
                    if (p.getProductId().equals(productId)) {
                        pd = p;
                        break;
                    }
                // Requested ids that Google Play did not return are sent back to Unity as
                // invalidIds.
                if (pd == null) {
                    PrintLog("未找到该产品信息:" + productId, false);
                    invalidProductList.add(productId);
                    continue;
                }

                //加入集合
                productDetailsLiveDataMap.put(productId, pd);

                //添加到返回值集合
                ProductItem productItem = new ProductItem();
                productItem.productId = productId;
                productItem.name = pd.getName();
                productItem.title = pd.getTitle();
                productItem.desc = pd.getDescription();
                // Price fields come from the one-time offer details, matching the INAPP query
                // type.
                productItem.formatPrice = pd.getOneTimePurchaseOfferDetails().getFormattedPrice();
                productItem.priceCurrencyCode = pd.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                productItem.productType = pd.getProductType();
                productItems.add(productItem);
            }
        }

        //发送给Unity(ProductItem列表与无效商品列表)
        SendProductInfoToUnity(productItems, invalidProductList);
    }

    //发送商品信息给unity
    private void SendProductInfoToUnity(ArrayList<ProductItem> productItems, ArrayList<String> invalidProductList) {
        String jsonStr;
        // The result looks like {"productItems":[{"productId":"a",...}],"invalidIds":["b"]}.
        JSONObject jsonObject = new JSONObject();
        try {
            //添加productItems
            JSONArray productArray = new JSONArray();
            for (int i = 0; i < productItems.size(); i++) {
                ProductItem productItem = productItems.get(i);
                JSONObject productJson = new JSONObject();
                productJson.put("productId", productItem.productId);
                productJson.put("name", productItem.name);
                productJson.put("title", productItem.title);
                productJson.put("desc", productItem.desc);
                productJson.put("formatPrice", productItem.formatPrice);
                productJson.put("priceCurrencyCode", productItem.priceCurrencyCode);
                productJson.put("productType", productItem.productType);
                productArray.put(productJson);
            }
            //添加invalidProductList
            JSONArray invalidIdArray = new JSONArray();
            for (int i = 0; i < invalidProductList.size(); i++) {
                invalidIdArray.put(invalidProductList.get(i));
            }

            //统合到一个json
            jsonObject.put("productItems", productArray);
            jsonObject.put("invalidIds", invalidIdArray);
        } catch (JSONException e) {
            // After a JSON error the partly filled object is still sent below.
            PrintLog("Json数据错误：" + e.getMessage(), false);
        }
        jsonStr = jsonObject.toString();
        PrintLog("当前产品信息：" + jsonStr, false);
        SendUnityMessage("OnReceiveProductInfos", jsonStr);
    }

    //商品请求失败回调
    private void OnRequestProductsFailed(String error) {
        SendUnityMessage("OnRequestProductsFailed", error);
    }

    /************************************************
     *
     *  购买回调
     *
     ************************************************/

    //购买失败回调
    private void OnBuyProductFailed(String productId, String error) {
        // Unity receives {"productId":...,"error":...} as one JSON string.
        PrintLog("购买失败：" + productId + ", 原因：" + error, false);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("productId", productId);
            jsonObject.put("error", error);
            SendUnityMessage("OnBuyProductFailed", jsonObject.toString());
        } catch (JSONException e) {
            PrintLog("BuyFail数据错误：" + e.getMessage(), false);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        PrintLog("onPurchasesUpdated: " + GetBillingResultDesc(billingResult), false);
        // ITEM_ALREADY_OWNED takes the success path so an owned consumable can still be consumed.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                FlowFinish(true, null, purchases);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                // If no purchase was pending, Unity is sent a null id.
                String canceledProductId = buyProductId;
                buyProductId = null;
                PrintLog("购买取消：" + canceledProductId, false);
                SendUnityMessage("OnBuyProductCanceled", canceledProductId);
                break;
            default:
                // Other codes report failure only when a purchase is pending (see FlowFinish).
                FlowFinish(false, GetBillingResultDesc(billingResult), purchases);
                break;
        }
    }

    /**
     * Finds the pending product among the returned purchases, then consumes or acknowledges it
     * before reporting success.
     */
    private void FlowFinish(Boolean success, String desc, List<Purchase> purchases) {
        if (success) {
            // Updates with no pending id are ignored.
            if (buyProductId != null) {
                String buyingProductId = buyProductId;
                // Cleared before the async consume or acknowledge call, so later updates cannot
                // match this purchase again.
                buyProductId = null;
                //判断是否购买中的产品
                String purchaseToken = null;
                Purchase targetPurchase = null;
                for (Purchase purchase : purchases) {
                    List<String> purchasedProducts = purchase.getProducts();
                    for (String productId : purchasedProducts) {
                        // Only PURCHASED state matches, so a pending payment ends in the unknown
                        // purchaseToken failure below.
                        if (productId.contains(buyingProductId) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            purchaseToken = purchase.getPurchaseToken();
                            targetPurchase = purchase;
                            break;
                        }
                        if (purchaseToken != null)
                            break;
                    }
                }
                // Also reached when purchases holds no matching entry.
                if (purchaseToken == null) {
                    OnBuyProductFailed(buyingProductId, "unknown purchaseToken:" + buyingProductId);
                    return;
                }

                //处理产品
                if (isConsumable) {
                    // Consuming lets the same consumable be bought again.
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchaseToken)
                                    .build();
                    billingClient.consumeAsync(consumeParams, (billingResult, s) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                            OnBuyProductComplete(buyingProductId);
                        else
                            OnBuyProductFailed(buyingProductId, billingResult.getDebugMessage());
                    });
                } else {
                    // Only unacknowledged purchases are acknowledged, and only that path reports a
                    // result.
                    if (!targetPurchase.isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchaseToken)
                                        .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                OnBuyProductComplete(buyingProductId);
                            else
                                OnBuyProductFailed(buyingProductId, billingResult.getDebugMessage());
                        });
                    }
                }
            }
        } else {
            // Failure goes through CallBackBuyFail, which clears the pending id before reporting.
            if (buyProductId != null)
                CallBackBuyFail(desc);
        }
    }

    //购买成功处理
    private void OnBuyProductComplete(String productId) {
        // Sends only the product id string to Unity.
        PrintLog("购买成功：" + productId, false);
        SendUnityMessage("OnBuyProductComplete", productId);
    }

    private void CallBackBuyFail(String reason) {
        // Copy and clear before reporting, as on every other result path.
        String targetProduct = buyProductId;
        buyProductId = null;
        OnBuyProductFailed(targetProduct, reason);
    }

    /************************************************
     *
     *  通用方法
     *
     ************************************************/

    //输出日志
    private void PrintLog(final String message, final Boolean showToast) {
        // The log goes to Unity's PrintLog method on the calling thread; only the optional toast
        // is posted to the main thread.
        CallUnity(UNITY_GO_NAME, "PrintLog", LOG_TAG + message);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (showToast)
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    //给对应UnityGo发送消息
    private void SendUnityMessage(final String methodToExecute, final String message) {
        // Uses whatever GameObject name Init stored last.
        CallUnity(UNITY_GO_NAME, methodToExecute, message);
    }

    //发送unity消息
    private boolean CallUnity(String goName, String methodName, String message) {
        try {
            // Reflection avoids a compile-time dependency on the Unity player classes; the
            // receiver passed to invoke is ignored for a static method.
            Class<?> c = Class.forName("com.unity3d.player.UnityPlayer");
            c.getMethod("UnitySendMessage", String.class, String.class, String.class).invoke(c, goName, methodName, message);
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                 InvocationTargetException e) {
            // Failures are printed and false is returned; no caller checks it.
            System.out.println(e.getMessage());
            return false;
        }

    }

    //获取当前activity
    private Activity getActivity() {
        // Looked up once and cached; if reflection fails, null is returned and the lookup is tried
        // again next call.
        if (this.unityActivity == null) {
            try {
                Class<?> playerClass = Class.forName("com.unity3d.player.UnityPlayer");
                // Reads Unity's static currentActivity field.
                Activity activity = (Activity) playerClass.getDeclaredField("currentActivity").get(playerClass);
                this.unityActivity = activity;
                this.context = activity;
            } catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException e) {
                System.out.println(e.getMessage());
            }
        }

        return this.unityActivity;
    }

    //获取消息描述
    private String GetResponseText(int code) {
        // Unlisted codes map to "UnKnown".
        switch (code) {
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.OK:
                return "OK";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ERROR:
                return "ERROR";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";
            default:
                return "UnKnown";
        }
    }
}
