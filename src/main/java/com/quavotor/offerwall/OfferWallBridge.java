/*
 * Connects the Tapjoy SDK on Unity's current activity, loads one offer wall placement, and relays
 * placement events to Unity as messages sent to a game object named OfferWallEvents. Unity code
 * calls init first. If Tapjoy is already connected, init calls initOfferWallPlacement directly;
 * otherwise the connect-success callback calls it. initOfferWallPlacement creates and requests the
 * placement and stores it in offerWallPlacement, and isOfferWallAvailable and showOfferWall both
 * depend on that field being set. Each dismissal of the wall spends the whole currency balance,
 * reports the difference as a reward event, and requests fresh content so the wall can be shown
 * again.
 */
package com.quavotor.offerwall;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSpendCurrencyListener;
import com.tapjoy.Tapjoy;
import com.unity3d.player.UnityPlayer;

import java.util.Hashtable;

public class OfferWallBridge {
    /**
     * Single instance created eagerly; the constructor is private, so getInstance is the only way
     * to reach it.
     */
    private static final OfferWallBridge mInstance = new OfferWallBridge();
    public static synchronized OfferWallBridge getInstance() {
        return mInstance;
    }

    private static final String TAG = "OfferWallBridge";

    private OfferWallBridge(){

    }

    /**
     * Returns whatever activity Unity currently publishes; sendUnityEvent checks this same field
     * for null before sending.
     */
    public Activity getUnityActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * Sends the event name as the Unity method to call. A null or empty payload becomes an empty
     * string, and any exception is printed rather than thrown, so the SDK callbacks that call this
     * are not interrupted.
     */
    private void sendUnityEvent(String eventName, String eventData){
        try{
            if(UnityPlayer.currentActivity == null){
                return;
            }


            UnityPlayer.UnitySendMessage(
                    "OfferWallEvents",
                    eventName, TextUtils.isEmpty(eventData) ? "" : eventData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both paths end in initOfferWallPlacement. If Tapjoy already reports a connection, it runs at
     * once and the key is ignored; otherwise it runs after an asynchronous connect. An empty key
     * on the unconnected path returns without connecting, so no placement is created and
     * showOfferWall only logs a warning.
     */
    public void init(String offerWallTapjoyCode, boolean enableLogging){
        if(Tapjoy.isConnected()){
            Log.d(TAG, "init: Tapjoy.isConnected is true");
            initOfferWallPlacement();
        }else{
            if(TextUtils.isEmpty(offerWallTapjoyCode)){
                Log.d(TAG, "init appKey is empty");
                return;
            }
            Log.d(TAG, "init: Tapjoy.isConnected is false");
            Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
            // The logging flag is passed to Tapjoy as the string true or false, not as a boolean.
            connectFlags.put("TJC_OPTION_ENABLE_LOGGING", enableLogging ? "true" : "false");

            Tapjoy.connect(getUnityActivity(), offerWallTapjoyCode, connectFlags, new TJConnectListener() {
                @Override
                public void onConnectSuccess() {
                    Log.d(TAG, "onConnectSuccess");
                    // Successfully connected
                    Tapjoy.setActivity(getUnityActivity());
                    // Runs inside the connect callback, so on this path the placement is built
                    // against a connected SDK with its activity already set.
                    initOfferWallPlacement();
                }
                @Override
                public void onConnectFailure() {
                    // Failure only logs. No event reaches Unity and offerWallPlacement keeps its
                    // value, so calling init again retries the connection.
                    Log.d(TAG, "onConnectFailure");
                    // Failed to connect
                }
            });
        }
    }

    /**
     * Assigned on every initOfferWallPlacement call; null until the first call.
     */
    private TJPlacement offerWallPlacement;
    private void initOfferWallPlacement() {
        Log.d(TAG, "initOfferWallPlacement: ");
        String offerWallId = "Offerwall";
        // Request and content lifecycle callbacks are forwarded to Unity with the placement name
        // as the payload; the purchase, reward and click callbacks are only logged.
        offerWallPlacement = Tapjoy.getPlacement(offerWallId, new TJPlacementListener() {
            @Override
            public void onRequestSuccess(TJPlacement tjPlacement) {
                Log.d(TAG, "initOfferWallPlacement onRequestSuccess: " + tjPlacement.getName() + " " + tjPlacement.isContentAvailable());
                sendUnityEvent("onOfferWallPlacementRequestSuccess", tjPlacement.getName());
            }

            @Override
            public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
                Log.d(TAG, "initOfferWallPlacement onRequestFailure: " + tjPlacement.getName() + " " + tjError.message);
                sendUnityEvent("onOfferWallPlacementRequestFailure", tjPlacement.getName());
            }

            @Override
            public void onContentReady(TJPlacement tjPlacement) {
                Log.d(TAG, "initOfferWallPlacement onContentReady: " + tjPlacement.getName());
                sendUnityEvent("onOfferWallContentReady", tjPlacement.getName());
            }

            @Override
            public void onContentShow(TJPlacement tjPlacement) {
                Log.d(TAG, "initOfferWallPlacement onContentShow: " + tjPlacement.getName());
                sendUnityEvent("onOfferWallContentShow", tjPlacement.getName());
            }

            @Override
            public void onContentDismiss(TJPlacement tjPlacement) {
                Log.d(TAG, "initOfferWallPlacement onContentDismiss: " + tjPlacement.getName());
                sendUnityEvent("onOfferWallContentDismiss", tjPlacement.getName());

                // After each dismissal, the full balance is fetched and, if positive, spent in one
                // call; Unity learns of the reward only through this callback chain.
                Tapjoy.getCurrencyBalance(new TJGetCurrencyBalanceListener() {
                    @Override
                    public void onGetCurrencyBalanceResponse(String currencyName, final int balance) {

                        Log.d(TAG, "onGetCurrencyBalanceResponse: " + currencyName + " " + balance);

                        if(balance > 0){
                            Tapjoy.spendCurrency(balance, new TJSpendCurrencyListener() {
                                @Override
                                public void onSpendCurrencyResponse(String s, final int spentTotal) {
                                    Log.d(TAG, "onSpendCurrencyResponse: " + s + " " + spentTotal);

                                    // Reward is the requested amount minus the total the response
                                    // reports. For example, balance 50 and spentTotal 0 gives
                                    // reward 50, while equal values give 0 and send no event.
                                    int reward = balance - spentTotal;
                                    if(reward > 0){
                                        sendUnityEvent("onOfferWallReward", "" + reward);
                                    }
                                }

                                @Override
                                public void onSpendCurrencyResponseFailure(String error) {
                                    Log.d(TAG, "onSpendCurrencyResponseFailure: " + error);
                                }
                            });
                        }
                    }

                    @Override
                    public void onGetCurrencyBalanceResponseFailure(String error) {
                        Log.d(TAG, "onGetCurrencyBalanceResponseFailure: " + error);
                    }
                });
                // Requests new content right after dismissal, before the asynchronous balance
                // calls finish, so a later showOfferWall has content to display.
                offerWallPlacement.requestContent();
            }

            @Override
            public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {
                Log.d(TAG, "initOfferWallPlacement onPurchaseRequest: " + tjPlacement.getName());
            }

            @Override
            public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {
                Log.d(TAG, "initOfferWallPlacement onRewardRequest: " + tjPlacement.getName() + " " + s + " " + i);
            }

            @Override
            public void onClick(TJPlacement tjPlacement) {
                Log.d(TAG, "initOfferWallPlacement onClick: " + tjPlacement.getName());
            }
        });

        // First content request; results arrive through onRequestSuccess or onRequestFailure and
        // then onContentReady.
        offerWallPlacement.requestContent();
    }

    /**
     * Returns false until a placement exists, then defers to the SDK's content-available flag,
     * which the content requests refresh.
     */
    public boolean isOfferWallAvailable(){
        if(offerWallPlacement == null){
            Log.w(TAG, "isOfferWallAvailable: offerWallPlacement is null");
            return false;
        }

        return offerWallPlacement.isContentAvailable();
    }

    /**
     * Without a placement this logs a warning and returns, so callers check isOfferWallAvailable
     * first.
     */
    public void showOfferWall(){
        if(offerWallPlacement == null){
            Log.w(TAG, "showOfferWall: offerWallPlacement is null" );
            return;
        }
        Log.d(TAG, "showOfferWall: ");
        offerWallPlacement.showContent();
    }
}
