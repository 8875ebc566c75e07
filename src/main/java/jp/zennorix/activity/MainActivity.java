/*
 * Hosts a web app in a WebView and bridges it to native sound, billing, push registration,
 * analytics and ad libraries. onCreate builds the start URL from the domain resource, the stored
 * uid, the common parameters and any launch referrer, then connects Tapjoy and Chartboost and
 * checks GCM. Page scripts call into the inner JsInterface under the name "jsInterface", and into
 * the activity itself under "droid". Results go back to the page by loading "javascript:" URLs on
 * the UI thread. The three players and the WebView are shared fields that the lifecycle callbacks
 * pause, resume and release.
 */
package jp.zennorix.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.chartboost.sdk.Chartboost;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;

import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.AnalyticsManager;
import jp.appAdForce.android.LtvManager;
import jp.zennorix.R;
import jp.zennorix.billingv3.BillingActivity;
import jp.zennorix.common.Config;
import jp.zennorix.common.GoogleAnalyticsManager;
import jp.zennorix.common.Logger;
import jp.zennorix.common.Util;
import jp.zennorix.extension.ExMediaPlayer;
import jp.zennorix.extension.ExSoundPool;
import jp.zennorix.extension.ExVoiceMediaPlayer;
import jp.zennorix.extension.ExWebViewClient;
import jp.zennorix.gcm.GcmHelper;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implements the abstract hooks of BillingActivity (uid, key, UI refresh and billing URLs) and
 * forwards every lifecycle step to the players, Tapjoy, Chartboost and AdMob.
 */
public class MainActivity extends BillingActivity {
	// Context
	private Context mContext = null;
	// WebView
	public WebView mWebView = null;
	// Handler
	public Handler mHandler = null;
	// SharedPreferences
	public SharedPreferences mSharedPreferences = null;
	// MediaPlayer Forward View
	public ExMediaPlayer mPlayer = null;
	// SoundPool Forward View
	public ExSoundPool mPool = null;
	// MediaPlayer Backward View
	private ExVoiceMediaPlayer mVoice = null;
	// Domain
	public String domain = null;
	// Document root url
	public String documentRoot = null;
	// Google Cloud Messaging Helper
	private GcmHelper mGcmHelper = null;
	// AdMob
	protected AdView mAdMobView = null;
	/**
	 * Set once, when the AdView is first built in loadAdMob, and never changed by later calls.
	 */
	protected String mAdMobUnitId = null;
	/**
	 * Banner height in dp, passed to the page's adjustAdMobHeightBottom so the page can leave room
	 * for the banner.
	 */
	protected int mAdMobH = 0;

