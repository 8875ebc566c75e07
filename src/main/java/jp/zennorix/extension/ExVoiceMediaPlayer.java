/*
 * Same as ExMediaPlayer, but plays each URL once without looping.
 */
package jp.zennorix.extension;

/**
 * ボイス再生.
 * URLの音声を一度だけ再生する.
 */
public class ExVoiceMediaPlayer extends ExMediaPlayer {

	@Override
	protected boolean isLoop() {
		return false;
	}
}
