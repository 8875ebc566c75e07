/*
 * Manages this app's push-messaging registration: it checks that Google Play services are usable,
 * reads a cached registration ID from shared preferences, and registers in the background.
 * getRegistrationId treats the cached ID as valid only while the version code stored with it
 * matches the installed package's version code, and returns an empty string otherwise.
 * registerInBackground gets a new ID on a worker thread, posts it to the backend, and caches it
 * with the current version code only when the backend accepts it.
 */
package jp.zennorix.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Map;

import jp.zennorix.activity.MainActivity;
import jp.zennorix.common.Config;
import jp.zennorix.common.GoogleAnalyticsManager;
import jp.zennorix.common.Logger;
import jp.zennorix.common.Preferences;
import jp.zennorix.common.Util;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class GcmHelper {

    /**
     * SenderId that acquired from GoogleDeveloper-Console.
     */
    private static final String GCM_PROJECT_SENDER_ID = Config.GCM_SENDER_ID;

    /**
     * Key of preference of GCM
     */
    private static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Key of preference of app versionCode
     */
    private static final String PROPERTY_APP_VERSION = "app_version";

    /**
     * request code of PlayService
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private Context mContext;

    /**
     * Constructor
     *
     * @param context Context
     */
    public GcmHelper(Context context) {
        // Keeping the application context rather than the one passed in means the background task
        // started by registerInBackground holds no reference to a caller's activity.
        mContext = context.getApplicationContext();
        logDebug("GCM helper created.");
    }

    /**
     * Output log with debug mode.
     *
     * @param msg Message to output.
     */
    public void logDebug(String msg) {
        Logger.d(msg);
    }

    /**
     * Check compatible Google Play Service.
     *
     * @param act Activity that calls checkPlayServices
     * @return is Google Play Service compatible, or not
     */
    public boolean checkPlayServices(Activity act) {
        logDebug("checkPlayServices started");
        boolean isAvilable = false;
        try {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
            logDebug("resultCode is " + String.valueOf(resultCode));
            // Any code other than SUCCESS leaves the result false; only a code that is not
            // user-recoverable is logged as unsupported.
            if (resultCode != ConnectionResult.SUCCESS) {
                if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    logDebug("This device is not supported.");
                }
            } else {
                isAvilable = true;
            }

        } catch (Exception e) {
            // Any exception during the check is reported and the method returns false.
            GoogleAnalyticsManager.sendCrashReport(e);
        }
        return isAvilable;
    }

    /**
     * Get RegistrationID
     *
     * @return RegistrationID
     */
    public String getRegistrationId() {

        final SharedPreferences prefs = getGCMPreferences();
        // A missing key yields the empty default, so an empty result means no ID was ever stored.
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if ("".equals(registrationId)) {
            logDebug("Registration not found.");
            registrationId = "";
        } else {
            // The Integer.MIN_VALUE default can't match a real version code, so an ID stored
            // without a version counts as stale. For example, an ID saved at version 3 and read
            // after an update to version 4 gives an empty string, telling the caller to register
            // again.
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion();
            if (registeredVersion != currentVersion) {
                logDebug("App version changed.");
                registrationId = "";
            }
        }
        return registrationId;
    }

    private SharedPreferences getGCMPreferences() {
        // The file is named after MainActivity's simple name, so any other code opening
        // preferences under that name shares these keys.
        return mContext.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    private int getAppVersion() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            GoogleAnalyticsManager.sendCrashReport(e);
            // The failure is reported and then rethrown unchecked, so getRegistrationId and
            // storeRegistrationId receive the exception rather than a fallback version.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * get Registration ID
     */
    public void registerInBackground() {

        // Registration and the HTTP post both block, so they run in doInBackground on a worker
        // thread; onPostExecute logs the resulting message on the main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
                    String regid = gcm.register(GCM_PROJECT_SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;
                    // The ID is cached only after the backend confirms it; when the send fails,
                    // preferences are left as they were.
                    if (sendRegistrationIdToBackend(regid)) {
                        storeRegistrationId(regid);
                    }
                } catch (IOException ex) {
                    GoogleAnalyticsManager.sendCrashReport(ex);
                    // Only IOException from the register call is caught here;
                    // sendRegistrationIdToBackend handles its own errors and signals them through
                    // its false result.
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                logDebug(msg);
            }
        }.execute(null, null, null);
    }

    /**
     * Send RegistrationID to Server
     *
     * @param regId RegistrationID
     * @return Whether RegistrationID was sent to server
     */
    private boolean sendRegistrationIdToBackend(String regId) {
        // A new client is created per call, and its connection manager is shut down in the finally
        // block on every path.
        HttpClient client = new DefaultHttpClient();
        try {
            String domain = mContext.getString(Util.getResourceIdDomain());
            String url = "https://" + domain + Config.GCM_REGISTER_REGID_URL;
            HttpPost httpPost = new HttpPost(new URI(url));

            // Form fields are appended in order: uid, then every entry from Util.getUrlParams,
            // then device_token carrying the registration ID.
            ArrayList<NameValuePair> params = new ArrayList<>();
            String uid = Util.getUID(mContext);
            params.add(new BasicNameValuePair("uid", uid));
            for (Map.Entry<String, String> param : Util.getUrlParams(this.mContext).entrySet()) {
                params.add(new BasicNameValuePair(param.getKey(), param.getValue()));
            }
            params.add(new BasicNameValuePair("device_token", regId));
            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

            // レスポンス
            HttpResponse response = client.execute(httpPost);
            // ステータスコード取得
            int status = response.getStatusLine().getStatusCode();
            // レスポンス文字列取得
            BasicResponseHandler rh = new BasicResponseHandler();
            // BasicResponseHandler throws for a status of 300 or above, so such responses end in
            // the catch block and the method returns false.
            String body = rh.handleResponse(response);

            logDebug("status: " + status);
            logDebug("body: " + body);

            // Success needs both HTTP 200 and a JSON "status" of 1. For example, 200 with
            // {"status":0} returns false, and a body without "status" throws JSONException, which
            // is caught and also gives false.
            if (status == HttpStatus.SC_OK) {
                JSONObject jsonObj = new JSONObject(body);
                int jsonStatus = jsonObj.getInt("status");
                if (jsonStatus == 1) {
                    return true;
                }
            }
        } catch (Exception e) {
            GoogleAnalyticsManager.sendCrashReport(e);
        } finally {
            client.getConnectionManager().shutdown();
        }

        return false;
    }

    /**
     * Writes the ID together with the current version code so that getRegistrationId can later
     * detect an app update; commit writes synchronously, and its caller here runs on the worker
     * thread.
     */
    private void storeRegistrationId(String regId) {
        final SharedPreferences prefs = getGCMPreferences();
        int appVersion = getAppVersion();
        logDebug("Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

}
