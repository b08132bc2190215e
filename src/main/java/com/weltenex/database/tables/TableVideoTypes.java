/*
 * Describes the SQLite table of video types, each tied to a partner row, and hands its schema,
 * column list and content URI to the shared table base class. onCreate and the rebuild in
 * onUpgrade both use _SQL_CREATE, so schema changes belong there.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableVideoTypes extends BaseTable {
	public static final String _TABLE_NAME = "video_types";
	
	public static final String ID = "_id";
	public static final String TITLE = "title";
	public static final String TIMESTAMP_MODIFIED = "timestamp_modified";
	
	/**
	 * partner_id references partners(_id) with cascades, so when SQLite foreign-key enforcement is
	 * on, deleting or renumbering a partner deletes or updates its video types.
	 */
	public static final String _SQL_CREATE = String.format(
			"CREATE TABLE %s (" +
			"\t%s LONG NOT NULL," +
			"    %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," +
			"\t%s TEXT NOT NULL," +
			"\t%s LONG NOT NULL" +
			");",
			_TABLE_NAME,
			ID,
			"partner_id", "partners", "_id",
			TITLE,
			TIMESTAMP_MODIFIED);
	
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.video_type";
	public static final String[] _ALL_FIELDS = {
		ID,
		"partner_id",
		TITLE,
		TIMESTAMP_MODIFIED,
	};
	
	public static Uri _CONTENT_URI;
	
	public TableVideoTypes() {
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
		// Only databases older than version 4 are rebuilt, and dropping discards all rows: an
		// upgrade from 3 starts empty, while one from 4 leaves the table untouched.
		if(oldVersion < 4) {
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		}
	}

}
