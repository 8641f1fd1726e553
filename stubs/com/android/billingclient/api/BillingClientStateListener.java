package com.android.billingclient.api;

/** Stand-in for Google Play Billing (the Play Store is not here); see BillingClient. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
