/*
 * Defines a per-day summary table for each user. It holds the day timestamp, five colour-named
 * totals, a daily total and what is left of it, a minimum for blue and a maximum for red and
 * purple with what is left of each, and bonus blocks. Rows cascade with their user account. Unlike
 * the other tables there is no _id column and no primary key, so the schema allows several rows
 * with the same user and day. onUpgrade drops and recreates the table, losing its rows, for
 * databases older than version 5.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableFoodEatenDays extends BaseTable {

	public static final String _TABLE_NAME = "food_eaten_days";

	public static Uri _CONTENT_URI;
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.food_eaten_days";

	public static final String TIMESTAMP_DAY = "timestamp_day";
	
	/**
	 * The constant names differ from their columns: FIELDS_TOTAL is stored as daily and
	 * FIELDS_LEFT as dailyLeft.
	 */
	public static final String FIELDS_TOTAL = "daily";
	public static final String FIELDS_LEFT = "dailyLeft";
	
	public static final String FIELD_BLUE = "fieldBlue";
	public static final String FIELD_RED = "fieldRed";
	public static final String FIELD_YELLOW = "fieldYellow";
	public static final String FIELD_GREEN = "fieldGreen";
	public static final String FIELD_PURPLE = "fieldPurple";	
	public static final String MINIMUM_BLUE = "minimumBlue";
	public static final String MINIMUM_BLUE_LEFT = "minimumBlueLeft";	
	public static final String MAXIMUM_RED_PURPLE = "maximumRedPurple";
	public static final String MAXIMUM_RED_PURPLE_LEFT = "maximumRedPurpleLeft";
	public static final String BONUS_BLOCKS = "bonusBlocks";

    /**
     * This order differs from _SQL_CREATE, where the five colour fields come before daily and
     * dailyLeft; a cursor built from this projection follows this array.
     */
    public static final String[] _ALL_FIELDS = new String[] {
    	TableFoodEatenDays.TIMESTAMP_DAY,
    	"user_id",
    	
    	TableFoodEatenDays.FIELDS_TOTAL,
    	TableFoodEatenDays.FIELDS_LEFT,

    	TableFoodEatenDays.FIELD_BLUE,
    	TableFoodEatenDays.FIELD_RED,
    	TableFoodEatenDays.FIELD_YELLOW,
    	TableFoodEatenDays.FIELD_GREEN,
    	TableFoodEatenDays.FIELD_PURPLE,
    	TableFoodEatenDays.MINIMUM_BLUE,
    	TableFoodEatenDays.MINIMUM_BLUE_LEFT,
    	TableFoodEatenDays.MAXIMUM_RED_PURPLE,
    	TableFoodEatenDays.MAXIMUM_RED_PURPLE_LEFT,
    	TableFoodEatenDays.BONUS_BLOCKS
    };

    /**
     * The format arguments must follow the statement's column order: colour fields first, then the
     * daily pair, then the limits. The limits daily, minimumBlue and maximumRedPurple are INTEGER,
     * while their Left counterparts and bonusBlocks are DOUBLE, so remaining amounts can be
     * fractional. Reordering the argument list would give columns the wrong types.
     */
    public static final String _SQL_CREATE = String.format(
			"CREATE TABLE %s (" +		
			"	%s LONG NOT NULL," +							// timestamp day
			"    %s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," +	// user_id
			"	%s DOUBLE NOT NULL," +							// field blue
			"	%s DOUBLE NOT NULL," +							// field red
			"	%s DOUBLE NOT NULL," +							// field yellow
			"	%s DOUBLE NOT NULL," +							// field green
			"	%s DOUBLE NOT NULL," +							// field purple		
			"	%s INTEGER NOT NULL," +							// daily
			"	%s DOUBLE NOT NULL," +							// daily left
			"	%s INTEGER NOT NULL," +							// minimum blue
			"	%s DOUBLE NOT NULL," +							// minimum blue left
			"	%s INTEGER NOT NULL," +							// maximum red purple
			"	%s DOUBLE NOT NULL," +							// maximum red purple left
			"	%s DOUBLE NOT NULL" +							// bonus blocks	
			");",
			_TABLE_NAME,
			TIMESTAMP_DAY, 
			"user_id", "user_accounts", "user_id",
			FIELD_BLUE, FIELD_RED, FIELD_YELLOW, FIELD_GREEN, FIELD_PURPLE,
			FIELDS_TOTAL, FIELDS_LEFT,
			MINIMUM_BLUE, MINIMUM_BLUE_LEFT, MAXIMUM_RED_PURPLE, MAXIMUM_RED_PURPLE_LEFT, BONUS_BLOCKS);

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
		// The threshold here is 5 rather than 4, so a database at version 4 also has this table
		// rebuilt empty.
		if (version < 5)
		{
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		}		
	}
}
