package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing (the Play Store is not here); see BillingClient. */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list);
}
