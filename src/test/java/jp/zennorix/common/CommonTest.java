/*
 * Tests the shared helpers in jp.zennorix.common: application start-up with its crash report to
 * Google Analytics, the Preferences key/value rules, the Util id and URL-parameter helpers, the
 * number helpers, the interstitial locale check, and the Util walkers that set enabled state and
 * listeners across a view tree. Everything runs on the Robolectric application, so preferences
 * written in one test are read back within that same test.
 */
package jp.zennorix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import jp.zennorix.application.MyApplication;
import jp.zennorix.common.Preferences.Key;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void applicationStartSetsUpPreferencesAndCrashReports() {
		// The manifest makes MyApplication the application, and its start sets up the Preferences
		// singleton used below.
		assertTrue(app instanceof MyApplication);
		assertTrue(Preferences.getInstance().putString(Key.ISGAME_KEY, "v"));
		GoogleAnalyticsManager.sendCrashReport(new IllegalStateException("broken"));
		Map<String, String> hit = Tracker.hits.get(Tracker.hits.size() - 1);
		// The crash hit uses the mobile tracking id, hit type exception, a description starting
		// with the exception class and the throwing class, and exf "1", the fatal flag.
		assertEquals(Config.GOOGLE_ANALYTICS_TRACKING_ID_MOBILE, hit.get("&tid"));
		assertEquals("exception", hit.get("&t"));
		assertTrue(hit.get("&exd"), hit.get("&exd").startsWith("IllegalStateException (@jp.zennorix.common.CommonTest:"));
		assertEquals("1", hit.get("&exf"));
		// The test build is not debuggable, so Logger.e must write nothing to the log.
		Logger.e("quiet unless debuggable");
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg.contains("quiet unless debuggable"));
		}
	}

	@Test
	public void preferencesRules() {
		Preferences pref = Preferences.getInstance();
		// Putting an empty string is refused (false); reading then gives "" by default, or the
		// default that was passed in.
		assertFalse(pref.putString(Key.ISGAME_PLATFORM_UID, ""));
		assertEquals("", pref.getString(Key.ISGAME_PLATFORM_UID));
		assertEquals("d", pref.getString(Key.ISGAME_PLATFORM_UID, "d"));
		pref.putStringList(Key.ISGAME_KEY, "a");
		// putStringList appends with a comma, "a" + "," + "b,,c,"; getStringList splits it and
		// drops empty items, giving [a, b, c].
		pref.putStringList(Key.ISGAME_KEY, "b,,c,");
		assertEquals("a,b,,c,", pref.getString(Key.ISGAME_KEY));
		assertEquals(Arrays.asList("a", "b", "c"), pref.getStringList(Key.ISGAME_KEY));
		pref.remove(Key.ISGAME_KEY);
		assertTrue(pref.getStringList(Key.ISGAME_KEY).isEmpty());
		// A plain string key equal to the key's stored name reads back through Key.ISGAME_KEY.
		pref.putBoolean("isgame_key", true);
		assertTrue(pref.getBoolean(Key.ISGAME_KEY, false));
		pref.putInt(Key.ISGAME_PLATFORM_UID, 5);
		assertEquals(5, pref.getInt(Key.ISGAME_PLATFORM_UID, 0));
		pref.clear();
		assertFalse(pref.getBoolean("isgame_key"));
		assertEquals(0, pref.getInt(Key.ISGAME_PLATFORM_UID, 0));
	}

	@Test
	public void utilIdsParamsAndNumbers() {
		// Before any uid is stored, getUID returns null.
		assertNull(Util.getUID(app));
		app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("uid", "u1").commit();
		assertEquals("u1", Util.getUID(app));
		Map<String, String> params = Util.getUrlParams(app);
		assertEquals("6", params.get("store_id"));
		assertEquals("1", params.get("versionCode"));
		assertEquals("1.0", params.get("versionName"));
		assertEquals("en", params.get("language"));
		assertEquals("US", params.get("country"));
		// The test build has no signing key, so no signature parameter is added.
		assertFalse("no signing key: no signature", params.containsKey("signature"));
		assertEquals("12", Util.int2Str(12));
		assertEquals(-7, Util.str2Int("-7"));
		// A string that is not a plain integer, such as "12a", converts to 0.
		assertEquals(0, Util.str2Int("12a"));
		assertTrue(Util.isChartBoostshowInterstitial());
		// The interstitial is allowed for the US locale and refused for Japan; finally restores US
		// for the other tests.
		Locale.setDefault(Locale.JAPAN);
		try {
			assertFalse(Util.isChartBoostshowInterstitial());
		} finally {
			Locale.setDefault(Locale.US);
		}
	}

	@Test
	public void utilButtonsOverAViewTree() {
		LinearLayout root = new LinearLayout(app);
		FrameLayout inner = new FrameLayout(app);
		Button top = new Button(app);
		Button nested = new Button(app);
		CheckBox check = new CheckBox(app);
		TextView text = new TextView(app);
		root.addView(top);
		root.addView(inner);
		inner.addView(nested);
		inner.addView(check);
		root.addView(text);
		// setBtnEnabled reaches Buttons inside nested groups, and the CheckBox as a Button
		// subclass, but leaves a plain TextView enabled.
		Util.setBtnEnabled(root, false);
		assertFalse(top.isEnabled() || nested.isEnabled() || check.isEnabled());
		assertTrue(text.isEnabled());
		View.OnClickListener click = v -> { };
		Util.setBtnListner(root, click);
		assertTrue(top.hasOnClickListeners() && nested.hasOnClickListeners());
		boolean[] checked = { false };
		// The checked-change listener is set on the CheckBox found inside the nested FrameLayout,
		// so checking it flips the flag.
		Util.setCompoundButtonListner(root, (CompoundButton b, boolean on) -> checked[0] = on);
		check.setChecked(true);
		assertTrue(checked[0]);
	}
}
