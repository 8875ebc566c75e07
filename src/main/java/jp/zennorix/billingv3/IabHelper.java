/*
 * Drives Google Play In-app Billing v3 through the bound IInAppBillingService. startSetup must
 * succeed first; until then, queries, purchases and consumes answer at once with a not-set-up
 * result. Only one asynchronous operation runs at a time: flagStartAsync sets the flag,
 * flagEndAsync clears it, and a purchase holds it until handleActivityResult receives the purchase
 * screen's result. Inventory queries and consumes run on a new thread and post their listener call
 * to the main looper. Purchases failing verifyPurchase are rejected: a purchase result reports the
 * failure, while inventory queries leave them out and write them to the history table.
 */
package jp.zennorix.billingv3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import jp.zennorix.common.Logger;
import jp.zennorix.common.Util;

import org.json.JSONException;

/**
 * Google Play In-app Billing v3.
 * 非同期処理は一度に一つ(IabAsyncInProgressException). リスナーはメインスレッドで呼ばれる.
 */
public class IabHelper {
	// ストアの応答コード
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// IabHelper のエラーコード
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * Negative codes are produced by this helper itself; IABHELPER_UNKNOWN_ERROR is also what
	 * getResponseCode gives for a RESPONSE_CODE that is not a number.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;
	public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
	public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	private static final int API_VERSION = 3;

	private Context mContext;
	private String mSignatureBase64;
	private BillingDatabase mBillingDatabase;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;

	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Set only by a successful setup and cleared by dispose; every operation checks it before
	 * starting.
	 */
	private boolean mSetupDone = false;
	/**
	 * Found during setup; inventory queries include subscriptions, and subscription purchases are
	 * allowed, only when it is true.
	 */
	private boolean mSubscriptionsSupported = false;
	/**
	 * Once set, a late service connection and posted results no longer reach listeners.
	 */
	private boolean mDisposed = false;
	/**
	 * Set by disposeWhenFinished while an operation runs; flagEndAsync then performs the dispose.
	 */
	private boolean mDisposeAfterAsync = false;
	private boolean mAsyncInProgress = false;
	private String mAsyncOperation = "";

