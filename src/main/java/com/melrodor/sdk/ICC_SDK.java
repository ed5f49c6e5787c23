/*
 * Gives the game one entry point for account, payment and lifecycle calls, each forwarded to the
 * ICC_SDK_T singleton that this class creates in its constructor. Store queries first read a site
 * id from a bundled config asset, then route to ICC_Billing or to ICC_SDK_T's pay channel
 * depending on that id. User actions wrap the game's callback in an ICC_CallbackHelpers tagged
 * with an action type before forwarding it. getInstance(Activity) must run first, because the
 * no-argument getInstance and every instance method rely on both singletons existing. destroy
 * calls ICC_SDK_T's destroy and clears _instance, so the next use must pass an Activity again.
 */
package com.melrodor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.melrodor.sdk.util.AssetsTool;
import com.melrodor.sdk.util.ICC_Constants;
import com.melrodor.sdk.util.ICC_Logger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ICC_SDK {
    /**
     * The shared instance. It is set only by getInstance(Activity) and cleared by destroy.
     */
    protected static ICC_SDK _instance;
    protected HashMap<String, ICC_SDKHelper> helpers = new HashMap<>();

    /**
     * Only initializes ICC_SDK_T with the game activity. This object keeps no reference to the
     * activity, so later calls reach it through ICC_SDK_T.getInstance().
     */
    protected ICC_SDK(Activity gameActivity) {
        ICC_SDK_T.getInstance(gameActivity);
    }

    //region Instance
    public static synchronized ICC_SDK getInstance() {
        // This only logs. The null field is still returned to the caller.
        if (_instance == null) {
            ICC_Logger.error("First call must use ICC_SDK.getInstance(Activity activity).");
        }
        return _instance;
    }

    public static synchronized ICC_SDK getInstance(Activity activity) {
        if (_instance == null) {
            ICC_Logger.info("SDK Initialization");
            _instance = new ICC_SDK(activity);
        }
        // Delegating to the no-argument overload makes both paths return the same field. A later
        // call with a different Activity gets the existing instance, and the new Activity is
        // ignored.
        return getInstance();
    }

    public void destroy() {
        ICC_SDK_T.getInstance().destroy();
        // Clearing the field lets a later getInstance(Activity) build a fresh instance and re-run
        // ICC_SDK_T initialization.
        _instance = null;
    }

    public void register(ICC_Callback callback) {
        ICC_SDK_T.getInstance().register(callback);
    }

    public void obbDownload(ICC_Callback callback) {
        ICC_SDK_T.getInstance().obbDownload(callback);
    }
    //endregion

    //region InApp
    public void getSkuDetailJson(String[] productIds, final ICC_Callback callback) {
        // The config asset is read and parsed again on every call; the site id is not cached.
        String siteId = AssetsTool.parseSiteId(AssetsTool.getAssets2String(ICC_SDK_T.getInstance().getGameActivity(), ICC_Constants.SDK_CONF_PATH));
        // Site "2" bills through ICC_Billing; sites "4" and "5" use the pay channel jar; no site
        // (no ICC_SDK.conf) matches none
        switch (String.valueOf(siteId)) {
            // String.valueOf turns a null site id into the text "null". The switch therefore never
            // throws on a missing config; it simply matches no case.
            case "2":
                ICC_Billing.getInstance(ICC_SDK_T.getInstance().getGameActivity()).getSkuDetailJson(productIds, callback);
                break;
            case "4":
                // When the pay channel is missing, only a short toast is shown and the callback is
                // never invoked.
                if (ICC_SDK_T.getInstance().getPayChannel() == null) {
                    Toast.makeText(ICC_SDK_T.getInstance().getApplicationContext(), "OneStore jar not exists", Toast.LENGTH_SHORT).show();
                } else {
                    ICC_SDK_T.getInstance().getPayChannel().getSkuDetailJson(productIds, callback);
                }
                break;
            case "5":
                if (ICC_SDK_T.getInstance().getPayChannel() == null) {
                    Toast.makeText(ICC_SDK_T.getInstance().getApplicationContext(), "QooApp jar not exists", Toast.LENGTH_SHORT).show();
                } else {
                    ICC_SDK_T.getInstance().getPayChannel().getSkuDetailJson(productIds, callback);
                }
                break;
        }
    }

    public void getSkuDetailJson(String productId, final ICC_Callback callback) {
        // Wraps the single id in a one-element array, so both overloads share the same site
        // routing.
        getSkuDetailJson(new String[]{productId}, callback);
    }

    public PriceProperty getPriceProperty(String productId) {
        String siteId = AssetsTool.parseSiteId(AssetsTool.getAssets2String(ICC_SDK_T.getInstance().getGameActivity(), ICC_Constants.SDK_CONF_PATH));
        // Uses the same site-id routing as getSkuDetailJson, but returns a value instead of
        // reporting through a callback.
        switch (String.valueOf(siteId)) {
            case "2":
                return ICC_Billing.getInstance(ICC_SDK_T.getInstance().getGameActivity()).getPriceProperty(productId);
            case "4":
                if (ICC_SDK_T.getInstance().getPayChannel() == null) {
                    Toast.makeText(ICC_SDK_T.getInstance().getApplicationContext(), "OneStore jar not exists", Toast.LENGTH_SHORT).show();
                    // After the toast, a default-constructed PriceProperty is returned rather than
                    // null.
                    return new PriceProperty();
                }

                return ICC_SDK_T.getInstance().getPayChannel().getPriceProperty(productId);
            case "5":
                if (ICC_SDK_T.getInstance().getPayChannel() == null) {
                    Toast.makeText(ICC_SDK_T.getInstance().getApplicationContext(), "QooApp jar not exists", Toast.LENGTH_SHORT).show();
                    return new PriceProperty();
                }

                return ICC_SDK_T.getInstance().getPayChannel().getPriceProperty(productId);
        }

        // Reached only for a site id other than "2", "4" or "5", or for none; callers get null
        // here, unlike the missing-jar branches, which return an empty PriceProperty.
        return null;
    }
    //endregion

    //region User
    public void login(ICC_Callback callback) {
        // Each user action wraps the callback with its own type; simpleCenter passes its callback
        // through unwrapped.
        ICC_SDK_T.getInstance().login(new ICC_CallbackHelpers(ICC_SDKHelpers.TYPE_LOGIN, callback));
    }

    public void pay(String tradeInfo, ICC_Callback callback) {
        // tradeInfo is passed through unchanged; only the callback is wrapped with the pay type.
        ICC_SDK_T.getInstance().pay(tradeInfo, new ICC_CallbackHelpers(ICC_SDKHelpers.TYPE_PAY, callback));
    }

    public void center(ICC_Callback callback) {
        ICC_SDK_T.getInstance().center(new ICC_CallbackHelpers(ICC_SDKHelpers.TYPE_CENTER, callback));
    }

    public void simpleCenter(ICC_Callback callback) {
        // The raw callback goes to ICC_SDK_T, so no action type is attached to its results.
        ICC_SDK_T.getInstance().simpleCenter(callback);
    }

    public void logout(ICC_Callback callback) {
        ICC_SDK_T.getInstance().logout(new ICC_CallbackHelpers(ICC_SDKHelpers.TYPE_LOGOUT, callback));
    }

    public void exit(ICC_Callback callback) {
        ICC_SDK_T.getInstance().exit(new ICC_CallbackHelpers(ICC_SDKHelpers.TYPE_EXIT, callback));
    }
    //endregion

    //region SDK Utils
    public void setAssistiveTouchState(boolean state) {
        ICC_SDK_T.getInstance().setAssistiveTouchState(state);
    }

    public void putAcctData(ICC_AcctData acctData, int dataType) {
        ICC_SDK_T.getInstance().putAcctData(acctData, dataType);
    }

    /**
     * Builds an ICC_AcctData from JSON text. optString yields an empty string for any absent key,
     * and optJSONObject yields null for an absent or non-object "extra", so only text that fails
     * to parse as a JSON object stops the call. For example, {"id":"7"} forwards id "7" with every
     * other string field empty.
     */
    public void putAcctData(String acctData, int dataType) {
        ICC_AcctData acctDataObj = new ICC_AcctData();
        // Malformed JSON is logged and nothing is forwarded.
        try {
            JSONObject jsonObject = new JSONObject(acctData);
            acctDataObj.setBalance(jsonObject.optString("balance"));
            acctDataObj.setCreated(jsonObject.optString("created"));
            acctDataObj.setExtra(jsonObject.optJSONObject("extra"));
            acctDataObj.setId(jsonObject.optString("id"));
            acctDataObj.setLv(jsonObject.optString("lv"));
            acctDataObj.setPartyId(jsonObject.optString("partyId"));
            acctDataObj.setPartyName(jsonObject.optString("partyName"));
            acctDataObj.setRoleId(jsonObject.optString("roleId"));
            acctDataObj.setRoleName(jsonObject.optString("roleName"));
            acctDataObj.setServerId(jsonObject.optString("serverId"));
            acctDataObj.setServerName(jsonObject.optString("serverName"));
            acctDataObj.setVip(jsonObject.optString("vip"));
        } catch (JSONException e) {
            ICC_Logger.error(String.format("putAcctData > JSONException > %s", e.getMessage()));
            return;
        }
        // Reached only after a successful parse. The dataType is forwarded as given, with no check
        // here.
        ICC_SDK_T.getInstance().putAcctData(acctDataObj, dataType);
    }
    //endregion

    //region Activity
    public void onStart() {
    }

    public void onPause() {
    }

    public void onResume() {
        // onResume is the only lifecycle hook that forwards anything. The other hooks have empty
        // bodies, so calling them has no effect.
        ICC_SDK_T.getInstance().onResume();
    }

    public void onStop() {
    }

    public void onRestart() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onNewIntent(Intent intent) {
    }
    //endregion
}
