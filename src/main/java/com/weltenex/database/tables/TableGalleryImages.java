/*
 * Defines the gallery image table. Each image has an id, a team id, image and thumbnail URLs, a
 * title, a creation timestamp, an optional user id linked to user_accounts with cascading delete
 * and update, and a remote_state integer. As with the other tables, the content URI is static and
 * is built only in setAuthority. onUpgrade drops and recreates the table for databases older than
 * version 4.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableGalleryImages extends BaseTable {

	public static final String _TABLE_NAME = "gallery_images";

	public static Uri _CONTENT_URI;
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.gallery_image";
	
	public static final String ID = "_id";
	public static final String IMAGE_URL = "image_url";
	public static final String THUMB_URL = "thumb_url";
	public static final String TITLE = "title";
	public static final String TIMESTAMP_CREATED = "timestamp_created";
	
	/**
	 * team_id, user_id and remote_state are written as literals, with no constants in this class.
	 */
	public static final String[] _ALL_FIELDS = new String[] {
		TableGalleryImages.ID,
		TableGalleryImages.IMAGE_URL,
		TableGalleryImages.THUMB_URL,
		TableGalleryImages.TITLE,
		"team_id",
		TableGalleryImages.TIMESTAMP_CREATED,		
		"user_id",
		"remote_state"
    };	
	
    /**
     * _id is declared LONG PRIMARY KEY rather than INTEGER PRIMARY KEY, so in SQLite it is not an
     * alias of the rowid and is not generated on insert. Unlike in the other user-linked tables,
     * user_id may be NULL here; such rows have no owner and are not affected by the cascade.
     */
    public static final String _SQL_CREATE = String.format(
			"CREATE TABLE %s ("	+
			"	%s LONG PRIMARY KEY," +							// id			
			"	%s LONG NOT NULL," +							// team id		
			"	%s TEXT NOT NULL," +							// image_url					
			"	%s TEXT NOT NULL," +							// thumb_url		
			"	%s TEXT NOT NULL," +							// title	
			"	%s LONG NOT NULL," +							// timestamp created			
			"	%s LONG REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," +			// user id
			"	%s INTEGER NOT NULL" +							// remote_state
			");",
			_TABLE_NAME,			
			ID,						
			"team_id",						
			IMAGE_URL,
			THUMB_URL,
			TITLE,
			TIMESTAMP_CREATED,				
			"user_id", "user_accounts", "user_id",			
			"remote_state");
    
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
		// Databases at version 4 and up keep their images, while older ones lose them when the
		// table is rebuilt.
		if (version < 4)
		{
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		}
	}

}
