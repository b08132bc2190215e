/*
 * Defines the table that records, for each content id and user id, when that content was last
 * updated, together with its content URI. getContentUri returns null until setAuthority has set
 * the shared static URI. onCreate runs _SQL_CREATE, and onUpgrade drops and recreates the table
 * for schemas below version 4.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableUserContentTimestamps extends BaseTable {

	public static final String _TABLE_NAME = "user_content_timestamps";

	public static final String CONTENT_ID = "content_id";
	public static final String TIMESTAMP_LAST_UPDATED = "timestamp_last_updated";

	public static final String[] _ALL_FIELDS = new String[] { CONTENT_ID, "user_id", TIMESTAMP_LAST_UPDATED };

	public static final String _CONTENT_TYPE    = "vnd.android.cursor.dir/vnd.com.weltenex.user_content_timestamps";
	public static Uri          _CONTENT_URI; // Set in setAuthority

	/**
	 * No primary key or UNIQUE constraint is declared, so the same content_id and user_id pair can
	 * be stored in more than one row.
	 */
	public static final String _SQL_CREATE =
	String.format("CREATE TABLE %s (" +
					"	%s TEXT NOT NULL," + // CONTENT_ID
					"    %s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," + // USER_ID
					"	%s LONG NOT NULL" + // TIMESTAMP_LAST_UPDATED
					");",
					_TABLE_NAME,
					CONTENT_ID,
					"user_id", TableUserAccounts._TABLE_NAME, "user_id",
					TIMESTAMP_LAST_UPDATED);

	@Override
	public void setAuthority(String packageName) {
		_CONTENT_URI = Uri.parse(String.format("content://%s/%s", packageName, _TABLE_NAME));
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
		// Versions below 4 lose all rows here; later versions leave the table untouched.
		if (oldVersion < 4) {
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		}
	}

}
