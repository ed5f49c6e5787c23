/*
 * Receives a payment-result broadcast and forwards it to the JavaScript side. The return_code and
 * return_msg extras become the code and message fields of a JSON object, which is then dispatched
 * as a paytend_result event through ICC_SDK_T.
 */
package com.melrodor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melrodor.sdk.util.ICC_Logger;
import com.melrodor.sdk.util.ICC_ScriptBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class PaytendReciver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ICC_Logger.info("PaytendReciver.onReceive(Context, Intent)");
        JSONObject result = new JSONObject();

        try {
            // If an extra is absent, getStringExtra gives null, and JSONObject.put with a null
            // value leaves that key out instead of storing null.
            result.put("code",intent.getStringExtra("return_code"));
            result.put("message",intent.getStringExtra("return_msg"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ICC_SDK_T.getInstance().evalJavascript(ICC_ScriptBuilder.dispatchEvent("paytend_result", result));
    }
}
