/*
 * Defines the table of user profiles, each tied to a partner row, and the content URI it is
 * exposed under. The static URI is null until setAuthority runs. onUpgrade applies its steps in
 * order and uses oldVersion as a cursor, so a fresh rebuild skips the column additions that follow
 * it.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableUsers extends BaseTable {

	public static final String _TABLE_NAME = "users";

	/**
	 * The caller supplies this id. The column is UNIQUE but is not an autoincrementing primary
	 * key.
	 */
	public static final String ID = "_id";
	public static final String BIRTHDAY = "birthday";
	public static final String IMAGE_URL = "image_url";
	public static final String USERNAME = "username";
	public static final String FIRST_NAME = "firstname";
	public static final String LAST_NAME = "lastname";
	public static final String CCCID = "cccid";
	public static final String GENDER = "gender";
	public static final String DISPLAY_NAME = "display_name";
	public static final String TIMESTAMP_DOWNLOADED = "timestamp_downloaded";

	/**
	 * "partner_id" is a literal because no constant exists for it.
	 */
	public static final String[] _ALL_FIELDS = new String[] { ID, "partner_id", BIRTHDAY, IMAGE_URL, USERNAME, FIRST_NAME, LAST_NAME, CCCID, GENDER, DISPLAY_NAME, TIMESTAMP_DOWNLOADED };

	public static final String _CONTENT_TYPE    = "vnd.android.cursor.dir/vnd.com.weltenex.user";
	public static Uri          _CONTENT_URI; // Set in setAuthority

	/**
	 * Every column except partner_id's reference is NOT NULL, so an insert has to supply each
	 * value.
	 */
	public static final String _SQL_CREATE =
	String.format("CREATE TABLE %s (" +
					"	%s LONG NOT NULL UNIQUE," + // ID
					"    %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," + // PARTNER_ID
					"	%s LONG NOT NULL," + // BIRTHDAY
					"	%s TEXT NOT NULL," + // IMAGE_URL
					"	%s TEXT NOT NULL," + // USERNAME
					"	%s TEXT NOT NULL," + // FIRST_NAME
					"	%s TEXT NOT NULL," + // LAST_NAME
					"	%s LONG NOT NULL," + // CCCID
					"	%s TEXT NOT NULL," + // GENDER
					"	%s TEXT NOT NULL," + // DISPLAY_NAME
					"	%s LONG NOT NULL" + // TIMESTAMP_DOWNLOADED
					");",
					_TABLE_NAME,
					ID,
					"partner_id", "partners", "_id",
					BIRTHDAY,
					IMAGE_URL,
					USERNAME,
					FIRST_NAME,
					LAST_NAME,
					CCCID,
					GENDER,
					DISPLAY_NAME,
					TIMESTAMP_DOWNLOADED);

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
		if (oldVersion < 4) {
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
			// Setting oldVersion to 36 after a fresh create skips later steps, because _SQL_CREATE
			// already includes display_name and adding it again would fail. From version 2, the
			// method drops, creates and sets 36, so no ALTER runs. From version 10, only the ALTER
			// runs. From 16 or later, nothing runs.
			oldVersion = 36;
		}
		if (oldVersion < 16) {
			// The added column allows NULL, unlike in a freshly created table, so upgraded rows
			// have no display_name until one is written.
			db.execSQL("ALTER TABLE users ADD COLUMN display_name TEXT;");
		}
	}

}
