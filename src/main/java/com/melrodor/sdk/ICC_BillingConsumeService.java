/*
 * Runs a background thread that hands unconsumed Google Play purchases to the game's JavaScript
 * layer and consumes each one only after the game confirms it. Purchases go into a lock-guarded
 * list with no duplicate order ids, and each add starts the thread if needed and wakes it. Each
 * pass sleeps for a delay from PERIODS that grows over time. It then re-sends the purchase in
 * progress on every third pass, or takes the first listed purchase and sends it through
 * evalJavascript with this object as callback. A success result posts consumeAsync to the SDK
 * handler, and onConsumeFinished removes the purchase on OK; a failed result or a finished consume
 * resets the delay and clears the purchase in progress.
 */
package com.melrodor.sdk;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.melrodor.sdk.google.BillingManager;
import com.melrodor.sdk.util.BaseThread;
import com.melrodor.sdk.util.ICC_Logger;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class ICC_BillingConsumeService extends BaseThread implements ICC_Callback {

    private final String TAG = "MELRODOR " + ICC_BillingConsumeService.class.getSimpleName();
    private static ICC_BillingConsumeService instance;
    /**
     * Monitor guarding mPurchases. The thread's wait/notify uses this object's own monitor
     * instead.
     */
    protected static byte[] lockByte = new byte[0];

    protected ArrayList<Purchase> mPurchases = new ArrayList<>();

    /**
     * Delays in seconds. The index moves up one per pass and stays on the last entry, 20, which
     * also bounds methodTimeOut.
     */
    private static int[] PERIODS = new int[]{
            5, 5, 5, 10, 10, 10, 15, 15, 15, 20, 20, 20};
    private int periodIndex = 0;

    private BillingManager mBillingManager;

    private ICC_BillingConsumeService(BillingManager billingManager) {
        super(true);
        this.mBillingManager = billingManager;
    }

    /**
     * Logs an error and returns null when getInstance(BillingManager) has not yet been called.
     */
    public static ICC_BillingConsumeService getInstance() {
        if (null == instance) {
            ICC_Logger.error("First call must use ICC_BillingConsumeService.getInstance(BillingManager billingManager)");
        }
        return instance;
    }

    /**
     * The BillingManager is used only by the call that creates the instance.
     */
    public static ICC_BillingConsumeService getInstance(BillingManager billingManager) {
        if (null == instance) {
            instance = new ICC_BillingConsumeService(billingManager);
        }
        return getInstance();
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Purchase> getPurchase() {
        synchronized (lockByte) {
            return mPurchases;
        }
    }

    public void addPurchases(ArrayList<Purchase> purchases) {
        synchronized (lockByte) {
            for (Purchase p : purchases) {
                addPurchase(p);
            }
        }
    }

    /**
     * Order ids are compared against every queued purchase, and a match is logged and skipped.
     * start() runs on every call, and the notify below wakes a run loop waiting on an empty list.
     */
    public void addPurchase(Purchase purchase) {
        synchronized (lockByte) {
            boolean isAlready = false;
            for (Purchase p : mPurchases) {
                if (p.getOrderId().equals(purchase.getOrderId())) {
                    Log.d(TAG, "ICC_BillingConsumeService already have Purchase : " + purchase.getOriginalJson());
                    isAlready = true;
                }
            }
            if (!isAlready) {
                Log.d(TAG, "ICC_BillingConsumeService add Purchase : " + purchase.getOriginalJson());
                mPurchases.add(purchase);
            }

            start();
        }

        synchronized (this) {
            notify();
        }
    }

    public boolean removePurchase(Purchase purchase) {
        synchronized (lockByte) {
            return mPurchases.remove(purchase);
        }
    }

    /**
     * Returns without effect while the thread is alive, so repeated adds do not start it twice.
     */
    @Override
    public synchronized void start() {
        if (isAlive()) {
            return;
        }
        super.start();
    }

    /**
     * Runs the task on a one-off single-thread executor and waits at most PERIODS' last value, 20
     * s. A timeout or failure is only logged, and the executor is shut down in finally.
     */
    private void methodTimeOut(Runnable runnable) {
        Callable<String> task = new Callable<String>() {
            @Override
            public String call() throws Exception {
                runnable.run();
                return "函数执行完成";
            }
        };

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<String> future = executor.submit(task);
        try {
            // 设置等待函数执行的超时时间
            future.get(PERIODS[PERIODS.length - 1], TimeUnit.SECONDS);
            Log.w(TAG, " methodTimeOut 成功返回 ");
        } catch (TimeoutException e) {
            Log.w(TAG, " methodTimeOut 超时 " + e.getMessage());
        } catch (Exception e) {
            Log.w(TAG, " methodTimeOut 处理失败," + e.getMessage());
        } finally {
            executor.shutdown();
        }
    }

    @Override
    public void run() {
        super.run();

        while (getIsWorking()) {

            // On an empty list the thread waits until addPurchase calls notify.
            if (getPurchase().size() == 0) {
                try {
                    synchronized (this) {
                        wait();
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "ICC_BillingConsumeService run error : " + e.getMessage());
                }
            }

            try {
                // E.g. passes one to three sleep 5 s, passes four to six 10 s, and every pass from
                // the tenth on sleeps 20 s.
                Thread.sleep(PERIODS[periodIndex] * 1000);
                Log.i(TAG, "ICC_BillingConsumeService run begin , Purchase list size: " + getPurchase().size() + " ,waited " + PERIODS[periodIndex] + " seconds");
                periodIndex = Math.min(periodIndex + 1, PERIODS.length - 1);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            for (Purchase p : getPurchase()) {

                //如果某个订单正在 补单中，就等待后才能执行下个订单的 补单
                if (null != consumingPurchaseBean && consumingPurchaseBean.consumingCount >= 0) {
                    consumingPurchaseBean.consumingCount--;
                    // The count starts at 9, and re-sends happen at 6, 3 and 0. At -1 (-1 % 3 is
                    // -1) nothing is sent, and the next pass builds a new bean and sends again.
                    int timeOut = consumingPurchaseBean.consumingCount % 3;
                    Log.i(TAG, "ICC_BillingConsumeService consumingCount: " + consumingPurchaseBean.consumingCount + " ,periodIndex: " + periodIndex);
                    if (timeOut == 0) {
                        ICC_SDK_T.getInstance().evalJavascript(makeUpScript(consumingPurchaseBean.purchase));
                    }
                    break;
                }

                //保存补单的订单
                consumingPurchaseBean = new ConsumingPurchaseBean(p);
                Log.i(TAG, "ICC_BillingConsumeService consumingCount: " + consumingPurchaseBean.consumingCount + " ,periodIndex: " + periodIndex);
                // With a second purchase queued, the loop then reaches it, sees this new bean,
                // lowers its count to 8 and breaks, so one purchase is sent per pass.
                ICC_SDK_T.getInstance().evalJavascript(makeUpScript(consumingPurchaseBean.purchase));
            }
        }

        Log.i(TAG, "ICC_BillingConsumeService Stop");
    }

    /**
     * The JSON is quoted as a JavaScript string literal, and the value registerCallback returns
     * for this object becomes the second argument.
     */
    private String makeUpScript(Purchase purchase) {
        String content = ICC_Billing.generateGooglePayContent(purchase).toString();
        return String.format("window.MELRODOR_PASSPORT.googlePayMakeUp(%s, %s);", JSONObject.quote(content), ICC_SDK_T.getInstance().registerCallback(this));
    }

    /**
     * 游戏补单回调
     */
    @Override
    public void result(String result) {
        // A missing sdk_result counts as -3108. Anything other than 0 resets the delay and clears
        // the bean, so the next pass sends the first purchase again after 5 s.
        try {
            JSONObject json = new JSONObject(result);
            int code = json.optInt("sdk_result", -3108);
            if (code == 0) {

                ICC_SDK_T.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != consumingPurchaseBean) {
                            mBillingManager.consumeAsync(consumingPurchaseBean.purchase);
                        }
                    }
                });
            } else {
                periodIndex = 0;

                consumingPurchaseBean = null;

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The purchase currently awaiting the game's confirmation; null means none.
     */
    private ConsumingPurchaseBean consumingPurchaseBean;

    /**
     * consumingCount counts down the passes spent waiting on one purchase, as traced in run().
     */
    class ConsumingPurchaseBean {
        public String orderId;
        public Purchase purchase;
        public int consumingCount = 9;

        public ConsumingPurchaseBean(Purchase p) {
            this.orderId = p.getOrderId();
            this.purchase = p;
        }
    }


    /**
     * 消耗完成
     */
    public void onConsumeFinished(BillingResult result, String purchaseToken, Purchase purchase) {
        // A failed consume leaves the purchase queued, so it is sent to the game again.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            removePurchase(purchase);
            try {
                Log.i(TAG, String.format("Consume purchase(%s) success", new JSONObject(purchase.getOriginalJson()).optString("obfuscatedAccountId")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                Log.i(TAG, String.format("Consume purchase(%s) fail , result(%s) code(%d)", new JSONObject(purchase.getOriginalJson()).optString("obfuscatedAccountId"), result.getDebugMessage(), result.getResponseCode()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Both outcomes restart the delay at 5 s and let the next pass pick the first purchase.
        periodIndex = 0;
        consumingPurchaseBean = null;
    }

}
