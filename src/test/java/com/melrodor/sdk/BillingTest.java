/*
 * Drives the SDK's Google Play billing paths under Robolectric: product-detail queries and their
 * PriceProperty view, refusals when the list is empty, the store is down or the site's conf names
 * a channel without its library, and the purchase flow started from the web page. Each test first
 * stocks the store with gem_100. It then reads outcomes from the answers in results, the last
 * script sent to the page, and the purchases the store still owns. A purchase stays owned until
 * the page answers the googlePayMakeUp request with sdk_result 0.
 */
package com.melrodor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest extends SdkTestBase {
    /**
     * Prefix of the script that delivers a purchase outcome to the page; googleResult strips it to
     * reach the JSON argument.
     */
    private static final String EVENT = "window.MELRODOR_PASSPORT.dispatchEvent(\"google_result\", ";
    /**
     * Prefix of the script that asks the page to confirm an owned purchase; the page's answer
     * decides whether the purchase is consumed.
     */
    private static final String MAKE_UP = "window.MELRODOR_PASSPORT.googlePayMakeUp(";

    @Before
    public void stockTheStore() throws Exception {
        // Runs before every test so gem_100 is a known product; its title differs from its name,
        // which lets the PriceProperty test show that the title is the one reported.
        BillingClient.addProduct("{\"productId\":\"gem_100\",\"type\":\"inapp\",\"title\":\"100 Gems (Game)\",\"name\":\"100 Gems\","
                + "\"description\":\"A pile of gems\",\"price\":\"$0.99\",\"price_amount_micros\":990000,"
                + "\"price_currency_code\":\"USD\",\"skuDetailsToken\":\"tok-100\"}");
    }

    private String lastResult() {
        // Latest answer given to record; fails with an index error if nothing has been answered
        // yet.
        return results.get(results.size() - 1);
    }

    private static JSONObject googleResult() throws Exception {
        String script = lastScript();
        assertTrue(script, script.startsWith(EVENT));
        // Drops the prefix and the last two characters that close the call, so a script ending in
        // {"type":"0"}); yields just the object; a script for any other event fails the assertion,
        // with the script as its message.
        return new JSONObject(script.substring(EVENT.length(), script.length() - 2));
    }

    private List<Purchase> owned() {
        final List<Purchase> owned = new ArrayList<>();
        // Builds a fresh client on the game to ask the store directly which in-app purchases are
        // still owned.
        BillingClient.newBuilder(game).build().queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        owned.addAll(purchases);
                    }
                });
        // The listener fills the list through a callback, so idle() runs before the list is
        // returned.
        idle();
        return owned;
    }

    @Test
    public void skuDetailsThenPriceProperty() throws Exception {
        ICC_SDK sdk = ICC_SDK.getInstance();
        sdk.getSkuDetailJson("gem_100", record);
        idle();
        JSONObject answer = new JSONObject(lastResult());
        // sdk_message maps each requested product ID to its full detail record, including the
        // micros price and the token.
        assertEquals(0, answer.getInt("sdk_result"));
        JSONObject product = answer.getJSONObject("sdk_message").getJSONObject("gem_100");
        assertEquals(990000, product.getLong("price_amount_micros"));
        assertEquals("tok-100", product.getString("skuDetailsToken"));

        // getPriceProperty gives a typed view of the same product, with the title rather than the
        // name.
        PriceProperty price = sdk.getPriceProperty("gem_100");
        assertTrue(price.isSuccess());
        assertEquals("100 Gems (Game)", price.getTitle());
        assertEquals(990000, price.getPriceAmountMicros());
        assertEquals("USD", price.getPriceCurrencyCode());

        // An ID the store does not know gives a failed PriceProperty whose message names the ID,
        // not null.
        PriceProperty unknown = sdk.getPriceProperty("gem_999");
        assertFalse(unknown.isSuccess());
        assertTrue(unknown.getMessage().contains("gem_999"));
    }

    @Test
    public void skuDetailsRefusedWhenEmptyOrTheQueryFails() throws Exception {
        // An empty list is refused at once, which is why no idle() comes before the check.
        ICC_SDK.getInstance().getSkuDetailJson(new String[0], record);
        assertEquals("{\"sdk_result\":-3108,\"sdk_message\":\"The product list is empty\"}", lastResult());

        // With the store unavailable the query itself fails, and the refusal arrives only after
        // the queued work runs.
        BillingClient.setAvailable(false);
        ICC_SDK.getInstance().getSkuDetailJson("gem_100", record);
        idle();
        assertEquals("{\"sdk_result\":-3108,\"sdk_message\":\"The product list query failed\"}", lastResult());
    }

    @Test
    public void skuDetailsRefusedBeforeTheStoreConnects() throws Exception {
        // Tears down the shared SDK and rebuilds it while the store is unavailable, so its billing
        // connection never comes up.
        ICC_SDK.getInstance().destroy();
        BillingClient.setAvailable(false);
        ICC_SDK.getInstance(game).register(record);
        idle();
        // The refusal is given synchronously, since no idle() runs between the call and the check.
        ICC_SDK.getInstance().getSkuDetailJson("gem_100", record);
        assertEquals(-3108, new JSONObject(lastResult()).getInt("sdk_result"));
        assertTrue(lastResult().contains("not connected"));
    }

    /**
     * A game whose ICC_SDK.conf names another site.
     */
    public static class SiteGameActivity extends Activity {
        /**
         * Shared by every SiteGameActivity; each test sets it before building the activity, and
         * replacing it later changes what the SDK reads next.
         */
        static AssetManager assets;

        @Override
        public Context getApplicationContext() {
            // Wraps the real application context so that only getAssets is replaced, letting the
            // SDK read a conf supplied by the test.
            return new ContextWrapper(super.getApplicationContext()) {
                @Override
                public AssetManager getAssets() {
                    return assets;
                }
            };
        }
    }

    private static AssetManager confAssets(String conf) throws Exception {
        // Builds a temporary archive holding assets/ICC_SDK.conf, the layout an asset path
        // expects, with the conf text as UTF-8.
        File apk = File.createTempFile("site", ".apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/ICC_SDK.conf"));
            out.write(conf.getBytes("UTF-8"));
        }
        // The no-argument constructor and addAssetPath are hidden from the public SDK, so
        // reflection creates an AssetManager that reads only the archive.
        AssetManager assets = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        return assets;
    }

    @Test
    public void sitesWithoutPayChannelToastAndGiveAnEmptyPrice() throws Exception {
        ICC_SDK.getInstance().destroy();
        // A conf with site_id=4 leads, as the toast shows, to the OneStore path, whose library is
        // missing.
        SiteGameActivity.assets = confAssets("http://localhost/index.html?game_id=30001&site_id=4");
        ICC_SDK sdk = ICC_SDK.getInstance(Robolectric.buildActivity(SiteGameActivity.class).setup().get());
        sdk.register(record);
        // Counts the answers before the query so the check below proves none was added: the SDK
        // only shows a toast.
        int answered = results.size();
        sdk.getSkuDetailJson("gem_100", record);
        idle();
        assertEquals("OneStore jar not exists", ShadowToast.getTextOfLatestToast());
        assertEquals(answered, results.size());

        // Swapping the conf after the SDK is built still takes effect, since site_id=5 yields the
        // QooApp toast, so the site is taken from the conf at call time.
        SiteGameActivity.assets = confAssets("http://localhost/index.html?game_id=30001&site_id=5");
        PriceProperty price = sdk.getPriceProperty("gem_100");
        assertEquals("QooApp jar not exists", ShadowToast.getTextOfLatestToast());
        // The failed PriceProperty carries no product fields, so its title is null.
        assertFalse(price.isSuccess());
        assertNull(price.getTitle());
    }

    @Test
    public void gameWithoutConfGetsNoPriceAndNoAnswer() throws Exception {
        ICC_SDK.getInstance().destroy();
        // An empty AssetManager means there is no ICC_SDK.conf at all.
        SiteGameActivity.assets = AssetManager.class.getConstructor().newInstance();
        ICC_SDK sdk = ICC_SDK.getInstance(Robolectric.buildActivity(SiteGameActivity.class).setup().get());
        sdk.register(record);
        int answered = results.size();
        sdk.getSkuDetailJson("gem_100", record);
        idle();
        assertEquals(answered, results.size());
        // Without a conf, getPriceProperty returns null instead of a failed PriceProperty, unlike
        // the site cases above.
        assertNull(sdk.getPriceProperty("gem_100"));
    }

    @Test
    public void pageStartedPurchaseUnpaidByDefault() throws Exception {
        // pay first hands the SDK the trade number; then the page opened by htmlActivity starts
        // the store purchase for gem_100 through the bridge.
        ICC_SDK.getInstance().pay("{\"tradeNo\":\"T7\"}", record);
        htmlActivity();
        bridge().pay("{\"productIdentifier\":\"gem_100\",\"tradeNo\":\"T7\"}");
        idle();
        JSONObject result = googleResult();
        // The store is not set to pay here, so the flow ends as a user cancel and the page gets
        // that response code as the type string.
        assertEquals(String.valueOf(BillingClient.BillingResponseCode.USER_CANCELED), result.getString("type"));
        // The report with act 1100 carries the trade number and the one with 1101 the outcome; a
        // cancel gives a ret starting with type(1).
        assertEquals("T7", report("act", 1100).getString("icc_order"));
        assertTrue(report("act", 1101).getString("ret").startsWith("type(1)"));
        assertTrue(owned().isEmpty());
    }

    @Test
    public void paidPurchaseReachesThePageThenIsConsumedOnItsAnswer() throws Exception {
        // Makes the store complete purchases, so the flow succeeds and the purchase stays owned
        // until it is consumed.
        BillingClient.setPaying(true);
        ICC_SDK.getInstance().pay("{\"tradeNo\":\"T8\"}", record);
        htmlActivity();
        bridge().pay("{\"productIdentifier\":\"gem_100\",\"tradeNo\":\"T8\"}");
        idle();
        JSONObject result = googleResult();
        assertEquals("0", result.getString("type"));
        // msg is itself a JSON string holding the trade number, the store's purchase data and its
        // signature.
        JSONObject content = new JSONObject(result.getString("msg"));
        assertEquals("T8", content.getString("tradeNo"));
        assertEquals("gem_100", content.getJSONObject("inapp_purchase_data").getString("productId"));
        assertTrue(content.has("inapp_data_signature"));
        assertEquals("gem_100", report("act", 1100).getString("pid"));
        // The reported order ID is the one the store now owns, so the purchase is kept until the
        // page confirms it.
        String order = report("act", 1101).getString("google_order");
        assertEquals(order, owned().get(0).getOrderId());

        // The SDK then asks the page to confirm the purchase by order ID; answering sdk_result 0
        // consumes it, which clears both the consume list and the store.
        String makeUp = awaitScript(MAKE_UP);
        assertTrue(makeUp, makeUp.contains(order));
        answer("{\"sdk_result\":0}");
        idle();
        assertTrue(ICC_BillingConsumeService.getInstance().getPurchase().isEmpty());
        assertTrue(owned().isEmpty());
    }

    @Test
    public void onResumeFindsOwnedPurchases() throws Exception {
        // A purchased but unconsumed order already sits in the store before the SDK looks.
        BillingClient.addPurchase("{\"orderId\":\"GPA.1\",\"productId\":\"gem_100\",\"purchaseToken\":\"pt-1\",\"purchaseState\":1}");
        // onResume queries the store and loads the owned purchases into ICC_BillingConsumeService.
        ICC_SDK.getInstance().onResume();
        idle();
        assertEquals("GPA.1", ICC_BillingConsumeService.getInstance().getPurchase().get(0).getOrderId());
    }

    @Test
    public void refusedMakeUpKeepsThePurchase() throws Exception {
        BillingClient.addPurchase("{\"orderId\":\"GPA.2\",\"productId\":\"gem_100\",\"purchaseToken\":\"pt-2\",\"purchaseState\":1}");
        ICC_SDK.getInstance().onResume();
        idle();
        awaitScript(MAKE_UP);
        // A non-zero answer refuses the make-up, so the purchase stays in the consume list and in
        // the store, with its token unchanged.
        answer("{\"sdk_result\":-1}");
        idle();
        assertEquals(1, ICC_BillingConsumeService.getInstance().getPurchase().size());
        assertEquals("pt-2", owned().get(0).getPurchaseToken());
    }
}
