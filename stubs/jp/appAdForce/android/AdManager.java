// Stand-in for the F.O.X SDK's AdManager: sends nothing; the conversions it is handed are kept in order.
package jp.appAdForce.android;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AdManager {
	public static final List<String> conversions = new ArrayList<String>();

	public AdManager(Context context) {
	}

	public void sendConversion(String url) {
		conversions.add(url);
	}

	public void sendReengagementConversion(Intent intent) {
		conversions.add("reengagement " + intent.getData());
	}
}