	// 購入画面の結果待ち
	private int mRequestCode;
	/**
	 * Kept from launchPurchaseFlow until handleActivityResult, which builds the Purchase with this
	 * type; a null listener means no purchase is waiting.
	 */
	private String mPurchasingItemType;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Thrown by flagStartAsync when another operation holds the flag; the requested operation has
	 * not started and its listener is not called.
	 */
	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	/**
	 * base64PublicKey is the Base64 of an X.509 RSA public key, decoded on every verification;
	 * billingDatabase receives history rows for purchases whose signature fails.
	 */
	public IabHelper(Context context, String base64PublicKey, BillingDatabase billingDatabase) {
		mContext = context;
		mSignatureBase64 = base64PublicKey;
		mBillingDatabase = billingDatabase;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Logger.d(msg);
		}
	}

	/**
	 * 課金サービスに接続し、アプリ内課金と定期購入の対応を確認する.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The bind intent is limited to the Play Store package; if no service matches, the
		// listener is called at once with BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE and nothing
		// is bound.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (services == null || services.isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
			return;
		}
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A connection arriving after dispose is ignored, so the listener is not called.
				if (mDisposed) {
					return;
				}
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);
				String packageName = mContext.getPackageName();
				try {
					// In-app support is required; subscription support only sets
					// mSubscriptionsSupported and never fails setup.
					int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
					mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName,
							ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
							"RemoteException while setting up in-app billing."));
					return;
				}
				// Set before the listener runs, so the listener can start operations straight
				// away.
				mSetupDone = true;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the service reference is cleared; mSetupDone is left as it is.
				mService = null;
			}
		};
		mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * 処理中の非同期処理が終わってから解放する.
	 */
	public void disposeWhenFinished() {
		// With an operation running, disposal waits for flagEndAsync so that operation can finish;
		// otherwise it happens now.
		if (mAsyncInProgress) {
			mDisposeAfterAsync = true;
		} else {
			dispose();
		}
	}

	private void dispose() {
		if (mServiceConn != null && !mDisposed) {
			mContext.unbindService(mServiceConn);
		}
		mDisposed = true;
		mSetupDone = false;
		mService = null;
		mServiceConn = null;
		// With the listener gone, handleActivityResult returns false for any later purchase
		// result.
		mPurchaseListener = null;
	}

	private IabResult notSetUp() {
		return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "IAB helper is not set up.");
	}

	private void flagStartAsync(String operation) throws IabAsyncInProgressException {
		// Throws rather than waiting; the caller has to try again after the running operation
		// ends.
		if (mAsyncInProgress) {
			throw new IabAsyncInProgressException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	/**
	 * Also ends a purchase flow, whose flag otherwise stays set until handleActivityResult; runs a
	 * deferred dispose if one was requested.
	 */
	public void flagEndAsync() {
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = "";
		mAsyncInProgress = false;
		if (mDisposeAfterAsync) {
			dispose();
		}
	}

	/**
	 * 所有アイテムの取得. 署名を確認できない購入は含めない.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
			throws IabAsyncInProgressException {
		// Checked before flagStartAsync, so the not-set-up answer is synchronous, carries a null
		// inventory and leaves the flag alone.
		if (!mSetupDone) {
			listener.onQueryInventoryFinished(notSetUp(), null);
			return;
		}
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				// Subscriptions go into the same inventory only if the in-app query succeeded and
				// setup found them supported.
				IabResult result = queryPurchases(inventory, ITEM_TYPE_INAPP);
				if (result.isSuccess() && mSubscriptionsSupported) {
					result = queryPurchases(inventory, ITEM_TYPE_SUBS);
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						// The flag is cleared before the listener runs, so the listener may start
						// the next operation; after dispose the result is dropped.
						flagEndAsync();
						if (!mDisposed) {
							listener.onQueryInventoryFinished(finalResult, inventory);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Pages through getPurchases, pairing the data and signature lists by index, and repeats with
	 * INAPP_CONTINUATION_TOKEN until it is null or empty. An error on any page returns at once,
	 * leaving purchases from earlier pages in the inventory.
	 */
	private IabResult queryPurchases(Inventory inventory, String itemType) {
		String continueToken = null;
		try {
			do {
				Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
				int response = getResponseCode(owned.get("RESPONSE_CODE"));
				if (response != BILLING_RESPONSE_RESULT_OK) {
					return new IabResult(response, "Error refreshing inventory (querying owned items).");
				}
				ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				if (dataList == null || signatureList == null) {
					return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
				}
				for (int i = 0; i < dataList.size(); i++) {
					// Purchase JSON that fails to parse throws JSONException and ends the whole
					// query with IABHELPER_BAD_RESPONSE.
					Purchase purchase = new Purchase(itemType, dataList.get(i), signatureList.get(i));
					if (verifyPurchase(purchase)) {
						inventory.addPurchase(purchase);
					} else {
						// 署名を確認できない購入は記録だけ残す
						IabResult failed = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
						// Status -1 keeps these rows apart from the billing statuses 10 and 20;
						// BillingReportTask posts and deletes them later.
						mBillingDatabase.insertHistory(Util.getUID(mContext), purchase, failed, -1, "queryInventory", purchase.getDeveloperPayload());
					}
				}
				continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (!TextUtils.isEmpty(continueToken));
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
	}

	/**
	 * 購入画面を開く. 結果は handleActivityResult で受け取る.
	 */
	private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		// These checks come before flagStartAsync, so their answers never hold the flag.
		if (!mSetupDone) {
			listener.onIabPurchaseFinished(notSetUp(), null);
			return;
		}
		if (ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
					"Subscriptions are not available."), null);
			return;
		}
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
			int response = getResponseCode(buyIntentBundle.get("RESPONSE_CODE"));
			if (response == BILLING_RESPONSE_RESULT_OK) {
				// Request code, listener and item type are saved before the screen starts;
				// handleActivityResult matches the code and reuses the type.
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				mPurchasingItemType = itemType;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item");
		} catch (IntentSender.SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		// Each failure path clears the flag before calling the listener.
		flagEndAsync();
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * 購入画面の結果. 署名を確認できない購入は -1003.
	 * @return true=購入画面の結果として処理した
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes, or results with no purchase waiting, are left for the caller, and
		// nothing changes.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		// The saved listener is taken and cleared first, so a repeated result with the same code
		// is not handled twice.
		flagEndAsync();
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		IabResult result;
		Purchase purchase = null;
		// Checked in order: cancel, other non-OK result codes, null data, store error, missing
		// fields, then signature. For example, RESULT_OK with RESPONSE_CODE 1 gives a result of 1
		// and a null purchase.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		} else if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB activity result.");
		} else {
			int response = getResponseCode(data.getExtras() == null ? null : data.getExtras().get("RESPONSE_CODE"));
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(response, "Problem purchasing item.");
			} else if (purchaseData == null || dataSignature == null) {
				result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
			} else {
				try {
					purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
					// A purchase failing verification is still handed to the listener with the
					// failure result; only missing data or a parse failure leaves it null.
					if (verifyPurchase(purchase)) {
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
					} else {
						result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
					}
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * 購入の消費. 定期購入は消費できない.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
			throws IabAsyncInProgressException {
		if (!mSetupDone) {
			listener.onConsumeFinished(purchase, notSetUp());
			return;
		}
		flagStartAsync("consume");
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				// Type and token are checked on the worker thread, so even these failures arrive
				// through the posted callback.
				if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
					result = new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
				} else if (TextUtils.isEmpty(purchase.getToken())) {
					result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
				} else {
					try {
						int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
						result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
								? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
					}
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						flagEndAsync();
						if (!mDisposed) {
							listener.onConsumeFinished(purchase, finalResult);
						}
					}
				});
			}
		}).start();
	}

	/** RESPONSE_CODE は Integer か Long. 無い時は OK. */
	private static int getResponseCode(Object o) {
		// For example, Integer 7 gives 7, Long 0 gives 0, and a String gives
		// IABHELPER_UNKNOWN_ERROR.
		if (o == null) {
			return BILLING_RESPONSE_RESULT_OK;
		} else if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		return IABHELPER_UNKNOWN_ERROR;
	}

	/** 購入情報の署名をアプリの公開鍵で確認する. */
	private boolean verifyPurchase(Purchase purchase) {
		try {
			// The key is rebuilt on each call; any exception, such as a malformed key or a
			// signature that is not Base64, is logged and yields false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature is checked against the exact JSON string from the store, as UTF-8
			// bytes, not against the parsed fields.
			sig.update(purchase.getOriginalJson().getBytes("UTF-8"));
			return sig.verify(Base64.decode(purchase.getSignature()));
		} catch (Exception e) {
			Logger.e("Signature verification failed.", e);
			return false;
		}
	}
}
