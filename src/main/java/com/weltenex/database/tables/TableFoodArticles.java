/*
 * Defines the food articles table and the migration that brings older databases up to its current
 * layout. Each article belongs to a partner and a food category through cascading foreign keys,
 * and carries a name, ingredients, five colour-named numeric fields, an optional gram count, a
 * rating and a hidden flag. Databases below version 4 get the table rebuilt empty. For versions 4
 * to 10, onUpgrade renames the old table, creates the current one, copies the rows across and then
 * drops the renamed copy. The content URI is static and set only by setAuthority.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.WelteNexApplication;
import com.weltenex.database.BaseTable;

public class TableFoodArticles extends BaseTable {

	public static final String _TABLE_NAME = "food_articles";
	
	public static Uri _CONTENT_URI;	
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.food_articles";
	
	public static final String ID = "_id";	
	public static final String CATEGORY_ID = "categoryId";
	public static final String NAME = "name";
	public static final String INGREDIENTS = "ingredients";	
	public static final String TIMESTAMP_MODIFIED = "timestamp_modified";
	public static final String FIELD_BLUE = "field_blue";
	public static final String FIELD_RED = "field_red";
	public static final String FIELD_YELLOW = "field_yellow";	
	public static final String FIELD_GREEN = "field_green";
	public static final String FIELD_PURPLE = "field_purple";
	public static final String GRAMS = "grams";	
	public static final String HIDDEN = "is_item_hidden";	
	
    /**
     * partner_id and rating exist only as string literals; the array holds fourteen names matching
     * the fourteen columns of _SQL_CREATE.
     */
    public static final String[] _ALL_FIELDS = new String[] {			
    	TableFoodArticles.ID,
    	"partner_id",
		TableFoodArticles.CATEGORY_ID,
		TableFoodArticles.NAME,
		TableFoodArticles.INGREDIENTS,	
		TableFoodArticles.TIMESTAMP_MODIFIED,
		TableFoodArticles.FIELD_BLUE,
		TableFoodArticles.FIELD_RED,
		TableFoodArticles.FIELD_YELLOW,	
		TableFoodArticles.FIELD_GREEN,
		TableFoodArticles.FIELD_PURPLE,
		TableFoodArticles.GRAMS,	
		"rating",		
		TableFoodArticles.HIDDEN,
		};
    
    /**
     * _id is INTEGER NOT NULL without PRIMARY KEY, so it is not the rowid and SQLite never fills
     * it in; inserts must provide it. partner_id points at the _id column of partners through the
     * category table's ID constant, which holds that name. grams may be NULL, and is_item_hidden
     * defaults to 0 when it is not given.
     */
    public static final String _SQL_CREATE = String.format(
			"CREATE TABLE %s ("	+		
			
			"	%s INTEGER NOT NULL," +				// _id			
			"    %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," +	// partner_id
			"	%s INTEGER NOT NULL REFERENCES %s (%s) ON DELETE CASCADE ON UPDATE CASCADE," +	// categoryId
			"	%s TEXT NOT NULL," +				// name					
			"	%s TEXT NOT NULL," +				// ingredients		
			"	%s LONG NOT NULL," +				// timestamp_modified		
			"	%s DOUBLE NOT NULL," +				// field_blue						
			"	%s DOUBLE NOT NULL," +				// field_red						
			"	%s DOUBLE NOT NULL," +				// field_yellow				
			"	%s DOUBLE NOT NULL," +				// field_green						
			"	%s DOUBLE NOT NULL," +				// field_purple						
			"	%s INTEGER," +						// grams						
			"	%s DOUBLE NOT NULL, " +				// rating			
			"	%s INTEGER DEFAULT 0" +		// is_item_hidden	
			");",
			_TABLE_NAME,
			ID,
			"partner_id", "partners", TableFoodCategories.ID,
			CATEGORY_ID, TableFoodCategories._TABLE_NAME, TableFoodCategories.ID,
			NAME,
			INGREDIENTS,
			TIMESTAMP_MODIFIED,
			FIELD_BLUE,
			FIELD_RED,
			FIELD_YELLOW,
			FIELD_GREEN,
			FIELD_PURPLE,
			GRAMS,
			"rating",
			HIDDEN
			);	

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
		// Databases older than version 4 lose every article, because the table is dropped and
		// rebuilt empty.
		if (version < 4)
		{
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
			
			// Raising the local version past 10 makes the rename-and-copy step below skip, since
			// the table just created already has the current layout.
			version = 36;
		}		
		
		// Versions 4 to 10 keep their rows: the old table is renamed aside, the current layout is
		// created under the real name, the rows are copied, and the renamed table is dropped. The
		// rename must come first, or CREATE TABLE would fail because the name is already taken.
		if (version < 11)
		{			
			String temp_Table_Name = _TABLE_NAME + "_old";
			
			WelteNexApplication.LogDebug("ALTER TABLE %s RENAME TO %s", _TABLE_NAME, temp_Table_Name);			
			db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", 
					_TABLE_NAME, temp_Table_Name));
			
			WelteNexApplication.LogDebug(_SQL_CREATE);
			db.execSQL(_SQL_CREATE);			
			
			// Thirteen target columns and thirteen source columns appear in the same order.
			// is_item_hidden is left out, so every copied row gets its default of 0. The old table
			// must already have all thirteen source columns, or the SELECT fails.
			String insertCommand = "INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s) SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s";
			
			//INSERT INTO ANY PREVIOUS TABLE VALUES
    		WelteNexApplication.LogDebug(    				
    				String.format(insertCommand, 
    					_TABLE_NAME,
		    				ID,
		    				"partner_id",
		    				CATEGORY_ID,
		    				NAME,
		    				INGREDIENTS,
		    				TIMESTAMP_MODIFIED,
		    				FIELD_BLUE,
		    				FIELD_RED,
		    				FIELD_YELLOW,
		    				FIELD_GREEN,
		    				FIELD_PURPLE,
		    				GRAMS,
		    				"rating",
		    				ID,
		    				"partner_id",
		    				CATEGORY_ID,
		    				NAME,
		    				INGREDIENTS,
		    				TIMESTAMP_MODIFIED,
		    				FIELD_BLUE,
		    				FIELD_RED,
		    				FIELD_YELLOW,
		    				FIELD_GREEN,
		    				FIELD_PURPLE,
		    				GRAMS,
		    				"rating",
		    				temp_Table_Name));

    		// The same statement that was logged above, now executed; both argument lists must
    		// stay identical if columns are added.
    		db.execSQL(
    				String.format(insertCommand, 
    					_TABLE_NAME,
		    				ID,
		    				"partner_id",
		    				CATEGORY_ID,
		    				NAME,
		    				INGREDIENTS,
		    				TIMESTAMP_MODIFIED,
		    				FIELD_BLUE,
		    				FIELD_RED,
		    				FIELD_YELLOW,
		    				FIELD_GREEN,
		    				FIELD_PURPLE,
		    				GRAMS,
		    				"rating",
		    				ID,
		    				"partner_id",
		    				CATEGORY_ID,
		    				NAME,
		    				INGREDIENTS,
		    				TIMESTAMP_MODIFIED,
		    				FIELD_BLUE,
		    				FIELD_RED,
		    				FIELD_YELLOW,
		    				FIELD_GREEN,
		    				FIELD_PURPLE,
		    				GRAMS,
		    				"rating",
		    				temp_Table_Name));
			
			//DROP OLD TABLE
			WelteNexApplication.LogDebug(	String.format("DROP TABLE %s", temp_Table_Name));
					
			// The drop comes only after the copy, so if the INSERT throws, this method stops first
			// and the renamed table with its rows is not dropped here.
			db.execSQL(
					String.format("DROP TABLE %s", 
						temp_Table_Name));				
		}		
	}			
}
