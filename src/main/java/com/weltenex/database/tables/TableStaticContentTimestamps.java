/*
 * Stores a last-updated time for each piece of static content per partner, plus a helper that
 * deletes those times by content id. content_id has no key or UNIQUE constraint, so one content id
 * can have several rows, and removeTimestamp clears all of them at once.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableStaticContentTimestamps extends BaseTable
{
	public static Uri	_CONTENT_URI;
	public static final String	_CONTENT_TYPE			= "vnd.android.cursor.dir/vnd.com.weltenex.static_content_timestamps";

	public static final String	_TABLE_NAME				= "static_content_timestamps";

	public static final String	CONTENT_ID		= "content_id";
	public static final String	TIMESTAMP_LAST_UPDATED			= "timestamp_last_updated";
	public static final String	[]_ALL_FIELDS = { CONTENT_ID, "partner_id", TIMESTAMP_LAST_UPDATED };

	/**
	 * partner_id must name an existing partners row. Deleting that partner also removes its
	 * timestamps when foreign key enforcement is on.
	 */
	public static final String	_SQL_CREATE	= String.format
	(
		"CREATE TABLE %s (" +
			"\t%s TEXT NOT NULL," +
			"    %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," +
			"\t%s LONG NOT NULL" +
		");",
		_TABLE_NAME,
		CONTENT_ID,
		"partner_id", "partners", "_id",
		TIMESTAMP_LAST_UPDATED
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

		// For example, oldVersion 2 drops and recreates the table, losing every stored time, while
		// oldVersion 4 leaves it alone.
		if(currentVersion < 4)
		{
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		}
	}



	/**
	 * Matching on content id alone deletes every partner's row for that content, and when no row
	 * matches the statement changes nothing. The id is passed as a bound argument instead of being
	 * formatted into the SQL.
	 */
	public static void removeTimestamp(SQLiteDatabase db, String contentId)
	{
		String sqlStatement	= String.format
		(
			"DELETE FROM %s WHERE %s=?",
			_TABLE_NAME,
			CONTENT_ID
		);

		Object []selectionArgs	= new Object[] {contentId};
		db.execSQL(sqlStatement, selectionArgs);
	}
}
