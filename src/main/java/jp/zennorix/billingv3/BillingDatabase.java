/*
 * Keeps two SQLite tables for the billing flow. Consumed purchases are inserted into billing.
 * queryUnsent reads them back while their status is STATUS_CONSUMED, and markSent switches them to
 * STATUS_SENT once the server accepts them. History rows come from insertHistory and are removed
 * one at a time by deleteHistory after they are reported. Both inserts start from the columns
 * built by values, and each call opens the database on demand through SQLiteOpenHelper.
 */
package jp.zennorix.billingv3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 課金データベース.
 * billing: 消費済みでサーバーへ送る購入(status 10=未送信, 20=送信済み).
 * history: 課金処理の各段階と失敗の履歴(BillingReportTask が送信).
 */
public class BillingDatabase extends SQLiteOpenHelper {

	/**
	 * queryUnsent returns only rows with this status; markSent moves a row to STATUS_SENT so it is
	 * not posted again.
	 */
	public static final int STATUS_CONSUMED = 10;
	public static final int STATUS_SENT = 20;

	public BillingDatabase(Context context) {
		super(context, "billing.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE billing (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, order_id TEXT, sku TEXT,"
				+ " token TEXT, signature TEXT, purchase_data TEXT, payload TEXT, response INTEGER, status INTEGER,"
				+ " method TEXT, created INTEGER)");
		db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, order_id TEXT, sku TEXT,"
				+ " purchase_data TEXT, signature TEXT, response INTEGER, message TEXT, status INTEGER, method TEXT,"
				+ " payload TEXT, created INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// version 1 only
	}

	/**
	 * Purchase and result may be null here; their columns are then left out and stay NULL. The
	 * created column holds the current time in milliseconds.
	 */
	private ContentValues values(String uid, Purchase purchase, IabResult result, int status, String method) {
		ContentValues cv = new ContentValues();
		cv.put("uid", uid);
		if (purchase != null) {
			cv.put("order_id", purchase.getOrderId());
			cv.put("sku", purchase.getSku());
			cv.put("purchase_data", purchase.getOriginalJson());
			cv.put("signature", purchase.getSignature());
		}
		if (result != null) {
			cv.put("response", result.getResponse());
		}
		cv.put("status", status);
		cv.put("method", method);
		cv.put("created", System.currentTimeMillis());
		return cv;
	}

	/**
	 * 消費済みの購入を記録(BillingTask がサーバーへ送る).
	 */
	public long insert(String uid, Purchase purchase, IabResult result, int status, String method) {
		ContentValues cv = values(uid, purchase, result, status, method);
		// Unlike values, this reads the purchase directly, so insert needs a non-null purchase.
		cv.put("token", purchase.getToken());
		cv.put("payload", purchase.getDeveloperPayload());
		return getWritableDatabase().insert("billing", null, cv);
	}

	/**
	 * 履歴を記録.
	 */
	public long insertHistory(String uid, Purchase purchase, IabResult result, int status, String method, String payload) {
		ContentValues cv = values(uid, purchase, result, status, method);
		if (result != null) {
			cv.put("message", result.getMessage());
		}
		// The payload comes from the caller rather than from the purchase.
		cv.put("payload", payload);
		return getWritableDatabase().insert("history", null, cv);
	}

	/** 未送信の購入. */
	Cursor queryUnsent() {
		// These column names become the form field names that BillingTask posts; ordering by _id
		// sends the oldest rows first.
		return getReadableDatabase().query("billing",
				new String[] { "_id", "uid", "order_id", "sku", "token", "signature", "purchase_data", "payload" },
				"status = ?", new String[] { String.valueOf(STATUS_CONSUMED) }, null, null, "_id");
	}

	void markSent(long id) {
		ContentValues cv = new ContentValues();
		cv.put("status", STATUS_SENT);
		getWritableDatabase().update("billing", cv, "_id = ?", new String[] { String.valueOf(id) });
	}

	Cursor queryHistory() {
		return getReadableDatabase().query("history", null, null, null, null, null, "_id");
	}

	void deleteHistory(long id) {
		getWritableDatabase().delete("history", "_id = ?", new String[] { String.valueOf(id) });
	}

	public void vacuum() {
		getWritableDatabase().execSQL("VACUUM");
	}
}
