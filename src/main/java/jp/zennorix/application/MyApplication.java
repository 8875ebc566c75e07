/*
 * Sets up app-wide state once per process: the Preferences singleton and the analytics manager are
 * both initialized with the application context before any screen runs. The low-memory and
 * terminate callbacks only log entry and exit.
 */
package jp.zennorix.application;

import android.app.Application;

import jp.zennorix.common.GoogleAnalyticsManager;
import jp.zennorix.common.Logger;
import jp.zennorix.common.Preferences;

/**
 * アプリケーションクラス
 *
 */
public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		
		Logger.d("IN");
		
		// 設定情報の初期化
		Preferences.getInstance().initialize(getApplicationContext());

		GoogleAnalyticsManager.initialize(getApplicationContext());

		Logger.d("OUT");
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		
		Logger.d("IN");
		
		Logger.d("OUT");
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		
		Logger.d("IN");
		
		Logger.d("OUT");
	}
}
