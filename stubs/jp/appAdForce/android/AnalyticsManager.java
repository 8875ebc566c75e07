// Stand-in for the F.O.X SDK's analytics: sessions counted and events kept.
package jp.appAdForce.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsManager {
	public static int sessions;
	public static final List<String> events = new ArrayList<String>();

	public static void sendStartSession(Context context) {
		sessions++;
	}

	public static void sendEvent(Context context, String name, String action, String label, String orderId,
			double price, int quantity) {
		events.add(name + " " + action + " " + label + " " + orderId + " " + price + " " + quantity);
	}
}
