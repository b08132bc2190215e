/*
 * Defines the status goals table, where each goal is tied to a user account and has text, status,
 * remote_state and several timestamps, along with the URI and type the provider serves for it. The
 * content URI is a static field that stays null until setAuthority runs.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableStatusGoals extends BaseTable
{
	public static Uri	_CONTENT_URI;
	public static final String	_CONTENT_TYPE			= "vnd.android.cursor.dir/vnd.com.weltenex.status_goal";

	public static final String	_TABLE_NAME				= "status_goals";

	public static final String	ID		= "_id";
	public static final String	TEXT			= "text";
	public static final String	STATUS				= "status";
	public static final String	TIMESTAMP_COMPLETED		= "timestamp_completed";
	public static final String	TIMESTAMP_CREATED		= "timestamp_created";
	public static final String	TIMESTAMP_END		= "timestamp_end";
	public static final String	TIMESTAMP_MODIFIED		= "timestamp_modified";
	public static final String	[]_ALL_FIELDS = { ID, "user_id", TEXT, STATUS, TIMESTAMP_COMPLETED, TIMESTAMP_CREATED, TIMESTAMP_END, TIMESTAMP_MODIFIED, "remote_state" };

	/**
	 * _id is only NOT NULL UNIQUE and not a primary key, so SQLite keeps its own hidden rowid, and
	 * every insert must supply an _id that no other goal uses. user_id is checked against
	 * user_accounts.user_id, not that table's _id. timestamp_completed and timestamp_end may be
	 * null.
	 */
	public static final String	_SQL_CREATE	= String.format
	(
		"CREATE TABLE %s (" +
			"\t%s LONG NOT NULL UNIQUE," +
			"\t%s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," +
			"\t%s TEXT NOT NULL," +
			"\t%s INTEGER NOT NULL," +
			"\t%s LONG," +
			"\t%s LONG NOT NULL," +
			"\t%s LONG NOT NULL," +
			"\t%s LONG," +
			"\t%s INTEGER NOT NULL" +
		");",
		_TABLE_NAME,
		ID,
		"user_id", "user_accounts", "user_id",
		TEXT,
		STATUS,
		TIMESTAMP_COMPLETED,
		TIMESTAMP_CREATED,
		TIMESTAMP_END,
		TIMESTAMP_MODIFIED,
		"remote_state"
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

		// Upgrading from version 3 or lower drops every goal; version 4 and above keeps the table
		// as it is.
		if(currentVersion < 4)
		{
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		}
	}



}
