/*
 * Static helpers shared by the app: reading the stored user ID, building request parameters from
 * device, locale and app version details plus an RSA signature over a random nonce, int/string
 * conversion, choosing the server domain resource by build stage, and walking a view tree to set
 * button state or listeners. Both signing paths decode a built-in PKCS#8 key, sign with
 * SHA1withRSA and return Base64. Failures are printed, reported through GoogleAnalyticsManager and
 * swallowed, so callers see null or missing map entries rather than exceptions. setBtnEnabled,
 * setBtnListner and setCompoundButtonListner each flatten the hierarchy with getViewsRecursive
 * before acting on it.
 */
package jp.zennorix.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.EncodedKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.zennorix.R;
import jp.zennorix.billingv3.Base64;

public class Util {

	public static String getUID(Context cont) {
		SharedPreferences pref = cont.getSharedPreferences(Config.PREF_NAME,
				Context.MODE_PRIVATE);

		// Returns null when no UID has been saved under Config.UID_NAME.
		return pref.getString(Config.UID_NAME, null);
	}

	/**
	 * Returns null if key decoding or signing throws, so callers must handle a null signature.
	 */
	public static String generateSignature(String nonce) {
		String signature_base64 = null;
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");

			byte[] privatekey = Base64.decode("PRIVATE_KEY_BASE64_PLACEHOLDER");
			EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privatekey);
			PrivateKey key = keyFactory.generatePrivate(keySpec);
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(key);
			// getBytes uses the platform default charset, so a verifier must hash the same bytes
			// for the signature to match.
			signature.update(nonce.getBytes());
			byte[] sign = signature.sign();

