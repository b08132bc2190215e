/*
 * Defines the schema and content-provider identity of the tests_tests table, whose rows each point
 * at a partners row. getContentUri returns null until setAuthority has run, so setAuthority must
 * come first; onCreate builds the table and onUpgrade rebuilds it for old schemas.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableTestsTests extends BaseTable {

	public static final String _TABLE_NAME = "tests_tests";

	public static final String ID = "_id";
	public static final String TITLE = "title";
	public static final String IMAGE_URL = "image_url";
	public static final String THUMB_URL = "thumb_url";
	public static final String TIMESTAMP_MODIFIED = "timestamp_modified";
	public static final String JSON = "json";

	/**
	 * Column order matches the CREATE statement, so this projection reads columns in table order;
	 * partner_id has no constant and appears only as a literal.
	 */
	public static final String[] _ALL_FIELDS = new String[] { ID, "partner_id", TITLE, IMAGE_URL, THUMB_URL, TIMESTAMP_MODIFIED, JSON };

	public static final String _CONTENT_TYPE    = "vnd.android.cursor.dir/vnd.com.weltenex.tests_tests";
	public static Uri          _CONTENT_URI; // Set in setAuthority

	/**
	 * Deleting or renumbering a partners row deletes or updates its tests, but SQLite enforces
	 * this only when foreign keys are enabled on the connection.
	 */
	public static final String _SQL_CREATE =
	String.format("CREATE TABLE %s (" +
					"	%s INTEGER NOT NULL," + // ID
					"    %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," + // PARTNER_ID
					"	%s TEXT NOT NULL," + // TITLE
					"	%s TEXT NOT NULL," + // IMAGE_URL
					"	%s TEXT NOT NULL," + // THUMB_URL
					"	%s LONG NOT NULL," + // TIMESTAMP_MODIFIED
					"	%s TEXT" + // JSON
					");",
					_TABLE_NAME,
					ID,
					"partner_id", "partners", "_id",
					TITLE,
					IMAGE_URL,
					THUMB_URL,
					TIMESTAMP_MODIFIED,
					JSON);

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
		// Any schema before version 4 is dropped and rebuilt, losing its rows; from version 4
		// onward this table is left untouched.
		if (oldVersion < 4) {
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		}
	}

}
