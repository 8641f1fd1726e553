package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play Billing's client (the Play Store is not here). Products come from a
 * catalogue filled with addProduct, as the Play Console would hold them, and the purchases the user
 * owns are kept for the whole process. Every answer arrives at once, on the caller's thread. A
 * billing flow is answered unpaid, unless a test's own call to approveNextPurchase handed in a
 * purchase for it.
 */
public class BillingClient {
    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static Purchase approvedPurchase;

    /** Puts a product into the catalogue, as it would be published in the Play Console. */
    public static synchronized void addProduct(String productId, String title, String description,
                                               long priceAmountMicros, String priceCurrencyCode) {
        catalogue.put(productId, new ProductDetails(productId, ProductType.INAPP, title, description,
                new ProductDetails.OneTimePurchaseOfferDetails(priceAmountMicros, priceCurrencyCode)));
    }

    /** Makes the next billing flow paid with this purchase; for tests only. */
    public static synchronized void approveNextPurchase(Purchase purchase) {
        approvedPurchase = purchase;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The real builder records this, and its build rejects a client without pending purchases
         * enabled or without a listener; this stub ignores the call and builds either way.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Setup here always ends with OK and onBillingServiceDisconnected is never called, whereas a
     * real connection can fail or drop.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        ready = false;
    }

    private BillingResult check() {
        return ready ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected");
    }

    /**
     * The activity and params are ignored here: no purchase screen opens, and the approved
     * purchase is delivered whatever product was asked for.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = check();
        if (result.getResponseCode() != BillingResponseCode.OK) {
            return result;
        }
        Purchase purchase;
        synchronized (BillingClient.class) {
            purchase = approvedPurchase;
            approvedPurchase = null;
            if (purchase != null) {
                owned.add(purchase);
            }
        }
        if (purchase == null) {
            purchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
        } else {
            purchasesUpdatedListener.onPurchasesUpdated(result, Collections.singletonList(purchase));
        }
        return result;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                ProductDetails details = catalogue.get(product.productId);
                if (details != null && details.getProductType().equals(product.productType)) {
                    found.add(details);
                }
            }
        }
        BillingResult result = check();
        listener.onProductDetailsResponse(result, result.getResponseCode() == BillingResponseCode.OK ? found : null);
    }

    /**
     * The real client returns only purchases of the product type in the params; this stub ignores
     * the params and returns every owned purchase.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> list;
        synchronized (BillingClient.class) {
            list = new ArrayList<>(owned);
        }
        BillingResult result = check();
        listener.onQueryPurchasesResponse(result, result.getResponseCode() == BillingResponseCode.OK ? list : null);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult result = check();
        if (result.getResponseCode() == BillingResponseCode.OK) {
            result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user");
            synchronized (BillingClient.class) {
                for (Purchase purchase : owned) {
                    if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                        owned.remove(purchase);
                        result = new BillingResult(BillingResponseCode.OK, "");
                        break;
                    }
                }
            }
        }
        listener.onConsumeResponse(result, params.purchaseToken);
    }
}
