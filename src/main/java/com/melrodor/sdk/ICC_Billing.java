/*
 * Wraps the Google Play Billing client for the SDK as a singleton built from an Activity, which
 * owns a BillingManager and receives its callbacks. When the client reports setup finished, it
 * marks itself initialised, creates the consume service with the same BillingManager and queries
 * owned purchases, which are handed to that service. Product queries and payments both run a
 * product-details query first. Query results are cached in maps that the price lookups read, and
 * payment outcomes are dispatched as events and, when an event id and params are given, sent
 * through UdpThread. A lock-guarded operation name brackets each async step through flagStartAsync
 * and flagEndAsync.
 */
package com.melrodor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.melrodor.sdk.google.BillingManager;
import com.melrodor.sdk.google.ProductDetail;
import com.melrodor.sdk.util.UdpThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ICC_Billing extends ICC_FunctionBase implements BillingManager.Callback {

    private static final String TAG = "MELRODOR " + ICC_Billing.class.getSimpleName();

    /**
     * Shared by every payment step: it is cleared and refilled before each report, so it only ever
     * holds the data of the latest step, and LinkedHashMap keeps keys in insertion order.
     */
    protected static Map<String, Object> mPayDataMap = new LinkedHashMap<>();

    protected static ICC_Billing _instance;
    private Activity mActivity;
    private boolean isServiceConnected;

    /**
     * The "google_result" name goes to the base class, and the BillingManager is created here with
     * this object as its Callback.
     */
    protected ICC_Billing(Activity activity) {
        super("google_result");
        this.mActivity = activity;
        mBillingManager = new BillingManager(activity, this);
    }

    @Override
    protected void login() {}

    /**
     * Only the first call creates the instance; later calls ignore the activity argument and
     * return the existing one.
     */
    public static synchronized ICC_Billing getInstance(Activity activity) {
        if (_instance == null) {
            Log.i(TAG, String.format("Initialization(Activity:%s)", activity));
            _instance = new ICC_Billing(activity);
        }
        return getInstance();
    }

    /**
     * Returns null before the first getInstance(Activity) call and after destroy().
     */
    public static synchronized ICC_Billing getInstance() {
        return _instance;
    }
    private BillingManager mBillingManager;

    @Override
    public void onBillingClientSetupFinished() {
        // isInit() reads this flag, and getSkuDetailJson and pay check it before doing anything.
        isServiceConnected = true;
        setIsInit(isServiceConnected);
        // Must come before queryPurchases(), because onQueryPurchaseFinished uses the no-argument
        // getInstance(), which only works once this call has created the service.
        ICC_BillingConsumeService.getInstance(mBillingManager);
        queryPurchases();
    }

    /**
     * Reports the end of a purchase: the order id of the first purchase is added only when a list
     * is given. The "ret" text is built from code and message, e.g. (1, "User canceled the
     * purchase") gives "type(1) message(User canceled the purchase)". Then flagEndAsync sends it
     * with event 1101.
     */
    private void onPurchaseEnd(int responseCode, String debugMessage, List<Purchase> purchases) {
        mPayDataMap.clear();
        if (purchases != null) {
            mPayDataMap.put("google_order", purchases.get(0).getOrderId());
        }
        mPayDataMap.put("ret", String.format("type(%d) message(%s)", responseCode, debugMessage));
        flagEndAsync(1101, mPayDataMap);
    }

    @Override
    public void onPurchaseSuccess(BillingResult billingResult, List<Purchase> purchases) {

        // The end report goes out once per callback, before the purchases are walked.
        onPurchaseEnd(billingResult.getResponseCode(), billingResult.getDebugMessage(), purchases);

        for (Purchase purchase : purchases) {
            // Purchased items dispatch the signed payload and re-query owned purchases, so each
            // one reaches the consume service through onQueryPurchaseFinished. Pending items only
            // dispatch the debug message, and other states dispatch nothing.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                JSONObject json = ICC_Billing.generateGooglePayContent(purchase);
                dispatchEvent(generateContent(billingResult.getResponseCode(), json.toString()));
                
                queryPurchases();
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                dispatchEvent(generateContent(billingResult.getResponseCode(), billingResult.getDebugMessage()));
            }
        }
    }

    @Override
    public void onPurchaseCancel() {
        // A cancel is reported with USER_CANCELED both in the end report and in the dispatched
        // event.
        onPurchaseEnd(BillingClient.BillingResponseCode.USER_CANCELED, "User canceled the purchase", null);
        dispatchEvent(generateContent(BillingClient.BillingResponseCode.USER_CANCELED, "User canceled the purchase"));
    }

    @Override
    public void onPurchaseFail(String msg) {
        // The end report carries code 2, while the dispatched event carries USER_CANCELED.
        onPurchaseEnd(2, msg, null);
        dispatchEvent(generateContent(BillingClient.BillingResponseCode.USER_CANCELED, msg));
    }

    /**
     * Filled only by getProductInfo4_0 responses, keyed by SKU, and read by getPriceProperty4_0.
     */
    protected Map<String, SkuDetails> skuDetailsMap = new HashMap<>();

    /**
     * Filled by getProductInfo6_0 responses, keyed by product id. A later query for the same id
     * replaces the entry.
     */
    protected Map<String, ProductDetails> productDetailMap = new HashMap<>();

    @Override
    public void onConsumeFinished(BillingResult result, String purchaseToken, Purchase purchase) {
        // The consume service removes the purchase from its retry list only when the result is OK.
        ICC_BillingConsumeService.getInstance().onConsumeFinished(result, purchaseToken, purchase);
    }

    @Override
    public void onAcknowledgeFinished(BillingResult result, Purchase purchase) {

    }

    @Override
    public void onQueryPurchaseFinished(Purchase purchase) {
        // Each owned purchase found by the query is queued for make-up delivery; duplicates are
        // dropped by order id.
        ICC_BillingConsumeService.getInstance().addPurchase(purchase);
    }

    @Override
    public void onError(String responseCode) {
        Log.i(TAG, responseCode);
    }

    @Override
    public PriceProperty getPriceProperty(String productId) {
        // Both branches read productDetailMap, so a price is only found after getSkuDetailJson has
        // cached that product.
        boolean isNewGoogleQuery = mBillingManager.isSupportNewQueryProductApi(productId);
        if (isNewGoogleQuery) {
            return getPriceProperty6_0(productId);
        } else {
            return getPriceProperty6_0(productId);
        }
    }

    public PriceProperty getPriceProperty4_0(String productId) {
        PriceProperty priceProperty = new PriceProperty();
        // The failure message says the product is not in the list or getSkuDetailJson has not been
        // called yet.
        if (!skuDetailsMap.containsKey(productId)) {
            priceProperty.setSuccess(false);
            priceProperty.setMessage("商品列表中未包含" + productId + "商品,或暂未调用getSkuDetailJson接口查询");
            return priceProperty;

        }
        SkuDetails skuDetail = skuDetailsMap.get(productId);
        priceProperty.setSuccess(true);
        priceProperty.setTitle(skuDetail.getTitle());
        priceProperty.setDescription(skuDetail.getDescription());
        // Prices are in micros, millionths of the currency unit, e.g. 990000 for 0.99.
        priceProperty.setPriceAmountMicros(skuDetail.getPriceAmountMicros());
        priceProperty.setPriceCurrencyCode(skuDetail.getPriceCurrencyCode());
        Log.i(TAG, "4.0 " + priceProperty);
        return priceProperty;
    }

    public PriceProperty getPriceProperty6_0(String productId) {
        PriceProperty priceProperty = new PriceProperty();
        if (!productDetailMap.containsKey(productId)) {
            priceProperty.setSuccess(false);
            priceProperty.setMessage("商品列表中未包含" + productId + "商品,或暂未调用getSkuDetailJson接口查询");
            return priceProperty;
        }

        ProductDetails productDetail = productDetailMap.get(productId);
        priceProperty.setSuccess(true);
        priceProperty.setTitle(productDetail.getTitle());
        priceProperty.setDescription(productDetail.getDescription());
        // Price and currency come from the one-time purchase offer, which matches the INAPP type
        // used when querying.
        priceProperty.setPriceAmountMicros(productDetail.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
        priceProperty.setPriceCurrencyCode(productDetail.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
        Log.i(TAG, "6.0 " + priceProperty);

        return priceProperty;
    }

    @Override
    public void getSkuDetailJson(String[] productIds, final ICC_Callback callback) {
        // The checks run in order: not connected, empty list, busy. Each answers the callback at
        // once with -3108 and a message of its own.
        if (!isInit()) {
            callback.result(generateCallbackContent(-3108, "Google Play Service is not connected, wait and try again"));
            return;
        }

        if (productIds.length == 0) {
            callback.result(generateCallbackContent(-3108, "The product list is empty"));
            return;
        }

        // The matching flagEndAsync runs first thing in the query's response listener.
        if (!flagStartAsync("getSkuDetailJson")) {
            callback.result(generateCallbackContent(-3108, "another async operation is in progress , please wait..."));
            return;
        }

        // The API choice is made from the first product id only.
        boolean isNewGoogleQuery = mBillingManager.isSupportNewQueryProductApi(productIds[0]);
        if (isNewGoogleQuery) {
            getProductInfo6_0(productIds, callback);
        } else {
            getProductInfo6_0(productIds, callback);
        }
    }

    /**
     * Queries INAPP SkuDetails and answers with a JSON object keyed by SKU, holding each item's
     * raw JSON. An item whose JSON fails to parse is left out, and the result is still code 0.
     */
    private void getProductInfo4_0(String[] productIds, ICC_Callback callback) {
        SkuDetailsParams skuParams = SkuDetailsParams.newBuilder()
                .setSkusList(Arrays.asList(productIds))
                .setType(BillingClient.SkuType.INAPP)
                .build();

        mBillingManager.querySkuDetailsAsync(skuParams, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // The operation ends before the result is checked, so success and failure both
                // free it for the next call.
                flagEndAsync();
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    JSONObject priceInfo = new JSONObject();
                    for (SkuDetails skuDetails : skuDetailsList) {
                        try {
                            priceInfo.putOpt(skuDetails.getSku(), new JSONObject(skuDetails.getOriginalJson()));
                            skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    callback.result(generateCallbackContent(0, priceInfo));
                } else {
                    callback.result(generateCallbackContent(-3108, "The product list query failed"));
                }
            }
        });
    }

    /**
     * Queries the INAPP product details for every id in one request, caches each result and
     * answers with JSON built by ProductDetail, keyed by product id.
     */
    private void getProductInfo6_0(String[] productIds, ICC_Callback callback) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String productId : productIds) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        mBillingManager.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        // The operation ends before the result is checked, so both outcomes
                        // release it.
                        flagEndAsync();
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                            JSONObject priceInfo = new JSONObject();
                            for (ProductDetails productDetails : productDetailsList) {
                                try {
                                    // The map is updated only after the JSON is built, so an item
                                    // whose JSON fails is neither returned nor cached.
                                    priceInfo.putOpt(productDetails.getProductId(), new ProductDetail().getVersion6_0SkuDetailsJson(productDetails));
                                    productDetailMap.put(productDetails.getProductId(), productDetails);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            callback.result(generateCallbackContent(0, priceInfo));
                        } else {
                            callback.result(generateCallbackContent(-3108, "The product list query failed"));
                        }
                    }
                }
        );
    }

    @Override
    public void pay(final String tradeInfo) {
        if (!isInit()) {
            dispatchEvent(generateContent(1, "Google Play Service is not connected, wait and try again"));
        }

        // Malformed trade JSON comes back to the caller as a RuntimeException wrapping the
        // JSONException.
        try {
            JSONObject json = new JSONObject(tradeInfo);
            pay(json);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The "queryBeforePay" operation covers only the product lookup. Its listener ends it and then
     * starts the "pay" operation.
     */
    private void pay(final JSONObject json) {

        if (!flagStartAsync("queryBeforePay")) {
            dispatchEvent(generateContent(1, "another async operation is in progress , please wait..."));
            return;
        }

        pay6_0(json);
    }

    /**
     * Looks up the SKU named by productIdentifier and launches the purchase flow for the first
     * match.
     */
    private void pay4_0(JSONObject json) {

        List<String> skuList = new ArrayList<>();
        skuList.add(json.optString("productIdentifier"));

        SkuDetailsParams skuParams = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build();

        mBillingManager.querySkuDetailsAsync(skuParams, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                flagEndAsync();
                // Fails when the response is not OK or no SKU came back.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null || skuDetailsList.size() == 0) {
                    dispatchEvent(generateContent(1, "The product query failed"));
                    return;
                }
                // Records the product and the SDK order number (tradeNo) for the event-1100 report
                // sent by flagStartAsync below.
                mPayDataMap.clear();
                mPayDataMap.put("pid", json.optString("productIdentifier"));
                mPayDataMap.put("icc_order", json.optString("tradeNo"));

                if (!flagStartAsync("pay", 1100, mPayDataMap)) {
                    dispatchEvent(generateContent(1, "another async operation is in progress , please wait..."));
                    return;
                }

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsList.get(0))
                        .setObfuscatedAccountId(json.optString("tradeNo"))
                        .build();

                mBillingManager.launchBillingFlow(billingFlowParams);
            }
        });

    }

    /**
     * Looks up the single product named by productIdentifier and launches the purchase flow for
     * it. The result arrives through onPurchaseSuccess, onPurchaseCancel or onPurchaseFail.
     */
    private void pay6_0(JSONObject json) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(json.optString("productIdentifier"))
                .setProductType(BillingClient.ProductType.INAPP)
                .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        mBillingManager.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        // The query operation ends here, before the "pay" operation starts below.
                        flagEndAsync();
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || productDetailsList == null || productDetailsList.size() == 0) {
                            dispatchEvent(generateContent(1, "The product query failed"));
                            return;
                        }

                // Records pid and icc_order for the event-1100 report that flagStartAsync sends
                // when "pay" starts.
                mPayDataMap.clear();
                mPayDataMap.put("pid", json.optString("productIdentifier"));
                mPayDataMap.put("icc_order", json.optString("tradeNo"));

                if (!flagStartAsync("pay", 1100, mPayDataMap)) {
                    dispatchEvent(generateContent(1, "another async operation is in progress , please wait..."));
                    return;
                }

                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                        new ArrayList<>();

                productDetailsParamsList.add(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetailsList.get(0))
                                .build()
                );

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .setObfuscatedAccountId(json.optString("tradeNo"))
                        .build();

                mBillingManager.launchBillingFlow(billingFlowParams);
                    }
                }
        );
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * The operation brackets only the issuing of the request. Results come back later through
     * onQueryPurchaseFinished, and if another operation holds the flag the query is skipped
     * without notice.
     */
    public void queryPurchases() {
        if (!flagStartAsync("queryPurchases")) {
            return;
        }
        mBillingManager.queryPurchasesAsync(BillingClient.SkuType.INAPP);
        flagEndAsync();
    }

    static JSONObject generateGooglePayContent(Purchase purchase) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("inapp_purchase_data", new JSONObject(purchase.getOriginalJson()));
            jsonObject.put("inapp_data_signature", purchase.getSignature());
            jsonObject.put("tradeNo", new JSONObject(purchase.getOriginalJson()).optString("obfuscatedAccountId"));
            return jsonObject;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void onResume() {
        Log.i(TAG, "onResume");
        // Re-querying on resume hands any purchase finished while the app was away to the consume
        // service.
        queryPurchases();
    }

    //=========================================异步操作================================================/

    public final Object mAsyncInProgressLock = new Object();
    /**
     * Name of the running operation, used only in log lines. An empty string means none.
     */
    String mAsyncOperation = "";
    /**
     * flagStartAsync refuses to start while this is true.
     */
    boolean mAsyncInProgress = false;

    /**
     * 开启一个异步操作
     *
     * @param operation 操作名
     * @return 如果能开启异步操作返回true，否则false
     */
    boolean flagStartAsync(String operation) {
        return flagStartAsync(operation, 0, null);
    }

    boolean flagStartAsync(String operation, int event_id) {
        return flagStartAsync(operation, event_id, null);
    }

    /**
     * Under the lock, it refuses when an operation is marked in progress; otherwise it records the
     * name. An event is sent only when event_id is non-zero and params is non-null, e.g. ("pay",
     * 1100, map) sends and ("queryPurchases") does not.
     */
    boolean flagStartAsync(String operation, int event_id, Map<String, Object> params) {
        synchronized (mAsyncInProgressLock) {
            if (mAsyncInProgress) {
                Log.w(TAG, String.format("Can't start async operation (%s) because another async operation (%s) is in progress", operation, mAsyncOperation));
                return false;
            }
            mAsyncOperation = operation;
            Log.i(TAG, String.format("Starting async operation (%s)", operation));
            if (0 == event_id || null == params) return true;
            UdpThread.getInstance().send(event_id, params);
            return true;
        }
    }

    /**
     * 结束一个预先设置的事件
     */
    void flagEndAsync() {
        flagEndAsync(0, null);
    }

    void flagEndAsync(int event_id) {
        flagEndAsync(event_id, null);
    }

    /**
     * Clears the operation name under the lock, and sends under the same rule as flagStartAsync,
     * e.g. onPurchaseEnd's (1101, map) sends.
     */
    void flagEndAsync(int event_id, Map<String, Object> params) {
        synchronized (mAsyncInProgressLock) {
            Log.i(TAG, String.format("Ending async operation (%s)", mAsyncOperation));
            mAsyncOperation = "";
            if (0 == event_id || null == params) return;
            UdpThread.getInstance().send(event_id, params);
        }
    }

    /**
     * Clears the consume service's working flag so its loop stops, and drops the singleton so the
     * next getInstance(Activity) builds a new instance with a new BillingManager.
     */
    public void destroy() {

        if (ICC_BillingConsumeService.getInstance() != null) {
            ICC_BillingConsumeService.getInstance().setIsWorking(false);
        }

        _instance = null;
    }
}
