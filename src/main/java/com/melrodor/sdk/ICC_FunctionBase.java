/*
 * Base class for the SDK's login and payment providers. Each subclass supplies login, pay and
 * product price lookups. Each reports its outcomes by building a small JSON object and evaluating
 * a dispatchEvent script under the event tag given to this constructor. An init flag lets a
 * subclass record whether its setup has completed, so it can retry later.
 */
package com.melrodor.sdk;

import com.melrodor.sdk.util.ICC_ScriptBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**登录和支付功能基类**/
public abstract class ICC_FunctionBase {
    /**
     * Request codes for startActivityForResult; each provider compares the incoming code against
     * its own, as Google login does with 9001.
     */
    public static final int REQUEST_CODE_GOOGLE_LOGIN = 9001;
    public static final int REQUEST_CODE_GOOGLE_PAY = 9002;
    public static final int REQUEST_CODE_FACEBOOK_LOGIN = 9003;
    public static final int REQUEST_CODE_PAYNOW_PAY = 9004;
    public static final int REQUEST_CODE_PAYPAL_PAY = 9005;

    abstract protected void getSkuDetailJson(String[] productIdArr, ICC_Callback callback);

    abstract protected PriceProperty getPriceProperty(String productId);

    abstract protected void pay(String sku);
    abstract protected void login();

    private boolean _isInit = false;
    public boolean isInit() {
        return _isInit;
    }
    public void setIsInit(boolean isInit) {
        _isInit = isInit;
    }


    private String eventTag;

    protected ICC_FunctionBase(String event){
        eventTag = event;
    }

    protected void dispatchEvent(JSONObject content) {
        // The script is built from the tag fixed at construction and evaluated through the
        // ICC_SDK_T singleton, so that singleton must exist before any event is sent.
        ICC_SDK_T.getInstance().evalJavascript(ICC_ScriptBuilder.dispatchEvent(eventTag,content));
    }

    protected JSONObject generateContent(int type, String message) {
        // The int is turned into text, so generateContent(0, "ok") yields {"type":"0","msg":"ok"}.
        return generateContent("" + type, message);
    }


    protected JSONObject generateContent(String type, String message) {
        JSONObject content = null;
        try {
            content = new JSONObject();
            content.put("type", type);
            content.put("msg", message);
        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSONException the result is null, not a partly filled object.
            return null;
        }
        return content;
    }

    /**
     * Unlike generateContent, this uses the keys sdk_result and sdk_message, keeps the type
     * numeric, and returns JSON text, or null on failure.
     */
    protected String generateCallbackContent(int type, Object obj) {
        JSONObject content = null;
        try {
            content = new JSONObject();
            content.put("sdk_result", type);
            content.put("sdk_message", obj);
            return content.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
