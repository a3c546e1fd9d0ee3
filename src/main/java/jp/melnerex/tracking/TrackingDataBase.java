/*
 * Wraps the tracking.db SQLite database with two tables: queue, which holds payload strings in _id
 * order, and userproperty, which maps names to values. enQue appends a payload and trims the queue
 * to ten rows by dropping the oldest. getQue reads the oldest row, and deleteQue removes a row by
 * id after it was sent. The constructor opens the database for writing and keeps it until close.
 */
package jp.melnerex.tracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracking用DB<br>
 * 送信するデータを蓄積するqueueテーブルと、<br>
 * 端末やユーザー情報などのユーザープロパティを保持するuserpropertyテーブルを利用します。<br>
 *
 */
public class TrackingDataBase {
	
	/**
	 * Cap on stored payloads; with ten rows, inserting one more leaves eleven and enQue removes
	 * the oldest.
	 */
	private static final int QUEUE_MAX = 10;
	
	private static final String DB_NAME = "tracking.db";
	private static final int DB_VERSION = 1;
	
	private static final String DB_TABLE_NAME = "queue";
	private static final String COLUMN_STR = "str";
	
	private static final String DB_TABLE_NAME_USERPROPERTY = "userproperty";
	private static final String COLUMN_PARAM = "name";
	private static final String COLUMN_VALUE = "value";

	private SQLiteDatabase _db;
	
	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 */
	public TrackingDataBase(Context context) {
		DBHelper helper = new DBHelper(context);
		_db = helper.getWritableDatabase();
	}
	
	void close() {
		_db.close();
	}
	
	private void insertQue(String str) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_STR, str);
		// _id is INTEGER PRIMARY KEY, so SQLite assigns it and the smallest _id is the oldest row.
		_db.insert(DB_TABLE_NAME, "", values);
	}
	
	private long getQueCount() {
		String sql = "select count(*) from " + DB_TABLE_NAME + ";";
		Cursor cursor = _db.rawQuery(sql, null);
		// count(*) always returns exactly one row.
		cursor.moveToLast();
		long count = cursor.getLong(0);
		cursor.close();
		return count;
	}
	
	void setUserProperty(String param, String value) {
		// name is the primary key, so an existing name has its value replaced.
		String sql = "insert or replace into " + DB_TABLE_NAME_USERPROPERTY + 
				" (" + COLUMN_PARAM + "," + COLUMN_VALUE + ") values (?,?)";
		// String.valueOf stores a null argument as the text "null".
		_db.execSQL(sql, new Object[] { String.valueOf(param), String.valueOf(value) });
	}
	
	String getUserProperty(String param) {
		String sql = "select " + COLUMN_PARAM + ", " + COLUMN_VALUE + 
						" from " + DB_TABLE_NAME_USERPROPERTY + 
						" where " + COLUMN_PARAM + "=?";
		
		Cursor cursor = _db.rawQuery(sql, new String[] { String.valueOf(param) });
		
		String value = null;
		// Returns null when no row has this name.
		if (cursor.moveToFirst()) {
			value = cursor.getString(1);
		}
		cursor.close();
		return value;
	}
	
	Map<String, String> getUserProperties() {
		String sql = "select " + COLUMN_PARAM + "," + COLUMN_VALUE + 
				" from " + DB_TABLE_NAME_USERPROPERTY;
		
		Cursor cursor = _db.rawQuery(sql, null);

		Map<String, String> map = new HashMap<String, String>();
		
		boolean isEof = cursor.moveToFirst();
		while (isEof) {
			map.put(cursor.getString(0), cursor.getString(1));
			isEof = cursor.moveToNext();
		}
		cursor.close();
		
		return map;
	}
	
	void enQue(String str) {
		insertQue(str);
		long count = getQueCount();
		// Counts down locally instead of querying again, since each deQue removes one row.
		while (count > QUEUE_MAX) {
			deQue();
			count --;
		}
	}
	
	private void deQue() {
		// Removes the row with the smallest _id, the oldest.
		_db.delete(DB_TABLE_NAME, "_id=(select min(_id) from " + DB_TABLE_NAME + ")", null);
	}
	
	TrackingData getQue() {
		String sql = "select _id, " + COLUMN_STR + " from " + DB_TABLE_NAME + 
				" where _id=(select min(_id) from " + DB_TABLE_NAME + ");";
		Cursor cursor = _db.rawQuery(sql, null);
		TrackingData data = null;
		if (cursor.moveToFirst()) {
			data = new TrackingData(cursor.getLong(0), cursor.getString(1));
		}
		cursor.close();
		return data;
	}

	void deleteQue(long id) {
		_db.delete(DB_TABLE_NAME, "_id=" + id, null);
	}

	private class DBHelper extends SQLiteOpenHelper {
		
		public DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The ts column defaults to the insert time and is not read by this class.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_TABLE_NAME + 
					"(_id INTEGER PRIMARY KEY," + 
					COLUMN_STR + " TEXT," + 
					"ts DEFAULT CURRENT_TIMESTAMP" + 
					")");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_TABLE_NAME_USERPROPERTY + 
					"(" + 
					COLUMN_PARAM + " TEXT PRIMARY KEY," + 
					COLUMN_VALUE + " TEXT" + 
					")");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade drops both tables, losing queued payloads and properties.
			db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_NAME_USERPROPERTY);
			onCreate(db);
		}
	}
	
}
