package jp.zennorix.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 端末に保持するデータ設定情報保持.
 *
 */
public class Preferences {

	/**
	 * キー列挙.
	 */
	public static enum Key {
		/** ISGAME */
		ISGAME_KEY("isgame_key"),

		/** プラットフォームUID */
		ISGAME_PLATFORM_UID("isgame_platform_uid");

		/** キー値 */
		private String key = null;

		/**
		 * コンストラクタ.
		 * @param key キー値
		 */
		private Key(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	};

	/** インスタンス. */
	private static Preferences instance = null;

	/** パラメーター */
	private SharedPreferences sharedPref = null;

	/**
	 * コンストラクタ.
	 */
	private Preferences() {
		// do nothing
	}

	/**
	 * インスタンス取得.
	 * @return 保存データインスタンス
	 */
	public static synchronized Preferences getInstance() {
		// Lazy singleton. It is not usable until initialize has been given a non-null context.
		if (instance == null) {
			instance = new Preferences();
		}
		return instance;
	}

	/**
	 * 初期化処理.
	 * @param context コンテキスト
	 * @return true=正常 false=異常
	 */
	public boolean initialize(final Context context) {
		boolean ret = false;
		if (context != null) {
			// Until this succeeds, every put returns false, every remove does nothing and every
			// get returns its default.
			sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			ret = true;
		}
		return ret;
	}

	/**
	 * 後始末.
	 * @return true=正常
	 */
	public boolean finish() {
		// Does nothing. The preferences stay loaded and usable afterwards.
		return true;
	}

	/**
	 * 初期化済みか.
	 * @return true=初期化済み
	 */
	private boolean isInitialize() {
		boolean ret = false;
		if (sharedPref != null) {
			ret = true;
		}
		return ret;
	}

	/**
	 * データ削除.
	 */
	public void clear() {

		if (isInitialize()) {
			SharedPreferences.Editor editor = sharedPref.edit();
			// commit writes synchronously. Its result is not checked here.
			editor.clear().commit();
		}
	}


	/**
	 * データ削除.
	 * @param key キー
	 */
	public void remove(final Key key) {
		if (isInitialize()) {
			sharedPref.edit().remove(key.getKey()).commit();
		}
	}

	/**
	 * データ削除.
	 * @param string キー
	 */
	public void remove(final String string) {
		if (isInitialize()) {
			sharedPref.edit().remove(string).commit();
		}
	}

	/**
	 * 文字列登録.
	 * @param key　キー
	 * @param input 入力文字列
	 * @return true=成功 false=失敗
	 */
	public boolean putString(final Key key, final String input) {

		boolean ret = false;
		// A null or empty input is not stored and returns false. Use remove to delete a value.
		if (isInitialize() && (key != null) && !TextUtils.isEmpty(input)) {
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(key.getKey(), input);
			ret = editor.commit();
		}
		return ret;
	}

	/**
	 * 文字列取得.
	 * @param key キー
	 * @return 取得文字列
	 */
	public String getString(final Key key) {
		// Returns "" when the key is absent or the class is not initialized.
		String ret = "";
		if (isInitialize() && (key != null)) {
			ret = sharedPref.getString(key.getKey(), ret);
		}
		return ret;
	}

	/**
	 * 文字列取得.
	 * @param key キー
	 * @param defaultValue デフォルト値
	 * @return 取得文字列
	 */
	public String getString(final Key key, final String defaultValue) {
		String ret = defaultValue;
		if (isInitialize() && (key != null)) {
			ret = sharedPref.getString(key.getKey(), ret);
		}
		return ret;
	}

	/**
	 * 文字列登録(カンマ区切りで追加).
	 * @param key　キー
	 * @param input 入力文字列
	 * @return true=成功 false=失敗
	 */
	public boolean putStringList(final Key key, final String input) {
		boolean ret = false;
		if (isInitialize() && (key != null) && !TextUtils.isEmpty(input)) {
			// Appends to the stored value with a comma. For example, stored "a" plus input "b"
			// gives "a,b". Duplicates are kept. An input that contains a comma is read back as
			// several entries.
			StringBuffer buffer = new StringBuffer(getString(key));
			if (buffer.toString().length() > 0) {
				buffer.append(",");
			}
			buffer.append(input);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(key.getKey(), buffer.toString());
			ret = editor.commit();
		}
		return ret;
	}

	/**
	 * 文字列リスト(カンマ区切りにするとき利用)取得.
	 * @param key キー
	 * @return リスト文字列
	 */
	public List<String> getStringList(final Key key) {
		List<String> ret = new ArrayList<String>();
		if (isInitialize() && (key != null)) {
			String storedList = sharedPref.getString(key.getKey(), "");
			if (!TextUtils.isEmpty(storedList)) {
				// Empty segments are dropped, so "a,,b," reads back as [a, b].
				String[] entries = storedList.split(",");
				for (String entry : entries) {
					if (!TextUtils.isEmpty(entry)) {
						ret.add(entry);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * 真偽値登録.
	 * @param key　キー
	 * @param input Boolean型
	 * @return true=成功 false=失敗
	 */
	public boolean putBoolean(final String key, final boolean input) {

		boolean ret = false;
		// String-key overloads use the raw name. A string equal to a Key value reaches the same
		// entry as that Key.
		if (isInitialize() && (key != null)) {
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean(key, input);
			ret = editor.commit();
		}
		return ret;
	}

	/**
	 * 真偽値取得.
	 * @param key キー
	 * @return 真偽値
	 */
	public boolean getBoolean(final String key) {
		boolean ret = false;
		if (isInitialize() && (key != null)) {
			ret = sharedPref.getBoolean(key, ret);
		}
		return ret;
	}

	/**
	 * 真偽値取得.
	 * @param key キー
	 * @param defaultValue デフォルト値
	 * @return 真偽値
	 */
	public boolean getBoolean(final String key, final boolean defaultValue) {
		boolean ret = defaultValue;
		if (isInitialize() && (key != null)) {
			ret = sharedPref.getBoolean(key, ret);
		}
		return ret;
	}

	/**
	 * Int値登録.
	 * @param key　キー
	 * @param input Int型
	 * @return true=成功 false=失敗
	 */
	public boolean putInt(final Key key, final int input) {

		boolean ret = false;
		if (isInitialize() && (key != null)) {
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt(key.getKey(), input);
			ret = editor.commit();
		}
		return ret;
	}

	/**
	 * Int値取得.
	 * @param key キー
	 * @param defaultValue デフォルト
	 * @return Int値
	 */
	public int getInt(final Key key, final int defaultValue) {
		int ret = defaultValue;
		if (isInitialize() && (key != null)) {
			// If the stored value under this key is not an int, SharedPreferences throws
			// ClassCastException.
			ret = sharedPref.getInt(key.getKey(), ret);
		}
		return ret;
	}
	
	/**
	 * 真偽値登録.
	 * @param key　キー
	 * @param input Boolean型
	 * @return true=成功 false=失敗
	 */
	public boolean putBoolean(final Key key, final boolean input) {

		boolean ret = false;
		if (isInitialize() && (key != null)) {
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean(key.getKey(), input);
			ret = editor.commit();
		}
		return ret;
	}

	/**
	 * 真偽値取得.
	 * @param key キー
	 * @param defaultValue デフォルト
	 * @return 真偽値
	 */
	public boolean getBoolean(final Key key, final boolean defaultValue) {
		boolean ret = defaultValue;
		if (isInitialize() && (key != null)) {
			ret = sharedPref.getBoolean(key.getKey(), ret);
		}
		return ret;
	}

}
