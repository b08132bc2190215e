/*
 * Defines the table of eaten food entries. Each row belongs to a user account through a cascading
 * foreign key and records which food was eaten, the amount, the day, the added and modified times,
 * five colour-named numeric values, a remote_state integer and an optional remote list id. The
 * content URI is static and set only by setAuthority. onCreate builds the table, and onUpgrade
 * rebuilds it empty for databases older than version 4.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableFoodEaten extends BaseTable {

	public static final String _TABLE_NAME = "food_eaten";

	public static Uri _CONTENT_URI;
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.food_eaten";

	public static final String ID = "_id";
	/**
	 * The constant is named REMOTE_ID, but the column it names is list_id, so queries must use
	 * either the constant or that literal.
	 */
	public static final String REMOTE_ID = "list_id";
	public static final String TIMESTAMP_DAY = "timestamp_day";
	public static final String TIMESTAMP_MODIFIED = "timestamp_modified";
	public static final String TIMESTAMP_ADDED = "timestamp_added";
	public static final String FOOD_ID = "food_id";
	public static final String AMOUNT = "amount";
	public static final String BLUE = "blue";
	public static final String RED = "red";	
	public static final String YELLOW = "yellow";
	public static final String GREEN = "green";
	public static final String PURPLE = "purple";

    /**
     * This order differs from _SQL_CREATE, where food_id and amount come before the timestamps. A
     * cursor built with this projection follows this array, while SELECT * follows the CREATE
     * order.
     */
    public static final String[] _ALL_FIELDS = new String[] {		
    	TableFoodEaten.ID,
    	"user_id",
		TableFoodEaten.REMOTE_ID,
		TableFoodEaten.TIMESTAMP_DAY,
		TableFoodEaten.TIMESTAMP_MODIFIED,
		TableFoodEaten.TIMESTAMP_ADDED,
		TableFoodEaten.FOOD_ID,
		TableFoodEaten.AMOUNT,
		TableFoodEaten.BLUE,
		TableFoodEaten.RED,
		TableFoodEaten.YELLOW,
		TableFoodEaten.GREEN,
		TableFoodEaten.PURPLE,
		"remote_state"
	};
    
    /**
     * AUTOINCREMENT keeps the ids of deleted entries from being reused. list_id and amount may be
     * NULL. food_id has no foreign key, so rows stay when a food article is removed.
     */
    public static final String _SQL_CREATE = String.format(
			"CREATE TABLE %s (" +	   
			"    %s INTEGER PRIMARY KEY AUTOINCREMENT," +	// eaten item id
			"    %s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," +	// user id
			"	%s LONG," +										// remote food list id
			"	%s INTEGER NOT NULL," +							// food id
			"	%s DOUBLE," +									// amount			
			"	%s LONG NOT NULL," +							// timestamp day
			"	%s LONG NOT NULL," +							// timestamp modified
			"	%s LONG NOT NULL," +							// timestamp added			
			"	%s DOUBLE NOT NULL," +							// blue
			"	%s DOUBLE NOT NULL," +							// red
			"	%s DOUBLE NOT NULL," +							// yellow
			"	%s DOUBLE NOT NULL," +							// green
			"	%s DOUBLE NOT NULL," +							// purple			
			"	%s INTEGER NOT NULL" +							// remote_state
			");",
			_TABLE_NAME,
			ID,
			"user_id", "user_accounts", "user_id",			
			REMOTE_ID, 
			FOOD_ID,
			AMOUNT, 
			TIMESTAMP_DAY,
			TIMESTAMP_MODIFIED,
			TIMESTAMP_ADDED,
			BLUE,
			RED,
			YELLOW,
			GREEN,
			PURPLE,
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
		if (version < 4)
		{
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		}		
	}
}
