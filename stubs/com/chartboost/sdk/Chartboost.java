// Stand-in for the Chartboost SDK: no ad network here. Each call is kept, in order, for a run to read;
// no ad is ever open, so onBackPressed() is false.
package com.chartboost.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Chartboost {
	public static final List<String> calls = new ArrayList<String>();

	public static void startWithAppId(Activity activity, String appId, String appSignature) {
		calls.add("startWithAppId " + appId);
	}

	public static void onCreate(Activity activity) {
		calls.add("onCreate");
	}

	public static void onStart(Activity activity) {
		calls.add("onStart");
	}

	public static void onResume(Activity activity) {
		calls.add("onResume");
	}

	public static void onPause(Activity activity) {
		calls.add("onPause");
	}

	public static void onStop(Activity activity) {
		calls.add("onStop");
	}

	public static void onDestroy(Activity activity) {
		calls.add("onDestroy");
	}

	public static boolean onBackPressed() {
		calls.add("onBackPressed");
		return false;
	}

	public static void showInterstitial(String location) {
		calls.add("showInterstitial " + location);
	}
}
