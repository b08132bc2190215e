/*
 * Defines the SQLite table of social challenges stored per local user, with a remote ID, sender,
 * receiver, text, status, timestamps and remote state. It is exposed through the same BaseTable
 * overrides as the other tables, and getContentUri returns null until setAuthority has run.
 */
package com.weltenex.database.tables;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.weltenex.database.BaseTable;

public class TableSocialChallenges extends BaseTable {
  public static final String _TABLE_NAME = "social_challenges";
  public static Uri _CONTENT_URI;
  /**
   * Subtype is fixed and singular, not built from _TABLE_NAME.
   */
  public static final String _CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.weltenex.social_challenge";
  
  public static final String ID = BaseColumns._ID;
  public static final String REMOTE_ID = "remote_id";
  public static final String SENDER_ID = "sender_id";
  public static final String RECEIVER_ID = "receiver_id";
  public static final String TEXT = "text";
  public static final String TIMESTAMP_CREATED = "timestamp_created";
  public static final String STATUS = "status";
  public static final String TIMESTAMP_MODIFIED = "timestamp_modified";
  
  /**
   * Order matches the table's column order, including TIMESTAMP_CREATED before TEXT.
   */
  public static final String[] _ALL_FIELDS = new String[] {
    ID,
    USER_ID,
    REMOTE_ID,
  	SENDER_ID,
  	RECEIVER_ID,
  	TIMESTAMP_CREATED,
  	TEXT,
  	STATUS,
  	TIMESTAMP_MODIFIED,
  	REMOTE_STATE
  };

  /**
   * UNIQUE (USER_ID, REMOTE_ID) lets the same remote challenge be stored once per user. A second
   * insert with the same pair fails unless the insert names a conflict clause.
   */
  public static final String _SQL_CREATE = String.format(
		"CREATE TABLE %s ("+ 
		"\t%s INTEGER PRIMARY KEY AUTOINCREMENT," +
		"\t%s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," +
	    "\t%s LONG NOT NULL," +
		"\t%s LONG NOT NULL," +
		"\t%s LONG NOT NULL," +
		"\t%s LONG NOT NULL," +
		"\t%s TEXT NOT NULL," +
		"\t%s INTEGER NOT NULL," +
		"\t%s LONG NOT NULL," +
		"\t%s INTEGER NOT NULL," +
		"\tUNIQUE (%s, %s)" +
		");",

		_TABLE_NAME,
		ID,
	    USER_ID, 
	    TableUserAccounts._TABLE_NAME,
	    TableUserAccounts.USER_ID,
	    REMOTE_ID,
		SENDER_ID,
		RECEIVER_ID,
		TIMESTAMP_CREATED,
		TEXT,
		STATUS,
		TIMESTAMP_MODIFIED,
		REMOTE_STATE,
		
		USER_ID,
		REMOTE_ID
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
	// Versions below 4 drop and recreate the table, discarding its rows; no later version changes
	// this schema.
	if (oldVersion < 4) {
	  		db.execSQL(String.format(
	            "DROP TABLE IF EXISTS %s", 
	            _TABLE_NAME));
	  		db.execSQL(_SQL_CREATE);
	}					
  }
}
