// Stand-in for the Tapjoy SDK (com.tapjoy.Tapjoy): no ad network here. connect reports success at once;
// what the app hands it is kept in public fields for a run to read.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Tapjoy {
	public static String gcmSender;
	public static String sdkKey;
	public static boolean connected;
	public static Activity startedActivity;
	public static String userId;
	public static int userLevel;
	public static int userFriendCount;
	public static final Map<Integer, String> cohorts = new TreeMap<Integer, String>();
	public static int offersShown;
	public static final List<String> purchases = new ArrayList<String>();

	public static void setGcmSender(String senderId) {
		gcmSender = senderId;
	}

	/**
	 * The context and connect flags are ignored here, while the real SDK connects in the
	 * background and calls the listener later.
	 */
	public static void connect(Context context, String key, Hashtable<String, String> flags, TJConnectListener listener) {
		sdkKey = key;
		connected = true;
		listener.onConnectSuccess();
	}

	public static void onActivityStart(Activity activity) {
		startedActivity = activity;
	}

	public static void onActivityStop(Activity activity) {
		startedActivity = null;
	}

	public static void setUserID(String id) {
		userId = id;
	}

	public static void setUserLevel(int level) {
		userLevel = level;
	}

	public static void setUserFriendCount(int count) {
		userFriendCount = count;
	}

	public static void setUserCohortVariable(int index, String value) {
		cohorts.put(index, value);
	}

	/**
	 * Only counts the call, where the real SDK opens its offer wall.
	 */
	public static void showOffers() {
		offersShown++;
	}

	public static void trackPurchase(String productId, String currencyCode, double price, String campaignId) {
		purchases.add(productId + " " + currencyCode + " " + price + " " + campaignId);
	}
}
