/*
 * Defines the SQLite table that stores login accounts and the content URI it is exposed under. The
 * URI lives in a static field that every instance shares, and it stays null until setAuthority
 * runs, so setAuthority must be called before getContentUri. onCreate builds the table from
 * _SQL_CREATE, and onUpgrade rebuilds it only for schemas older than version 4.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableUserAccounts extends BaseTable {

	public static final String _TABLE_NAME = "user_accounts";

	public static final String ID = "_id";
	public static final String USERNAME = "username";
	public static final String HASHED_PASSWORD = "hashed_password";
	public static final String LOGIN_PROFILE_JSON = "login_profile_json";

	/**
	 * The columns "partner_id" and "user_id" appear here as literals because the class declares no
	 * constants for them.
	 */
	public static final String[] _ALL_FIELDS = new String[] { ID, "partner_id", "user_id", USERNAME, HASHED_PASSWORD, LOGIN_PROFILE_JSON };

	public static final String _CONTENT_TYPE    = "vnd.android.cursor.dir/vnd.com.weltenex.user_account";
	public static Uri          _CONTENT_URI; // Set in setAuthority

	/**
	 * Placeholders are filled in argument order, so a column added here needs its argument in the
	 * matching position. A missing argument makes String.format throw while the class initialises.
	 */
	public static final String _SQL_CREATE =
	String.format("CREATE TABLE %s (" +
					"    %s INTEGER PRIMARY KEY AUTOINCREMENT," + // ID
					"    %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," + // PARTNER_ID
					"    %s LONG UNIQUE," + // USER_ID
					"	%s TEXT NOT NULL," + // USERNAME
					"	%s TEXT NOT NULL," + // HASHED_PASSWORD
					"	%s TEXT NOT NULL" + // LOGIN_PROFILE_JSON
					");",
					_TABLE_NAME,
					ID,
					"partner_id", "partners", "_id",
					"user_id",
					USERNAME,
					HASHED_PASSWORD,
					LOGIN_PROFILE_JSON);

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
		// An upgrade from version 3 drops the table with all its rows and recreates it empty. From
		// version 4 onward this method changes nothing.
		if (oldVersion < 4) {
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		}
	}

}
