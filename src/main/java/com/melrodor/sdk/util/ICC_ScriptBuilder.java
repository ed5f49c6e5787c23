package com.melrodor.sdk.util;

import org.json.JSONObject;

/**
 * Scripts that the SDK evaluates in its page.
 */
public class ICC_ScriptBuilder {

    /**
     * Raises the event tag with the content in the page.
     */
    public static String dispatchEvent(String tag, JSONObject content) {
        // quote makes the tag a JavaScript string literal. content goes in as JSON text, so a null
        // content becomes JavaScript null.
        return String.format("window.MELRODOR_PASSPORT.dispatchEvent(%s, %s);", JSONObject.quote(tag), content);
    }
}
