package com.android.billingclient.api;

/** Stand-in for Google Play Billing (the Play Store is not here); see BillingClient. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