	/**
	 * The order matters: setupWidgets must create mWebView and the players before loadUrl here and
	 * before onResume dereferences them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Context
		mContext = this;

		// SharedPreferences
		mSharedPreferences = super.getSharedPreferences(Config.PREF_NAME,
				MODE_PRIVATE);
		// Uid
		String uid = mSharedPreferences.getString(Config.UID_NAME, null);
		Logger.d("uid= "+uid);

		// WebView
		setContentView(R.layout.activity_main);
		setupWidgets();

		// Build domain name
		domain = getString(Util.getResourceIdDomain());
		// Shared with JsInterface and the billing URL getters, which all build plain http URLs on
		// the same host.
		documentRoot = "http://" + domain;
		Logger.d("DOMAIN : " + domain);
		Logger.d("DOCUMENT_ROOT : " + documentRoot);

		// Set builder of uri
		Uri uriObj = Uri.parse(documentRoot);
		Uri.Builder builder = uriObj.buildUpon();
		// Add the uid query parameter if it is missing
		String uidParam = uriObj.getQueryParameter("uid");
		// "uid" is added only if the root URL has no uid of its own; the value comes from
		// preferences and may be unset on first launch.
		if (uidParam == null) {
			builder.appendQueryParameter("uid", uid);
		}
		// Get common url parameters
		Map<String,String> urlParams = Util.getUrlParams(getApplicationContext());
		// Common parameters follow the uid, and a launch referrer is sent last as "aid"; an empty
		// referrer adds nothing.
		for(Map.Entry<String, String> urlParam: urlParams.entrySet()){
			builder.appendQueryParameter(urlParam.getKey(), urlParam.getValue());
		}
		
		// Referrer from the launching intent
		String referrer = getIntent().getStringExtra("referrer");
		if(!TextUtils.isEmpty(referrer)){
			builder.appendQueryParameter("aid", referrer);
		}

		// Open url
		String loadUrl = builder.build().toString();
		Logger.d("loadUrl= "+loadUrl);
		// Loaded before the ad SDKs start, so the page begins loading while Tapjoy connects.
		mWebView.loadUrl(loadUrl);

		//////////////////////////////////// Tapjoy
		Logger.d("on Tapjoy");
		// Disables Tapjoy persistent ids and turns on its logging for every connect.
		Hashtable<String, String> connectFlags = new Hashtable<String, String>();
		connectFlags.put("TJC_OPTION_DISABLE_PERSISTENT_IDS", "true");
		Logger.d("Tapjoy run debug mode");
		connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
		Tapjoy.setGcmSender(Config.GCM_SENDER_ID);
		// The connection finishes asynchronously, so the user id is set only in the success
		// callback; failure is just logged.
		Tapjoy.connect(getApplicationContext(), Config.TAPJOY_SDK_KEY,connectFlags, new TJConnectListener() {
			@Override
			public void onConnectSuccess() {
				Logger.d("Tapjoy ConnectSuccess");
				// Uses the uid read at startup, not any value later written by overwriteUID.
				tapjoySetUserID(uid);
			}

			@Override
			public void onConnectFailure() {
				Logger.d("Tapjoy ConnectFailure");
			}
	    }); 
		
		//////////////////////////////////// ChartBoost
		
	    String appId = Config.CHARTBOOST_APP_ID;
	    String appSignature = Config.CHARTBOOST_APP_SIGNATURE;
	    
	    // Chartboost must be started with the app id and signature before its lifecycle calls
	    // below and in the other callbacks.
	    Chartboost.startWithAppId(this, appId, appSignature);
	    Chartboost.onCreate(this);

	    // Runs last, after the page load has been started.
	    checkGcmPlayServices();
	}
	
	/**
	 * Forwards onStart so Chartboost can follow the activity lifecycle.
	 */
	protected void onStart(){
		super.onStart();
		Chartboost.onStart(this);
	}

	/**
	 * mPlayer, mPool and mVoice are used without null checks, which works because the JS stop
	 * methods always replace them with fresh instances instead of leaving them null.
	 */
	protected void onResume() {
		super.onResume();
		// MediaPlayer Forward View
		mPlayer.resumeMusic();
		mPool.resumeSound();
		mVoice.resumeMusic();
		
		Tapjoy.onActivityStart(this);
		
		Chartboost.onResume(this);
        // An interstitial is shown on each resume for which Util allows it, not only at first
        // launch.
        if(Util.isChartBoostshowInterstitial()){
	    	Chartboost.showInterstitial("Default");
	    }
        
        // FoxLtv
        AnalyticsManager.sendStartSession(this);
        
        // mAdMobView exists only after the page has called loadAdMob with a unit id.
        if(mAdMobView != null){
        	mAdMobView.resume();
        }
        
	}

	/**
	 * Background music and voice are paused here; sound-pool effects are left alone.
	 */
	protected void onPause() {
		super.onPause();
		// MediaPlayer Forward View
		if (mPlayer != null) {
			// pause music
			mPlayer.pauseMusic();
		}
		if (mVoice != null) {
			// pause music
			mVoice.pauseMusic();
		}
		
		// Pairs with Tapjoy.onActivityStart in onResume.
		Tapjoy.onActivityStop(this);
		
		Chartboost.onPause(this);
        
        if(mAdMobView != null){
        	mAdMobView.pause();
        }
	}
	
