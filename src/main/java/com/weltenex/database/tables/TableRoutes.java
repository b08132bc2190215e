/*
 * Defines the SQLite table of routes: a local auto-incrementing ID, an optional unique remote ID,
 * a partner reference, title, text, points as text, start coordinates, length, point count,
 * creator, creation time and remote state. onUpgrade checks version thresholds in order and uses
 * currentVersion so that a table created in the first step skips the later column addition.
 * getContentUri returns null until setAuthority has stored the URI.
 */
package com.weltenex.database.tables;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.weltenex.database.BaseTable;

/**
 * Represents a table containing routes. 
 */
public class TableRoutes extends BaseTable {
  public static final String _TABLE_NAME = "routes";
  public static Uri _CONTENT_URI;
  public static final String _CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
      + "/vnd.com.weltenex." + _TABLE_NAME;

  public static final String ID = BaseColumns._ID;
  public static final String REMOTE_ID = "remote_id";
  public static final String TITLE = "title";
  public static final String TEXT = "text";
  public static final String LENGTH = "length";
  public static final String START_LATITUDE = "start_latitude";
  public static final String START_LONGTIUDE = "start_longitude";
  public static final String POINTS = "points";
  public static final String POINT_COUNT = "point_count";
  public static final String CREATOR_ID = "creator_id";
  public static final String TIMESTAMP_CREATED = "timestamp_created";

  public static final String[] _ALL_FIELDS = new String[] {
      ID,
      REMOTE_ID,
      PARTNER_ID,
      TITLE, 
      TEXT, 
      
      POINTS,
      START_LATITUDE,
      START_LONGTIUDE,
      
      LENGTH,
      POINT_COUNT,
      
      CREATOR_ID,
      TIMESTAMP_CREATED,
      REMOTE_STATE 
  };

  /**
   * AUTOINCREMENT keeps SQLite from reusing the IDs of deleted rows, and the UNIQUE remote ID
   * still admits any number of rows whose remote ID is NULL.
   */
  public static final String _SQL_CREATE = String.format(
      "CREATE TABLE %s ("
      + "\t%s INTEGER PRIMARY KEY AUTOINCREMENT,"
      + "\t%s LONG UNIQUE,"
      + "    %s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
      + "\t%s TEXT NOT NULL,"
      + "\t%s TEXT,"
      
      + "\t%s TEXT NOT NULL,"
      + "\t%s DOUBLE NOT NULL,"
      + "\t%s DOUBLE NOT NULL,"
      + "\t%s DOUBLE NOT NULL,"
      + "\t%s INTEGER NOT NULL,"
      + "\t%s LONG NOT NULL,"
      + "\t%s LONG NOT NULL,"
      + "\t%s INTEGER NOT NULL"
      + ");", 
          _TABLE_NAME,
          
          ID,
          REMOTE_ID,
          PARTNER_ID,
          TablePartners._TABLE_NAME, 
          TablePartners.ID, 
          TITLE, 
          TEXT, 
          
          POINTS,
          START_LATITUDE,
          START_LONGTIUDE,
          
          LENGTH,
          POINT_COUNT,
          
          CREATOR_ID,
          TIMESTAMP_CREATED,
          REMOTE_STATE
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
    // Copy of oldVersion that the first branch can raise past the later threshold.
    int currentVersion = oldVersion;
    if (currentVersion < 12) {
      // This is a plain CREATE TABLE with no drop, so it expects the table to be absent below
      // version 12. For example, oldVersion 5 creates the table and skips the ALTER.
      db.execSQL(_SQL_CREATE);
      // the freshly created table already contains the point count column
      currentVersion = 36;
    }
    if (currentVersion < 13) {
      // Only oldVersion 12 reaches this. SQLite requires a non-null default when it adds a NOT
      // NULL column, so existing routes get a point count of 0.
      db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER NOT NULL DEFAULT 0", 
                               _TABLE_NAME, POINT_COUNT));
    }
  }
}
