/*
 * Drives SDKActivity's in-app purchase calls the way the Unity side would, then checks what
 * reaches Unity and analytics. Each test registers two products with BillingClient, creates a new
 * RSA key pair and launches the activity through GameStartTest.launch. Init must come first,
 * because it names the receiving object and supplies the public key. Purchases are JSON signed
 * with the test's private key and queued with BillingClient.approveNextPurchase before buying, so
 * the activity's signature check either accepts or rejects them. Results are read back from the
 * recorded UnityPlayer messages through sent, and from the iap_purchase_info analytics events
 * through purchaseLogs.
 */
package com.quavotor.kittenmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Base64;
import android.util.Pair;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** In-app purchases through SDKActivity and the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The public half goes to Init and the private half signs purchases, so a purchase verifies
     * only when both halves come from this pair.
     */
    private KeyPair keys;
    private ActivityController<SDKActivity> controller;
    private SDKActivity activity;

    @Before
    public void setUp() throws Exception {
        // Both lists are reached through static access and outlive a single test, so they are
        // emptied before the activity is launched.
        UnityPlayer.messages.clear();
        FirebaseAnalytics.getInstance(null).events.clear();
        // Prices are in micros: 990000 micros is 0.99 USD, which the inventory query later reports
        // as $0.99.
        BillingClient.addProduct("gems_small", "Small gems", "100 gems", 990000, "USD");
        BillingClient.addProduct("gems_large", "Large gems", "1200 gems", 9990000, "EUR");
        // A new pair for each test keeps a signature made in one test from verifying in another.
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        controller = GameStartTest.launch();
        activity = controller.get();
    }

    private void init(SDKActivity target, String publicKey) {
        // RecvObjectName names the Unity object that receives every callback (IAP here), and
        // PublicKey is the Base64 X.509 encoding used to verify purchase signatures.
        target.Init("{\"RecvObjectName\":\"IAP\",\"PublicKey\":\"" + publicKey + "\",\"Debug\":false}");
    }

    private String publicKey() {
        // NO_WRAP keeps the Base64 on one line, so it can be spliced into the JSON text of Init.
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /**
     * Each recorded message is [object, method, text]; returns the texts for one object and
     * method, in send order. GameStartTest uses it too.
     */
    static List<String> sent(String object, String method) {
        List<String> texts = new ArrayList<>();
        for (String[] m : UnityPlayer.messages) {
            if (m[0].equals(object) && m[1].equals(method)) {
                texts.add(m[2]);
            }
        }
        return texts;
    }

    /**
     * Builds a purchase whose original JSON holds the product id, purchaseState 0 and a token,
     * signed with SHA1withRSA over its UTF-8 bytes; a signer other than keys yields a signature
     * the activity rejects.
     */
    private Purchase purchase(KeyPair signer, String productId) throws Exception {
        String json = new JSONObject().put("productId", productId).put("purchaseState", 0)
                .put("purchaseToken", UUID.randomUUID().toString()).toString();
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer.getPrivate());
        signature.update(json.getBytes(StandardCharsets.UTF_8));
        return new Purchase(json, Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
    }

    private Purchase buy(SDKActivity target, KeyPair signer, String productId) throws Exception {
        // The query must come before PurchaseProduct, because a product that was never queried
        // starts no flow; approveNextPurchase queues the purchase that the next flow returns.
        target.QueryInventoryAsync(productId);
        Purchase purchase = purchase(signer, productId);
        BillingClient.approveNextPurchase(purchase);
        target.PurchaseProduct(productId, "player-1");
        return purchase;
    }

    @Test
    public void initConnectsBillingAndTellsTheReceiver() {
        init(activity, publicKey());
        // Exactly one onBillingServiceState message, with text true, once the connection is up.
        assertEquals(List.of("true"), sent("IAP", "onBillingServiceState"));
    }

    @Test
    public void initWithMalformedJsonSetsNothingUp() {
        // Truncated JSON makes Init stop before connecting, so neither a Unity message nor a
        // purchase log appears.
        activity.Init("{RecvObjectName:");
        assertTrue(UnityPlayer.messages.isEmpty());
        assertTrue(purchaseLogs().isEmpty());
    }

    @Test
    public void queryInventorySendsKnownProductsThenOwnedPurchases() throws Exception {
        init(activity, publicKey());
        Purchase owned = buy(activity, keys, "gems_large");
        // Destroying ends this activity's billing, but the purchase stays owned in BillingClient,
        // where the restarted activity finds it.
        controller.pause().stop().destroy();

        SDKActivity restarted = GameStartTest.launch().get();
        UnityPlayer.messages.clear();
        init(restarted, publicKey());
        // Ids are joined with &; empty parts and the unknown id produce nothing, so only the two
        // known ids yield details, in request order.
        restarted.QueryInventoryAsync("gems_small&unknown&&gems_large&");

        List<String> details = sent("IAP", "onProductDetail");
        assertEquals(2, details.size());
        JSONObject small = new JSONObject(details.get(0));
        assertEquals("gems_small", small.getString("productId"));
        assertEquals("inapp", small.getString("type"));
        assertEquals("$0.99", small.getString("price"));
        assertEquals("990000", small.getString("price_amount_micros"));
        assertEquals("USD", small.getString("price_currency_code"));
        assertEquals("Small gems", small.getString("title"));
        assertEquals("100 gems", small.getString("description"));
        // detailType 0 marks details sent for a query; a consume sends them with detailType 1.
        assertEquals("0", small.getString("detailType"));
        assertEquals("gems_large", new JSONObject(details.get(1)).getString("productId"));
        // Owned purchases are reported after the details, and only the gems_large purchase made
        // before the restart is found.
        List<String> purchases = sent("IAP", "onPurchase");
        assertEquals(1, purchases.size());
        assertEquals(owned.getPurchaseToken(), new JSONObject(purchases.get(0)).getString("purchaseToken"));
    }

    @Test
    public void unpaidPurchaseReportsFailureForTheProduct() throws Exception {
        init(activity, publicKey());
        activity.QueryInventoryAsync("gems_small");
        // No purchase was approved, so the flow ends unpaid and an onPurchase failure naming the
        // product is sent.
        activity.PurchaseProduct("gems_small", "player-1");
        JSONObject result = new JSONObject(sent("IAP", "onPurchase").get(0));
        assertFalse(result.getBoolean("isSuccess"));
        assertEquals("gems_small", result.getString("productId"));
    }

    @Test
    public void paidPurchaseWithValidSignatureIsSentWithItsSignature() throws Exception {
        init(activity, publicKey());
        Purchase purchase = buy(activity, keys, "gems_small");
        JSONObject result = new JSONObject(sent("IAP", "onPurchase").get(0));
        assertTrue(result.getBoolean("isSuccess"));
        assertEquals(purchase.getOriginalJson(), result.getString("originalJson"));
        // The key is spelled Signature with a capital S, as the activity sends it.
        assertEquals(purchase.getSignature(), result.getString("Signature"));
        assertEquals("gems_small", result.getString("productId"));
    }

    @Test
    public void purchasesThatFailTheSignatureCheckAreNotSent() throws Exception {
        init(activity, publicKey());
        // Signed by an unrelated key pair, so verification against publicKey() fails and no
        // onPurchase is sent.
        buy(activity, KeyPairGenerator.getInstance("RSA").generateKeyPair(), "gems_small");
        assertTrue(sent("IAP", "onPurchase").isEmpty());

        SDKActivity noKey = GameStartTest.launch().get();
        // With an empty public key, even a purchase signed by the matching key is not sent.
        init(noKey, "");
        buy(noKey, keys, "gems_large");
        assertTrue(sent("IAP", "onPurchase").isEmpty());
    }

    @Test
    public void purchaseOfAProductNeverQueriedStartsNoFlow() {
        init(activity, publicKey());
        activity.PurchaseProduct("gems_small", "player-1");
        assertTrue(sent("IAP", "onPurchase").isEmpty());
        List<Bundle> logs = purchaseLogs();
        // Skipping the query leaves no product details, which the last purchase log records as
        // "sku_details is null".
        assertEquals("sku_details is null", logs.get(logs.size() - 1).getString("bill_sku_details"));
    }

    @Test
    public void consumeOfAnOwnedProductReportsDetailsAndSuccessOnce() throws Exception {
        init(activity, publicKey());
        buy(activity, keys, "gems_small");
        // Clearing here makes index 0 the first message caused by the consume.
        UnityPlayer.messages.clear();

        activity.ConsumeProduct("gems_small");
        JSONObject detail = new JSONObject(sent("IAP", "onProductDetail").get(0));
        assertEquals("1", detail.getString("detailType"));
        assertEquals("gems_small", detail.getString("productId"));
        JSONObject consumed = new JSONObject(sent("IAP", "onConsume").get(0));
        assertTrue(consumed.getBoolean("isSuccess"));

        activity.ConsumeProduct("gems_small");
        // The first consume removed the product from the inventory, so the second one fails with
        // this responseDesc, trailing space included.
        JSONObject again = new JSONObject(sent("IAP", "onConsume").get(1));
        assertFalse(again.getBoolean("isSuccess"));
        assertEquals("consume product id are not in inventory ", again.getString("responseDesc"));
    }

    @Test
    public void everyPurchaseLogReachesAnalyticsAndUnity() throws Exception {
        init(activity, publicKey());
        buy(activity, keys, "gems_small");
        activity.ConsumeProduct("gems_small");
        List<String> logged = new ArrayList<>();
        for (Bundle log : purchaseLogs()) {
            logged.add(log.toString());
        }
        // A buy followed by a consume writes more than five logs, and each log's Bundle text must
        // also reach Unity as sendServerLog, in the same order.
        assertTrue(logged.size() > 5);
        assertEquals(logged, sent("IAP", "sendServerLog"));
    }

    @Test
    public void callsWhileBillingIsNotReadyConnectAgain() {
        init(activity, publicKey());
        // After destroy, billing is disconnected, so the next call finds it not ready.
        controller.pause().stop().destroy();
        UnityPlayer.messages.clear();
        FirebaseAnalytics.getInstance(null).events.clear();

        activity.QueryInventoryAsync("gems_small");
        // The first log records bill_valid 0, the connection is made again and reported as true,
        // yet that query sends no product details.
        assertEquals("0", purchaseLogs().get(0).getString("bill_valid"));
        assertEquals(List.of("true"), sent("IAP", "onBillingServiceState"));
        assertTrue(sent("IAP", "onProductDetail").isEmpty());
    }

    /**
     * Bundles of the iap_purchase_info events, in logging order; every other event name is
     * skipped.
     */
    private static List<Bundle> purchaseLogs() {
        List<Bundle> logs = new ArrayList<>();
        for (Pair<String, Bundle> event : FirebaseAnalytics.getInstance(null).events) {
            if (event.first.equals("iap_purchase_info")) {
                logs.add(event.second);
            }
        }
        return logs;
    }
}
