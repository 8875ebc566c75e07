/*
 * Drives the app's start-up through the real launcher activity and checks each effect it leaves
 * behind: the stored uid, the link it follows on the local game server, the repeating alarm, the
 * install-referrer hand-off, the hourly notice and the GCM registration. Each test takes the
 * server and the application from the shared Host helper in start(). The launch() helper builds
 * TopActivity, waits out background work, and returns the intent that TopActivity opens
 * MainActivity with. Tests share state only through the "pref" SharedPreferences, the notification
 * table and the server's request log, so the order of calls inside each test matters.
 */
package jp.zennorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.util.List;

import jp.appAdForce.android.AdManager;
import jp.zennorix.activity.MainActivity;
import jp.zennorix.activity.TopActivity;
import jp.zennorix.db.AppDatabase;
import jp.zennorix.gcm.GcmHelper;
import jp.zennorix.receiver.AlarmReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private GameServer server;
	private Application app;
	private SharedPreferences pref;

	@Before
	public void start() throws Exception {
		// Host.server() provides the server whose requests(path) log and answer(path, body)
		// scripting every test below reads and sets.
		server = Host.server();
		app = RuntimeEnvironment.getApplication();
		pref = app.getSharedPreferences("pref", Context.MODE_PRIVATE);
	}

	/** Launches TopActivity as the launcher or a link does; hands back the intent it opens MainActivity with. */
	private Intent launch(Intent intent) throws Exception {
		TopActivity top = Robolectric.buildActivity(TopActivity.class, intent).setup().get();
		// Drained before the asserts so that requests and preference writes started by the launch
		// have finished.
		Host.drain();
		assertTrue(top.isFinishing());
		// getNextStartedActivity pops the intent from the shadow, so each launch() call checks
		// only the start it caused itself.
		Intent main = shadowOf(top).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		return main;
	}

	@Test
	public void launchMakesTheUidOnceSetsTheAlarmAndFollowsTheLink() throws Exception {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zennorix://open?query=http%3A%2F%2Flocalhost%2Fcampaign%3Fc%3D7"));
		Intent main = launch(link);
		// No install-referrer broadcast has been sent in this test, so the MainActivity intent
		// carries no referrer extra.
		assertNull(main.getStringExtra("referrer"));
		String uid = pref.getString("uid", null);
		// The first launch must create the uid as 32 lowercase hex characters.
		assertTrue(uid, uid.matches("[0-9a-f]{32}"));
		assertEquals("c=7", server.requests("/campaign").get(0).query);
		assertTrue(AdManager.conversions.contains("zennorix://zennorix.jp/"));
		List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarms.get(0).getType());
		// 60 * 60 * 1000 = 3,600,000 ms, so the alarm repeats hourly on the elapsed-realtime
		// clock.
		assertEquals(60 * 60 * 1000, alarms.get(0).getIntervalMs());
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
		// A plain launcher start must reuse the stored uid rather than create a new one.
		launch(new Intent(Intent.ACTION_MAIN));
		assertEquals(uid, pref.getString("uid", null));
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("zennorix://open?query=http%3A%2F%2F127.0.0.1%2Fother")));
		assertTrue(server.requests("/other").isEmpty());
	}

	@Test
	public void installReferrerReachesTheSiteAsAid() throws Exception {
		// The broadcast is limited to the app's own package so that its receiver gets the referrer
		// "utm_source=ad1".
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source=ad1"));
		Host.drain();
		Intent main = launch(new Intent(Intent.ACTION_MAIN));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		String url = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
		// The referrer is URL-encoded as one value: "utm_source=ad1" becomes aid=utm_source%3Dad1,
		// the last parameter of the loaded URL.
		assertTrue(url, url.endsWith("&aid=utm_source%3Dad1"));
	}

	/** Fires the hourly alarm's broadcast. */
	private void alarm() throws Exception {
		app.sendBroadcast(new Intent(app, AlarmReceiver.class));
		// Idling the main looper runs the receiver's onReceive; the drain then waits for any work
		// it starts.
		shadowOf(Looper.getMainLooper()).idle();
		Host.drain();
	}

	/**
	 * Reads the version column of the first notification row, so it expects an alarm to have
	 * stored a row first.
	 */
	private int storedNoticeVersion() {
		AppDatabase db = new AppDatabase(app);
		Cursor cursor = db.queryAll("notification", new String[] { "version" });
		cursor.moveToNext();
		int version = cursor.getInt(0);
		cursor.close();
		db.close();
		return version;
	}

	@Test
	public void hourlyNoticeIsShownOnceForEachServerVersion() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The server offers notice version 3; after showing it, the app stores 4, one above the
		// served number.
		server.answer("/api_android/notification", "{\"version_number\":3,\"title\":\"お知らせ\",\"body\":\"新イベント\"}");
		alarm();
		Notification note = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("新イベント", note.tickerText);
		assertEquals("お知らせ", shadowOf(note).getContentTitle());
		assertEquals(4, storedNoticeVersion());
		// Clearing the shade means the count checked after the second alarm shows only a notice
		// posted by that alarm.
		nm.cancelAll();
		alarm();
		// The second alarm still asks the server, but since the stored 4 is above the served 3, no
		// notice is posted and the stored number stays the same.
		assertEquals(2, server.requests("/api_android/notification").size());
		assertEquals(0, shadowOf(nm).size());
		assertEquals(4, storedNoticeVersion());
	}

	private SharedPreferences gcmPrefs() {
		return app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
	}

	@Test
	public void gcmRegistersWithPlayServicesAndKeepsTheIdOnlyWhenAccepted() throws Exception {
		// Registering the Play Services package lets MainActivity start GCM registration, which it
		// does not do when the package is absent.
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
		pref.edit().putString("uid", "u1").commit();
		// The first registration answer carries status 0; the app must then keep no registration
		// id and return "".
		server.answer("/rewrite/index.php", "{\"status\":0}");
		Robolectric.buildActivity(MainActivity.class).setup();
		Host.drain();
		assertEquals("", new GcmHelper(app).getRegistrationId());
		// Once the scripted answer is cleared, the second MainActivity start registers again and
		// this time the id must be kept.
		server.answer("/rewrite/index.php", null);
		Robolectric.buildActivity(MainActivity.class).setup();
		Host.drain();
		List<GameServer.Request> sent = server.requests("/rewrite/index.php");
		assertEquals(2, sent.size());
		String form = sent.get(1).body;
		assertTrue(form, form.startsWith("uid=u1&") && form.contains("&store_id=6&"));
		// "&device_token=" is 14 characters long, so adding 14 to its index gives the token, which
		// is the form's last field.
		String id = form.substring(form.indexOf("&device_token=") + 14);
		assertEquals(id, new GcmHelper(app).getRegistrationId());
		// The stored app_version 1 matches versionCode=1 of the test build.
		assertEquals(1, gcmPrefs().getInt("app_version", 0));
	}

	@Test
	public void registrationIdOfAnotherAppVersionIsStale() {
		// A stored id is returned only when its saved app_version equals the current versionCode
		// 1; with 0 the helper answers "".
		gcmPrefs().edit().putString("registration_id", "id1").putInt("app_version", 0).commit();
		assertEquals("", new GcmHelper(app).getRegistrationId());
		gcmPrefs().edit().putInt("app_version", 1).commit();
		assertEquals("id1", new GcmHelper(app).getRegistrationId());
	}
}
