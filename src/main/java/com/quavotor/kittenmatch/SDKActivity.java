/*
 * Connects a Unity game to Play Billing and Firebase from the game's main activity. Unity calls
 * Init with JSON arguments, which builds and connects the BillingClient. QueryInventoryAsync then
 * loads product details into mSkuMap, sends each one to Unity and queries owned purchases.
 * PurchaseProduct launches the billing flow for a loaded product, and ConsumeProduct consumes a
 * purchase held in mPurchaseMap. Results come back asynchronously through listeners that fill or
 * drain those two maps and send JSON to the Unity object named in Init. Most steps also log a
 * Firebase purchase event that is echoed to Unity; other methods set Crashlytics keys, log
 * analytics events and time the activity lifecycle.
 */
package com.quavotor.kittenmatch;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接入MinionSDK,游戏必须继承该类
 * 
 */

public class SDKActivity extends UnityPlayerActivity implements PurchasesUpdatedListener {
	/**
	 * L Tag
	 */
	final static String TAG = "MinionGoogle";

	/**
	 * (BUY method)
	 */
	final static String U3D_BUY_METHOD = "onPurchase";

	/**
	 * (CONSUM method)
	 */
	final static String U3D_CONSUME_METHOD = "onConsume";

	/**
	 * Product details loaded
	 */
	final static String U3D_PRODUCT_DETAILS_METHOD = "onProductDetail";

	/**
	 * iap server service state
	 */
	final static String U3D_BILLING_SERVICE_STATE = "onBillingServiceState";

	/**
	 * sever log
	 */
	final static String U3D_SEND_SERVERLOG_METHOD = "sendServerLog";


	/**
	 * (arbitrary request code for the purchase flow)
	 */
	final static int RC_REQUEST = 10000;

	/**
	 * Firebase purchase log
	 */
	final static String PURCHASE_LOG_EVENT_NAME = "iap_purchase_info";

	/**
	 * Firebase Remote Config WILL PAY
	 */
	final static String REMOTE_CONFIG_WILL_PAY = "will_pay";

	/**
	 * Event names logged after a successful remote config fetch: the first on every such fetch,
	 * the second only when will_pay is true.
	 */
	final static String REMOTE_CONFIG_WILL_PAY_DATA_CHECK = "data_check";
	final static String REMOTE_CONFIG_WILL_PAY_PREDICT_PURCHASE = "km_prediction_Purchase";

	/**
	 * Result flag and text shared by every purchase and consume path; each path assigns both just
	 * before it sends a purchase message.
	 */
	private boolean mOperatorSuccess;// iap operator result
	private String mOperatorDesc;// iap operator desc

	/**
	 * Name of the Unity object that receives the messages.
	 */
	String mUnityRecvObjectName = "";

	/**
	 * Base64 encoded public key from the init arguments.
	 */
	String mBase64EncodedPublicKey = "";

	/**
	 * Whole parsed Init argument object; only three of its keys are read here.
	 */
	JSONObject mUnityJsonArgs;

	/**
	 * specify the game to use different environment
	 */
	boolean mDebug = true;

	/**
	 * A single toast reused across ShowToast calls, so a new message replaces the text of the one
	 * showing.
	 */
	private Toast mToast;

	private FirebaseAnalytics mFirebaseAnalytics;
	private FirebaseRemoteConfig mFirebaseRemoteConfig;
	/**
	 * Start of the lifecycle timing window; each timing call measures from here and then moves it
	 * to the current time.
	 */
	private long mStartTime;

	/**
	 * listener for run permission
	 */
	private PermissionListener mPermissionListener;

	/**
	 * Product id to details. It is filled only by the details listener, on the first response for
	 * each id, and is never cleared. PurchaseProduct refuses any id that is missing here.
	 */
	private Map<String, ProductDetails> mSkuMap = new HashMap<String, ProductDetails>();
	// key: sku, value: Purchase
	private Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/**
	 * Built by SetupIAP. The billing methods call isReady on it, so Init must have completed first
	 * or those calls throw on a null client.
	 */
	private BillingClient mBillingClient;

	/**
	 * Last product id passed to PurchaseProduct; it is sent as productId in messages that carry no
	 * Purchase.
	 */
	private String mPurchaseSKU = "";

	/**
	 * Count of non-empty ids in the latest details request, compared with mSkuMap's size when the
	 * response arrives.
	 */
	private int mExpectedCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Timing starts before super.onCreate, so the first lifecycle log includes the Unity
		// player's own startup.
		mStartTime = System.currentTimeMillis();
		Log.d(TAG, "Android 创建(onCreate)：" + mStartTime);
		super.onCreate(savedInstanceState);

		// Firebase setup failures are only printed, so the activity still starts.
		// mFirebaseAnalytics may then stay null, which LogPurchaseInfo checks for.
		try {
			// Obtain the FirebaseAnalytics instance.
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
			mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
			// With a 3600 second minimum fetch interval, fetches made within an hour reuse cached
			// values instead of reaching the server.
			FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
					.setMinimumFetchIntervalInSeconds(3600)
					.build();
			mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
			fetchAndActiveRemoteConfig();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Logs the time since onCreate; onResume then logs the time since onStart, because each
		// call moves mStartTime.
		UpdateConsumeTime(" Android 可见(onStart): ");
	}

