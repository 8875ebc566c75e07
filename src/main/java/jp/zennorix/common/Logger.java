package jp.zennorix.common;

import android.util.Log;

/**
 * ログ.
 * ログ出力用のスタティッククラス.
 * デバッグ時にのみ使用される条件になっている.<br>
 * d=logcat -s TAG:D<br>
 * w=logcat -s TAG:W<br>
 */
public final class Logger {

	/**
	 * ログ(VERBOSE).
	 * @param msg メッセージ
	 */
	public static void v(final String msg) {
		outLogs(Log.VERBOSE, msg);
	}

	/**
	 * ログ(DEBUG).
	 * @param msg メッセージ
	 */
	public static void d(final String msg) {
		outLogs(Log.DEBUG, msg);

	}
	/**
	 * ログ(Information).
	 * @param msg メッセージ
	 */
	public static void i(final String msg) {
		outLogs(Log.INFO, msg);
	}

	/**
	 * ログ(WARNING).
	 * @param msg メッセージ
	 */
	public static void w(final String msg) {
		outLogs(Log.WARN, msg);
	}

	/**
	 * ログ(WARNING).
	 * @param msg メッセージ
	 * @param tr 例外
	 */
	public static void w(final String msg,final Throwable tr) {
		// The stack trace goes on the lines after the message.
		outLogs(Log.WARN, msg + "\n" + Log.getStackTraceString(tr));
	}

	/**
	 * ログ(ERROR).
	 * @param msg メッセージ
	 */
	public static void e(final String msg) {
		outLogs(Log.ERROR, msg);
	}

	/**
	 * ログ(ERROR).
	 * @param msg メッセージ
	 * @param tr 例外
	 */
	public static void e(final String msg, final Throwable tr) {
		outLogs(Log.ERROR, msg + "\n" + Log.getStackTraceString(tr));
	}

	/**
	 * ログ出力（パラメータLVに応じて出力）.
	 * @param logLv LV
	 * @param msg メッセージ
	 */
	private static void outLogs(final int logLv, final String msg) {
		// Nothing is printed, and no stack trace is built, unless Util.isDebuggable() returns
		// true.
		if (Util.isDebuggable()) {
			// Index 2 skips outLogs and the public wrapper, so the tag and prefix name the caller.
			// Calling outLogs from any other depth would point at the wrong frame.
			StackTraceElement stack = new Throwable().getStackTrace()[2];
			Log.println(logLv,
					stack.getClassName(),
					"<" + stack.getMethodName() + ":" + stack.getLineNumber() + "> " + msg);
		}
	}
}
