package jp.zennorix.billingv3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.tapjoy.Tapjoy;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.AnalyticsManager;
import jp.appAdForce.android.LtvManager;
import jp.zennorix.R;
import jp.zennorix.common.Config;
import jp.zennorix.common.Logger;
import jp.zennorix.common.Util;

public abstract class BillingActivity extends Activity {
	protected Locale locale = Locale.getDefault();

	// 課金結果の受信
	protected LocalBroadcastManager mLocalBroadcastManager;
	protected BroadcastReceiver billingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.d("billingReceiver onReceive");
			String result = intent.getStringExtra("jp.arismile.RESULT");
			if (result != null) {
				updateUi();
			}
		}
	};

	abstract protected void updateUi();

	abstract protected String getUUID();

	abstract protected String getBillingFinishUrl();

	abstract protected String getBillingReportUrl();

	// IabHelper
	protected IabHelper mHelper;
	// (arbitrary) request code for the purchase flow
	protected static final int RC_REQUEST = 10001;
	// エラーメッセージ中身
	protected SparseArray<String> mResMessages;

	/*
	 * base64EncodedPublicKey should be YOUR APPLICATION's PUBLIC KEY (that
	 * you got from the Google Play developer console). This is not your
	 * developer public key, it's the *app-specific* public key. Instead of just
	 * storing the entire literal string here embedded in the program, construct
	 * the key at runtime from pieces or use bit manipulation (for example,
	 * XOR with some other string) to hide the actual key. The key itself is not
	 * secret information, but we don't want to make it easy for an attacker to
	 * replace the public key with one of their own and then fake messages from
	 * the server.
	 */
	abstract protected String getBase64EncodedPublicKey();

	// 課金データベース
	protected BillingDatabase mBillingDatabase;
	// 開発者ペイロード
	protected String mPayload;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// メッセージの中身
		mResMessages = new SparseArray<String>();
		mResMessages.put(0, getString(R.string.iab_msgs_0));
		mResMessages.put(1, getString(R.string.iab_msgs_1));
		mResMessages.put(3, getString(R.string.iab_msgs_3));
		mResMessages.put(4, getString(R.string.iab_msgs_4));
		mResMessages.put(5, getString(R.string.iab_msgs_5));
		mResMessages.put(6, getString(R.string.iab_msgs_6));
		mResMessages.put(7, getString(R.string.iab_msgs_7));
		mResMessages.put(8, getString(R.string.iab_msgs_8));
		mResMessages.put(-1001, getString(R.string.iabhelper_msgs_minus_1001));
		mResMessages.put(-1002, getString(R.string.iabhelper_msgs_minus_1002));
		mResMessages.put(-1003, getString(R.string.iabhelper_msgs_minus_1003));
		mResMessages.put(-1004, getString(R.string.iabhelper_msgs_minus_1004));
		mResMessages.put(-1005, getString(R.string.iabhelper_msgs_minus_1005));
		mResMessages.put(-1006, getString(R.string.iabhelper_msgs_minus_1006));
		mResMessages.put(-1007, getString(R.string.iabhelper_msgs_minus_1007));
		mResMessages.put(-1008, getString(R.string.iabhelper_msgs_minus_1008));
		mResMessages.put(-1009, getString(R.string.iabhelper_msgs_minus_1009));
		mResMessages.put(-1010, getString(R.string.iabhelper_msgs_minus_1010));

		String base64EncodedPublicKey = getBase64EncodedPublicKey();

		// ブロードキャストマネージャの初期化
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

		// 課金データベース
		mBillingDatabase = new BillingDatabase(this);

		// Create the helper, passing it our context and the public key to
		// verify signatures with
		Logger.d("Creating IAB helper.");
		mHelper = new IabHelper(this, base64EncodedPublicKey, mBillingDatabase);

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Logger.d("Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				Logger.d("Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain(result);
					// 共通処理：セットアップ失敗を記録
					mBillingDatabase.insertHistory(getUUID(), null, result, -1, "onIabSetupFinished", null);
					return;
				}

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				Logger.d("Setup successful. Querying inventory.");
				try {
					mHelper.queryInventoryAsync(mGotInventoryListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					Logger.d("Error querying inventory. Another async operation in progress.");
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// BroadcastReceiverの登録
		mLocalBroadcastManager.registerReceiver(billingReceiver, new IntentFilter("jp.arismile.BILLING"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// BroadcastReceiverの登録解除
		mLocalBroadcastManager.unregisterReceiver(billingReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// very important:
		Logger.d("Destroying helper.");
		if (mHelper != null) {
			mHelper.disposeWhenFinished();
		}
		mHelper = null;

		// 課金処理DBの最適化
		if (mBillingDatabase != null) {
			mBillingDatabase.vacuum();
		}
		mBillingDatabase = null;
	}

	protected void execInventory() {
		// Start the query for the inventory
		Logger.d("Launching inventory flow.");
		try {
			mHelper.queryInventoryAsync(mGotInventoryListener);
		} catch (IabHelper.IabAsyncInProgressException e) {
			Logger.d("Error querying inventory. Another async operation in progress.");
		}
	}

	/**
	 * Initiate the UI flow for an in-app purchase.
	 */
	protected void execBilling(String productId) {
		Logger.d("Launching purchase flow for " + productId + ".");

		// TODO:本来はサーバーで生成したユニークな値を使うのが推奨
		mPayload = UUID.randomUUID().toString().replaceAll("-", "");

		// 共通処理：課金処理開始
		mBillingDatabase.insertHistory(getUUID(), null, null, 0, "execBilling", mPayload);

		try {
			mHelper.launchPurchaseFlow(this, productId, RC_REQUEST, mPurchaseFinishedListener, mPayload);
		} catch (IabHelper.IabAsyncInProgressException e) {
			Logger.d("Error launching purchase flow. Another async operation in progress.");
		}
	}

	protected void execBillingSubs(String productId) {
		Logger.d("Launching purchase flow for " + productId + ".");

		// TODO:本来はサーバーで生成したユニークな値を使うのが推奨
		mPayload = UUID.randomUUID().toString().replaceAll("-", "");

		// 共通処理：課金処理開始
		mBillingDatabase.insertHistory(getUUID(), null, null, 0, "execBilling", mPayload);

		Logger.d("Launching purchase flow for infinite gas subscription.");
		try {
			mHelper.launchSubscriptionPurchaseFlow(this, productId, RC_REQUEST, mPurchaseFinishedListener, mPayload);
		} catch (IabHelper.IabAsyncInProgressException e) {
			Logger.d("Error launching purchase flow. Another async operation in progress.");
		}
	}

	protected void execBillingRetry() {
		Logger.d("Launching execBillingRetry");

		// ここでリトライをかける
		new BillingTask(getApplicationContext(), getBillingFinishUrl()).execute();
	}
	
	protected void sendBillingReport() {
		Logger.d("Launching sendBillingReport");

		new BillingReportTask(getApplicationContext(), getBillingReportUrl()).execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.d("onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Logger.d("onActivityResult handled by IABUtil.");
		}
	}

	/** Verifies the developer payload of a purchase. Currently accepts every purchase. */
	private boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		return true;
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Logger.d("Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				complain(result);
				return;
			}

			Logger.d("Query inventory was successful.");

			List<Purchase> allPurchases = inventory.getAllPurchases();

			/*
			 * Check for items we own. Notice that for each purchase, we check
			 * the developer payload to see if it's correct! See
			 * verifyDeveloperPayload().
			 */

			// サブスクリプション用のテーブルはconsumeAsync出来ないらしい。
			try {
				for (Purchase purchase : allPurchases) {
					if (purchase != null) {

						if (!verifyDeveloperPayload(purchase)) {
							// ペイロードの検証に失敗。
							continue;
						}

						if (IabHelper.ITEM_TYPE_SUBS.equals(purchase.getItemType())) {
							// サブスクリプション
							continue;
						}

						if ("platinum_manage".equals(purchase.getSku())) {
							// プラチナ管理
							continue;
						}

						mHelper.consumeAsync(purchase, mConsumeInventoryFinishedListener);
					}
				}
			} catch (IabHelper.IabAsyncInProgressException e) {
				Logger.d("Error querying inventory. Another async operation in progress.");
			}
		}
	};

	// Callback for when a purchase is finished
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Logger.d("Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				mHelper.flagEndAsync();
				// 共通処理：課金処理失敗
				mBillingDatabase.insertHistory(getUUID(), purchase, result, -1, "onIabPurchaseFinished", mPayload);
				complain(result);
				return;
			}

			if (!verifyDeveloperPayload(purchase)) {
				// 共通処理：課金処理失敗
				mHelper.flagEndAsync();
				mBillingDatabase.insertHistory(getUUID(), purchase, result, -1, "onIabPurchaseFinished.verifyDeveloperPayload", mPayload);
				complain(result);
				return;
			}

			Logger.d("Purchase successful.");
			if (IabHelper.ITEM_TYPE_SUBS.equals(purchase.getItemType())) {
				// サブスクリプションは消費しない
			} else if ("platinum_manage".equals(purchase.getSku())) {
				// プラチナ管理は消費しない
			} else {
				// プラチナ管理以外は消費型
				// 消費後処理開始
				Logger.d("Starting purchase consumption.");
				try {
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					Logger.d("Error consuming gas. Another async operation in progress.");
				}
			}

		}
	};

	// 消費型: 購入完了後、アイテム消費時に発火するイベント
	private IabHelper.OnConsumeFinishedListener mConsumeInventoryFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Logger.d("Consumption inventory finished. Purchase: " + purchase + ", result: " + result);

			if (result.isSuccess()) {
				// 共通処理：課金処理成功
				mBillingDatabase.insert(getUUID(), purchase, result, BillingDatabase.STATUS_CONSUMED, "mConsumeInventoryFinishedListener.onConsumeFinished");

				Logger.d("Consumption inventory successful. Provisioning.");

				// ここでサーバへ送信して消費が完了。
				new BillingTask(getApplicationContext(), getBillingFinishUrl()).execute();
				// One consumption runs at a time: query again for the purchases still held
				execInventory();
			} else {
				// 共通処理：DBにエラーで登録
				mBillingDatabase.insertHistory(getUUID(), purchase, result, -1, "mConsumeInventoryFinishedListener.onConsumeFinished", mPayload);
				complain(result);
			}
			Logger.d("End consumption inventory flow.");
		}
	};

	// 消費型: 購入完了後、アイテム消費時に発火するイベント
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Logger.d("Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (result.isSuccess()) {
				// 共通処理：課金処理成功
				mBillingDatabase.insert(getUUID(), purchase, result, BillingDatabase.STATUS_CONSUMED, "onConsumeFinished");

				Logger.d("Consumption successful. Provisioning.");

				// ここでサーバへ送信して消費が完了。
				new BillingTask(getApplicationContext(), getBillingFinishUrl()).execute();

				// SKUに含まれる数字を価格として扱う
				String skuId = purchase.getSku();
				Logger.d("PRODUCT ID(sku) : " + skuId);
				String realPriceStr = skuId.replaceAll("[^0-9]", "");
				int realPrice = Util.str2Int(realPriceStr);
				Logger.d("price = " + realPrice);

				String orderId = purchase.getOrderId();
				int quantity = 1;

				// call app adforce success api
				AdManager ad = new AdManager(BillingActivity.this);
				LtvManager lm = new LtvManager(ad);
				lm.addParam("_sku", skuId);
				lm.addParam("_price", realPrice);
				lm.addParam("UID", getUUID());

				lm.sendLtvConversion(Config.FOX_EVENT_ID_IAP);

				AnalyticsManager.sendEvent(BillingActivity.this, "アイテム購入", orderId, skuId, skuId, realPrice,
						quantity);

				tapjoyTrackPurchase(skuId, "JPY", realPrice, null);
			} else {
				// 共通処理：DBにエラーで登録
				mBillingDatabase.insertHistory(getUUID(), purchase, result, -1, "onConsumeFinished", mPayload);
				complain(result);
			}
			Logger.d("End consumption flow.");
		}
	};

	protected void complain(IabResult result) {
		String message = mResMessages.get(result.getResponse());
		if (message == null) {
			message = getString(R.string.unknown_msgs);
		}
		Logger.e("**** Error: " + message);
		alert(message);
	}

	protected void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Logger.d("Showing alert dialog: " + message);
		bld.create().show();
	}

	protected void tapjoyTrackPurchase(String productId, String currencyCode, double price, String campaignId) {
		Logger.d("tapjoyTrackPurchase productId= " + productId + " currencyCode=" + currencyCode + " price=" + price + " campaignId= " + campaignId);
		if (!TextUtils.isEmpty(productId) && !TextUtils.isEmpty(currencyCode)) {
			Tapjoy.trackPurchase(productId, currencyCode, price, campaignId);
		}
	}

}
