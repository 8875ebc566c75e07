package jp.zennorix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * アプリのデータベース.
 * notification: お知らせの次に通知するバージョン(1行).
 */
public class AppDatabase extends SQLiteOpenHelper {

	private static final String DB_NAME = "app.db";
	private static final int DB_VERSION = 1;

	public AppDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE notification (_id INTEGER PRIMARY KEY AUTOINCREMENT, version INTEGER NOT NULL)");
		ContentValues cv = new ContentValues();
		cv.put("version", 0);
		db.insert("notification", null, cv);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// version 1 only
	}

	/**
	 * 全件取得.
	 * @param table テーブル
	 * @param columns カラム
	 * @return カーソル
	 */
	public Cursor queryAll(String table, String[] columns) {
		return getReadableDatabase().query(table, columns, null, null, null, null, "_id");
	}

	/**
	 * 1行更新.
	 * @param table テーブル
	 * @param values 値
	 * @param id _id
	 * @return 更新件数
	 */
	public int update(String table, ContentValues values, String id) {
		return getWritableDatabase().update(table, values, "_id = ?", new String[] { id });
	}
}
