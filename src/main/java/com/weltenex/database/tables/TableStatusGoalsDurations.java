/*
 * Defines a small lookup table of goal duration labels keyed by id, with the usual provider URI,
 * type and create and upgrade hooks.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableStatusGoalsDurations extends BaseTable
{
	public static Uri	_CONTENT_URI;
	public static final String	_CONTENT_TYPE			= "vnd.android.cursor.dir/vnd.com.weltenex.status_goal_duration";

	public static final String	_TABLE_NAME				= "status_goals_durations";

	public static final String	ID		= "_id";
	public static final String	TEXT		= "text";
	public static final String	[]_ALL_FIELDS = { ID, TEXT };

	/**
	 * INTEGER PRIMARY KEY makes _id the rowid alias, so an insert without an id gets the next free
	 * one, and an insert that reuses an id fails with a constraint conflict.
	 */
	public static final String	_SQL_CREATE	= String.format
	(
		"CREATE TABLE %s (" +
			"\t%s INTEGER PRIMARY KEY," +
			"\t%s TEXT NOT NULL" +
		");",
		_TABLE_NAME,
		ID, TEXT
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

		if(currentVersion < 4)
		{
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		}
	}

}