	@Override
	protected void onResume() {
		super.onResume();
		UpdateConsumeTime(" Android 获得焦点(onResume): ");
	}

	// We're being destroyed. It's important to dispose of the helper here!
	@Override
	public void onDestroy() {
		Log.d(TAG, "Destroying helper.");
		// endConnection runs only on a connected client; a client that never connected, or is
		// still connecting, is left alone.
		if (mBillingClient != null && mBillingClient.isReady()) {
			mBillingClient.endConnection();
		}

		// An on_destroy purchase-log event is sent, and LogPurchaseInfo also forwards it to Unity,
		// before super.onDestroy runs.
		Bundle bundle = new Bundle();
		bundle.putString("on_destroy", "1");
		LogPurchaseInfo(bundle);

		super.onDestroy();
	}

	/**
	 * Retrieve the request operation after the results of the call back
	 * interface.
	 */
	public interface PermissionListener {
		/**
		 * Called once for each granted permission, with that permission's name.
		 */
		void granted(String permission);

		/**
		 * Called at most once per result, with every denied permission joined by a trailing '&';
		 * for example, A and B denied give "A&B&".
		 */
		void denied(String deniedPermissions);
	}

	/**
	 * Only one listener is kept: a later call replaces the earlier one, and passing null turns the
	 * callbacks off.
	 */
	public void SetPermissionListener(PermissionListener listener) {
		Log.d("Unity", "SetPermissionListener.");
		mPermissionListener = listener;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		try {
			// Null or empty results produce no callbacks at all.
			if (grantResults != null && grantResults.length > 0) {
				List<String> deniedList = new ArrayList<>();
				// Grants are reported one at a time as they are found, while denials are collected
				// and reported together afterwards.
				for (int i = 0; i < grantResults.length; ++i) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						if (null != mPermissionListener) {
							mPermissionListener.granted(permissions[i]);
						}
					} else {
						deniedList.add(permissions[i]);
					}
				}
				if (!deniedList.isEmpty()) {
					String deniedPermissions = "";
					for (String denied : deniedList) {
						deniedPermissions += denied;
						deniedPermissions += "&";
					}
					if (null != mPermissionListener) {
						mPermissionListener.denied(deniedPermissions);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restarts the timing window without logging, so the next UpdateConsumeTime measures from this
	 * call.
	 */
	public void ResetConsumeTime() {
		mStartTime = System.currentTimeMillis();
	}

	public long UpdateConsumeTime() {
		return _UpdateConsumeTime("当前");
	}

	public long UpdateConsumeTime(String tag) {
		return _UpdateConsumeTime(tag);
	}

	/**
	 * Returns the milliseconds since the previous timing call and makes now the new start; for
	 * example, calls at 1000 and 1250 ms log and return 250.
	 */
	private long _UpdateConsumeTime(String tag) {
		long now = System.currentTimeMillis();
		long consume = now - mStartTime;
		mStartTime = now;
		Log.d(TAG, tag + " => 耗时：" + consume + " 毫秒");
		return consume;
	}

	/**
	 * Initialize the Minion iap.//初始化SDK
	 */
	public void Init(String args) {
		Log.d(TAG, "初始化SDK-> 接收到参数" + args);
		// All three keys are required. If one is missing or of the wrong type, parsing stops and
		// SetupIAP is never called, although fields read before the failing key keep their new
		// values.
		try {
			mUnityJsonArgs = new JSONObject(args);
			mUnityRecvObjectName = mUnityJsonArgs.getString("RecvObjectName");
			mBase64EncodedPublicKey = mUnityJsonArgs.getString("PublicKey");
			mDebug = mUnityJsonArgs.getBoolean("Debug");
		} catch (JSONException e) {
			Log.e(TAG, "解析json参数出错");
			e.printStackTrace();
			return;
		}

		// Billing is set up only after the receiver name is known, so the connection result
		// reaches the right Unity object.
		SetupIAP();
	}

	public void SetUserIdentifier(String userName) {
		Log.d(TAG, "SetUserIdentifier: " + userName);
		try {
			// Crashlytics failures are logged and never rethrown, so the call from Unity returns
			// normally.
			FirebaseCrashlytics.getInstance().setUserId(userName);
		} catch (Exception e) {
			Log.e(TAG, "exception: " + e.toString());
		}
	}

	public void SetUserInfo(String userInfoJson) {
		Log.d(TAG, "SetUserInfo: " + userInfoJson);
		try {
			JSONObject object = new JSONObject(userInfoJson);
			// Every key becomes a Crashlytics custom key. A non-string value makes the cast throw,
			// so keys reached after it are skipped because the loop ends in the catch.
			Iterator<String> iterator = object.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				String value = (String) object.get(key);
				FirebaseCrashlytics.getInstance().setCustomKey(key, value);
				Log.d(TAG, "Crash Key: " + key);
				Log.d(TAG, "Crash Value: " + value);
			}
		} catch (Exception e) {
			Log.e(TAG, "exception: " + e.toString());
		}
	}

	public void LogFirebaseEvent(String eventName) {
		try {
			Bundle bundle = new Bundle();
			// An empty bundle is logged, so the event carries no parameters; a null analytics
			// instance ends in the catch.
			mFirebaseAnalytics.logEvent(eventName, bundle);
		} catch (Exception e) {
			Log.e(TAG, "exception: " + e.toString());
		}
	}

	public void fetchAndActiveRemoteConfig() {
		// Null only when Firebase setup failed in onCreate.
		if (mFirebaseRemoteConfig == null) {
			Log.e(TAG, "fetchAndActiveRemoteConfig: config is null");
			return;
		}
		Log.d(TAG, "fetchAndActiveRemoteConfig");
		mFirebaseRemoteConfig.fetchAndActivate()
				.addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
					@Override
					public void onComplete(Task<Boolean> task) {
						Log.d(TAG, "onComplete: " + task.isSuccessful());
						if (task.isSuccessful()) {
							try {
								// will_pay is read from the just-activated values; a failed fetch
								// logs neither event.
								boolean willPay = mFirebaseRemoteConfig.getBoolean(REMOTE_CONFIG_WILL_PAY);
								Log.d(TAG, "onComplete: will_pay = " + willPay);
								LogFirebaseEvent(REMOTE_CONFIG_WILL_PAY_DATA_CHECK);
								if (willPay) {
									LogFirebaseEvent(REMOTE_CONFIG_WILL_PAY_PREDICT_PURCHASE);
								}
								Log.d(TAG, "onComplete: mis = " + mFirebaseRemoteConfig.getBoolean("WILL_PAY_MIS"));
							} catch (Exception e) {
								Log.e(TAG, "onComplete: " + e.toString());
							}
						}
					}
				});
	}

