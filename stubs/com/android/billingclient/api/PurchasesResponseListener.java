/*
 * Stand-in for Google Play Billing (not served to this build): only the members the SDK calls.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
