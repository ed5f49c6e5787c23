/*
 * Stand-in for Google Play Billing (not served to this build): only the members the SDK calls.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
