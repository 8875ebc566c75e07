/*
 * Runs the whole start-up as a single test: it launches TopActivity with a launcher or link
 * intent, builds MainActivity from the intent TopActivity starts, then prints the stored uid, the
 * loaded page, the scheduled alarms, every request the server logged, and any alert dialog.
 * Nothing is asserted, so it always passes once the app starts.
 */
package jp.zennorix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import jp.zennorix.activity.MainActivity;
import jp.zennorix.activity.TopActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import server.GameServer;

/**
 * The start: does the host's part (the server stand-in, the Play Store), launches the app as the
 * launcher does, or through the zennorix:// link given as -Dlink=..., and prints what it did.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		GameServer server = Host.server();
		Host.installPlayStore();
		String link = System.getProperty("link", "");
		// An empty -Dlink property, the default, picks the launcher's ACTION_MAIN start; any other
		// value is parsed as the link URI.
		Intent launch = link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		TopActivity top = Robolectric.buildActivity(TopActivity.class, launch).setup().get();
		// Waits for TopActivity's background work so that the intent it started, and the uid it
		// stored, are in place.
		Host.drain();
		Intent next = shadowOf(top).getNextStartedActivity();
		// The intent that TopActivity started is what MainActivity is built from, so link and
		// referrer extras reach it as they would on a device.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		Host.drain();
		Context app = RuntimeEnvironment.getApplication();
		System.out.println("== What the app did ==");
		System.out.println("uid: " + app.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("uid", null));
		System.out.println("opened: " + next.getComponent().getShortClassName());
		System.out.println("WebView loaded: " + shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// Dividing by 60000 converts ms to minutes, so the hourly alarm prints as "every 60
			// min".
			System.out.println("alarm: every " + alarm.getIntervalMs() / 60000 + " min, " + shadowOf(alarm.operation).getSavedIntent());
		}
		// A null path asks the server for every logged request, not just one endpoint's.
		for (GameServer.Request request : server.requests(null)) {
			System.out.println("server got: " + request);
		}
		// Gets the newest alert shown during the run; null means none was shown.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("dialog: " + (dialog == null ? "none" : shadowOf(dialog).getMessage()));
	}
}
