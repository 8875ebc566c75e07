/*
 * Splash screen that waits one second in the background on each resume, then hands off to
 * MainActivity. onCreate schedules an hourly repeating broadcast to AlarmReceiver and reports a
 * conversion. onResume registers the receiver for TOP_ACTION and starts TopTask. TopTask makes
 * sure a stored user id exists and may call a URL carried in a zennorix deep link. It then
 * broadcasts TOP_ACTION, and the receiver turns that into a MainActivity launch before closing
 * this screen.
 */
package jp.zennorix.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.UUID;

import jp.appAdForce.android.AdManager;
import jp.zennorix.R;
import jp.zennorix.common.Config;
import jp.zennorix.common.GoogleAnalyticsManager;
import jp.zennorix.common.Util;
import jp.zennorix.receiver.AlarmReceiver;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class TopActivity extends Activity {
	public static final String TAG = "TopActivity";
	public static final String TOP_ACTION = "jp.arismile.activity.TOP";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top);
		
		Intent launchIntent = new Intent(this, AlarmReceiver.class);
		PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, launchIntent, 0);
		AlarmManager manager = (AlarmManager)getSystemService(ALARM_SERVICE);
		long interval = AlarmManager.INTERVAL_HOUR;
		// The first delivery comes one hour after this call, then every hour, without waking the
		// device. The same intent and request code give the same PendingIntent, so a later
		// onCreate replaces this alarm rather than adding one.
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, interval, alarmIntent);
		
		AdManager ad = new AdManager(this);
		ad.sendConversion("zennorix://zennorix.jp/");
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Registered here and removed in onPause, so the TOP_ACTION broadcast from TopTask is only
		// handled while this screen is in the foreground.
		registerReceiver(receiver, new IntentFilter(TOP_ACTION));
		
		AdManager ad = new AdManager(this);
		ad.sendReengagementConversion(getIntent());

		// A fresh task each time, because each TopTask shuts down its own HTTP client when it
		// finishes; the empty string argument is ignored.
		new TopTask(this, TOP_ACTION).execute("");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		unregisterReceiver(receiver);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent mainIntent = new Intent(context, MainActivity.class);
			
			SharedPreferences sharedPreferences = getSharedPreferences(Config.PREF_NAME, Context.MODE_PRIVATE);
			String referrer = sharedPreferences.getString("referrer", null);
			// A missing or empty stored referrer leaves the extra off entirely.
			if (!TextUtils.isEmpty(referrer)) {
				mainIntent.putExtra("referrer", referrer);
			}
			
			startActivity(mainIntent);
			finish();
		}
	};

	private class TopTask extends AsyncTask<String, Void, String> {
		public static final String TAG = "TopTask";
		public static final String RESULT = "RESULT";

		private Context mContext;
		private String mAction;

		private HttpClient mClient;

		public TopTask(Context context, String action) {
			this.mContext = context;
			this.mAction = action;
			
			mClient = new DefaultHttpClient();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Holds the splash for at least one second before the hand-off broadcast.
				Thread.sleep(1000);
				
				SharedPreferences sharedPreferences = mContext.getSharedPreferences(Config.PREF_NAME, Context.MODE_PRIVATE);
				
				String uid = sharedPreferences.getString(Config.UID_NAME, null);
				// On first run the id is a random UUID with its four hyphens removed, giving 32
				// hex characters, stored with a synchronous commit on this background thread.
				if (uid == null) {
					// 初回起動
					uid = UUID.randomUUID().toString().replaceAll("-", "");

					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString(Config.UID_NAME, uid);
					editor.commit();
				}
				
				Intent intent = getIntent();
				
				Uri uri = intent.getData();
				// Only a zennorix-scheme link with a parameter named query leads to a request, and
				// that parameter value is used as the whole URL.
				if (uri != null && "zennorix".equals(uri.getScheme())) {
					String query = uri.getQueryParameter("query");
					if (query != null) {
						// A malformed URL makes HttpGet throw here, which lands in the catch
						// below.
						HttpGet request = new HttpGet(query);
						// Only the game's own server is called
						if (getString(Util.getResourceIdDomain()).equalsIgnoreCase(request.getURI().getHost())) {
							// The response is neither read nor checked.
							mClient.execute(request);
						}
					}
				}
			} catch (Exception e) {
				// Failures are logged and reported, and the method still returns normally so the
				// hand-off broadcast still happens.
				e.printStackTrace();
				GoogleAnalyticsManager.sendCrashReport(e);
			} finally {
				mClient.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread whatever doInBackground did; result is always null and unused.
			Intent intent = new Intent(mAction);
			mContext.sendBroadcast(intent);
		}
	}
}