			signature_base64 = Base64.encode(sign);
		} catch (Exception e) {
			e.printStackTrace();
			GoogleAnalyticsManager.sendCrashReport(e);
		}
		return signature_base64;
	}

	/**
	 * Copies Build fields into a fresh map; TIME and SDK_INT are numeric and are turned into
	 * strings with String.valueOf.
	 */
	public static Map<String, String> getSystemInfo() {
		Map<String, String> system = new HashMap<String, String>();

		system.put("BOARD", Build.BOARD);
		system.put("BOOTLOADER", Build.BOOTLOADER);
		system.put("BRAND", Build.BRAND);
		system.put("CPU_ABI", Build.CPU_ABI);
		system.put("CPU_ABI2", Build.CPU_ABI2);
		system.put("DEVICE", Build.DEVICE);
		system.put("DISPLAY", Build.DISPLAY);
		system.put("FINGERPRINT", Build.FINGERPRINT);
		system.put("HARDWARE", Build.HARDWARE);
		system.put("HOST", Build.HOST);
		system.put("ID", Build.ID);
		system.put("MANUFACTURER", Build.MANUFACTURER);
		system.put("MODEL", Build.MODEL);
		system.put("PRODUCT", Build.PRODUCT);
		system.put("TAGS", Build.TAGS);
		system.put("TIME", String.valueOf(Build.TIME));
		system.put("TYPE", Build.TYPE);
		system.put("UNKNOWN", Build.UNKNOWN);
		system.put("USER", Build.USER);

		system.put("VERSION.CODENAME", Build.VERSION.CODENAME);
		system.put("VERSION.INCREMENTAL", Build.VERSION.INCREMENTAL);
		system.put("VERSION.RELEASE", Build.VERSION.RELEASE);
		system.put("VERSION.SDK_INT", String.valueOf(Build.VERSION.SDK_INT));

		return system;
	}

	public static Map<String, String> getUrlParams(Context cont) {
		Map<String, String> params = new HashMap<String, String>();

		params.put("store_id", String.valueOf(Config.STORE_ID));

		// If the package lookup fails, versionCode and versionName are simply absent from the
		// returned map.
		try {
			PackageInfo packageinfo = cont.getPackageManager()
					.getPackageInfo(cont.getPackageName(), PackageManager.GET_INSTRUMENTATION);
			params.put("versionCode", String.valueOf(packageinfo.versionCode));
			params.put("versionName", packageinfo.versionName);
		} catch (Exception e) {
			e.printStackTrace();
			GoogleAnalyticsManager.sendCrashReport(e);
		}
		// Nonce and signature are put only after signing succeeds, so either both keys are present
		// or neither is.
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");

			byte[] privatekey = Base64.decode("PRIVATE_KEY_BASE64_PLACEHOLDER");
			EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privatekey);
			PrivateKey key = keyFactory.generatePrivate(keySpec);
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(key);
			// The nonce is the decimal form of a random long and may be negative, for example
			// "-4821".
			String nonce = String.valueOf((new SecureRandom()).nextLong());
			signature.update(nonce.getBytes());
			byte[] sign = signature.sign();

			String signature_base64 = Base64.encode(sign);
			params.put("nonce", nonce);
			params.put("signature", signature_base64);
		} catch (Exception e) {
			e.printStackTrace();
			GoogleAnalyticsManager.sendCrashReport(e);
		}

		// Language and country come from the resources configuration, while the time zone comes
		// from the JVM default.
		Locale local = cont.getResources().getConfiguration().locale;

		params.put("language", local.getLanguage());
		params.put("country", local.getCountry());

		TimeZone tz = TimeZone.getDefault();
		String timezone = tz.getID();
		params.put("timezone", timezone);

		return params;
	}

	public static boolean isDebuggable() {
		return false;
	}

	/**
	 * Returns "" if formatting throws. %d follows the default locale, so the digits need not be
	 * ASCII in every locale.
	 */
	public static String int2Str(int val) {
		Logger.v("IN, val= " + val);
		String ret = "";
		try {
			Logger.v("OUT");
			ret = String.format("%d", val);
		} catch (IllegalFormatException e) {
			GoogleAnalyticsManager.sendCrashReport(e);
			Logger.v("OUT " + e);
		}
		return ret;
	}

	public static int str2Int(String retStr) {
		Logger.v("IN, retStr= " + retStr);
		int ret = 0;
		try {
			// Any unparseable input, including null, yields 0; for example "12a" gives 0, which
			// cannot be told apart from a real "0".
			ret = Integer.parseInt(retStr);
		} catch (java.lang.NumberFormatException e) {
			GoogleAnalyticsManager.sendCrashReport(e);
		}
		Logger.v("OUT ret= " + ret);
		return ret;
	}

	/**
	 * Returns false only when the default locale's country is JP and isDebuggable is false; every
	 * other country gives true.
	 */
	public static boolean isChartBoostshowInterstitial() {
		boolean result = true;
		Locale local = Locale.getDefault();
		if ((local.getCountry()).equals(Locale.JAPAN.getCountry())) {
			if (Util.isDebuggable()) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

	public static int getResourceIdDomain() {
		Logger.d("IN");
		int strId;
		// Any stage other than production or test falls back to the development domain string.
		if (Config.STAGE_ID == Config.STAGE_ID_PRODUCTION) {
			strId = R.string.domain;
		} else if (Config.STAGE_ID == Config.STAGE_ID_TEST) {
			strId = R.string.domain_test;
		} else {
			strId = R.string.domain_development;
		}
		Logger.d("RESOURCE ID : " + strId);
		return strId;
	}

	/**
	 * Get view from child view recursively
	 */
	public static List<View> getViewsRecursive(View view, ViewGroup parentView) {
		// Only LinearLayout, FrameLayout and RelativeLayout are descended into; any other
		// container is added as a single view. parentView is not read.
		List<View> views = new ArrayList<View>();
		if ((view instanceof LinearLayout) || (view instanceof FrameLayout)
				|| (view instanceof RelativeLayout)) {
			int childs = ((ViewGroup) view).getChildCount();

			// Children are visited from last to first, and each child's descendants come before
			// the child itself in the list.
			for (int i = childs; i >= 0; i--) {
				// get child child view from current child view recursively
				View childView = ((ViewGroup) view).getChildAt(i - 1);
				views.addAll(getViewsRecursive(childView, (ViewGroup) view));
			}
		}

		// The view itself is added after all its descendants; the instanceof check also keeps null
		// out of the list.
		if (view instanceof View) {
			views.add(view);
		}

		return views;
	}

	/**
	 * A null vg does nothing. CompoundButton extends Button, so check boxes and switches are
	 * enabled or disabled too.
	 */
	public static void setBtnEnabled(View vg, boolean enabled) {
		Logger.v("IN, vg : " + vg + " enabled= " + enabled);
		if (vg != null) {
			List<View> views = getViewsRecursive(vg, null);
			for (View view : views) {
				if (view instanceof Button) {
					Button b = (Button) view;
					b.setEnabled(enabled);
				}
			}
			Logger.v("OUT");
		}
	}

	public static void setBtnListner(View vg, View.OnClickListener l) {
		Logger.v("IN, vg : " + vg + " OnClickListener= " + l);
		if (vg != null) {
			List<View> views = getViewsRecursive(vg, null);
			for (View view : views) {
				if (view instanceof Button) {
					Button b = (Button) view;
					b.setOnClickListener(l);
				}
			}
			Logger.v("OUT");
		}
	}

	public static void setCompoundButtonListner(View vg,
			CompoundButton.OnCheckedChangeListener l) {
		Logger.v("IN, vg : " + vg + " OnCheckedChangeListener= " + l);
		if (vg != null) {
			List<View> views = getViewsRecursive(vg, null);
			for (View view : views) {
				// Matches CheckBox, RadioButton, Switch and any other CompoundButton subclass
				// anywhere under vg.
				if (view instanceof CompoundButton) {
					CompoundButton c = (CompoundButton) view;
					c.setOnCheckedChangeListener(l);
				}
			}
			Logger.v("OUT");
		}
	}
}
