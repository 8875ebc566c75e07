/*
 * Streams audio from a URL through a single MediaPlayer that is recreated on each start; playback
 * begins once asynchronous preparation completes. mPaused records only pauses made by pauseMusic,
 * so resumeMusic restarts nothing else. Subclasses choose looping through isLoop.
 */
package jp.zennorix.extension;

import android.media.AudioManager;
import android.media.MediaPlayer;

import jp.zennorix.common.GoogleAnalyticsManager;
import jp.zennorix.common.Logger;

/**
 * 音楽再生(BGM).
 * URLの音楽をループ再生する.
 */
public class ExMediaPlayer {

	private MediaPlayer mPlayer = null;

	/** pauseMusicで一時停止したか */
	private boolean mPaused = false;

	/**
	 * 再生開始(準備完了後に再生).
	 * @param url 音楽のURL
	 */
	public void startMusic(String url) {
		Logger.d("IN, url= " + url);
		// Releases any earlier player first, so only one plays at a time.
		stopMusic();
		try {
			mPlayer = new MediaPlayer();
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setLooping(isLoop());
			mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			mPlayer.setDataSource(url);
			mPlayer.prepareAsync();
		} catch (Exception e) {
			GoogleAnalyticsManager.sendCrashReport(e);
			// After a bad URL or a failed prepare call, the half-built player is released.
			stopMusic();
		}
	}

	/**
	 * 一時停止.
	 */
	public void pauseMusic() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
			mPaused = true;
		}
	}

	/**
	 * 再開(一時停止していない時は何もしない).
	 */
	public void resumeMusic() {
		if (mPlayer != null && mPaused) {
			mPlayer.start();
			mPaused = false;
		}
	}

	/**
	 * 停止して解放.
	 */
	public void stopMusic() {
		if (mPlayer != null) {
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
			}
			mPlayer.release();
			mPlayer = null;
		}
		mPaused = false;
	}

	/**
	 * @return true=ループ再生
	 */
	protected boolean isLoop() {
		return true;
	}
}
