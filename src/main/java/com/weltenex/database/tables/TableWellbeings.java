/*
 * Declares the SQLite wellbeings table, whose rows hold a value_id and value for a user, stamped
 * with a day and an added time, and wires its schema and content URI into the table base class.
 * Rows reference user_accounts by user_id and are rebuilt from _SQL_CREATE when upgrading from
 * before version 4.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableWellbeings extends BaseTable {

	public static final String _TABLE_NAME = "wellbeings";
	
	public static final String ID = "_id";
	public static final String VALUE_ID = "value_id";
	public static final String VALUE = "value";
	public static final String LIST_ID = "list_id";
	public static final String TIMESTAMP_DAY = "timestamp_day";
	public static final String TIMESTAMP_ADDED = "timestamp_added";
	
	/**
	 * _id is AUTOINCREMENT, so SQLite does not reuse an id even after deletes. remote_state is NOT
	 * NULL with no default, so every insert must supply it; list_id is the only column other than
	 * _id that may be left null.
	 */
	public static final String _SQL_CREATE = String.format(
			"CREATE TABLE %s (" +
			"\t%s INTEGER PRIMARY KEY AUTOINCREMENT," +
			"    %s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," +
			"\t%s INTEGER NOT NULL," +
			"\t%s INTEGER NOT NULL," +
			"\t%s INTEGER," +
			"\t%s LONG NOT NULL," +
			"\t%s LONG NOT NULL," +
			"\t%s INTEGER NOT NULL)",
			_TABLE_NAME,
			ID,
			"user_id", "user_accounts", "user_id",
			VALUE_ID,
			VALUE,
			LIST_ID,
			TIMESTAMP_DAY,
			TIMESTAMP_ADDED,
			"remote_state"
	);
	
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.activities_taken";
	/**
	 * Lists seven columns without remote_state, so a query using this projection does not return
	 * it.
	 */
	public static final String[] _ALL_FIELDS = {
		ID,
		"user_id",
		VALUE_ID,
		VALUE,
		LIST_ID,
		TIMESTAMP_DAY,
		TIMESTAMP_ADDED
	};
	
	/**
	 * Null until setAuthority runs; static, so the last authority set applies to all instances.
	 */
	public static Uri _CONTENT_URI;
	
	public TableWellbeings() {
		super();
	}
	
	@Override
	public void setAuthority(String authority) {
		_CONTENT_URI = Uri.parse(String.format("content://%s/" + _TABLE_NAME, authority));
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
		// Drops and recreates the table only for databases older than version 4, discarding their
		// rows.
		if(oldVersion < 4) {
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		}
	}

}