	public void LogFirebaseEventParams(String eventName, String paramsJson) {
		try {
			Bundle bundle = new Bundle();
			JSONObject object = new JSONObject(paramsJson);
			Iterator<String> iterator = object.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				// Only the key named value becomes a double, parsed from its text, so both 4.99
				// and "4.99" give 4.99. Every other value must be a JSON string, or the cast
				// throws and no event is logged.
				if (key.equals("value")) {
					double value = Double.parseDouble(object.get(key).toString());
					bundle.putDouble(key, value);
				} else {
					String value = (String) object.get(key);
					bundle.putString(key, value);
				}
			}
			mFirebaseAnalytics.logEvent(eventName, bundle);
		} catch (Exception e) {
			Log.e(TAG, "exception: " + e.toString());
		}
	}

	/**
	 * splice game log，maximum text length is 100
	 */
	public void LogFirebaseEventGameLog(String event, String gameLog) {
		try {
			// Splits the log into 100-character parameters log0, log1 and so on; for example, 250
			// characters give ceil(2.5) = 3 parameters covering 0-100, 100-200 and 200-250. An
			// empty log gives none, so only branch is sent.
			int maxLength = 100;
			int totalLength = gameLog.length();
			int messageCount = (int) Math.ceil((double) totalLength / maxLength);
			Bundle bundle = new Bundle();
			bundle.putString("branch", event);
			for (int i = 0; i < messageCount; i++) {
				String paramName = "log" + i;
				int start = i * maxLength;
				int end = Math.min((i + 1) * maxLength, totalLength);
				String segment = gameLog.substring(start, end);
				bundle.putString(paramName, segment);
			}
			mFirebaseAnalytics.logEvent("game_log_event", bundle);
		} catch (Exception e) {
			Log.e(TAG, "exception: " + e.toString());
		}
	}

	/**
	 * Log Firebase event
	 */
	private void LogPurchaseInfo(Bundle bundle){
		// Without an analytics instance, nothing is logged and nothing is forwarded to Unity
		// either.
		if (mFirebaseAnalytics != null){
			try{
				mFirebaseAnalytics.logEvent(PURCHASE_LOG_EVENT_NAME, bundle);
				if (bundle != null){
					// The bundle's toString form is what Unity receives through sendServerLog, so
					// every purchase-log event also reaches the game.
					String data = bundle.toString();
					Log.d(PURCHASE_LOG_EVENT_NAME, bundle.toString());
					// send to unity
					AndroidToUnity(U3D_SEND_SERVERLOG_METHOD,data);
				}
			}catch (Exception e){
				Log.e(TAG, "LogPurchaseInfo: " + e.getMessage());
			}
		}
	}

	/**
	 * purcahse product
	 * @param productId Product id
	 * @param payload Unique KEY
	 */
	public void PurchaseProduct(String productId, String payload) {
		// payload must be non-null, since its length is read here before anything else.
		Log.d(TAG, "PurchaseProduct: payload: " + payload + "  length: " + payload.length());
		Bundle bundle = new Bundle();
		bundle.putString("product_id", productId);

		// check bill is ready;.
		if (!mBillingClient.isReady()) {
			// When billing is not connected, the purchase is dropped after a reconnect starts.
			// Unity gets no purchase message and has to try again after onBillingServiceState
			// reports true.
			if (mDebug) {
				complain("支付不可用，不能购买商品." + productId);
			} else {
				Log.e(TAG, "支付不可用，不能购买库存." + productId);
			}
			bundle.putString("bill_invalid", "1");
			LogPurchaseInfo(bundle);
			// reactive iap
			ConnectionBillingClient();
			return;
		}

		// Only products already loaded by QueryInventoryAsync can be bought; an unknown id is
		// logged and the method returns without telling Unity.
		ProductDetails skuDetails = mSkuMap.get(productId);
		if(skuDetails == null) {
			bundle.putString("bill_sku_details", "sku_details is null");
			LogPurchaseInfo(bundle);
			return;
		}

		// Recorded before the launch, so a later purchase message without a Purchase still names
		// this product.
		mPurchaseSKU = productId;
		Log.d(TAG, "启动购买流程 购买SKU: " + productId);
		try {
			// Log Firebase Purchase Presend
			bundle.putString("purchase_product_begin", "1");
			LogPurchaseInfo(bundle);

			List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
			productDetailsParamsList.add(
					BillingFlowParams.ProductDetailsParams.newBuilder()
							.setProductDetails(skuDetails)
							.build()
			);

			BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
					.setProductDetailsParamsList(productDetailsParamsList)
					.setIsOfferPersonalized(true)
					.setObfuscatedAccountId(payload)
					.build();
			// Launch the billing flow
			BillingResult billingResult = mBillingClient.launchBillingFlow(this, billingFlowParams);
			// Only the immediate launch status is logged here; no message goes to Unity from this
			// point.
			Log.d(TAG, "launchBillingFlow: BillingResponse " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
		} catch (Exception e) {
			// Any exception while building or launching shows a dialog in debug mode and is logged
			// as purchase_product_err, but Unity receives no purchase message.
			if (mDebug) {
				complain("Error launching purchase flow. Another async operation in progress.");
			} else {
				Log.e(TAG, "Error launching purchase flow. Another async operation in progress.");
			}
			bundle.putString("purchase_product_err", e.getMessage());
			LogPurchaseInfo(bundle);
		}
	}

	/**
	 * 消耗商品
	 * 
	 * @param purchaseProductId
	 */

	public void ConsumeProduct(String purchaseProductId) {
		Bundle bundle = new Bundle();
		bundle.putString("ConsumeProduct", purchaseProductId);

		// Same disconnected handling as PurchaseProduct: start a reconnect, log it and return with
		// no consume message to Unity.
		boolean bValid = mBillingClient.isReady();
		if (!bValid) {
			if (mDebug) {
				complain("支付不可用，不能消耗商品." + purchaseProductId);
			} else {
				Log.e(TAG, "支付不可用，不能查询库存." + purchaseProductId);
			}
			bundle.putString("bill_invalid", "1");
			LogPurchaseInfo(bundle);
			// reactive iap
			ConnectionBillingClient();
			return;
		}

		Purchase purchaseInfo = null;
		try {
			// Only purchases stored by onPurchasesUpdated or queryPurchases can be consumed, and
			// they are looked up by product id, not by token.
			purchaseInfo = mPurchaseMap.get(purchaseProductId);

			bundle.putString("purchase_is_nil", purchaseInfo == null ? "1" : "0");
			LogPurchaseInfo(bundle);

			if (purchaseInfo != null) {
				// send consume info, this must be;
				ProductDetails skuDetails = mSkuMap.get(purchaseProductId);
				if(skuDetails != null) {
					JSONObject jsonData = new JSONObject();
					jsonData.put("productId", skuDetails.getProductId());
					jsonData.put("type", skuDetails.getProductType());
					jsonData.put("price", skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
					jsonData.put("price_amount_micros", String.valueOf(skuDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros()));
					jsonData.put("price_currency_code", skuDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
					jsonData.put("title", skuDetails.getTitle());
					jsonData.put("description", skuDetails.getDescription());
					SendProductInfo(1, jsonData.toString());
				} else {
					if(mDebug) {
						alert("acquire product details fail ");
					}else {
						Log.d(TAG, "acquire product details fail ");
					}
				}

				Log.d(TAG, "通知Play Store消耗物品");
				ConsumeParams consumeParams = 
						ConsumeParams.newBuilder()
								.setPurchaseToken(purchaseInfo.getPurchaseToken())
								.build();
				// Consumption completes in mConsumeResponseListener, which finds the purchase
				// again by its token.
				mBillingClient.consumeAsync(consumeParams, mConsumeResponseListener);
			} else {
				// purchaseInfo is null here, so Unity gets a failed onConsume message that carries
				// only the package name and the last SKU passed to PurchaseProduct.
				Log.e(TAG, "消耗物品ID不再已购买库存中");
				mOperatorSuccess = false;
				mOperatorDesc = "consume product id are not in inventory ";
				SendPaymentInfo(purchaseInfo, U3D_CONSUME_METHOD);
			}
		} catch (Exception e) {
			// Unity gets a failed onConsume message, with the purchase's data when it had already
			// been found.
			mOperatorSuccess = false;
			mOperatorDesc = "Error consuming product. Another async operation in progress";
			if (mDebug) {
				complain("Error consuming product. Another async operation in progress.");
			} else {
				Log.e(TAG, "Error consuming product. Another async operation in progress.");
			}
			bundle.putString("err", e.getMessage());
			LogPurchaseInfo(bundle);
			SendPaymentInfo(purchaseInfo, U3D_CONSUME_METHOD);
		}
	}

	/**
	 * 查询已购买商品信息
	 * 
	 * @param itemSkuList
	 */
	public void QueryInventoryAsync(String itemSkuList) {
		Log.d(TAG, "异步查询已购买商品。");
		Bundle bundle = new Bundle();
		bundle.putString("tag", "QueryInventoryAsync");
		// Same disconnected handling as the other billing methods: start a reconnect and return
		// without querying.
		boolean bValid = mBillingClient.isReady();
		if (!bValid) {
			if (mDebug) {
				complain("支付不可用，不能异步查询库存.");
			} else {
				Log.e(TAG, "支付不可用，不能异步查询库存.");
			}
			bundle.putString("bill_valid", "0");
			LogPurchaseInfo(bundle);
			// reactive iap
			ConnectionBillingClient();
			return;
		}

		try {

			List<QueryProductDetailsParams.Product> skuDetailsList = null;
			int itemSkusCount = 0;
			// Ids are separated by '&' and empty entries are skipped, so "a&&b" requests two
			// products. An empty string leaves the list null, so no query is made and
			// item_skus_is_nil is logged as 1.
			if (!itemSkuList.isEmpty()) {
				String[] productIds = itemSkuList.split("&");
				skuDetailsList = new ArrayList<>();
				itemSkusCount = 0;
				for (String productId : productIds) {
					if (!productId.isEmpty()) {
						skuDetailsList.add(
								QueryProductDetailsParams.Product.newBuilder()
										.setProductId(productId)
										.setProductType(BillingClient.ProductType.INAPP)
										.build()
						);
						itemSkusCount++;
					}
				}
			}

			bundle.putString("sdk_query_async", "1");
			bundle.putString("item_skus_is_nil", skuDetailsList == null ? "1" : "0");
			bundle.putString("item_skus_count", "" + itemSkusCount);
			LogPurchaseInfo(bundle);

			if (skuDetailsList != null) {
				QueryProductDetailsParams queryProductDetailsParams =
						QueryProductDetailsParams.newBuilder()
								.setProductList(skuDetailsList).build();
				// Set just before the request, so the listener compares against this request's
				// count.
				mExpectedCount = itemSkusCount;
				mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, mProductDetailsResponseListener);
			}

		} catch (Exception e) {
			bundle.putString("query_async_ret", "0");
			bundle.putString("err", e.getMessage());
			LogPurchaseInfo(bundle);
		}
	}

	/** Verifies the developer payload of a purchase. */
	private boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();
		return true;
	}

	/** Verifies the Google Play signature of a purchase with the public key from the init arguments. */
	private boolean verifyPurchase(Purchase p) {
		// A purchase is accepted only when its signature verifies against the key from Init. A
		// missing or empty key or signature rejects every purchase, so none reach mPurchaseMap or
		// Unity.
		String signature = p.getSignature();
		if (mBase64EncodedPublicKey == null || mBase64EncodedPublicKey.isEmpty()
				|| signature == null || signature.isEmpty()) {
			Log.e(TAG, "verifyPurchase: missing public key or signature");
			return false;
		}
		try {
			// The key is a Base64 X.509 RSA public key, and the signature is checked with
			// SHA1withRSA over the UTF-8 bytes of the purchase's original JSON. Any decoding or
			// key error counts as a failed check.
			byte[] keyBytes = Base64.decode(mBase64EncodedPublicKey, Base64.DEFAULT);
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(publicKey);
			verifier.update(p.getOriginalJson().getBytes("UTF-8"));
			boolean valid = verifier.verify(Base64.decode(signature, Base64.DEFAULT));
			if (!valid) {
				Log.e(TAG, "verifyPurchase: signature verification failed");
			}
			return valid;
		} catch (Exception e) {
			Log.e(TAG, "verifyPurchase: " + e.toString());
			return false;
		}
	}

	// Callback for when a purchase is finished
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
		int responseCode = billingResult.getResponseCode();
		String debugMessage = billingResult.getDebugMessage();
		Log.d(TAG, String.format("onPurchasesUpdated: %s %s", responseCode, debugMessage));

		Bundle bundle = new Bundle();
		bundle.putString("tag", "onPurchasesUpdated");
		bundle.putString("responseCode", "" + responseCode);
		bundle.putString("reason", debugMessage);
		LogPurchaseInfo(bundle);

		// Defaults to failure with the billing message, and only OK sets success, so a cancel or
		// an already-owned result reaches Unity as a failure.
		mOperatorSuccess = false;
		mOperatorDesc = debugMessage;

		switch (responseCode) {
			case BillingClient.BillingResponseCode.OK:
				mOperatorSuccess = true;
				break;
			case BillingClient.BillingResponseCode.USER_CANCELED:
				Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
				break;
			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
				Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
				break;
			case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
				Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
						"does not recognize the configuration. If you are just getting started, " +
						"make sure you have configured the application correctly in the " +
						"Google Play Console. The SKU product ID must match and the APK you " +
						"are using must be signed with release keys."
				);
				break;
		}

		// Each product of a purchased, verified purchase is stored and sent once; a product
		// already held is skipped until it is consumed. Pending or unverified purchases are
		// skipped silently, and if every one is skipped, Unity hears nothing.
		if(list!=null) {
			Log.d(TAG, "processPurchases: " + list.size() + " purchase(s)");

			for (Purchase purchase : list) {
				List<String> products = purchase.getProducts();
				for (String product : products) {
					if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && verifyPurchase(purchase)) {
						if (!mPurchaseMap.containsKey(product)) {
							mPurchaseMap.put(product, purchase);
							SendPaymentInfo(purchase, U3D_BUY_METHOD);

							// The same bundle is reused, so each logged event carries the response
							// fields plus the latest SKU.
							bundle.putString("SKU", product);
							LogPurchaseInfo(bundle);
						}
					}
				}
			}
		}else {
			// With no list, Unity still gets an onPurchase message built from mPurchaseSKU and the
			// flag set above; this is how cancellations and errors reach the game.
			Log.d(TAG, "processPurchases: with no purchases");
			SendPaymentInfo(null, U3D_BUY_METHOD);
		}
	}

	/**
	 * toast prompt
	 * 
	 * @param text
	 */
	public void ShowToast(final String text) {
		// The toast is created and shown through the main Looper, so this can be called from any
		// thread; text is final so the Runnable can capture it.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (null == mToast) {
					mToast = Toast.makeText(SDKActivity.this, text, Toast.LENGTH_SHORT);
				} else {
					mToast.setText(text);
				}
				mToast.show();
			}
		}); // run once;

	}

	public String GetNowTime() {
		Date now = new Date(System.currentTimeMillis());
		// A new formatter is built on each call, with a Chinese-locale pattern at second precision
		// in the device's time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.CHINESE);
		return format.format(now);
	}

	/**
	 * 支付初始化
	 */
	public void SetupIAP() {
		Bundle bundle = new Bundle();
		bundle.putString("tag", "create iap");
		try {
			LogPurchaseInfo(bundle);

			// The activity itself is the purchase listener, so every purchase result arrives in
			// onPurchasesUpdated.
			mBillingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
			ConnectionBillingClient();
		} catch (Exception e) {
			e.printStackTrace();
			bundle.putString("err", e.getMessage());
			LogPurchaseInfo(bundle);
		}
	}

	/**
	 * connection billing client
	 *  
	 */
	private void ConnectionBillingClient(){
		// avoid repeat click;
		if (mBillingClient.isReady()) {
			// An already connected client needs nothing, so the billing methods can call this
			// freely after a failed readiness check.
			return;
		}

		Bundle bundle = new Bundle();
		Log.d(TAG, "开始连接到google结算服务");
		bundle.putString("tag", "to setup iap");
		LogPurchaseInfo(bundle);

		try{
			// The connection result arrives in mBillingClientStateListener.
			mBillingClient.startConnection(mBillingClientStateListener);
		} catch (Exception e) {
			e.printStackTrace();
			bundle.putString("err", e.getMessage());
			LogPurchaseInfo(bundle);
		}
	}

	BillingClientStateListener mBillingClientStateListener = new BillingClientStateListener() {
		@Override
		public void onBillingSetupFinished(BillingResult billingResult) {
			int responseCode = billingResult.getResponseCode();
			String debugMessage = billingResult.getDebugMessage();
			Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
			Bundle bundle = new Bundle();
			// Unity is told only about success, as onBillingServiceState "true". A failed setup is
			// logged and, in debug mode, shown as a dialog, with no retry until a billing method
			// or a disconnect calls ConnectionBillingClient again.
			bundle.putString("setup_finished", responseCode == BillingClient.BillingResponseCode.OK ? "1" : "0");
			if (responseCode == BillingClient.BillingResponseCode.OK) {
				AndroidToUnity(U3D_BILLING_SERVICE_STATE, "true");
				bundle.putString("bill_server_service", "true");
				LogPurchaseInfo(bundle);
			}else {
				bundle.putString("responseCode", "" + responseCode);
				bundle.putString("reason", debugMessage);
				LogPurchaseInfo(bundle);
				if (mDebug) {
					complain("设置支付服务结果：status " + responseCode + " " + debugMessage);
				} else {
					Log.e(TAG, "设置支付服务结果：" + responseCode + " " + debugMessage);
				}
			}
		}

		@Override
		public void onBillingServiceDisconnected() {
			// Every disconnect triggers an immediate reconnect, with no delay or attempt limit.
			Log.d(TAG, "onBillingServiceDisconnected");
			Bundle bundle = new Bundle();
			bundle.putString("tag", "onBillingServiceDisconnected re setup iap");
			LogPurchaseInfo(bundle);

			// retry start connection.
			ConnectionBillingClient();
		}
	};

	ProductDetailsResponseListener mProductDetailsResponseListener = new ProductDetailsResponseListener() {
		@Override
		public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
			int responseCode = billingResult.getResponseCode();
			String debugMessage = billingResult.getDebugMessage();

			Bundle bundle = new Bundle();
			bundle.putString("query_skudetails_result", "1");
			bundle.putString("responseCode", "" + responseCode);
			bundle.putString("reason", debugMessage);
			LogPurchaseInfo(bundle);

			// Only OK stores details; every other code is only logged, at a level matching how
			// expected it is, and Unity is not told.
			switch (responseCode) {
				case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
				case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
				case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
				case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
				case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
				case BillingClient.BillingResponseCode.ERROR:
					Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
					break;
				case BillingClient.BillingResponseCode.USER_CANCELED:
					Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
					break;
					// These response codes are not expected.
				case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
				case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
				case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
				// default sits before the OK case, but Java matches cases by value, so OK still
				// reaches its own branch.
				default:
					Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
					break;
				case BillingClient.BillingResponseCode.OK:
					Log.d(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
					if (list == null) {
						Log.e(TAG, "onSkuDetailsResponse: " +
								", Found null SkuDetails. " +
								"Check to see if the SKUs you requested are correctly published " +
								"in the Google Play Console.");
					}else {
						for (ProductDetails skuDetails: list) {
							// The first details for each id are kept: a later query for the same
							// id neither replaces them nor sends them to Unity again.
							if (!mSkuMap.containsKey(skuDetails.getProductId())) {
								mSkuMap.put(skuDetails.getProductId(), skuDetails);
								try {
									JSONObject jsonData = new JSONObject();
									jsonData.put("productId", skuDetails.getProductId());
									jsonData.put("type", skuDetails.getProductType());
									// Price fields come from the one-time offer, since every
									// product requested here is of the in-app type.
									jsonData.put("price", skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
									jsonData.put("price_amount_micros", String.valueOf(skuDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros()));
									jsonData.put("price_currency_code", skuDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
									jsonData.put("title", skuDetails.getTitle());
									jsonData.put("description", skuDetails.getDescription());
									// send product info
									SendProductInfo(0, jsonData.toString());
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						// in app query purchases
						queryPurchases();

						// This counts all products loaded so far, not only this request; for
						// example, 3 loaded earlier plus 2 now gives 5, which is compared with
						// mExpectedCount 2.
						int expectedSkuDetailsCount = mSkuMap.size();

						if(expectedSkuDetailsCount == mExpectedCount) {
							Log.d(TAG, "onSkuDetailsResponse: Found " + expectedSkuDetailsCount + " SkuDetails");
						}else{
							Log.e(TAG, "onSkuDetailsResponse: " +
									"Expected " + mExpectedCount + ", Found " + expectedSkuDetailsCount + " SkuDetails. " +
									"Check to see if the SKUs you requested are correctly published " +
									"in the Google Play Console.");
						}

						bundle.putString("sku_details_count", "" + expectedSkuDetailsCount);
						LogPurchaseInfo(bundle);
					}
					break;
			}
		}
	};

	private void queryPurchases() {

		// The only caller is the details listener, so this runs right after a response that needed
		// a live connection.
		if(!mBillingClient.isReady()){
			Log.e(TAG, "queryPurchases: BillingClient is not ready");
			return;
		}
		Log.d(TAG, "queryPurchases:");

		Bundle bundle = new Bundle();
		bundle.putString("tag", "queryPurchases");
		LogPurchaseInfo(bundle);

		try {
			mBillingClient.queryPurchasesAsync(
					QueryPurchasesParams.newBuilder()
							.setProductType(BillingClient.ProductType.INAPP).build(),
					new PurchasesResponseListener() {
						@Override
						public void onQueryPurchasesResponse(BillingResult billingResult,
															 List<Purchase> list) {
							Bundle bundle = new Bundle();
							bundle.putString("tag", "queryPurchases");
							int responseCode = billingResult.getResponseCode();
							String debugMessage = billingResult.getDebugMessage();

							// On OK with a list, success is set before sending, so each restored
							// purchase reaches Unity as a successful onPurchase, just like a fresh
							// one.
							if (responseCode == BillingClient.BillingResponseCode.OK) {
								bundle.putString("query_purchases_ret", "1");

								if(list != null){
									Log.d(TAG, "用户已购买未消耗商品数量："+list.size());
									bundle.putString("query_purchases_count", "" + list.size());
									mOperatorSuccess = true;
									mOperatorDesc = "OK";
									for (Purchase purchase: list) {
										if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && verifyPurchase(purchase)) {
											List<String > products = purchase.getProducts();
											for (String product: products) {
												// Products already held, for example from
												// onPurchasesUpdated, are not sent twice.
												if (!mPurchaseMap.containsKey(product)) {
													Log.d(TAG, "已经购买信息："+ purchase);
													mPurchaseMap.put(product,purchase);
													SendPaymentInfo(purchase, U3D_BUY_METHOD);
												}
											}
										}
									}
								}else {
									bundle.putString("query_purchases_count", "0");
								}
							}else{
								bundle.putString("query_purchases_ret", "0");
								bundle.putString("responseCode", "" + responseCode);
								bundle.putString("err", debugMessage);
							}
							LogPurchaseInfo(bundle);
						}
					}
			);
		} catch (Exception e) {
			bundle.putString("query_purchases_ret", "0");
			bundle.putString("err", e.getMessage());
			LogPurchaseInfo(bundle);
		}
	}

	// Callback for when a consume is finished
	ConsumeResponseListener mConsumeResponseListener = new ConsumeResponseListener() {
		@Override
		public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
			int responseCode = billingResult.getResponseCode();
			String debugMessage = billingResult.getDebugMessage();
			Log.d(TAG, String.format("onConsumeResponse: %s %s %s", responseCode, debugMessage,purchaseToken));
			// Starts as failure; success is set only for an OK response.
			mOperatorSuccess = false;
			mOperatorDesc = debugMessage;
			Bundle bundle = new Bundle();
			bundle.putString("responseCode", "" + responseCode);
			bundle.putString("reason", debugMessage);

			Purchase purchase = null;
			// The purchase is found by token among the stored purchases. A token not held there,
			// such as one already removed, is only logged, and Unity gets no message.
			for (Purchase p:mPurchaseMap.values()){
				if (p.getPurchaseToken().equals(purchaseToken)){
					purchase = p;
					break;
				}
			}

			if (purchase == null) {
				bundle.putString("onConsumeFinished", "0");
				bundle.putString("token", purchaseToken);
				LogPurchaseInfo(bundle);
				return;
			}

			// Products are removed even when consumption fails, so a retry needs the purchase
			// restored first; QueryInventoryAsync does that through queryPurchases.
			for (String product: purchase.getProducts()) {
				mPurchaseMap.remove(product);

				if(responseCode == BillingClient.BillingResponseCode.OK){
					mOperatorSuccess = true;
					bundle.putString("onConsumeFinished", "1");
					Log.d(TAG, "结束消耗流程.");
				}else {
					bundle.putString("onConsumeFinished", "0");
				}
				// send purchase info.
				SendPaymentInfo(purchase, U3D_CONSUME_METHOD);

				bundle.putString("sku", product);
				LogPurchaseInfo(bundle);
			}
		}
	};

	/**
	 * send product info
	 * @param type  0 query product info result, 1 comsume product
	 *         
	 */
	private void SendProductInfo(int type, String detail) {
		// detailType is added as text: 0 from the details listener, 1 from ConsumeProduct.
		String result = ConstructProductInfo("" + type, detail);
		if (result != null) {
			AndroidToUnity(U3D_PRODUCT_DETAILS_METHOD, result);
		}
	}

	/**
	 * send purhcase info to Unity.
	 * @param purchase comsumption
	 */
	private void SendPaymentInfo(Purchase purchase, String listener) {
		// A null result means a JSON error, and then Unity gets no message.
		String result = ConstructPurchaseInfo(purchase);
		if (result != null) {
			AndroidToUnity(listener, result);
		}
	}

	/**
	 * Message to Unity.
	 */
	private void AndroidToUnity(String method, String arg) {
		// The message goes to the object named in Init, by method name, with a single string
		// argument.
		UnityPlayer.UnitySendMessage(mUnityRecvObjectName, method, arg);
	}

	private void complain(String message) {
		// Callers use this only when mDebug is set, so release builds log instead of showing
		// dialogs.
		Log.e(TAG, "Google Play Errorr: " + message);
		alert("Error: " + message);
	}

	private void alert(String message) {
		// The dialog uses this activity as context and is shown from the calling thread.
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	/**
	 * Construct purchase information sent to Unity.
	 */
	private String ConstructPurchaseInfo(Purchase paymentInfo){
		JSONObject jsonData;
		try{
			// A null purchase, from cancellations or consume failures, still produces a message,
			// so Unity hears back about that attempt.
			if (paymentInfo == null) {
				jsonData = new JSONObject();
				jsonData.put("packageName", this.getPackageName());
				jsonData.put("productId", mPurchaseSKU);
			}else {
				// A purchase is sent as its own original JSON plus the raw JSON, item type and
				// signature. With no purchase only the package name and the last SKU passed to
				// PurchaseProduct are sent. Both forms end with the current mOperatorSuccess and
				// mOperatorDesc, so callers must set those two fields before calling.
				jsonData = new JSONObject(paymentInfo.getOriginalJson());
				jsonData.put("originalJson", paymentInfo.getOriginalJson());
				jsonData.put("itemType", BillingClient.ProductType.INAPP); // in app
				jsonData.put("Signature", paymentInfo.getSignature());
			}
			jsonData.put("isSuccess", mOperatorSuccess);
			jsonData.put("responseDesc", mOperatorDesc);
			return jsonData.toString();
		}catch(JSONException err) {
			err.printStackTrace();
			return null;
		}
	}

	/**
	 * Construct product information.
	 */
	private String ConstructProductInfo(String detailType, String skuDetail){
		try{
			// detail must be a JSON object. On failure, the error and the raw text are logged and
			// null is returned, so no product message is sent.
			JSONObject detailObject = new JSONObject(skuDetail);
			detailObject.put("detailType", detailType);
			return detailObject.toString();
		}catch(JSONException err){
			err.printStackTrace();
			Bundle bundle = new Bundle();
			bundle.putString("tag", "ContructProductInfo");
			bundle.putString("err", err.getMessage());
			bundle.putString("detail_type", detailType);
			bundle.putString("product_detail", skuDetail);
			LogPurchaseInfo(bundle);
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only delegates; billing results arrive through the listeners, not here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Record callback interface
	 */
	public interface RecordListener{
		/**
		 * @param success whether recording succeeded
		 */
		void recordResult(boolean success);
	}

	/**
	 * Recording is always reported as unavailable.
	 */
	public boolean isRecordAvailable(){
		return false;
	}

	public boolean isRecording(){
		return false;
	}

	/**
	 * Calls back synchronously with false, so a caller learns at once that no recording started.
	 */
	public void startRecord(RecordListener recorderListener){
		if (recorderListener != null) {
			recorderListener.recordResult(false);
		}
		return;
	}

	public void stopRecord()
	{
		return;
	}

	/**
	 * Returns an empty path, since no recording is ever made.
	 */
	public String getRecordFilePath()
	{
		return "";
	}

}
