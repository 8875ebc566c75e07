/*
 * Posts each unsent purchase row to a server URL in the background and counts the rows the server
 * accepts. Subclasses change which rows are read by overriding query, and what acceptance does by
 * overriding accepted. doInBackground calls both while walking the cursor. onPostExecute then gets
 * the count on the main thread and broadcasts it locally only when it is above zero.
 */
package jp.zennorix.billingv3;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import jp.zennorix.common.GoogleAnalyticsManager;
import jp.zennorix.common.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * 未送信の購入をサーバーへ送信.
 * 受理された({"status":1})行を送信済みにし、一件でもあれば jp.arismile.BILLING を通知する.
 */
public class BillingTask extends AsyncTask<Void, Void, Integer> {
	protected Context mContext;
	protected String mUrl;

	public BillingTask(Context context, String url) {
		mContext = context;
		mUrl = url;
	}

	protected Cursor query(BillingDatabase db) {
		return db.queryUnsent();
	}

	protected void accepted(BillingDatabase db, long id) {
		db.markSent(id);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		int accepted = 0;
		BillingDatabase db = new BillingDatabase(mContext);
		Cursor cursor = query(db);
		HttpClient client = new DefaultHttpClient();
		try {
			while (cursor.moveToNext()) {
				List<NameValuePair> form = new ArrayList<NameValuePair>();
				// Each column becomes one form field of the same name, _id included, with its
				// value read as a string.
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					form.add(new BasicNameValuePair(cursor.getColumnName(i), cursor.getString(i)));
				}
				try {
					HttpPost post = new HttpPost(mUrl);
					post.setEntity(new UrlEncodedFormEntity(form, HTTP.UTF_8));
					String body = client.execute(post, new BasicResponseHandler());
					Logger.d("body: " + body);
					// Only a JSON body with status 1 counts; any other status leaves the row for a
					// later run.
					if (new JSONObject(body).getInt("status") == 1) {
						accepted(db, cursor.getLong(cursor.getColumnIndex("_id")));
						accepted++;
					}
				} catch (Exception e) {
					// A failed post or an unparsable body is reported and skipped, so one bad row
					// does not stop the others.
					GoogleAnalyticsManager.sendCrashReport(e);
				}
			}
		} finally {
			cursor.close();
			db.close();
			client.getConnectionManager().shutdown();
		}
		return accepted;
	}

	@Override
	protected void onPostExecute(Integer accepted) {
		if (accepted > 0) {
			Intent intent = new Intent("jp.arismile.BILLING");
			intent.putExtra("jp.arismile.RESULT", String.valueOf(accepted));
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}
	}
}
