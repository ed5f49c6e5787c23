/*
 * Converts a billing-library ProductDetails for a one-time product into a flat JSONObject with id,
 * type, text and price fields, plus a skuDetailsToken extracted from the object's string form with
 * a regular expression.
 */
package com.melrodor.sdk.google;

import com.android.billingclient.api.ProductDetails;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetail {

    public JSONObject getVersion6_0SkuDetailsJson(ProductDetails productDetails) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // putOpt omits a key whose value is null, so missing text fields are left out rather than
        // written as JSON null.
        jsonObject.putOpt("productId", productDetails.getProductId());
        jsonObject.putOpt("type", productDetails.getProductType());
        jsonObject.putOpt("title", productDetails.getTitle());
        jsonObject.putOpt("name", productDetails.getName());
        jsonObject.putOpt("description", productDetails.getDescription());
        // All three price fields come from the one-time purchase offer, so the product must have
        // one for these calls to succeed.
        jsonObject.putOpt("price", productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
        jsonObject.putOpt("price_amount_micros", productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
        jsonObject.putOpt("price_currency_code", productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
        // The token does not come from a getter; it is parsed out of productDetails.toString(), so
        // it depends on that string containing a quoted skuDetailsToken entry.
        jsonObject.putOpt("skuDetailsToken",getSkuDetailsToken(productDetails.toString()));
        return jsonObject;
    }

    public String getSkuDetailsToken(String skuDetailStr) {
        String skuDetailsToken = "";
        // The non-greedy group stops at the next quote. For {"skuDetailsToken":"abc","x":1} it
        // captures abc. Only the first match is used, and with no match the method returns an
        // empty string.
        String regex = "\"skuDetailsToken\":\"(.*?)\"";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(skuDetailStr);
        if (matcher.find()) {
            skuDetailsToken = matcher.group(1);
        }
        return skuDetailsToken;
    }
}
