/*
 * Holds app-wide constants: a store id, the release stage with its three stage codes, preference
 * names, keys for outside SDKs with their on/off switches, analytics event ids, and a device-token
 * registration path.
 */
package jp.zennorix.common;

/**
 * 共通コンフィグ.
 *
 */
public class Config {
	/** ストアID Android=6 */
	public static int STORE_ID = 6;
	/** ステージID 1=本番 2=テスト 3=開発 */
	public static final int STAGE_ID = 1;
	/** 本番 */
	public static final int STAGE_ID_PRODUCTION = 1;
	/** テスト */
	public static final int STAGE_ID_TEST = 2;
	/** 開発 */
	public static final int STAGE_ID_DEVELOPMENT = 3;

	/** 設定保存 */
	public static final String PREF_NAME = "pref";

	public static final String UID_NAME = "uid";

	public static final String TAPJOY_SDK_KEY = "YOUR_TAPJOY_SDK_KEY";

	/**
	 * Read by GoogleAnalyticsManager.sendCrashReport, which sends no crash report while this
	 * string is empty.
	 */
	public static final String GOOGLE_ANALYTICS_TRACKING_ID_MOBILE  = "YOUR_GOOGLE_ANALYTICS_TRACKING_ID";

	public static final String PUBLIC_KEY = "YOUR_PUBLIC_KEY";
	public static final String ANDROID_COMMON_KEY = "YOUR_ANDROID_COMMON_KEY";


	public static final String ANDROID_PRIVATE_KEY = "YOUR_ANDROID_PRIVATE_KEY";

	/** fox Event id iap  */
	public static final int FOX_EVENT_ID_IAP = 2371;

	/** fox event id tutorial */
	public static final int FOX_EVENT_ID_TUTORIAL = 2372;

	/** ON arith push */
	public static final boolean ON_ARITH_PUSH = false;

	/** on TAPJOY */
	public static final boolean ON_TAPJOY = true;

	/**
	 * Compile-time switch, like ON_TAPJOY and ON_CHARTBOOST, so changing it needs a rebuild.
	 */
	public static final boolean ON_FOX = true;

	public static final boolean ON_CHARTBOOST = true;

	public static final String CHARTBOOST_APP_ID = "YOUR_CHARTBOOST_APP_ID";

	public static final String CHARTBOOST_APP_SIGNATURE = "YOUR_CHARTBOOST_APP_SIGNATURE";

	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Path only, starting with a slash, with the target script passed in the rewrite query
	 * parameter.
	 */
	public static final String GCM_REGISTER_REGID_URL = "/rewrite/index.php?rewrite=api/register_device_token.php";
}
