/*
 * Records which news ids have been read, in an SQLite table of id plus read time. The constructor
 * opens a writable connection that stays open until close(); isReadNews runs a query and
 * addReadNews runs an insert.
 */
package jp.melnerex.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NewsDatabase {
	private static final String DB_NAME = "status.db";
	private static final int DB_VERSION = 1;
	private static final String DB_TABLE_NAME = "news";
	
	private SQLiteDatabase _db;
	
	private class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// id ... news id, ts ... read date
			db.execSQL("create table if not exists " + DB_TABLE_NAME + "(id integer primary key,ts default CURRENT_TIMESTAMP)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade discards every read mark.
			db.execSQL("drop table if exists " + DB_TABLE_NAME);
			onCreate(db);
		}
	}
	
	public NewsDatabase(Context context) {
		DBHelper helper = new DBHelper(context);
		_db = helper.getWritableDatabase();
	}
	
	public void close() {
		_db.close();
	}
	
	public boolean isReadNews(int id) {
		return exists(id);
	}
	
	public void addReadNews(int id) {
		insert(id);
	}
	
	private void insert(int id) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		// id is the primary key, so inserting an id that already exists fails;
		// SQLiteDatabase.insert then returns -1 instead of throwing.
		_db.insert(DB_TABLE_NAME, "", values);
	}
	
	private boolean exists(int id) {
		// The id counts as read if at least one row matches.
		Cursor c = _db.query(DB_TABLE_NAME, null, "id='" + id + "'", null, null, null, null);
		if (c.getCount() == 0) {
			c.close();
			return false;
		}
		c.close();
		
		return true;
	}
}
