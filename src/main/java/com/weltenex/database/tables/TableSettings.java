/*
 * Defines a key/value settings table with a timestamp on each row. The table is created at install
 * and, for databases older than version 17, during upgrade.
 */
package com.weltenex.database.tables;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.analytics.Log;
import com.weltenex.database.BaseTable;

public class TableSettings extends BaseTable {
	
  public static final String _TABLE_NAME = "settings";
	public static Uri _CONTENT_URI;
	/**
	 * Fixed subtype, not built from the table name.
	 */
	public static final String _CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.weltenex.setting";
	
	public static final String KEY = "key";
	public static final String VALUE = "value";
	public static final String TIMESTAMP = "timestamp";
	
	public static final String[] _ALL_FIELDS = new String[] {
	    KEY,
	    VALUE,
	    TIMESTAMP
	};

	/**
	 * There is no primary key or UNIQUE constraint, so the schema itself allows several rows with
	 * the same key.
	 */
	public static final String _SQL_CREATE = String.format(
			  "CREATE TABLE %s ("
			+ "\t%s TEXT NOT NULL,"
			+ "\t%s TEXT NOT NULL,"
			+ "\t%s LONG NOT NULL"
			+ ");",

			_TABLE_NAME,
			KEY,
			VALUE,
			TIMESTAMP
	);
	
	@Override
	public void setAuthority(String authority) {
		 _CONTENT_URI = Uri.parse(String.format("content://%s/%s", authority, _TABLE_NAME));
	}
	
	@Override
	public Uri getContentUri() {
		return _CONTENT_URI;
	}
	@Override
	public String getContentType() {
		return _CONTENT_TYPE;
	}
	@Override
	public String getTableName() {
		return _TABLE_NAME;
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(_SQL_CREATE);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	  if (oldVersion < 17) {
        // If the table already exists, CREATE TABLE throws; the exception is logged and swallowed
        // so the rest of the upgrade continues.
        try {
          db.execSQL(_SQL_CREATE);
        } catch (Exception e) {
          Log.e("","",e);
        }
    }
	}
}
