/*
 * Defines the SQLite table of per-day smoking status rows owned by a user account. Each row holds
 * cigarette and money savings, a status, goal, benefit and status choice arrays as text,
 * timestamps and a remote state. onCreate builds the full schema, and onUpgrade either rebuilds
 * the table or adds the one later column, never both.
 */
package com.weltenex.database.tables;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.weltenex.database.BaseTable;

public class TableSmokingStatus extends BaseTable {
	
  public static final String _TABLE_NAME = "smoking_statuses";
	public static Uri _CONTENT_URI;
	public static final String _CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
      + "/vnd.com.weltenex.smoking_status";
	
	public static final String ID = BaseColumns._ID;
	public static final String TIMESTAMP_DAY = "timestamp_day";
	public static final String SAVINGS_CIGARETTES = "savings_cigarettes";
	public static final String SAVINGS_MONEY = "savings_money";
	/**
	 * Money savings stored as REAL alongside the integer SAVINGS_MONEY. The column is nullable
	 * with default 0 in both the create statement and the upgrade.
	 */
	public static final String SAVINGS_MONEY_DOUBLE = "savings_money_double";
	public static final String STATUS = "status";
	public static final String GOALS_ARRAY = "goals_array";
	public static final String BENEFITS_ARRAY = "benefits_array";
	public static final String STATUS_CHOICES_ARRAY = "status_choices_array";
	public static final String TIMESTAMP_MODIFIED = "timestamp_modified";
	public static final String TIMESTAMP_GOAL_STARTED = "timestamp_goal_started";
	
	public static final String[] _ALL_FIELDS = new String[] {
	    ID,
	    USER_ID,
	    TIMESTAMP_DAY,
	    SAVINGS_CIGARETTES,
	    SAVINGS_MONEY,
	    SAVINGS_MONEY_DOUBLE,
	    STATUS,
	    GOALS_ARRAY,
      BENEFITS_ARRAY,
      STATUS_CHOICES_ARRAY,
	    TIMESTAMP_MODIFIED,
	    REMOTE_STATE,
	    TIMESTAMP_GOAL_STARTED,
	};

	/**
	 * The foreign key targets TableUserAccounts.USER_ID rather than that table's row ID. Deleting
	 * or changing that account row cascades here when SQLite foreign key enforcement is on.
	 */
	public static final String _SQL_CREATE = String.format(
		"CREATE TABLE %s ("+ 
		"\t%s INTEGER PRIMARY KEY AUTOINCREMENT," +
		"\t%s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," +
    "    %s LONG NOT NULL," +
		"\t%s INTEGER NOT NULL," +
		"\t%s INTEGER NOT NULL," +
		"\t%s REAL DEFAULT 0," +
		"\t%s INTEGER NOT NULL," +
		"\t%s TEXT NOT NULL," +
		"\t%s TEXT NOT NULL," +
		"\t%s TEXT NOT NULL," +
    "\t%s LONG NOT NULL," + 
     "\t%s INTEGER NOT NULL," +
		 "\t%s INTEGER DEFAULT 0"+
		");",

		_TABLE_NAME,
		ID,
	    USER_ID, 
	    TableUserAccounts._TABLE_NAME,
	    TableUserAccounts.USER_ID,
	    TIMESTAMP_DAY,
		SAVINGS_CIGARETTES,
		SAVINGS_MONEY,
		SAVINGS_MONEY_DOUBLE,
		STATUS,
		GOALS_ARRAY,
		BENEFITS_ARRAY,
    STATUS_CHOICES_ARRAY,
		TIMESTAMP_MODIFIED,
		REMOTE_STATE,
		TIMESTAMP_GOAL_STARTED
	);
	
	@Override
	public void setAuthority(String authority) {
		 _CONTENT_URI = Uri.parse(String.format("content://%s/%s", authority, _TABLE_NAME));
	}
	
	@Override
	public Uri getContentUri() {
		return _CONTENT_URI;
	}
	@Override
	public String getContentType() {
		return _CONTENT_TYPE;
	}
	@Override
	public String getTableName() {
		return _TABLE_NAME;
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(_SQL_CREATE);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// For example, oldVersion 3 drops and recreates the table, losing stored rows; oldVersion
		// 10 only adds the REAL column; version 21 or later does nothing.
		if (oldVersion < 4) {
			db.execSQL(String.format(
					"DROP TABLE IF EXISTS %s", 
					_TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		// the recreated table already contains the savings money double column
		} else if (oldVersion < 21) {
		  // Matches the create definition of this column, REAL DEFAULT 0 without NOT NULL, so
		  // existing rows read 0.
		  db.execSQL("ALTER TABLE " + _TABLE_NAME + " ADD COLUMN " + SAVINGS_MONEY_DOUBLE + " REAL DEFAULT 0");
		}	
	}
}
