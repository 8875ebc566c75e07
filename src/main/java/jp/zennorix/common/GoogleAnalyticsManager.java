/*
 * Sends fatal exception reports to Google Analytics. initialize must run first: it keeps the
 * analytics instance and context in static fields. sendCrashReport checks both, builds a tracker
 * for the configured id and sends the exception's description with the current thread name.
 */
package jp.zennorix.common;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

/**
 * Google Analytics管理クラス.
 *
 */
public class GoogleAnalyticsManager {

	private static GoogleAnalytics analytics = null;

	private static Context context = null;

	/**
	 * 初期化処理.
	 * @param init_context コンテキスト
	 */
	public static void initialize(Context init_context) {
		// Guarded on context, so later calls keep the first context and analytics instance.
		if(context == null) {
			analytics = GoogleAnalytics.getInstance(init_context);
			context = init_context;
		}
	}

	/**
	 * Google Analytics Crash report.
	 * @param e 例外
	 */
	public static void sendCrashReport(Exception e) {
		Logger.d("Crash Report In");
		if(analytics != null && context != null) {
			String trackingId = Config.GOOGLE_ANALYTICS_TRACKING_ID_MOBILE;
			if(TextUtils.isEmpty(trackingId)) {
				Logger.d("Not Do Crash Report");
			} else {
				// A new tracker is created on every report rather than cached.
				Tracker t = analytics.newTracker(trackingId);
				t.send(new HitBuilders.ExceptionBuilder()
				.setDescription(
						new StandardExceptionParser(context, null).getDescription(
										Thread.currentThread().getName(),
										e)).setFatal(true).build());
				Logger.d("Crash Report Out");
			}
		} else {
			Logger.d("crash report do not initalize");
		}
	}
}
