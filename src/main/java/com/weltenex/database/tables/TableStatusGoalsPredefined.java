/*
 * Defines the table of predefined goal texts that each partner offers, grouped by a category
 * number, together with its provider URI and MIME type.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableStatusGoalsPredefined extends BaseTable
{
	public static Uri	_CONTENT_URI;
	public static final String	_CONTENT_TYPE			= "vnd.android.cursor.dir/vnd.com.weltenex.status_goal_predefined";

	public static final String	_TABLE_NAME				= "status_goals_predefined";

	public static final String		ID				= "_id";
	public static final String	CATEGORY_ID		= "category_id";
	public static final String	TEXT			= "text";
	public static final String	[]_ALL_FIELDS = { ID, "partner_id", CATEGORY_ID, TEXT };

	/**
	 * Rows hang off partners(_id) with cascading delete and update. category_id is a plain integer
	 * with no reference, so nothing checks it against another table.
	 */
	public static final String	_SQL_CREATE	= String.format
	(
		"CREATE TABLE %s (" +
			"\t%s INTEGER PRIMARY KEY," +
			"\t%s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," +
			"\t%s INTEGER NOT NULL," +
			"\t%s TEXT NOT NULL" +
		");",
		_TABLE_NAME,
		ID,
		"partner_id", "partners", "_id",
		CATEGORY_ID,
		TEXT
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

		// Only databases older than version 4 are rebuilt, which deletes every predefined goal;
		// later versions keep their rows.
		if(currentVersion < 4)
		{
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		}
	}

}
