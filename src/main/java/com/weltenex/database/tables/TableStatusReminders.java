/*
 * Defines the per-user status reminders table: text, category, a repetition number and string, and
 * four timestamps, of which only timestamp_deleted may be null. The table name and MIME type carry
 * the maal_ prefix, so the URI built by setAuthority ends in maal_status_reminders.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableStatusReminders extends BaseTable
{
	public static Uri	_CONTENT_URI;
	public static final String	_CONTENT_TYPE			= "vnd.android.cursor.dir/vnd.com.weltenex.maal_status_reminders";

	public static final String	_TABLE_NAME				= "maal_status_reminders";

	public static final String	ID						= "_id";
	public static final String	TEXT					= "text";
	public static final String	CATEGORY_ID				= "category_id";
	public static final String	REPETITION_STRING		= "repetition_string";
	public static final String	REPETITION				= "repetition";
	public static final String	TIMESTAMP				= "timestamp";
	public static final String	TIMESTAMP_CREATED		= "timestamp_created";
	public static final String	TIMESTAMP_MODIFIED		= "timestamp_modified";
	public static final String	TIMESTAMP_DELETED		= "timestamp_deleted";
	/**
	 * REPETITION_STRING comes before REPETITION here but after it in _SQL_CREATE, so a cursor
	 * built from this projection orders those two columns by this array, not by the table.
	 */
	public static final String	[]_ALL_FIELDS = { ID, "user_id", TEXT, CATEGORY_ID, REPETITION_STRING, REPETITION, TIMESTAMP, TIMESTAMP_CREATED, TIMESTAMP_MODIFIED, TIMESTAMP_DELETED };

	/**
	 * _id is NOT NULL UNIQUE without being a primary key, so callers supply ids themselves.
	 * user_id points at user_accounts.user_id, and the cascade removes a user's reminders when
	 * that account row goes, if foreign keys are enforced.
	 */
	public static final String	_SQL_CREATE	= String.format
	(
		"CREATE TABLE %s (" +
			"\t%s INTEGER NOT NULL UNIQUE," +
			"    %s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," +
			"\t%s TEXT NOT NULL," +
			"\t%s INTEGER NOT NULL," +
			"\t%s INTEGER NOT NULL," +
			"\t%s TEXT NOT NULL," +
			"\t%s LONG NOT NULL," +
			"\t%s LONG NOT NULL," +
			"\t%s LONG NOT NULL," +
			"\t%s LONG" +
		");",
		_TABLE_NAME,
		ID,
		"user_id", "user_accounts", "user_id",
		TEXT,
		CATEGORY_ID,
		REPETITION,
		REPETITION_STRING,
		TIMESTAMP,
		TIMESTAMP_CREATED,
		TIMESTAMP_MODIFIED,
		TIMESTAMP_DELETED
	);
	
	@Override
	public void setAuthority(String authority)
	{
		_CONTENT_URI = Uri.parse(String.format("content://%s/%s", authority, _TABLE_NAME));
	}


	@Override
	public Uri getContentUri()
	{
		return _CONTENT_URI;
	}


	@Override
	public String getContentType()
	{
		return _CONTENT_TYPE;
	}


	@Override
	public String getTableName()
	{
		return _TABLE_NAME;
	}


	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(_SQL_CREATE);
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		int currentVersion	= oldVersion;

		// A version older than 4 has the table dropped and recreated, which loses every reminder;
		// version 4 and above is left untouched.
		if(currentVersion < 4)
		{
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		}
	}

}
