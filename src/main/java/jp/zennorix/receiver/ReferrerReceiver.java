/*
 * Stores the broadcast's referrer extra in private shared preferences under the key referrer,
 * replacing any earlier value; a broadcast without the extra changes nothing.
 */
package jp.zennorix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.zennorix.common.Config;
import jp.zennorix.common.Logger;

/**
 * インストールリファラー受信.
 * Playストアの com.android.vending.INSTALL_REFERRER を "pref"/"referrer" に保存する.
 */
public class ReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		Logger.d("referrer= " + referrer);
		if (referrer != null) {
			// commit writes synchronously before onReceive returns.
			context.getSharedPreferences(Config.PREF_NAME, Context.MODE_PRIVATE).edit()
					.putString("referrer", referrer).commit();
		}
	}
}
