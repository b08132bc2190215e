/*
 * Describes the diary table with its content URI and MIME type. Each entry belongs to a user
 * through user_id, which references user_id rather than _id in user_accounts. Removing an account
 * therefore cascades to its entries when foreign keys are enforced.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableDiary extends BaseTable {

	public static final String	_TABLE_NAME	= "diary";
	public static Uri		_CONTENT_URI;
	public static final String	_CONTENT_TYPE	= "vnd.android.cursor.dir/vnd.com.weltenex.diary_entry";

	public static final String ID = "_id";
	public static final String REMOTE_ID = "remote_id";
	public static final String TEXT = "text";
	public static final String TIMESTAMP_CREATED = "timestamp_created";
	public static final String TIMESTAMP_MODIFIED = "timestamp_modified";

	public static final String[] _ALL_FIELDS = new String[] { ID, REMOTE_ID, "user_id", TEXT, TIMESTAMP_CREATED,
		TIMESTAMP_MODIFIED, "remote_state" };

	/**
	 * text, timestamp_created and remote_state are NOT NULL with no defaults. remote_id and
	 * timestamp_modified may be NULL.
	 */
	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
			+ "	%s INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "	%s LONG,"
			+ "    %s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
			+ "	%s TEXT NOT NULL,"
			+ "	%s LONG NOT NULL,"
			+ "	%s LONG,"
			+ "	%s INTEGER NOT NULL);",

			_TABLE_NAME, ID, REMOTE_ID, "user_id", "user_accounts", "user_id", TEXT, TIMESTAMP_CREATED, TIMESTAMP_MODIFIED, "remote_state"
			);

	@Override
	public String getTableName() {
		return _TABLE_NAME;
	}

	@Override
	public String getContentType() {
		return _CONTENT_TYPE;
	}

	@Override
	public Uri getContentUri() {
		return _CONTENT_URI;
	}

	@Override
	public void setAuthority(String authority) {
		_CONTENT_URI = Uri.parse(String.format("content://%s/%s", authority,
				_TABLE_NAME));
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(_SQL_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Databases below version 4 lose every diary row: the table is dropped and rebuilt empty
		// with the current schema. From version 4 on, nothing changes.
		if (oldVersion < 4) {
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		}
	}
}
