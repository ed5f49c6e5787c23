/*
 * Stand-in for Google Play Billing's client (not served to this build): only the members the SDK
 * calls, over a small in-memory store. The store knows only the products and owned purchases given
 * to it through the stand-in-only static calls addProduct and addPurchase (a test or a run's driver
 * plays the store's console). Every answer comes later on the main looper. A purchase flow answers
 * unpaid (USER_CANCELED) unless a test's own call to setPaying(true) made the store pay.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {

    /**
     * Only some response codes exist in this stub; Play Billing also defines others, such as
     * BILLING_UNAVAILABLE, ITEM_UNAVAILABLE and ERROR.
     */
    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /**
     * Play Billing's SkuType also has SUBS; this stub has only INAPP.
     */
    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static final Map<String, String> products = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static boolean available = true;
    private static boolean paying = false;
    private static int orderCount = 0;

    /**
     * The store's console: a product, as JSON with productId, type, title, name, description,
     * price, price_amount_micros, price_currency_code and skuDetailsToken.
     */
    public static synchronized void addProduct(String productJson) throws JSONException {
        products.put(new JSONObject(productJson).getString("productId"), productJson);
    }

    /**
     * The store's console: a purchase the user owns, as JSON (see Purchase).
     */
    public static synchronized void addPurchase(String purchaseJson) throws JSONException {
        Purchase purchase = new Purchase(purchaseJson, "");
        owned.put(purchase.getPurchaseToken(), purchase);
    }

    /**
     * Test-only: whether purchase flows are paid.
     */
    public static synchronized void setPaying(boolean isPaying) {
        paying = isPaying;
    }

    /**
     * Whether the store answers at all; unavailable, connections and requests fail.
     */
    public static synchronized void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    public static synchronized void reset() {
        products.clear();
        owned.clear();
        available = true;
        paying = false;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored in this stub; Play Billing uses it to reach the Play service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A no-op in this stub: nothing records that pending purchases were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even when no listener was set and pending purchases were not enabled, whereas
         * Play Billing's build throws in those cases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "Stand-in store answered " + code);
    }

    private static synchronized int availableCode() {
        return available ? BillingResponseCode.OK : BillingResponseCode.SERVICE_UNAVAILABLE;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = availableCode() == BillingResponseCode.OK;
                stateListener.onBillingSetupFinished(result(availableCode()));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The stand-in store supports no optional feature.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    /**
     * The JSON of each product among the ids that the store knows.
     */
    private static synchronized List<String> knownProducts(List<String> productIds) {
        List<String> list = new ArrayList<>();
        for (String productId : productIds) {
            if (products.containsKey(productId)) {
                list.add(products.get(productId));
            }
        }
        return list;
    }

    public void queryProductDetailsAsync(final QueryProductDetailsParams params, final ProductDetailsResponseListener detailsListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<String> ids = new ArrayList<>();
                for (QueryProductDetailsParams.Product product : params.getProductList()) {
                    ids.add(product.getProductId());
                }
                List<ProductDetails> list = new ArrayList<>();
                for (String json : knownProducts(ids)) {
                    try {
                        list.add(new ProductDetails(json));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                int code = availableCode();
                detailsListener.onProductDetailsResponse(result(code), code == BillingResponseCode.OK ? list : new ArrayList<ProductDetails>());
            }
        });
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener skuListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<SkuDetails> list = new ArrayList<>();
                for (String json : knownProducts(params.getSkusList())) {
                    try {
                        list.add(new SkuDetails(json));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                int code = availableCode();
                skuListener.onSkuDetailsResponse(result(code), code == BillingResponseCode.OK ? list : null);
            }
        });
    }

    /**
     * Unpaid: USER_CANCELED and no purchase. Paying: OK with a PURCHASED purchase, owned until
     * consumed.
     */
    public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params) {
        // The activity is ignored and no purchase screen is shown, unlike Play Billing, which
        // shows its purchase UI over the activity.
        final int code = availableCode();
        if (code != BillingResponseCode.OK) {
            return result(code);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Purchase purchase = null;
                synchronized (BillingClient.class) {
                    if (paying) {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("orderId", String.format("GPA.0000-%04d", ++orderCount));
                            json.put("productId", params.getProductId());
                            json.put("purchaseToken", UUID.randomUUID().toString());
                            json.put("purchaseState", Purchase.PurchaseState.PURCHASED);
                            json.put("purchaseTime", System.currentTimeMillis());
                            json.put("obfuscatedAccountId", params.getObfuscatedAccountId());
                            purchase = new Purchase(json.toString(), "");
                            owned.put(purchase.getPurchaseToken(), purchase);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (purchase == null) {
                    listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                } else {
                    List<Purchase> purchases = new ArrayList<>();
                    purchases.add(purchase);
                    listener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases);
                }
            }
        });
        return result(code);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                int code = availableCode();
                synchronized (BillingClient.class) {
                    if (code == BillingResponseCode.OK && owned.remove(params.getPurchaseToken()) == null) {
                        code = BillingResponseCode.ITEM_NOT_OWNED;
                    }
                }
                consumeListener.onConsumeResponse(result(code), params.getPurchaseToken());
            }
        });
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                int code = availableCode();
                synchronized (BillingClient.class) {
                    if (code == BillingResponseCode.OK && !owned.containsKey(params.getPurchaseToken())) {
                        code = BillingResponseCode.ITEM_NOT_OWNED;
                    }
                }
                ackListener.onAcknowledgePurchaseResponse(result(code));
            }
        });
    }

    /**
     * The owned purchases of the type; a purchase's type is its product's (in-app when unknown).
     */
    public void queryPurchasesAsync(final QueryPurchasesParams params, final PurchasesResponseListener purchasesListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<Purchase> list = new ArrayList<>();
                synchronized (BillingClient.class) {
                    for (Purchase purchase : owned.values()) {
                        String type = ProductType.INAPP;
                        try {
                            String productId = new JSONObject(purchase.getOriginalJson()).optString("productId");
                            if (products.containsKey(productId)) {
                                type = new JSONObject(products.get(productId)).optString("type", ProductType.INAPP);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (type.equals(params.getProductType())) {
                            list.add(purchase);
                        }
                    }
                }
                int code = availableCode();
                purchasesListener.onQueryPurchasesResponse(result(code), code == BillingResponseCode.OK ? list : new ArrayList<Purchase>());
            }
        });
    }
}
