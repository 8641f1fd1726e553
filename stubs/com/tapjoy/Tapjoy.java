package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Hashtable;

/**
 * Stand-in for the Tapjoy offer wall SDK (an ad service, not here). Connecting needs a non-empty
 * key; the virtual currency balance starts at 0 and grows only through creditCurrency, which plays
 * an offer the user completed on the wall.
 */
public class Tapjoy {
    static final String CURRENCY_NAME = "Coins";
    private static boolean connected;
    private static int balance;

    public static synchronized boolean isConnected() {
        return connected;
    }

    public static boolean connect(Context context, String sdkKey, Hashtable<String, ?> flags, TJConnectListener listener) {
        synchronized (Tapjoy.class) {
            connected = !TextUtils.isEmpty(sdkKey);
        }
        Log.d("Tapjoy", "connect " + flags + ": " + connected);
        if (connected) {
            listener.onConnectSuccess();
        } else {
            listener.onConnectFailure();
        }
        return connected;
    }

    public static void setActivity(Activity activity) {
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    /** Credits currency, as a completed offer on the wall would. */
    public static synchronized void creditCurrency(int amount) {
        balance += amount;
    }

    public static void getCurrencyBalance(TJGetCurrencyBalanceListener listener) {
        int current;
        synchronized (Tapjoy.class) {
            current = balance;
        }
        if (isConnected()) {
            listener.onGetCurrencyBalanceResponse(CURRENCY_NAME, current);
        } else {
            listener.onGetCurrencyBalanceResponseFailure("Tapjoy is not connected");
        }
    }

    /** Reports the balance left, or a failure when the amount is over the balance. */
    public static void spendCurrency(int amount, TJSpendCurrencyListener listener) {
        int left;
        synchronized (Tapjoy.class) {
            left = balance - amount;
            if (left >= 0) {
                balance = left;
            }
        }
        if (left >= 0) {
            listener.onSpendCurrencyResponse(CURRENCY_NAME, left);
        } else {
            listener.onSpendCurrencyResponseFailure("Balance too low");
        }
    }
}
