/*
 * Wraps a Google Play BillingClient so that purchase, product-lookup, consume, acknowledge and
 * purchase-query requests run only after the billing service reports a successful connection, and
 * passes their outcomes to one Callback. Each request is wrapped in a Runnable and handed to
 * executeServiceRequest. That method runs it at once when isServiceConnected is true, and
 * otherwise starts a new connection that runs it on a successful setup. Purchase flow results
 * arrive through onPurchasesUpdated, because the constructor registers this object as the client's
 * listener. Consume and acknowledge share mPendingTokens, which drops a second request for a token
 * still in flight.
 */
package com.melrodor.sdk.google;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.melrodor.sdk.ICC_SDK_T;
import com.melrodor.sdk.util.ICC_Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * BillingManager is designed for managing connection with BillingClient &
 * google billing service. (e.g. try reconnecting when connection lost.)
 */
public final class BillingManager implements PurchasesUpdatedListener {

    private final String TAG = "MELRODOR " + BillingManager.class.getSimpleName();
    /**
     * Purchase tokens whose consume or acknowledge request has started and not yet returned OK.
     * Whichever of the two methods runs first creates the set, and both share it, so a token
     * pending in one makes the other skip it.
     */
    private Set<String> mPendingTokens;

    public BillingClient mBillingClient;
    /**
     * Written only by the connection listener: true after an OK setup, false on disconnect. A
     * failed setup leaves it unchanged.
     */
    private boolean isServiceConnected;

    private Activity mActivity;
    private Callback mCallback;

    /**
     * Outcomes this class reports. Every method except onBillingClientSetupFinished is called from
     * inside a billing listener; onBillingClientSetupFinished is called only after the
     * constructor's first connection succeeds.
     */
    public interface Callback {
        void onPurchaseSuccess(BillingResult billingResult, List<Purchase> purchases);
        void onPurchaseCancel();
        void onPurchaseFail(String error);
        void onConsumeFinished(BillingResult billingResult, String token, Purchase purchaseInfo);
        void onQueryPurchaseFinished(Purchase purchaseInfo);
        void onBillingClientSetupFinished();
        void onAcknowledgeFinished(BillingResult billingResult, Purchase purchase);
        void onError(String msg);
    }

