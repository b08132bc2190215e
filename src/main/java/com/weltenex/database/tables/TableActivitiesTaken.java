/*
 * Defines the activities_taken SQLite table: its column names, the CREATE statement for it and for
 * an identically shaped activities_takenTEMP table, and its content URI and MIME type.
 * setAuthority stores the URI in a static field shared by all instances, so getContentUri returns
 * null until some instance has had setAuthority called. onCreate builds the table on a fresh
 * database. onUpgrade rebuilds it from scratch for databases older than version 4 and leaves later
 * versions untouched.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.weltenex.database.BaseTable;

public class TableActivitiesTaken extends BaseTable {

    /**
     * Static, so one setAuthority call on any instance sets it for all of them; null before that.
     */
    public static Uri _CONTENT_URI;
    public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.activities_taken";
    public static final String _TABLE_NAME = "activities_taken";

    public static final String TIMESTAMP_DAY = "timestamp_day";
    public static final String ACTIVITY_ID = "activity_id";
    public static final String MINUTES = "minutes";
    public static final String LEVEL = "level";
    public static final String REMOTE_ID = "list_id";
    public static final String TIMESTAMP_ADDED = "timestamp_added";
    public static final String TIMESTAMP_MODIFIED = "timestamp_modified";
    public static final String TIMESTAMP_START = "timestamp_start_of_activity";
    public static final String TIMESTAMP_END = "timestamp_end_of_activity";
    public static final String IS_FROM_TRACKER = "is_registered_from_tracker";
    public static final String CONFIDENCE = "confidence_level";
    public static final String SPEED = "speed_km_pr_hours_from_geo";
    public static final String STEPS = "steps";
    public static final String ID = BaseColumns._ID;
    public static final String DISTANCE = "geo_distance_taken";
    public static final String REPETITIONS = "repetitions";

    /**
     * Holds the same 18 columns the CREATE statements define, though in a different order from the
     * table layout.
     */
    public static final String[] _ALL_FIELDS = new String[] {ID, USER_ID, TIMESTAMP_DAY, ACTIVITY_ID, MINUTES, LEVEL, REMOTE_ID, TIMESTAMP_ADDED, TIMESTAMP_MODIFIED, REMOTE_STATE, TIMESTAMP_START, TIMESTAMP_END, IS_FROM_TRACKER, CONFIDENCE, SPEED, STEPS, DISTANCE, REPETITIONS};

    /**
     * Resolves to activities_takenTEMP.
     */
    public static final String _TABLE_NAME_TEMP = _TABLE_NAME + "TEMP";

    /**
     * Identical to _SQL_CREATE except for the table name, so both tables have the same columns
     * with the same types and defaults.
     */
    public static final String _SQL_CREATE_TEMP = String.format(
            "CREATE TABLE %s ("
                    + "    %s INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "    %s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
                    + "\t%s LONG,"
                    + "\t%s INTEGER NOT NULL,"
                    + "\t%s REAL NOT NULL,"
                    + "\t%s INTEGER NOT NULL,"
                    + "\t%s LONG NOT NULL,"
                    + "\t%s LONG NOT NULL,"
                    + "\t%s LONG NOT NULL,"
                    + "\t%s INTEGER NOT NULL,"
                    + "\t%s INTEGER DEFAULT 0,"
                    + "\t%s INTEGER DEFAULT -1,"
                    + "\t%s INTEGER DEFAULT 0,"
                    + "\t%s REAL DEFAULT 0,"
                    + "\t%s REAL DEFAULT 0,"
                    + "\t%s INTEGER DEFAULT 0,"
                    + "\t%s REAL,"
                    + "\t%s INTEGER DEFAULT -1);",
            _TABLE_NAME_TEMP,
            // Fields
            ID,
            USER_ID, "user_accounts", "user_id",
            REMOTE_ID,
            ACTIVITY_ID,
            MINUTES,
            LEVEL,
            TIMESTAMP_DAY,
            TIMESTAMP_MODIFIED,
            TIMESTAMP_ADDED,
            REMOTE_STATE,
            TIMESTAMP_START,
            TIMESTAMP_END,
            IS_FROM_TRACKER,
            CONFIDENCE,
            SPEED,
            STEPS,
            DISTANCE,
            REPETITIONS
    );

    /**
     * Placeholders are filled strictly by position, so a new column needs a template line and an
     * argument at the same position: the 11th column line, INTEGER DEFAULT 0, receives
     * TIMESTAMP_START, and the 12th, DEFAULT -1, receives TIMESTAMP_END. LONG is not an SQLite
     * type name and falls to NUMERIC affinity, which still stores whole numbers as integers. The
     * user_accounts cascade only acts when foreign-key enforcement is switched on for the
     * connection.
     */
    public static final String _SQL_CREATE = String.format(
            "CREATE TABLE %s ("
            + "    %s INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "    %s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
            + "\t%s LONG,"
            + "\t%s INTEGER NOT NULL,"
            + "\t%s REAL NOT NULL,"
            + "\t%s INTEGER NOT NULL,"
            + "\t%s LONG NOT NULL,"
            + "\t%s LONG NOT NULL,"
            + "\t%s LONG NOT NULL,"
            + "\t%s INTEGER NOT NULL,"
            + "\t%s INTEGER DEFAULT 0,"
            + "\t%s INTEGER DEFAULT -1,"
            + "\t%s INTEGER DEFAULT 0,"
            + "\t%s REAL DEFAULT 0,"
            + "\t%s REAL DEFAULT 0,"
            + "\t%s INTEGER DEFAULT 0,"
            + "\t%s REAL,"
            + "\t%s INTEGER DEFAULT -1);",
        _TABLE_NAME,
        // Fields
        ID,
        USER_ID, "user_accounts", "user_id",
        REMOTE_ID,
        ACTIVITY_ID,
        MINUTES,
        LEVEL,
        TIMESTAMP_DAY,
        TIMESTAMP_MODIFIED,
        TIMESTAMP_ADDED,
        REMOTE_STATE,
        TIMESTAMP_START,
        TIMESTAMP_END,
        IS_FROM_TRACKER,
        CONFIDENCE,
        SPEED,
        STEPS,
        DISTANCE,
        REPETITIONS
    );
    
    @Override
    public void setAuthority(String authority) {
        _CONTENT_URI = Uri.parse(String.format("content://%s/%s", authority, _TABLE_NAME));
    }

    /**
     * Returns the static URI, which is null until setAuthority has run.
     */
    @Override
    public Uri getContentUri() {
        return _CONTENT_URI;
    }

    @Override
    public String getTableName() {
        return _TABLE_NAME;
    }

    @Override
    public String getContentType() {
        return _CONTENT_TYPE;
    }

    /**
     * Plain CREATE TABLE without IF NOT EXISTS, so execSQL throws if the table is already there.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(_SQL_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Versions below 4 lose all rows: for oldVersion 3 the table is dropped and rebuilt empty,
        // and for 4 or more nothing happens. newVersion is not consulted.
        if (oldVersion<4) {
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
            db.execSQL(_SQL_CREATE);
        }
    }
}
