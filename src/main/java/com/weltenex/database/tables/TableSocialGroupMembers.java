/*
 * Declares the SQLite table that links users to social groups, with one row per pair, and gives
 * the base-table code its name, content URI and MIME type. The static content URI stays null until
 * setAuthority runs, so that call must come before getContentUri or getOnChangeNotifyUris.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;
import com.weltenex.database.views.ViewSocialGroups;
import com.weltenex.database.views.ViewSocialMyGroups;

public class TableSocialGroupMembers extends BaseTable
{
	public static Uri	_CONTENT_URI;
	public static final String	_CONTENT_TYPE			= "vnd.android.cursor.dir/vnd.com.weltenex.social_group_members";

	public static final String	_TABLE_NAME				= "social_group_members";

	public static final String	ID						= "_id";
	public static final String	USER_ID					= "user_id";
	public static final String	GROUP_ID				= "group_id";
	public static final String	[]_ALL_FIELDS = { ID, USER_ID, GROUP_ID };

	/**
	 * Deleting or renumbering a social group removes or updates its memberships, but only when
	 * foreign key enforcement is on. The UNIQUE pair keeps a user from joining one group twice,
	 * though SQLite counts NULL user_id values as distinct.
	 */
	public static final String	_SQL_CREATE	= String.format
	(
		"CREATE TABLE %s (" +
			"\t%s INTEGER PRIMARY KEY AUTOINCREMENT," +
			"\t%s LONG," +
			"\t%s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," +
			"\tUNIQUE (%s, %s)" +
		");",
		_TABLE_NAME,
		ID,
		USER_ID,
		GROUP_ID, TableSocialGroups._TABLE_NAME, TableSocialGroups.ID,
		USER_ID, GROUP_ID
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
	public Uri[] getOnChangeNotifyUris()
	{
		// A write here also notifies both social group view URIs, read from their static fields at
		// call time.
		return new Uri[] { _CONTENT_URI, ViewSocialGroups._CONTENT_URI, ViewSocialMyGroups._CONTENT_URI };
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

		// A database at version 3 or lower has this table dropped and rebuilt empty; at version 4
		// or higher nothing changes.
		if(currentVersion < 4)
		{
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		}
	}

}
