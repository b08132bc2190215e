/*
 * Defines the favorites table, which records for each user which entity is marked, identified by
 * an entity code and an entity id, along with created and modified timestamps and a remote_state
 * integer. The CREATE statement ties rows to user_accounts(user_id) with cascading delete and
 * update, and allows at most one row per user, entity code and entity id. Its content URI is
 * static and set by setAuthority, and onUpgrade rebuilds the table without its rows for databases
 * older than version 4.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableFavorites extends BaseTable {
	
	public static final String _TABLE_NAME = "favorites";

	public static Uri _CONTENT_URI;
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.favorite";

	public static final String ID = "_id";
	public static final String ENTITY_CODE = "entity_code";
	public static final String ENTITY_ID = "entity_id";	
	public static final String TIMESTAMP_CREATED = "timestamp_created";
	public static final String TIMESTAMP_MODIFIED = "timestamp_modified";

	/**
	 * user_id and remote_state have no named constants here, so callers must use these literals
	 * when reading them.
	 */
	public static final String[] _ALL_FIELDS = new String[] {		
		TableFavorites.ID,
		"user_id",
		TableFavorites.ENTITY_CODE,
		TableFavorites.ENTITY_ID,		
		TableFavorites.TIMESTAMP_CREATED,
		TableFavorites.TIMESTAMP_MODIFIED,	
		"remote_state"
	};
	
	/**
	 * AUTOINCREMENT keeps SQLite from reusing the ids of deleted favorites. With the UNIQUE
	 * clause, a second row for user 7, entity code 2 and entity id 15 is rejected as a constraint
	 * violation unless the insert asks for another conflict policy.
	 */
	public static final String _SQL_CREATE = String.format(
			"CREATE TABLE %s (" +	
			"	%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +	// favorite id
			"	%s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," +	// user id
			"	%s INTEGER NOT NULL," + 							// entity code
			"	%s LONG NOT NULL," +								// entity id
			"	%s LONG NOT NULL," +								// timestamp_created
			"	%s LONG NOT NULL," +								// timestamp_modified
			"	%s INTEGER NOT NULL," +								// remote_state
			"	UNIQUE (%s, %s, %s)" +
			");",
			_TABLE_NAME,
			ID, 
			"user_id", "user_accounts", "user_id",			
			ENTITY_CODE, 
			ENTITY_ID, 
			TIMESTAMP_CREATED, 
			TIMESTAMP_MODIFIED,
			"remote_state",
			"user_id", ENTITY_CODE, ENTITY_ID);

	@Override
	public void setAuthority(String authority)
	{
        _CONTENT_URI = Uri.parse(String.format("content://%s/%s", 
        		authority, _TABLE_NAME));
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
		int version = oldVersion;
		if (version < 4)
		{
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		}		
	}

}
