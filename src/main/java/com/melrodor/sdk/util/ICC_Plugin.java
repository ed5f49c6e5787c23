/*
 * Each static check reports whether an optional payment integration can be used in the host app. A
 * check first looks up a required class by reflection, then asks the PackageManager whether a
 * matching activity or broadcast receiver is declared. If either step fails, it logs a warning,
 * often with the manifest entry to add, and returns false. The methods share no state and can be
 * called in any order. isSupportWeixin returns false without checking anything.
 */
package com.melrodor.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class ICC_Plugin {

    /**
     * True only when the class is bundled and also declared as an activity; a bundled but
     * undeclared class still gives false.
     */
    static public boolean isSupportAlipay(Context context) {
        Class _classAlipay = null;
        try {
            _classAlipay = Class.forName("com.alipay.sdk.app.H5PayActivity");
        } catch (ClassNotFoundException e) {
            ICC_Logger.warn(
                    "Class com.alipay.sdk.app.H5PayActivity not found");
            return false;
        }
        Intent _intentAlipay = new Intent(context, _classAlipay);
        // An explicit intent for the class resolves only if this app's manifest declares that
        // activity, so an empty list means the entry is missing.
        if (context.getPackageManager().queryIntentActivities(_intentAlipay,
                PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_INTENT_FILTERS).size() > 0) {
            return true;
        } else {
            ICC_Logger.warn(
                    "AndroidManifest.xml add <activity android:name=\"com.alipay.sdk.app.H5PayActivity\"/>");
            return false;
        }
    }

    static public boolean isSupportWeixin(Context context) {
        return false;
    }

    /**
     * Same two-step test, but the second step looks for a broadcast receiver rather than an
     * activity.
     */
    static public boolean isSupportPaytend(Context context) {
        try {
            Class.forName("com.paytend.safepayplug.WXpay");
        } catch (ClassNotFoundException e) {
            ICC_Logger.warn("Class com.paytend.safepayplug.WXpay not found");
            return false;
        }

        // The intent carries only an action, so any receiver declared with this action in its
        // intent filter counts, whatever its class name.
        Intent _intent = new Intent("com.paytend.wxpay.plugin.recive");
        if (context.getPackageManager().queryBroadcastReceivers(_intent, 0).size() > 0) {
            return true;
        } else {
            ICC_Logger.warn(
                    "AndroidManifest.xml add " +
                            "<receiver android:name=\"com.melrodor.sdk.PaytendReciver\">" +
                            "<intent-filter>" +
                            "<action android:name=\"com.paytend.wxpay.plugin.recive\" />" +
                            "</intent-filter>" +
                            "</receiver>");
            return false;
        }
    }

    /**
     * Needs the library class and also an activity class under the host app's own package, e.g.
     * package com.example.game requires com.example.game.wxapi.WXPayEntryActivity.
     */
    static public boolean isSupportSwitfpass(Context context) {
        try {
            Class.forName("com.switfpass.pay.MainApplication");
        } catch (ClassNotFoundException e) {
            ICC_Logger.warn(
                    "Class com.switfpass.pay.MainApplication not found");
            return false;
        }

        Class _class = null;
        try {
            _class = Class.forName(String.format("%s.wxapi.WXPayEntryActivity", context.getPackageName()));
        } catch (ClassNotFoundException e) {
            ICC_Logger.warn(
                    "Class .wxapi.WXPayEntryActivity not found");
            return false;
        }
        // As in isSupportAlipay, the class must exist and also be declared as an activity in the
        // manifest.
        Intent _intent = new Intent(context, _class);
        if (context.getPackageManager().queryIntentActivities(_intent,
                PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_INTENT_FILTERS).size() > 0) {
            return true;
        } else {
            ICC_Logger.warn(
                    "AndroidManifest.xml add <activity android:name=\".wxapi.WXPayEntryActivity\" android:exported=\"true\" android:launchMode=\"singleTop\"/>");
            return false;
        }
    }

}
