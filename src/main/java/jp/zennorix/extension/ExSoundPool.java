/*
 * Plays sound effects from URLs. The first request for a URL downloads the file to the temp
 * directory on a background task and loads it into the pool; onLoadComplete plays it once the load
 * succeeds. Later requests for the same URL reuse the cached sound ID and play at once. mSoundId
 * holds the ID that play() uses, set by either path.
 */
package jp.zennorix.extension;

import android.media.SoundPool;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import jp.zennorix.common.GoogleAnalyticsManager;
import jp.zennorix.common.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 効果音.
 * URLの音声をローカルファイルに取得し、読み込み後に再生する.
 */
public class ExSoundPool extends SoundPool implements SoundPool.OnLoadCompleteListener {

	/** 読み込み済みのサウンドID(URL毎) */
	private Map<String, Integer> mSoundIds = new HashMap<String, Integer>();

	/** 最後に読み込んだサウンドID */
	private int mSoundId = 0;

	@SuppressWarnings("deprecation")
	public ExSoundPool(int maxStreams, int streamType, int srcQuality) {
		super(maxStreams, streamType, srcQuality);
		// The pool listens to its own loads, so every successful load plays right away.
		setOnLoadCompleteListener(this);
	}

	/**
	 * 再生開始(未取得なら取得して読み込み後に再生).
	 * @param url 効果音のURL
	 */
	public void startSound(final String url) {
		Integer soundId = mSoundIds.get(url);
		if (soundId != null) {
			mSoundId = soundId;
			play();
			return;
		}
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				HttpClient client = new DefaultHttpClient();
				try {
					// The URL-encoded URL is the file name, so each URL maps to one file and
					// repeated downloads overwrite it.
					File file = new File(System.getProperty("java.io.tmpdir"), URLEncoder.encode(url, "UTF-8"));
					HttpResponse response = client.execute(new HttpGet(url));
					// Any status other than 200 gives no path, so nothing is loaded or cached.
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						Logger.d("status: " + response.getStatusLine());
						return null;
					}
					OutputStream out = new FileOutputStream(file);
					try {
						response.getEntity().writeTo(out);
					} finally {
						out.close();
					}
					return file.getPath();
				} catch (Exception e) {
					GoogleAnalyticsManager.sendCrashReport(e);
					return null;
				} finally {
					client.getConnectionManager().shutdown();
				}
			}

			@Override
			protected void onPostExecute(String path) {
				if (path != null) {
					// Caching happens on the main thread after the download; a request for the
					// same URL before then starts a second download.
					mSoundIds.put(url, load(path, 1));
				}
			}
		}.execute();
	}

	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		// Status 0 means the load succeeded; failed loads are not played.
		if (status == 0) {
			mSoundId = sampleId;
			play();
		}
	}

	/**
	 * 最後に読み込んだ効果音を再生.
	 */
	public void play() {
		if (mSoundId != 0) {
			play(mSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
		}
	}

	/**
	 * 再開.
	 */
	public void resumeSound() {
		autoResume();
	}
}
