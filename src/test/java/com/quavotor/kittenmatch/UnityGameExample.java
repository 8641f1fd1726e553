/*
 * Runs one scripted session in the order a game would call the Java side: billing setup, a query,
 * a purchase and a consume, then analytics events, local notifications, the offer wall and device
 * information. After each step, call prints the step and any returned value, then every message
 * queued for Unity since the last step. It then empties the queue, so each message is printed
 * once. Nothing is asserted; the printed output is the result.
 */
package com.quavotor.kittenmatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.quavotor.notification.NotificationController;
import com.quavotor.offerwall.OfferWallBridge;
import com.tapjoy.Tapjoy;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.security.KeyPairGenerator;

import quavotor.com.androidplugins.AppUtils;

/**
 * The start example: plays the Unity game's part against the real classes and prints each message
 * Unity receives and each value returned. Run with: mvn -q test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    private static void call(String what, Object returned) {
        System.out.println("> " + what + (returned == null ? "" : " returned " + returned));
        // Printing and clearing both happen under the list's lock, so a writer that also locks the
        // list cannot add a message between the print and the clear.
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) {
                System.out.println("  Unity " + m[0] + "." + m[1] + ": " + m[2]);
            }
            UnityPlayer.messages.clear();
        }
    }

    private static void idle() {
        // Runs the tasks waiting on the main looper, such as work posted by
        // NotificationController.Create.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playTheGame() throws Exception {
        SDKActivity activity = GameStartTest.launch().get();
        call("Android launched SDKActivity", null);

        BillingClient.addProduct("gems_small", "Small gem pack", "100 gems", 990000, "USD");
        BillingClient.addProduct("gems_large", "Large gem pack", "1200 gems", 9990000, "USD");
        // The key pair is new and no purchase is approved before PurchaseProduct, so the purchase
        // reports a failure and the consume that follows finds nothing owned.
        String publicKey = Base64.encodeToString(
                KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        activity.Init("{\"RecvObjectName\":\"IAPManager\",\"PublicKey\":\"" + publicKey + "\",\"Debug\":false}");
        call("Init", null);
        activity.QueryInventoryAsync("gems_small&gems_large");
        call("QueryInventoryAsync(gems_small&gems_large)", null);
        activity.PurchaseProduct("gems_small", "player-42");
        call("PurchaseProduct(gems_small)", null);
        activity.ConsumeProduct("gems_small");
        call("ConsumeProduct(gems_small)", null);

        activity.LogFirebaseEvent("level_start");
        activity.LogFirebaseEventParams("level_end", "{\"value\":3,\"level\":\"12\"}");
        // The phrase is 26 characters, so 6 copies make 156, which splits into a 100-character
        // log0 and a 56-character log1.
        activity.LogFirebaseEventGameLog("main", "kitten matched three fish ".repeat(6));
        call("LogFirebaseEvent, LogFirebaseEventParams, LogFirebaseEventGameLog", null);

        NotificationController notifications = NotificationController.Create(activity);
        // Idling lets the work Create posted finish before GetToken is called.
        idle();
        call("NotificationController.Create, GetToken", notifications.GetToken());
        // AddNotification takes dates in seconds since the epoch.
        long now = System.currentTimeMillis() / 1000;
        // Both dates are one second in the past, so both are due when the alarm fires; the first
        // is one-shot and the second repeats every 3600 seconds.
        notifications.AddNotification(1, "rewards", "Free gems", "Your daily gems are ready", "ic_small", "ic_large",
                now - 1, 0, true, true);
        notifications.AddNotification(2, "lives", "Lives refilled", "Come back and play", "ic_small", "ic_large",
                now - 1, 3600, false, true);
        // Pausing with true puts the app in the background and schedules the alarm, and due
        // entries are shown only in the background.
        notifications.NotificationAppPause(true);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Sends the alarm's PendingIntent at once instead of waiting for its trigger time.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        idle();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        call("AddNotification x2, NotificationAppPause(true), alarm fired: notifications shown",
                shadowOf(manager).getAllNotifications().size());

        OfferWallBridge offerWall = OfferWallBridge.getInstance();
        offerWall.init("example-sdk-key", true);
        call("OfferWallBridge.init", null);
        call("isOfferWallAvailable", offerWall.isOfferWallAvailable());
        // Credits 25 before the wall is shown, so the show step has earned currency to report.
        Tapjoy.creditCurrency(25);
        offerWall.showOfferWall();
        call("showOfferWall (the player earned 25 coins on the wall)", null);

        // Data-directory stats of 262144 blocks in total, 131072 free and 65536 available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 262144, 131072, 65536); // the device's storage
        AppUtils utils = AppUtils.getInstance();
        utils.init();
        call("AppUtils.GetInternalAvailableSize", utils.GetInternalAvailableSize());
        // Newlines are replaced so the heap report prints on the same line as its step.
        call("AppUtils.GetMaxHeapMemoryInfo", utils.GetMaxHeapMemoryInfo().replace('\n', ' '));
    }
}