    public BillingManager(final Activity activity, final Callback callback) {
        mActivity = activity;
        mCallback = callback;
        // Registering this object as the listener routes every purchase flow result to
        // onPurchasesUpdated. enablePendingPurchases lets the client return purchases that are not
        // yet completed, which the query methods below filter out.
        mBillingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // The connection starts inside the constructor. onBillingClientSetupFinished is reported
        // only when this first setup returns OK, not on later reconnects made by
        // executeServiceRequest.
        startConnection(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Connection successful...");
                mCallback.onBillingClientSetupFinished();
            }
        });
    }

    public void startConnection(final Runnable runnable) {
        Log.i(TAG, "Start connection...");
        // Both listener methods run later, when the client calls back. The runnable runs only on
        // an OK result, so a request queued by executeServiceRequest is dropped, with just a log
        // line, when setup fails.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {
                Log.i(TAG, String.format("Connection code(%d) result(%s)",
                        billingResult.getResponseCode(), billingResult.getDebugMessage()));
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isServiceConnected = true;
                    if (runnable != null)
                        runnable.run();
                } else {
                    handleErrorCode(billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i(TAG, "Disconnected...");
                // After this, the next request made through executeServiceRequest reconnects
                // before it runs.
                isServiceConnected = false;
            }
        });
    }

    public void endConnection() {
        // isReady prevents ending a client that never connected or has already disconnected.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }
    }

    private void executeServiceRequest(Runnable runnable) {
        // Example: once onBillingServiceDisconnected sets the flag to false, a consumeAsync call
        // triggers startConnection, and the consume runs inside onBillingSetupFinished when the
        // code is OK.
        if (isServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, try to reconnect
            startConnection(runnable);
        }
    }

    /**
     * 检测当前手机Google play是否支持某个类型
     *
     * @param type {@code BillingClient.FeatureType}
     *      - {@link FeatureType#SUBSCRIPTIONS}
     *      - {@link FeatureType#PRODUCT_DETAILS}
     *      - {@link FeatureType#SUBSCRIPTIONS_UPDATE}
     * @return {@code true} if supported.
     */
    public boolean isSupportNewQueryProductApi(String type) {
        // Called directly, not through executeServiceRequest, so the result depends on the
        // client's connection at this moment.
        BillingResult billingResult = mBillingClient.isFeatureSupported(type);
        Log.i(TAG, "isSupportNewQueryProductApi : " + billingResult.getResponseCode());
        // Any code other than OK gives false, including FEATURE_NOT_SUPPORTED and error codes.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            return true;
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
            return false;
        }
        return false;
    }

    /**
     * Logs the response code and debug message of a billing result.
     */
    private void handleErrorCode(BillingResult billingResult) {
        Log.w(TAG, String.format("BillingClient: handleErrorCode code(%d)  message(%s)",
                billingResult.getResponseCode(), billingResult.getDebugMessage()));
    }

    /**
     * Listener to the updated purchase events
     * that happen when users make purchases in the PlayStore or within your app.
     * 支付结果回调
     */

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Exactly one Callback method runs per update. Success passes the purchase list unchanged,
        // cancel carries no detail, and the three failure branches build a message containing the
        // response code.
        switch (result.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                mCallback.onPurchaseSuccess(result, purchases);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                mCallback.onPurchaseCancel();
                break;

            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                mCallback.onPurchaseFail(String.format("Purchase Fail code(%d)  message(Google Play Console configured error , or signature error)", result.getResponseCode()));
                break;

            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                mCallback.onPurchaseFail(String.format("Purchase Fail code(%d)  message(The user already owns this item)", result.getResponseCode()));
                break;
            default:
                // %s formats the whole BillingResult through its toString, not just its debug
                // message.
                mCallback.onPurchaseFail(String.format("Purchase Fail code(%d)  message(%s)",
                        result.getResponseCode(), result));
                break;
        }
        // Runs for every result, including OK, so successful purchases are also logged at warning
        // level.
        handleErrorCode(result);
    }


    // ########################################################################
    /**
     * 支付
     */
    public void launchBillingFlow(final BillingFlowParams params) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // The flow is launched on the activity returned by ICC_SDK_T's instance, not on
                // the mActivity passed to the constructor.
                mBillingClient.launchBillingFlow(ICC_SDK_T.getInstance().getHtmlActivity(), params);
            }
        });
    }

    /**
     * 查询商品信息
     */
    public void queryProductDetailsAsync(final QueryProductDetailsParams params,
                                         final ProductDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // The listener is handed straight to the client; this class neither inspects nor
                // retries the response.
                mBillingClient.queryProductDetailsAsync(params, listener);
            }
        });
    }


    /**
     * 查询商品信息
     */
    public void querySkuDetailsAsync(final SkuDetailsParams params,
                                     final SkuDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Same wrapping as queryProductDetailsAsync, applied to the SkuDetails request.
                mBillingClient.querySkuDetailsAsync(params, listener);
            }
        });
    }

    /**
     * 消耗商品
     */
    public void consumeAsync(final Purchase purchase) {
        // If we've already scheduled to consume this token - no action is needed
        if (mPendingTokens == null) {
            mPendingTokens = new HashSet<>();
        } else if (mPendingTokens.contains(purchase.getPurchaseToken())) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        // The token is recorded before the request is queued. A second call for the same token
        // therefore returns early, even while this one is still waiting on a reconnect or on the
        // client.
        mPendingTokens.add(purchase.getPurchaseToken());

        // Creating a runnable from the request to use it
        // inside our connection retry policy below
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Consume the purchase async
                final ConsumeParams params = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        // The token removed is the one the client reports back. On a non-OK result
                        // the token stays in mPendingTokens and the Callback is not called, so
                        // later consumeAsync or acknowledgeAsync calls for that token return
                        // early.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            mPendingTokens.remove(purchaseToken);
                            mCallback.onConsumeFinished(billingResult, purchaseToken, purchase);
                        } else {
                            handleErrorCode(billingResult);
                        }
                    }
                });
            }
        });
    }

    /**
     * 查询已购买商品（异步）
     */
    public void queryPurchasesAsync(final String productType) {
        // Taken before executeServiceRequest, so the logged elapsed time includes any reconnect.
        final long time = System.currentTimeMillis();
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(productType).build();
                mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {

                        // Nothing is reported for a non-OK result or for an empty list.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Log.i(TAG, productType + " - queryPurchasesAsync elapsed time: "
                                    + (System.currentTimeMillis() - time) + "ms");
                            for (Purchase purchase : list) {
                                // Pending and unspecified purchases are filtered out, so
                                // onQueryPurchaseFinished receives only completed ones, one call
                                // per purchase.
                                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                    continue;
                                }
                                mCallback.onQueryPurchaseFinished(purchase);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * 查询已购买商品（异步，先 inapp 后 subs）
     */
    public void queryPurchasesAsync() {
        // Each purchase goes straight to onQueryPurchaseFinished.
        final long time = System.currentTimeMillis();
        // Not wrapped in executeServiceRequest because it runs only from inside the in-app
        // listener after an OK response, so it skips the connection check.
        final Runnable querySubs = new Runnable() {
            @Override
            public void run() {
                QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS).build();
                mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Log.i(TAG, "subs - queryPurchasesAsync elapsed time: "
                                    + (System.currentTimeMillis() - time) + "ms");
                            for (Purchase purchase : list) {
                                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                    continue;
                                }
                                mCallback.onQueryPurchaseFinished(purchase);
                            }
                        }
                    }
                });
            }
        };
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP).build();
                mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Log.i(TAG, "inapp - queryPurchasesAsync elapsed time: "
                                    + (System.currentTimeMillis() - time) + "ms");
                            for (Purchase purchase : list) {
                                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                    continue;
                                }
                                mCallback.onQueryPurchaseFinished(purchase);
                            }
                            // Subscriptions are queried only after every in-app purchase has been
                            // reported, and only when the in-app query returned OK. A failed
                            // in-app query means subscriptions are never queried.
                            querySubs.run();
                        }
                    }
                });
            }
        });
    }

    /**
     * 确认订单
     */
    public void acknowledgeAsync(final Purchase purchase) {
        // Shares the token set with consumeAsync: a token already waiting to be consumed is
        // skipped here, and the reverse also holds.
        if (mPendingTokens == null) {
            mPendingTokens = new HashSet<>();
        } else if (mPendingTokens.contains(purchase.getPurchaseToken())) {
            ICC_Logger.info("Token was already scheduled to be acknowledged - skipping...");
            return;
        }

        mPendingTokens.add(purchase.getPurchaseToken());

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Acknowledge the purchase

                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Removal uses the purchase's own token, because the acknowledge
                            // response does not return one.
                            mPendingTokens.remove(purchase.getPurchaseToken());
                            mCallback.onAcknowledgeFinished(billingResult, purchase);
                        } else {
                            // Every non-OK acknowledge result reports this same fixed message,
                            // whatever the response code. The token stays pending, so repeat calls
                            // for it return early.
                            mCallback.onError("purchaseToken not equal");
                            handleErrorCode(billingResult);
                        }
                    }
                });
            }
        });
    }

}
