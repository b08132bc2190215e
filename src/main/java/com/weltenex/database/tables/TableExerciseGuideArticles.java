/*
 * Describes the exercise guide article table for a content-provider style database layer: its
 * name, column names, full projection, CREATE statement, and the content URI and MIME type
 * returned through the BaseTable overrides. The URI is built only in setAuthority and stored in a
 * static field, so getContentUri returns null until setAuthority has run. onCreate builds the
 * table from _SQL_CREATE, and onUpgrade rebuilds it from scratch for databases older than version
 * 4.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableExerciseGuideArticles extends BaseTable {

	public static final String _TABLE_NAME = "exercise_guide_articles";
	
	/**
	 * Static and unset until setAuthority runs, so it is shared by every instance and the last
	 * authority passed wins.
	 */
	public static Uri _CONTENT_URI;	
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.exercise_guide_article";
	
	public static final String ID = "_id";	
	public static final String CATEGORY_ID = "categoryId";
	public static final String TITLE = "title";
	public static final String VIDEO_URL = "video_url";
	public static final String VIDEO_THUMB_URL = "video_thumb_url";
	public static final String CACHED_THUMB_PATH = "cached_thumb_path";
	public static final String LINK = "link";	
	public static final String TEXT = "text";	
	public static final String IMAGES = "images";	
	public static final String TIMESTAMP_MODIFIED = "timestamp_modified";	
	
    /**
     * Lists every column of _SQL_CREATE; rating has no named constant and is written as a literal
     * here and in the CREATE statement.
     */
    public static final String[] _ALL_FIELDS = new String[] {			
    	TableExerciseGuideArticles.ID,			
		TableExerciseGuideArticles.CATEGORY_ID,
		TableExerciseGuideArticles.TITLE,
		TableExerciseGuideArticles.VIDEO_URL,
		TableExerciseGuideArticles.VIDEO_THUMB_URL,
		TableExerciseGuideArticles.CACHED_THUMB_PATH,
		TableExerciseGuideArticles.LINK,	
		TableExerciseGuideArticles.TEXT,		
		TableExerciseGuideArticles.IMAGES,		
		TableExerciseGuideArticles.TIMESTAMP_MODIFIED,	
		"rating",
    };
    
    /**
     * categoryId references exercise_guide_categories(_id), so deleting or renumbering a category
     * cascades to its articles; _id as INTEGER PRIMARY KEY is SQLite's rowid alias and is assigned
     * when an insert leaves it out.
     */
    public static final String _SQL_CREATE = String.format(
			"CREATE TABLE %s ("	+			
			"	%s INTEGER PRIMARY KEY," +						// _id
			"	%s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," +	// categoryId
			"	%s TEXT NOT NULL," +							// title	
			"	%s TEXT," +										// video_url	
			"	%s TEXT," +										// video_thumb_url	
			"	%s TEXT," +										// cached_thumb_path	
			"	%s TEXT NOT NULL," +							// link		
			"	%s TEXT NOT NULL," +							// text		
			"	%s TEXT," +										// images		
			"	%s LONG NOT NULL," +							// timestamp_modified			
			"	%s DOUBLE NOT NULL DEFAULT 0" +					// rating				
			");",
			_TABLE_NAME,
			ID,			
			CATEGORY_ID, TableExerciseGuideCategories._TABLE_NAME, TableExerciseGuideCategories.ID,
			TITLE,
			VIDEO_URL,
			VIDEO_THUMB_URL,
			CACHED_THUMB_PATH,
			LINK,
			TEXT,			
			IMAGES,			
			TIMESTAMP_MODIFIED,		
			"rating");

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
		// Only databases below version 4 are touched: the table is dropped with all its rows and
		// recreated in its current form, while versions 4 and up are left as they are.
		if (version < 4)
		{
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		}		
	}		
}
