/*
 * Reuses BillingTask's posting loop for history rows: every history column is sent, rows the
 * server accepts are deleted, and no broadcast follows.
 */
package jp.zennorix.billingv3;

import android.content.Context;
import android.database.Cursor;

/**
 * 課金履歴をサーバーへ送信し、受理された行を削除する.
 */
public class BillingReportTask extends BillingTask {

	public BillingReportTask(Context context, String url) {
		super(context, url);
	}

	@Override
	protected Cursor query(BillingDatabase db) {
		return db.queryHistory();
	}

	@Override
	protected void accepted(BillingDatabase db, long id) {
		db.deleteHistory(id);
	}

	@Override
	protected void onPostExecute(Integer accepted) {
		// 通知しない
	}
}
