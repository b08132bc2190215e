/*
 * Defines the social groups table, where each row belongs to a team group, along with the provider
 * URI and MIME type for it. setAuthority fills the static content URI and getContentUri reads it
 * back, so the authority must be set first. Upgrading from before version 12 rebuilds the table
 * empty and drops its stored sync timestamp in the same step.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableSocialGroups extends BaseTable
{
	public static Uri	_CONTENT_URI;
	public static final String	_CONTENT_TYPE			= "vnd.android.cursor.dir/vnd.com.weltenex.social_groups";

	public static final String	_TABLE_NAME				= "social_groups";

	public static final String	ID						= "_id";
	public static final String	CREATOR_ID				= "creator_id";
	public static final String	TITLE					= "title";
	public static final String	DESCRIPTION				= "description";
	public static final String	RANK					= "rank";
	public static final String	TYPE_ID					= "type_id";
	public static final String	PRIVATE					= "private";
	public static final String	IMAGE_URL				= "image_url";
	public static final String	TIMESTAMP_ADDED			= "timestamp_added";
	public static final String	TIMESTAMP_MODIFIED		= "timestamp_modified";
	/**
	 * The two literal column names sit where they do in _SQL_CREATE, so a projection built from
	 * this array returns the columns in table order.
	 */
	public static final String	[]_ALL_FIELDS = { ID, "team_group_id", TITLE, CREATOR_ID, DESCRIPTION, RANK, TYPE_ID, PRIVATE, IMAGE_URL, TIMESTAMP_ADDED, TIMESTAMP_MODIFIED, "team_id" };

	/**
	 * _id is typed LONG rather than INTEGER, so it is not a rowid alias and SQLite does not assign
	 * it. team_group_id must match an existing team group row, and the cascades only apply while
	 * foreign keys are enforced.
	 */
	public static final String	_SQL_CREATE	= String.format
	(
		"CREATE TABLE %s (" +
			"\t%s LONG PRIMARY KEY," +
			"    %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," +
			"\t%s TEXT NOT NULL," +
			"    %s LONG NOT NULL," +
			"\t%s TEXT NOT NULL," +
			"\t%s INTEGER NOT NULL," +
			"\t%s INTEGER NOT NULL," +
			"\t%s INTEGER NOT NULL," +
			"\t%s TEXT," +
			"\t%s LONG NOT NULL," +
			"\t%s LONG NOT NULL," +
			"\t%s LONG" +
		");",
		_TABLE_NAME,
		ID,
		"team_group_id", TableTeamGroups._TABLE_NAME, TableTeamGroups.ID,
		TITLE,
		CREATOR_ID,
		DESCRIPTION,
		RANK,
		TYPE_ID,
		PRIVATE,
		IMAGE_URL,
		TIMESTAMP_ADDED,
		TIMESTAMP_MODIFIED,
		"team_id"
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

		if(currentVersion < 12)
		{
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
			
			//user content timestamps
			db.execSQL(String.format("DELETE FROM %s WHERE %s='%s'", "user_content_timestamps", "content_id", _TABLE_NAME));
		}
	}

}
