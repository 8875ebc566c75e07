/*
 * Tests the in-app billing flow of MainActivity against the Play Store test double from
 * Host.installPlayStore and the local game server. open() decides whether the store exists before
 * the activity is built, because the billing setup runs during setup(). Results are read from the
 * alert dialog, the billing history table (through history()), the last URL loaded into the
 * WebView, and the requests posted to /api_android/billing-finish and /api_android/billing-report.
 * Private IabHelper and BillingActivity state is reached by reflection so tests can wait for async
 * work or start a consume directly.
 */
package jp.zennorix.billingv3;

import static jp.zennorix.Host.js;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;

import com.android.vending.billing.PlayStore;
import com.tapjoy.Tapjoy;

import java.lang.reflect.Field;
import java.util.List;

import jp.appAdForce.android.LtvManager;
import jp.zennorix.Host;
import jp.zennorix.R;
import jp.zennorix.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * One purchase whose orderId, productId, token and payload show up again in the billing-finish
	 * form asserted below.
	 */
	private static final String COIN = "{\"orderId\":\"GPA.1\",\"productId\":\"coin500\",\"purchaseToken\":\"t1\",\"developerPayload\":\"p1\"}";

	private GameServer server;
	private PlayStore store;
	private MainActivity activity;

	@Before
	public void start() throws Exception {
		server = Host.server();
		RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("uid", "u1").commit();
	}

	private void open(boolean playStore) throws Exception {
		// The store must be installed before the activity is built so that billing setup finds it;
		// a null store means setup fails.
		store = playStore ? Host.installPlayStore() : null;
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.drain();
	}

	private String alert() {
		// Returns the latest dialog's message, or null when no dialog has been shown since the
		// last reset.
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Joins the column value of each history row with a trailing space, e.g. two rows give
	 * "execBilling onIabPurchaseFinished "; no rows give "".
	 */
	private String history(String column) {
		Cursor cursor = activity.mBillingDatabase.queryHistory();
		StringBuilder values = new StringBuilder();
		while (cursor.moveToNext()) {
			values.append(cursor.getString(cursor.getColumnIndex(column))).append(' ');
		}
		cursor.close();
		return values.toString();
	}

	private String lastUrl() {
		return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	private IabHelper.OnConsumeFinishedListener consumeListener() throws Exception {
		// The consume listener is private to BillingActivity, so reflection fetches the same
		// listener that the activity's own consumes use.
		Field field = BillingActivity.class.getDeclaredField("mConsumeFinishedListener");
		field.setAccessible(true);
		return (IabHelper.OnConsumeFinishedListener) field.get(activity);
	}

	@Test
	public void withoutPlayStoreBillingIsUnavailableAndNothingCrashesLater() throws Exception {
		open(false);
		String unavailable = activity.getString(R.string.iab_msgs_3);
		// With no store, setup fails, shows the unavailable message and records one
		// onIabSetupFinished row.
		assertEquals(unavailable, alert());
		assertEquals("onIabSetupFinished ", history("method"));
		// Reset so that each later check sees only the dialog raised by its own bridge call.
		ShadowAlertDialog.reset();
		js(activity, "jsInterface", "inventory");
		assertEquals(unavailable, alert());
		ShadowAlertDialog.reset();
		js(activity, "jsInterface", "billing", "coin500");
		assertEquals(unavailable, alert());
	}

	/** Waits until the helper has no async operation in progress. */
	private void settle() throws Exception {
		// mAsyncInProgress is private in IabHelper; polling it until false orders each test step
		// after the helper's previous operation.
		Field busy = IabHelper.class.getDeclaredField("mAsyncInProgress");
		busy.setAccessible(true);
		Host.until(() -> {
			try {
				return !busy.getBoolean(activity.mHelper);
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void inventoryOfAnUnpaidStoreEndsQuietlyAndLeavesOutUnverifiedPurchases() throws Exception {
		open(true);
		settle();
		js(activity, "jsInterface", "inventory");
		settle();
		// An inventory query on a store with no purchases writes no history row and shows no
		// alert.
		assertEquals("", history("method"));
		// The held purchase's signature does not verify, so the query records -1003 and leaves the
		// purchase held, unconsumed.
		store.hold("t1", "inapp", COIN, "c2ln");
		js(activity, "jsInterface", "inventory");
		settle();
		assertEquals("queryInventory ", history("method"));
		assertEquals("-1003 ", history("response"));
		// Version 3 of the store API still lists exactly one held purchase.
		assertEquals(1, store.getPurchases(3, "jp.zennorix", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
		assertNull(alert());
	}

	private Intent purchaseScreen(String method, String sku) throws Exception {
		js(activity, "jsInterface", method, sku);
		// The purchase screen must be started for a result with BillingActivity.RC_REQUEST, so the
		// result comes back to the activity.
		IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PlayStore.PURCHASE_ACTION, screen.intent.getAction());
		assertEquals(sku, screen.intent.getStringExtra("sku"));
		assertEquals(BillingActivity.RC_REQUEST, screen.requestCode);
		return screen.intent;
	}

	@Test
	public void billingOpensThePurchaseScreenAndRefusesAnUnverifiedPurchase() throws Exception {
		open(true);
		Intent screen = purchaseScreen("billing", "coin500");
		assertEquals("inapp", screen.getStringExtra("type"));
		// A cancelled result gives the -1005 message.
		shadowOf(activity).receiveResult(screen, Activity.RESULT_CANCELED, null);
		assertEquals(activity.getString(R.string.iabhelper_msgs_minus_1005), alert());
		screen = purchaseScreen("billing", "coin500");
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", COIN)
				.putExtra("INAPP_DATA_SIGNATURE", "c2ln");
		// An OK result whose signature does not verify gives the -1003 message.
		shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, data);
		assertEquals(activity.getString(R.string.iabhelper_msgs_minus_1003), alert());
		// Each attempt writes an execBilling row and then a result row; only the verification
		// failure row carries the sku, as the "sku" check shows.
		assertEquals("execBilling onIabPurchaseFinished execBilling onIabPurchaseFinished ", history("method"));
		assertEquals("null -1005 null -1003 ", history("response"));
		assertEquals("null null null coin500 ", history("sku"));
		// No unverified purchase is reported to the server.
		assertTrue(server.requests("/api_android/billing-finish").isEmpty());
	}

	@Test
	public void billingSubsOpensTheSubscriptionScreen() throws Exception {
		open(true);
		assertEquals("subs", purchaseScreen("billingSubs", "platinum_manage").getStringExtra("type"));
	}

	@Test
	public void consumedPurchaseIsRecordedSentAndReported() throws Exception {
		open(true);
		store.hold("t1", "inapp", COIN, "c2ln");
		// Consuming a held purchase directly skips the purchase screen; success ends with the
		// page's userCurrentPlatinum('u1') call.
		activity.mHelper.consumeAsync(new Purchase("inapp", COIN, "c2ln"), consumeListener());
		Host.until(() -> "javascript:userCurrentPlatinum('u1');".equals(lastUrl()));
		String form = server.requests("/api_android/billing-finish").get(0).body;
		assertTrue(form, form.contains("uid=u1&order_id=GPA.1&sku=coin500&token=t1&signature=c2ln&purchase_data=%7B"));
		assertTrue(form, form.endsWith("&payload=p1"));
		// The LTV event carries uid, price 500 and sku; Tapjoy records the sku, currency JPY and
		// price 500.0.
		assertEquals("2371 {UID=u1, _price=500, _sku=coin500}", LtvManager.sent.get(LtvManager.sent.size() - 1));
		assertEquals("coin500 JPY 500.0 null", Tapjoy.purchases.get(Tapjoy.purchases.size() - 1));
	}

	@Test
	public void retrySendsOnlyWhatTheServerHasNotAccepted() throws Exception {
		open(true);
		// The first answer carries status 0, so the server has not accepted the purchase and it
		// stays pending for retry.
		server.answer("/api_android/billing-finish", "{\"status\":0}");
		store.hold("t1", "inapp", COIN, "c2ln");
		activity.mHelper.consumeAsync(new Purchase("inapp", COIN, "c2ln"), consumeListener());
		// Waits for the first post, then drains so the app has handled the status 0 answer before
		// the answer is cleared.
		Host.until(() -> server.requests("/api_android/billing-finish").size() == 1);
		Host.drain();
		server.answer("/api_android/billing-finish", null);
		// The first retry resends the pending purchase; once the server accepts it, the page gets
		// userCurrentPlatinum('u1').
		js(activity, "jsInterface", "retry");
		Host.drain();
		assertEquals("javascript:userCurrentPlatinum('u1');", lastUrl());
		js(activity, "jsInterface", "retry");
		Host.drain();
		// The second retry finds nothing pending, so only two posts were made in total.
		assertEquals(2, server.requests("/api_android/billing-finish").size());
	}

	@Test
	public void reportSendsTheHistoryAndDropsWhatWasAccepted() throws Exception {
		// With no store, the failed setup leaves one history row with response 3 for report to
		// send.
		open(false);
		js(activity, "jsInterface", "report");
		Host.drain();
		List<GameServer.Request> sent = server.requests("/api_android/billing-report");
		assertEquals(1, sent.size());
		assertTrue(sent.get(0).body, sent.get(0).body.contains("&uid=u1&") && sent.get(0).body.contains("&response=3&"));
		// The accepted report empties the history, so a second report posts nothing.
		assertEquals("", history("method"));
		js(activity, "jsInterface", "report");
		Host.drain();
		assertEquals(1, server.requests("/api_android/billing-report").size());
	}

	@Test
	public void errorsShowTheirMessageAndLeaveAHistoryRow() throws Exception {
		open(true);
		// Consuming a purchase the store does not hold fails with response 8, which leaves a
		// history row and shows its message.
		activity.mHelper.consumeAsync(new Purchase("inapp", COIN, "c2ln"), consumeListener());
		Host.until(() -> history("response").equals("8 "));
		assertEquals(activity.getString(R.string.iab_msgs_8), alert());
		// Response code 2 falls back to the unknown_msgs text.
		activity.complain(new IabResult(2, "service unavailable"));
		assertEquals(activity.getString(R.string.unknown_msgs), alert());
	}
}
