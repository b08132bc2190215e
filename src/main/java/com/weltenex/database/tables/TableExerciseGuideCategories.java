/*
 * Defines the exercise guide category table, whose _id is the target of the article table's
 * category foreign key. Like the other tables, it exposes its name, columns, CREATE statement and
 * a static content URI that is set only once setAuthority has run. onUpgrade drops and recreates
 * it for databases older than version 4, losing the stored rows.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableExerciseGuideCategories extends BaseTable {

	public static final String _TABLE_NAME = "exercise_guide_categories";
	
	public static Uri _CONTENT_URI;	
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.exercise_guide_categories";	
	
	public static final String ID = "_id";	
	public static final String NAME = "name";
	public static final String IMAGE_URL = "image_url";	
	public static final String ORDER_BY = "order_by";
	
    public static final String[] _ALL_FIELDS = new String[] {			
    	TableExerciseGuideCategories.ID,			
    	TableExerciseGuideCategories.NAME,		
    	TableExerciseGuideCategories.IMAGE_URL,	
    	TableExerciseGuideCategories.ORDER_BY,		
    };
	
    /**
     * All four columns are NOT NULL, so inserts must supply name, image_url and order_by; _id
     * falls back to the rowid when left out.
     */
    public static final String _SQL_CREATE = String.format(
			"CREATE TABLE %s ("	+			
			"	%s INTEGER PRIMARY KEY," +						// _id
			"	%s TEXT NOT NULL," +							// name					
			"	%s TEXT NOT NULL," +							// image_url									
			"	%s INTEGER NOT NULL" +							// order_by			
			");",
			_TABLE_NAME,						
			ID,						
			NAME,	
			IMAGE_URL,			
			ORDER_BY);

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
		// Rebuilding discards every category; the articles table is rebuilt under the same version
		// test in its own onUpgrade.
		if (version < 4)
		{
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		}		
	}		
}
