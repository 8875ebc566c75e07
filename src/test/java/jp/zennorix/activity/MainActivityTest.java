/*
 * Tests MainActivity, the WebView screen, by calling its JavaScript bridges through Host.js and
 * reading the shadows of the WebView, media players, sound pool and ad/analytics SDK test doubles.
 * start() stores uid u1 before building the activity, so each page URL and request carries that
 * uid. The tests cover the start URL and bridges, the menu and back key, lifecycle forwarding to
 * the SDKs, uid overwrite, BGM/voice/sound-effect playback, external links, Tapjoy, Chartboost and
 * AdMob. Tests that change Locale or SDK counters restore them or compare against a snapshot,
 * because those values are static and outlive a single test.
 */
package jp.zennorix.activity;

import static jp.zennorix.Host.js;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.chartboost.sdk.Chartboost;
import com.google.android.gms.ads.AdView;
import com.tapjoy.TJPlacement;
import com.tapjoy.Tapjoy;

import java.io.File;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.appAdForce.android.AnalyticsManager;
import jp.appAdForce.android.LtvManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import jp.zennorix.Host;
import jp.zennorix.R;
import jp.zennorix.common.Util;
import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private GameServer server;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private ShadowWebView web;

	@Before
	public void start() throws Exception {
		server = Host.server();
		// The uid has to be stored before setup(), because the activity reads it while building
		// the start URL.
		RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("uid", "u1").commit();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		web = shadowOf((WebView) activity.findViewById(R.id.webview));
	}

	@Test
	public void mainScreenLoadsTheSiteWithTheBridgesAndTapjoy() throws Exception {
		String url = web.getLastLoadedUrl();
		// The page is the localhost site, with uid first and then the build and locale parameters
		// from Util.getUrlParams.
		assertTrue(url, url.startsWith("http://localhost?uid=u1&"));
		for (String param : new String[] { "store_id=6", "versionCode=1", "versionName=1.0", "language=en", "country=US", "timezone=" }) {
			assertTrue(url, url.contains(param));
		}
		// Without an install referrer no aid parameter is added.
		assertFalse(url.contains("aid="));
		assertNotNull(web.getJavascriptInterface("jsInterface"));
		// The activity itself is registered as the "droid" bridge, besides the separate
		// "jsInterface" object.
		assertSame(activity, web.getJavascriptInterface("droid"));
		assertEquals(17, activity.getApplicationInfo().minSdkVersion);
		// Host.js rejects finish on the droid bridge, so the page cannot close the activity
		// through it.
		assertThrows(NoSuchMethodException.class, () -> js(activity, "droid", "finish"));
		assertEquals("u1", Tapjoy.userId);
		assertTrue(Chartboost.calls.contains("startWithAppId YOUR_CHARTBOOST_APP_ID"));
		Host.drain();
		// No Play Services package is installed in this test, so no GCM registration is sent to
		// /rewrite/index.php.
		assertTrue(server.requests("/rewrite/index.php").isEmpty());
	}

	@Test
	public void sendSystemInfoSendsUidAndBuildFields() throws Exception {
		js(activity, "jsInterface", "sendSystemInfo");
		// The system info is sent off the main thread, so the test polls the request log until it
		// arrives.
		Host.until(() -> !server.requests("/api_android/receive-systeminfo").isEmpty());
		String query = server.requests("/api_android/receive-systeminfo").get(0).query;
		assertTrue(query, query.startsWith("uid=u1&"));
		// 35 is the SDK level the Robolectric runner emulates for this test.
		assertTrue(query, query.contains("VERSION.SDK_INT=35"));
		assertTrue(query, query.contains("MODEL="));
	}
	@Test
	public void optionsMenuReloadsClearsCacheAndExits() {
		shadowOf(activity).clickMenuItem(R.id.update_menu);
		assertEquals(1, web.getReloadInvocations());
		shadowOf(activity).clickMenuItem(R.id.clear_cache);
		assertTrue(web.wasClearCacheCalled());
		// Clearing the cache must not close the activity; only the exit item does.
		assertFalse(activity.isFinishing());
		shadowOf(activity).clickMenuItem(R.id.exit_menu);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyGoesBackThenAsksBeforeExiting() {
		web.pushEntryToHistory("http://localhost/a");
		web.pushEntryToHistory("http://localhost/b");
		// With history, back is consumed (true) and the WebView goes from /b to /a.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertEquals("http://localhost/a", activity.mWebView.getUrl());
		// Without history, back is not consumed (false) and the exit prompt is shown instead.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("アプリを終了しますか？", shadowOf(dialog).getMessage());
		assertFalse(activity.isFinishing());
		// The negative button is the one that exits; idling the main looper runs its click
		// handler.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void lifecyclePausesAndResumesSdksAndShowsInterstitialOutsideJapan() throws Exception {
		// Loading a banner creates the AdView whose paused and destroyed flags the lifecycle
		// checks read.
		js(activity, "jsInterface", "loadAdMob", "unit", "banner");
		AdView ad = activity.findViewById(R.id.admobView);
		// AnalyticsManager.sessions is static, so the test compares against a snapshot instead of
		// an absolute count.
		int sessions = AnalyticsManager.sessions;
		// Cleared so the next assert compares exactly the calls made by one pause and one resume.
		Chartboost.calls.clear();
		controller.pause();
		assertNull(Tapjoy.startedActivity);
		assertTrue(ad.paused);
		controller.resume();
		assertSame(activity, Tapjoy.startedActivity);
		assertFalse(ad.paused);
		assertEquals(sessions + 1, AnalyticsManager.sessions);
		// With the default US locale, resume also shows the Chartboost interstitial after
		// onResume.
		assertEquals(Arrays.asList("onPause", "onResume", "showInterstitial Default"), Chartboost.calls);
		// With the Japanese locale no interstitial is shown, so onResume is the last call; finally
		// restores US because other tests expect language=en and country=US.
		Locale.setDefault(Locale.JAPAN);
		try {
			controller.pause().resume();
			assertEquals("onResume", Chartboost.calls.get(Chartboost.calls.size() - 1));
		} finally {
			Locale.setDefault(Locale.US);
		}
		controller.pause().stop().destroy();
		assertTrue(ad.destroyed);
		assertTrue(Chartboost.calls.containsAll(Arrays.asList("onStop", "onDestroy")));
	}

	@Test
	public void overwriteUidStoresUidSetsCookiesAndCallsThePage() throws Exception {
		// The argument is split on "/" into new uid u2, overwrite type 1 and callback name done;
		// the callback receives the type, new uid and old uid in that order.
		js(activity, "jsInterface", "overwriteUID", "u2/1/done");
		assertEquals("u2", Util.getUID(activity));
		String cookies = CookieManager.getInstance().getCookie("http://localhost");
		assertTrue(cookies, cookies.contains("overwrite_type=1"));
		assertTrue(cookies, cookies.contains("overwrite_after_uid=u2"));
		assertTrue(cookies, cookies.contains("overwrite_before_uid=u1"));
		Host.until(() -> "javascript:done('1','u2','u1');".equals(web.getLastLoadedUrl()));
	}

	/**
	 * Collects every MediaPlayer created during the test, in creation order, through the shadow's
	 * create listener.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	private MediaPlayer play(String method, String url) throws Exception {
		// The registered media is 60000 ms long and has a 10 ms preparation delay, so idling 20 ms
		// is long enough for it to prepare and start.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 10));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		js(activity, "jsInterface", method, url);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		// The player that the bridge call just created is the newest one in the list.
		MediaPlayer player = players.get(players.size() - 1);
		assertEquals(State.STARTED, shadowOf(player).getState());
		return player;
	}

	@Test
	public void bgmLoopsPausesWithTheActivityAndStops() throws Exception {
		MediaPlayer bgm = play("bgm", "http://localhost/bgm/title.mp3");
		assertTrue(bgm.isLooping());
		// Pausing the activity pauses the BGM, and resuming starts it again.
		controller.pause();
		assertEquals(State.PAUSED, shadowOf(bgm).getState());
		controller.resume();
		assertEquals(State.STARTED, shadowOf(bgm).getState());
		js(activity, "jsInterface", "stopMediaPlayer");
		assertEquals(State.END, shadowOf(bgm).getState());
	}

	@Test
	public void voicePlaysOnceAndStops() throws Exception {
		js(activity, "jsInterface", "loadVoice", "http://localhost/voice/1.mp3");
		// loadVoice alone creates no MediaPlayer; only playVoice does.
		assertTrue(players.isEmpty());
		MediaPlayer voice = play("playVoice", "http://localhost/voice/1.mp3");
		assertFalse(voice.isLooping());
		js(activity, "jsInterface", "stopVoice");
		assertEquals(State.END, shadowOf(voice).getState());
	}

	@Test
	public void clickFetchesLoadsAndPlaysTheSound() throws Exception {
		String url = "http://localhost/se/click.mp3";
		// The sound is fetched from the server and cached before the pool loads it.
		server.answer("/se/click.mp3", "sound");
		js(activity, "jsInterface", "click", url);
		Host.drain();
		// The cache file is named by the URL-encoded URL in java.io.tmpdir, e.g.
		// http%3A%2F%2Flocalhost%2Fse%2Fclick.mp3.
		String path = new File(System.getProperty("java.io.tmpdir"), URLEncoder.encode(url, "UTF-8")).getPath();
		ShadowSoundPool pool = shadowOf((SoundPool) activity.mPool);
		// Reporting the load as finished makes the pool play it once; playSound then plays the
		// same path a second time.
		pool.notifyPathLoaded(path, true);
		assertEquals(1, pool.getPathPlaybacks(path).size());
		js(activity, "jsInterface", "playSound");
		assertEquals(2, pool.getPathPlaybacks(path).size());
		js(activity, "jsInterface", "stopSoundPool");
		// stopSoundPool swaps mPool for a new SoundPool, so the shadow is no longer the same
		// object.
		assertNotSame(pool, shadowOf((SoundPool) activity.mPool));
	}

	@Test
	public void startExternalAppOpensTheUrlInANewTask() throws Exception {
		js(activity, "jsInterface", "startExternalApp", "market://details?id=jp.example");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=jp.example", intent.getDataString());
		// The flags must be exactly NEW_TASK and MULTIPLE_TASK, with no others set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK, intent.getFlags());
	}

	@Test
	public void tapjoyCallsReachTheSdk() throws Exception {
		// Tapjoy counters are static, so the offer count is compared against a snapshot.
		int offers = Tapjoy.offersShown;
		js(activity, "jsInterface", "tapjoyShowOffers");
		assertEquals(offers + 1, Tapjoy.offersShown);
		js(activity, "jsInterface", "tapjoyEvent", "stage_clear", "1");
		assertEquals("stage_clear", TJPlacement.requested.get(TJPlacement.requested.size() - 1));
		js(activity, "jsInterface", "tapjoySetUserLevel", "12");
		js(activity, "jsInterface", "tapjoySetUserFriendCount", "3");
		assertEquals(12, Tapjoy.userLevel);
		assertEquals(3, Tapjoy.userFriendCount);
		Tapjoy.cohorts.clear();
		// Values are keyed by 1-based position, and empty or null values are skipped: a,"",c,null
		// gives {1=a, 3=c}.
		js(activity, "jsInterface", "tapjoySetUserCohortVariable", "a", "", "c", null);
		assertEquals("{1=a, 3=c}", Tapjoy.cohorts.toString());
		js(activity, "droid", "tapjoySetUserID", "u9");
		// An empty user id is ignored, so the earlier u9 stays.
		js(activity, "droid", "tapjoySetUserID", "");
		assertEquals("u9", Tapjoy.userId);
	}

	@Test
	public void chartboostInterstitialAndFoxTutorialEvent() throws Exception {
		js(activity, "jsInterface", "chartboostShowInterstitial");
		assertEquals("showInterstitial Default", Chartboost.calls.get(Chartboost.calls.size() - 1));
		js(activity, "jsInterface", "foxEventTutorial");
		// LtvManager.sent entries have the form "<id> <params>"; the tutorial event sends id 2372
		// with empty params.
		assertEquals("2372 {}", LtvManager.sent.get(LtvManager.sent.size() - 1));
	}

	@Test
	public void loadAdMobShowsTheBannerAndAnEmptyUnitHidesIt() throws Exception {
		js(activity, "jsInterface", "loadAdMob", "unit-1", "large_banner");
		AdView ad = activity.findViewById(R.id.admobView);
		// The banner is added to the same parent view as the WebView.
		assertSame(activity.mWebView.getParent(), ad.getParent());
		assertEquals("unit-1", ad.getAdUnitId());
		assertEquals(1, ad.requests.size());
		assertEquals(View.VISIBLE, ad.getVisibility());
		// After the banner loads, the page is called to adjust for the banner's height.
		assertEquals("javascript:adjustAdMobHeightBottom(100, '1.0');", web.getLastLoadedUrl());
		js(activity, "jsInterface", "loadAdMob", "", "banner");
		// An empty unit id hides the banner instead of loading an ad.
		assertEquals(View.GONE, ad.getVisibility());
		js(activity, "jsInterface", "loadAdMob", "unit-1", "banner");
		assertEquals(View.VISIBLE, ad.getVisibility());
		// Showing the same unit again makes the banner visible without a second ad request.
		assertEquals(1, ad.requests.size());
	}
}