	protected void onStop(){
		super.onStop();
		Chartboost.onStop(this);
	}

	/**
	 * Players are released inside a try so that a failure there is reported to analytics and still
	 * lets Chartboost, the WebView and the AdView be torn down.
	 */
	protected void onDestroy() {
		super.onDestroy();
		try {
			// MediaPlayer Forward View
			if (mPlayer != null) {
				// stop music
				mPlayer.stopMusic();
				mPlayer = null;
			}
			// SoundPool Forward View
			if (mPool != null) {
				// release resource
				mPool.release();
				mPool = null;
			}
			if (mVoice != null) {
				// stop music
				mVoice.stopMusic();
				mVoice = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			GoogleAnalyticsManager.sendCrashReport(e);
		}
		
		Chartboost.onDestroy(this);
		
		// WebView
		if (mWebView != null) {
			// stop loading
			mWebView.stopLoading();
			// Clients are detached before destroy so no callback reaches this activity while the
			// WebView shuts down.
			mWebView.setWebChromeClient(null);
			mWebView.setWebViewClient(null);
			// destroy WebView
			mWebView.destroy();
			mWebView = null;
		}
		
		// The AdView is destroyed, but its field is not cleared.
		if(mAdMobView != null){
        	mAdMobView.destroy();
        }
	}

	/**
	 * Chartboost gets the first chance to consume Back, for example to close an open interstitial.
	 */
	@Override
	public void onBackPressed() {
		if (!Chartboost.onBackPressed())
			super.onBackPressed();
		return;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	/**
	 * Reload refetches the current page, Clear cache passes true so disk files are removed as
	 * well, and Exit finishes the activity.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.update_menu:
			mWebView.reload();
			break;
		case R.id.clear_cache:
			mWebView.clearCache(true);
			break;
		case R.id.exit_menu:
			finish();
			break;
		default:
			break;
		}
		// Returns true for every item, including unknown ids, so no item falls through to other
		// handling.
		return true;
	}

	/**
	 * Back first walks the WebView history; only at the first page does it ask before exiting.
	 * Other keys go to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 戻るボタン
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				result = true;
			} else {
				// Confirm exit
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// The dialog asks "Quit the app?". The positive button is labelled Cancel and only
				// closes the dialog; the negative button, labelled OK, finishes the activity. It
				// cannot be dismissed by touching outside.
				builder.setTitle("確認")
						.setMessage("アプリを終了しますか？")
						.setCancelable(false)
						.setPositiveButton("キャンセル",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										dialog.cancel();
									}
								})
						.setNegativeButton("OK",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										finish();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Must run on the UI thread before any page script runs, because both JS bridges and the
	 * shared players are created here.
	 */
	private void setupWidgets() {
		// Handler
		mHandler = new Handler();

		// WebView
		mWebView = findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// addJavascriptInterface from Android native to WebView
		mWebView.addJavascriptInterface(this, "droid");
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.setWebViewClient(new ExWebViewClient());
		mWebView.setBackgroundColor(Color.BLACK);
		
		mWebView.getSettings().setDatabaseEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
        // From Jelly Bean on, WebView databases are stored in the app-private "databases"
        // directory, which is created if it is missing.
        if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
            final File dir = this.getDir("databases", MODE_PRIVATE);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            mWebView.getSettings().setDatabasePath(dir.getPath());
        }

		// Starts cookie syncing and accepts cookies, so cookies set later in overwriteUID reach
		// the page.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeExpiredCookie();

		mPlayer = new ExMediaPlayer();
		// SoundPool: maxStreams = 1, srcQuality = 0
		mPool = new ExSoundPool(1, AudioManager.STREAM_MUSIC, 0);
		// MediaPlayer Backward View
		mVoice = new ExVoiceMediaPlayer();

		// JsInterface from WebView to Android native
		JsInterface jsInterface = new JsInterface();
		// JsInterface methods are called on a WebView background thread, not the UI thread, which
		// is why UI work inside them is posted to mHandler or runOnUiThread.
		mWebView.addJavascriptInterface(jsInterface, "jsInterface");
	}

	// JsInterface from WebView to Android native
	private class JsInterface {
		/**
		 * Has no state of its own; every method works on the activity's fields.
		 */
		public JsInterface() {
		}

		/**
		 * args must be "uid/type/function", for example "abc/1/done" gives uid "abc", type "1" and
		 * function "done". Fewer than three parts makes the array index throw.
		 */
		@JavascriptInterface
		public void overwriteUID(String args) {
			Logger.d(args);

			// A limit of 0 drops trailing empty strings, so "abc/1/" yields only two elements.
			final String[] argArray = args.split("/", 0);
			final String overwriteUID = argArray[0];
			final String overwriteType = argArray[1];
			final String javascriptFunction = argArray[2];
			Logger.d(overwriteUID);
			Logger.d(overwriteType);
			Logger.d(javascriptFunction);

			// uid commit
			String beforeUID = null;
			String afterUID = null;
			try {
				beforeUID = mSharedPreferences.getString(Config.UID_NAME,null);
				SharedPreferences.Editor prefEditor = mSharedPreferences.edit();
				prefEditor.putString(Config.UID_NAME, overwriteUID);
				prefEditor.commit();

				afterUID = mSharedPreferences.getString(Config.UID_NAME, null);
				// If there was no uid before, or the write did not stick, the new uid stays saved
				// but no cookies are set and no callback runs.
				if (beforeUID == null || afterUID == null) {
					return;
				}

			} catch (Exception e) {
				GoogleAnalyticsManager.sendCrashReport(e);
				return;
			}

			// overwriteUID Cookieのセット
			// 上書きフラグ / 上書き前のUID / 上書き後のUID
			Date expiresDate = new Date();
			// 60 * 60 * 24 * 30 * 6 seconds, in milliseconds
			expiresDate.setTime(expiresDate.getTime() + 15552000L * 1000L);
			// 15552000 seconds is 180 days, so the three cookies expire 180 days after this call.
			String cookieExpires = toGmtString(expiresDate);

			// The three cookies record the overwrite type, the new uid and the old uid, each
			// scoped to the domain and the root path.
			String cookiesetScript1 = String.format(
					"overwrite_type=%1$s; expires=%2$s; domain=%3$s; path=/;",
					overwriteType, cookieExpires, domain);
			Logger.d(cookiesetScript1);
			String cookiesetScript2 = String.format(
					"overwrite_after_uid=%1$s; expires=%2$s; domain=%3$s; path=/;",
					afterUID, cookieExpires, domain);
			Logger.d(cookiesetScript2);
			String cookiesetScript3 = String.format(
					"overwrite_before_uid=%1$s; expires=%2$s; domain=%3$s; path=/;",
					beforeUID, cookieExpires, domain);
			Logger.d(cookiesetScript3);
			// Cookies are set on documentRoot and then synced, so the next page request already
			// carries them.
			CookieManager.getInstance().setCookie(documentRoot,
					cookiesetScript1);
			CookieManager.getInstance().setCookie(documentRoot,
					cookiesetScript2);
			CookieManager.getInstance().setCookie(documentRoot,
					cookiesetScript3);
			CookieSyncManager.getInstance().sync();

			// javascript:関数(上書きフラグ, 上書き後UID, 上書き前UID)
			final String execFuncString = String.format("javascript:%1$s('%2$s','%3$s','%4$s');",javascriptFunction, overwriteType, afterUID,beforeUID);
			// The page function receives the type, the new uid and the old uid, in that order, as
			// quoted string arguments.
			Logger.d(execFuncString);

			// THREAD
			new Thread(new Runnable() {
				public void run() {
					// mHandler was created on the main thread in setupWidgets, so posting to it
					// runs loadUrl on the UI thread as the WebView requires.
					mHandler.post(new Runnable() {
						public void run() {
							mWebView.loadUrl(execFuncString);
						}
					});
				}
			}).start();

		}

		/**
		 * Produces the cookie expires format in GMT; Locale.US keeps the day and month names in
		 * English whatever the device language is.
		 */
		private String toGmtString(Date date) {
			SimpleDateFormat sd = new SimpleDateFormat(
					"EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US);
			sd.setTimeZone(new SimpleTimeZone(0, "GMT"));
			return sd.format(date);
		}

		// MediaPlayer Forward View
		@JavascriptInterface
		public void bgm(String url) {
			// An empty or null url is ignored, and the current music keeps playing.
			Logger.d("IN, url= " + url);
			if (!TextUtils.isEmpty(url)) {
				mPlayer.startMusic(url);
				Logger.d("OUT");
			}
		}

		// SoundPool Forward View
		@JavascriptInterface
		public void click(String url) {
			Logger.d("IN, url= " + url);
			// Hands the url to the single-stream sound pool; playSound plays it later.
			if (!TextUtils.isEmpty(url)) {
				mPool.startSound(url);
				Logger.d("OUT");
			}
		}

		// SoundPool Forward View
		@JavascriptInterface
		public void playSound() {
			Logger.d("IN");
			// Unlike click, this has no argument and no check, and plays whatever the pool last
			// received.
			mPool.play();
			Logger.d("OUT");
		}

		// MediaPlayer Forward View
		@JavascriptInterface
		public void stopMediaPlayer() {
			// Stops the music and then always installs a new ExMediaPlayer, so later bgm and
			// onResume calls find a usable player.
			Logger.d("IN");
			try {
				if (mPlayer != null) {
					// stop music
					Logger.d("stopMusic");
					mPlayer.stopMusic();
					mPlayer = null;
				}

				mPlayer = new ExMediaPlayer();

			} catch (Exception e) {
				e.printStackTrace();
				GoogleAnalyticsManager.sendCrashReport(e);
			}
			Logger.d("OUT");
		}

		// SoundPool Forward View
		@JavascriptInterface
		public void stopSoundPool() {
			Logger.d("IN");
			try {
				if (mPool != null) {
					// release resource
					Logger.d("release");
					mPool.release();
					mPool = null;
				}

				// Uses the same single stream, music channel and quality settings as setupWidgets.
				mPool = new ExSoundPool(1, AudioManager.STREAM_MUSIC, 0);

			} catch (Exception e) {
				e.printStackTrace();
				GoogleAnalyticsManager.sendCrashReport(e);
			}
			Logger.d("OUT");
		}

		// //////////////////// MediaPlayer Backward View

		@JavascriptInterface
		public void loadVoice(String url) {
			Logger.d("IN,url= " + url);
			Logger.d("OUT");
		}

		@JavascriptInterface
		public void playVoice(String url) {
			Logger.d("IN, url= " + url);
			if (!TextUtils.isEmpty(url)) {
				// Plays through the separate voice player, so a voice can overlap the background
				// music.
				mVoice.startMusic(url);
				Logger.d("OUT");
			}
		}

		// stop music and createNewInstance
		@JavascriptInterface
		public void stopVoice() {
			Logger.d("IN");
			try {
				// stop music
				if (mVoice != null) {
					Logger.d("stopMusic");
					mVoice.stopMusic();
					mVoice = null;
				}
				// The voice player is replaced even when it was null before, keeping the invariant
				// that onResume depends on.
				mVoice = new ExVoiceMediaPlayer();

			} catch (Exception e) {
				e.printStackTrace();
				GoogleAnalyticsManager.sendCrashReport(e);
			}
			Logger.d("OUT");
		}

		// External Apps
		@JavascriptInterface
		public void startExternalApp(String url) {
			Logger.d("IN, url= " + url);
			// NEW_TASK together with MULTIPLE_TASK opens the viewer in a separate task, away from
			// this activity's back stack.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(intent);
		}

		// INApp Billing
		@JavascriptInterface
		public void inventory() {
			// Asks BillingActivity to check what the user already owns; results come back through
			// updateUi.
			Logger.d("IN");
			// Check Current Status
			execInventory();
		}

		@JavascriptInterface
		public void billing(String productId) {
			Logger.d("IN productId= " + productId);
			// The purchase flow for one-time products is run by BillingActivity.
			execBilling(productId);
		}
		
		@JavascriptInterface
		public void billingSubs(String productId) {
			Logger.d("IN productId= " + productId);
			// Same as billing, but for subscription products.
			execBillingSubs(productId);
		}

		@JavascriptInterface
		public void retry() {
			Logger.d("IN");
			// Hands the retry to BillingActivity's execBillingRetry.
			execBillingRetry();
		}

		@JavascriptInterface
		public void report() {
			Logger.d("IN");
			// Posts the billing report to the URL from getBillingReportUrl.
			sendBillingReport();
		}

		@JavascriptInterface
		public void sendSystemInfo() {
			Logger.d("IN");
			try {
				// Sends the uid and every Util.getSystemInfo entry as query parameters of a GET to
				// the receive-systeminfo endpoint on the same domain.
				String url = "http://"
						+ domain + "/api_android/receive-systeminfo";
				Uri.Builder builder = Uri.parse(url).buildUpon();
				// uid
				String uid = mSharedPreferences.getString(Config.UID_NAME,null);
				builder.appendQueryParameter("uid", uid);

				Map<String, String> systemInfo = Util.getSystemInfo();
				for (Map.Entry<String, String> entry : systemInfo.entrySet()) {
					builder.appendQueryParameter(entry.getKey(), entry.getValue());
				}
				
				final HttpUriRequest request = new HttpGet(builder.build().toString());
				// The request runs on its own thread, so the JS call returns without waiting for
				// the response; the response body is never read.
				new Thread(new Runnable() {
					public void run() {
						HttpClient client = new DefaultHttpClient();
						try {
							client.execute(request);
						} catch (Exception e) {
							GoogleAnalyticsManager.sendCrashReport(e);
						} finally {
							// Shutting down the connection manager in finally frees the connection
							// on both success and failure.
							client.getConnectionManager().shutdown();
						}
					}
				}).start();
			} catch (Exception e) {
				GoogleAnalyticsManager.sendCrashReport(e);
			}
		}

		// Tapjoy 広告
		@JavascriptInterface
		public void tapjoyShowOffers() {
			Logger.d("IN");
			// Opens Tapjoy's offer wall directly; nothing is returned to the page.
			Tapjoy.showOffers();
		}

		@JavascriptInterface
		public void tapjoyEvent(String eventName, String eventValue) {
			Logger.d("IN, eventName= "+eventName+" eventValue= "+eventValue);
			
			// A new placement is built for each call and requested at once. Content is shown as
			// soon as it is ready, and purchase and reward requests are marked completed without
			// any local handling.
			TJPlacement eventCallback = new TJPlacement(mContext, eventName, new TJPlacementListener() {
			    @Override
			    public void onRequestSuccess(TJPlacement placement) {
			        if (!placement.isContentAvailable()) {
			            // content is not available
			        }
			    }
			    @Override
			    public void onRequestFailure(TJPlacement placement, TJError error) {
			    	// No operation 
			    }
			    @Override
			    public void onContentReady(TJPlacement placement) {
			    	// show placement
			        placement.showContent();
			    }
			    @Override
			    public void onContentShow(TJPlacement placement) {
			    	// No operation            
			    }
			    @Override
			    public void onContentDismiss(TJPlacement placement) {
			    	// No operation
			    }
			    @Override
			    public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
			        // notify completion
			        request.completed();
			    }
			    @Override
			    public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
			        // notify completion
			        request.completed();
			    }
			});
			// request placement
			eventCallback.requestContent();
		}
		
		// Chartboost 広告
		@JavascriptInterface
		public void chartboostShowInterstitial() {
			Logger.d("IN");
			// Uses the same "Default" location as the interstitial shown in onResume.
			Chartboost.showInterstitial("Default");
		}
		
		// FOX イベント
		@JavascriptInterface
		public void foxEventTutorial() {
			Logger.d("IN");
			// Each call builds a new AdManager and LtvManager and sends the tutorial conversion
			// event once.
			AdManager ad = new AdManager(MainActivity.this);
			LtvManager manager = new LtvManager(ad);
			manager.sendLtvConversion(Config.FOX_EVENT_ID_TUTORIAL);
		}
		
		// TapJoy
		@JavascriptInterface
		public void tapjoySetUserLevel(String userLevel) {
			Logger.d("IN userLevel= "+userLevel);
			if (!TextUtils.isEmpty(userLevel)) {
				// A value that is not a number makes parseInt throw NumberFormatException, and the
				// level is not set.
				int level = Integer.parseInt(userLevel);
				Tapjoy.setUserLevel(level);
			}
		}
		
		@JavascriptInterface
		public void tapjoySetUserFriendCount(String friendCount) {
			Logger.d("IN friendCount= "+friendCount);
			if (!TextUtils.isEmpty(friendCount)) {
				// Follows the same rule as the user level: an empty string is skipped, and a
				// non-numeric string throws.
				int count = Integer.parseInt(friendCount);
				Tapjoy.setUserFriendCount(count);
			}
		}
		
		@JavascriptInterface
		public void tapjoySetUserCohortVariable(String cohortValue1, String cohortValue2, String cohortValue3, String cohortValue4) {
			Logger.d("IN");
			// Each argument fills the Tapjoy cohort slot of the same number, 1 to 4; empty
			// arguments leave their slot unchanged.
			if (!TextUtils.isEmpty(cohortValue1)) {
				Tapjoy.setUserCohortVariable(1, cohortValue1);
			}
			if (!TextUtils.isEmpty(cohortValue2)) {
				Tapjoy.setUserCohortVariable(2, cohortValue2);
			}
			if (!TextUtils.isEmpty(cohortValue3)) {
				Tapjoy.setUserCohortVariable(3, cohortValue3);
			}
			if (!TextUtils.isEmpty(cohortValue4)) {
				Tapjoy.setUserCohortVariable(4, cohortValue4);
			}
		}
		
		// AdMob
		@JavascriptInterface
		public void loadAdMob(final String adUnitId, final String adSize) {
			// A null or empty unit id hides an existing banner and creates nothing.
			if(adUnitId == null || !(adUnitId.length() > 0)){
				if(mAdMobView != null){
					runOnUiThread(new Runnable() {				
						@Override
						public void run() {
							mAdMobView.setVisibility(View.GONE);
						}
					});
				}
				return;
			}
			
			// Once the view exists, later calls only show it again and resend its height; a new
			// unit id or size is ignored.
			if(mAdMobView != null){
				// すでにAdMobViewが存在した場合
				runOnUiThread(new Runnable() {				
					@Override
					public void run() {
						mAdMobView.setVisibility(View.VISIBLE);
						mWebView.loadUrl("javascript:adjustAdMobHeightBottom("+mAdMobH+", '"+getResources().getDisplayMetrics().density+"');");
					}
				});
			}else{
				// AdMobViewが存在しない場合
				runOnUiThread(new Runnable() {				
					@Override
					public void run() {
						// Checked again on the UI thread, because two calls could both have seen
						// null before either runnable ran.
						if(mAdMobView == null){
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
							lp.addRule(RelativeLayout.ALIGN_BOTTOM, mWebView.getId());
							
							mAdMobView = new AdView(mContext);
							mAdMobView.setLayoutParams(lp);
							mAdMobView.setId(R.id.admobView);
							
							((ViewGroup) mWebView.getParent()).addView(mAdMobView);
							mAdMobUnitId = adUnitId;
							mAdMobView.setAdUnitId(mAdMobUnitId);
							
							// Smart banner height is converted from pixels to dp, for example 150
							// px at density 3.0 gives 50. The large banner is 100 dp, and any
							// other value, including "banner", gives the standard 50 dp banner.
							if(adSize.equals("smart_banner")){
								mAdMobView.setAdSize(AdSize.SMART_BANNER);
								// height in dp
								mAdMobH = (int)(AdSize.SMART_BANNER.getHeightInPixels(mContext) / getResources().getDisplayMetrics().density);
							}else if(adSize.equals("large_banner")){
								mAdMobView.setAdSize(AdSize.LARGE_BANNER);
								mAdMobH = AdSize.LARGE_BANNER.getHeight();
							}else{
								mAdMobView.setAdSize(AdSize.BANNER);
								mAdMobH = AdSize.BANNER.getHeight();
							}
						}
						
						AdRequest adRequest = new AdRequest.Builder().build();
						
						// The ad is requested only when both size and unit id are set; otherwise
						// the banner stays hidden.
						if (mAdMobView.getAdSize() != null && mAdMobView.getAdUnitId() != null) {
							mAdMobView.setVisibility(View.VISIBLE);
							mAdMobView.loadAd(adRequest);
							// Java Script Execute String
							mWebView.loadUrl("javascript:adjustAdMobHeightBottom("+mAdMobH+", '"+getResources().getDisplayMetrics().density+"');");
						}else{
							mAdMobView.setVisibility(View.GONE);
						}
					}
				});
			}
		}

	}
	
	
	// Override Billing v3 Abstract Method
	@Override
	protected String getUUID() {
		// SharedPreferences
		mSharedPreferences = super.getSharedPreferences(Config.PREF_NAME, MODE_PRIVATE);
		// Uid
		return mSharedPreferences.getString(Config.UID_NAME, null);
	}
	/**
	 * Supplies the key string that BillingActivity asks for through this override.
	 */
	@Override
	protected String getBase64EncodedPublicKey() {
		return "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	}
	/**
	 * getUUID reads preferences again, so the page gets a uid that overwriteUID may have changed.
	 */
	@Override
	protected void updateUi() {
		// プラチナ会員か否かを送信
		Logger.d("IN");
		mWebView.loadUrl("javascript:userCurrentPlatinum('"+getUUID()+"');");
	}
	/**
	 * Builds the finish URL from the same domain as the start page and a path from string
	 * resources.
	 */
	@Override
	protected String getBillingFinishUrl() {
		String url = "http://" + domain + getString(R.string.billing_finish_url_path);
		Logger.d("STRING BILLING FINISH URL : "+url);
		return url;
	}
	/**
	 * Built the same way as the finish URL, from its own resource path.
	 */
	@Override
	protected String getBillingReportUrl() {
		// BILLINGレポート URL
		String url = "http://" + domain + getString(R.string.billing_report_url_path);
		Logger.d("STRING BILLING REPORT URL : "+url);
		return url;
	}
	
	// ////////// Google Cloud Messaging Helper
	private void checkGcmPlayServices(){
		// A new registration starts in the background only when Play services are usable and the
		// stored registration id is empty.
		mGcmHelper = new GcmHelper(MainActivity.this);

		// Check device for Google Play services
		if(mGcmHelper.checkPlayServices(MainActivity.this)){
			String regid = mGcmHelper.getRegistrationId();
			Logger.d(regid);

			if("".equals(regid)){
				// register in background
				mGcmHelper.registerInBackground();
			}
		}else{
			Logger.d("No valid Google Play Services APK found.");
		}
	}

	/**
	 * The new intent is not stored, so getIntent still returns the launch intent, and a new
	 * referrer is not added to the URL.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	/**
	 * Reached both from the Tapjoy connect callback and from page script through the "droid"
	 * bridge; null or empty ids are ignored.
	 */
	@JavascriptInterface
	public void tapjoySetUserID(String userID) { 
		Logger.d("IN, userID= "+userID);
		if (!TextUtils.isEmpty(userID)) {
			Tapjoy.setUserID(userID);
		}
	} 
}
