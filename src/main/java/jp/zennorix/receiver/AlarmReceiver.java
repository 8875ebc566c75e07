/*
 * On each broadcast, fetches a notification as JSON over HTTPS and shows it in the status bar when
 * the version stored in the local "notification" table is not above the server's version_number.
 * After showing it, the stored version becomes server_version + 1, so the same message stays
 * hidden until the server raises its number. goAsync keeps the broadcast alive while an AsyncTask
 * does the work, and onPostExecute finishes it.
 */
package jp.zennorix.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.net.URI;

import jp.zennorix.R;
import jp.zennorix.activity.TopActivity;
import jp.zennorix.common.GoogleAnalyticsManager;
import jp.zennorix.common.Logger;
import jp.zennorix.common.Util;
import jp.zennorix.db.AppDatabase;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * ステータス通知ＢＲ
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * URIスキーム
     */
    static final private String NOTIFICATION_ACTION = "jp.zennorix.rest.NOTIFICATION";

    /**
     * ノーティフィケーション識別ID
     */
    static final private int NOTE_ID = 1100;

    /**
     * Keeps the broadcast alive until the task has finished
     */
    private PendingResult mPendingResult;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("onReceive");

        // サーバーの呼び出し
        try {
            String domain = context.getString(Util.getResourceIdDomain());
            String url = "https://" + domain + context.getString(R.string.notification_url_path);
            HttpGet httpGet = new HttpGet(new URI(url));
            AlarmTask alarmTask = new AlarmTask(context, NOTIFICATION_ACTION);
            // goAsync is called before execute so that mPendingResult is set by the time
            // onPostExecute calls finish; if building the request throws first, the catch returns
            // normally and no pending result is taken.
            mPendingResult = goAsync();
            alarmTask.execute(httpGet);
        } catch (Exception e) {
            e.printStackTrace();
            GoogleAnalyticsManager.sendCrashReport(e);
        }
    }

    /**
     * As a non-static inner class, the task reads the receiver's mPendingResult when it is done.
     */
    private class AlarmTask extends AsyncTask<HttpUriRequest, Void, String> {

        public final static String HTTP_RESPONSE = "httpResponse";

        /**
         * Context.
         */
        private Context mContext;
        private String mAction;

        private HttpClient mClient;

        /**
         * Constructor
         *
         * @param context Context
         */
        public AlarmTask(Context context, String action) {
            mContext = context;
            mAction = action;
            // Each task creates its own client and shuts down its connection manager after its
            // single request.
            mClient = new DefaultHttpClient();
        }

        @Override
        protected String doInBackground(HttpUriRequest... params) {
            String body = null;
            AppDatabase appDatabase = null;
            Cursor cursor = null;
            try {
                HttpUriRequest request = params[0];
                HttpResponse httpResponse = mClient.execute(request);
                // PHPからのレスポンスを取得
                BasicResponseHandler handler = new BasicResponseHandler();
                // handleResponse throws for a status of 300 or above, which sends the task to the
                // catch block and makes it return null.
                body = handler.handleResponse(httpResponse);
                // An empty body skips both the database and the notification, and that body is
                // still returned.
                if (!TextUtils.isEmpty(body)) {
                    // JSON処理
                    JSONObject jsonObj = new JSONObject(body);

                    appDatabase = new AppDatabase(mContext);

                    String[] column = {"_id", "version"};
                    cursor = appDatabase.queryAll("notification", column);
                    // Only the first row of the table is read, and its _id is the row updated
                    // later; with an empty table, getString throws and the catch path returns
                    // null.
                    cursor.moveToNext();
                    String id = cursor.getString(0);
                    int version = cursor.getInt(1);
                    Logger.d(String.valueOf(version));
                    int server_version = jsonObj.getInt("version_number");

                    // For example, local 5 and server 5 show the notification and store 6; a later
                    // poll that still reports 5 finds 6 > 5 and shows nothing until the server
                    // reports 6.
                    if (version <= server_version) {
                        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                        Intent intent = new Intent(mContext, TopActivity.class);
                        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

                        Notification note = new Notification(R.drawable.ic_launcher, jsonObj.getString("body"), System.currentTimeMillis());
                        note.setLatestEventInfo(mContext, jsonObj.getString("title"), jsonObj.getString("body"), pendingIntent);

                        note.defaults |= Notification.DEFAULT_SOUND;
                        // The default sound plays, and the notification is removed when the user
                        // taps it.
                        note.flags |= Notification.FLAG_AUTO_CANCEL;
                        // Reusing NOTE_ID replaces any notification this receiver posted earlier
                        // instead of stacking them.
                        nm.notify(NOTE_ID, note);

                        ContentValues cv = new ContentValues();
                        cv.put("version", String.valueOf(server_version + 1));

                        appDatabase.update("notification", cv, id);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                GoogleAnalyticsManager.sendCrashReport(e);
                // Any failure in the request, JSON parsing or database is reported and makes the
                // result null; onPostExecute does not read it.
                body = null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (appDatabase != null) {
                    appDatabase.close();
                }
                mClient.getConnectionManager().shutdown();
            }

            return body;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread once doInBackground returns, on success or failure, and
            // releases the broadcast held by goAsync.
            mPendingResult.finish();
        }

    }

}
