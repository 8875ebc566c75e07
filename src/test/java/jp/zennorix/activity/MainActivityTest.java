package jp.zennorix.activity;

import static jp.zennorix.Host.js;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import com.chartboost.sdk.Chartboost;
import com.tapjoy.Tapjoy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import jp.zennorix.Host;
import jp.zennorix.R;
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
		RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("uid", "u1").commit();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		web = shadowOf((WebView) activity.findViewById(R.id.webview));
	}

	@Test
	public void mainScreenLoadsTheSiteWithTheBridgesAndTapjoy() throws Exception {
		String url = web.getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://localhost?uid=u1&") || url.startsWith("http://localhost/?uid=u1&"));
		for (String param : new String[] { "store_id=6", "versionCode=1", "versionName=1.0", "language=en", "country=US", "timezone=" }) {
			assertTrue(url, url.contains(param));
		}
		assertFalse(url.contains("aid="));
		assertNotNull(web.getJavascriptInterface("jsInterface"));
		assertSame(activity, web.getJavascriptInterface("droid"));
		assertEquals("u1", Tapjoy.userId);
		assertTrue(Chartboost.calls.contains("startWithAppId YOUR_CHARTBOOST_APP_ID"));
		Host.drain();
		assertTrue(server.requests("/rewrite/index.php").isEmpty());
	}

	@Test
	public void sendSystemInfoSendsUidAndBuildFields() throws Exception {
		js(activity, "jsInterface", "sendSystemInfo");
		Host.until(() -> !server.requests("/api_android/receive-systeminfo").isEmpty());
		String query = server.requests("/api_android/receive-systeminfo").get(0).query;
		assertTrue(query, query.startsWith("uid=u1&"));
		assertTrue(query, query.contains("VERSION.SDK_INT=35"));
		assertTrue(query, query.contains("MODEL="));
	}
}
