/*
 * Describes the did-you-know table with its content URI and MIME type. Its _id is INTEGER NOT NULL
 * UNIQUE rather than an autoincrement key, so callers supply the ids and a repeated id makes the
 * insert fail.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableDidYouKnow extends BaseTable {

	public static final String	_TABLE_NAME	= "did_you_know";
	public static Uri		_CONTENT_URI;
	public static final String	_CONTENT_TYPE	= "vnd.android.cursor.dir/vnd.com.weltenex.did_you_know";
	
	public static final String ID = "_id";
	public static final String TEXT = "text";
	public static final String CATEGORY_TYPE = "category_type";
	
	public static final String[] _ALL_FIELDS = new String[] { ID, "partner_id", TEXT, CATEGORY_TYPE };
	
	/**
	 * category_type is the only nullable column, and partner_id references _id in partners.
	 */
	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
			+ "    %s INTEGER NOT NULL UNIQUE,"
			+ "    %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
			+ "	%s TEXT NOT NULL,"
			+ "	%s TEXT);",
			
			_TABLE_NAME, ID, "partner_id", "partners", ID, TEXT, CATEGORY_TYPE);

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
		// Trace from version 2: the table is rebuilt with category_type, oldVersion becomes 36 and
		// the ALTER is skipped. From version 8, only the ALTER runs, and existing rows get a NULL
		// category_type. From version 13 on, nothing runs.
		if (oldVersion < 4) {
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
			oldVersion = 36; // the recreated table is current, skip the later steps
		}
		if (oldVersion < 13) {
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT", _TABLE_NAME, CATEGORY_TYPE));
		}
	}

}
