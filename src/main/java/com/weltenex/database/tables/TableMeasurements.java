/*
 * Describes the local table of measurement values for a user account: the column names, CREATE
 * SQL, the content URI set by setAuthority, and the MIME type. Each row holds a type code, a
 * double value and three timestamps, of which only TIMESTAMP_DELETED may be null, plus an optional
 * remote id.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableMeasurements extends BaseTable {

    public static final String _TABLE_NAME = "measurements";

    public static final String ID = "_id";
    public static final String REMOTE_ID = "remote_id";
    public static final String TYPE = "measurement_type";
    public static final String VALUE = "value";
    public static final String TIMESTAMP_DAY = "timestamp_day";
    public static final String TIMESTAMP_ADDED = "timestamp_added";
    public static final String TIMESTAMP_DELETED = "timestamp_deleted";


    public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.measurements";
    public static Uri _CONTENT_URI;

    /**
     * Includes USER_ID and REMOTE_STATE from BaseTable, in the same order as the columns of
     * _SQL_CREATE.
     */
    public static final String[] _ALL_FIELDS = new String[]{
            ID,
            USER_ID,
            REMOTE_ID,
            TYPE,
            VALUE,
            TIMESTAMP_DAY,
            TIMESTAMP_ADDED,
            TIMESTAMP_DELETED,
            REMOTE_STATE
    };

    /**
     * Apart from the generated ID, TIMESTAMP_DELETED and REMOTE_ID are the only values that may be
     * left out. Any other missing value makes SQLite reject the row with a NOT NULL constraint
     * error. USER_ID cascades from the user accounts table when foreign keys are enforced.
     */
    public static final String _SQL_CREATE = String.format("CREATE TABLE %s (" +
                    "\t%s INTEGER PRIMARY KEY AUTOINCREMENT," + // ID
                    "    %s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," + // USER_ID
                    "\t%s LONG," +  // REMOTE_ID
                    "\t%s INTEGER NOT NULL,"+    // TYPE
                    "\t%s DOUBLE VALUE NOT NULL,"+ //VALUE
                    "\t%s LONG NOT NULL,"+     // TIMESTAMP_DAY
                    "\t%s LONG NOT NULL,"+     // TIMESTAMP_ADDED
                    "\t%s LONG,"+              // TIMESTAMP_DELETED
                    "\t%s INTEGER NOT NULL"  + // REMOTE_STATE
                    ");",
            _TABLE_NAME,
            ID,
            USER_ID, TableUserAccounts._TABLE_NAME, USER_ID,
            REMOTE_ID,
            TYPE,
            VALUE,
            TIMESTAMP_DAY,
            TIMESTAMP_ADDED,
            TIMESTAMP_DELETED,
            REMOTE_STATE);

    @Override
    public void setAuthority(String authority) {
        _CONTENT_URI = Uri.parse(String.format("content://%s/measurements", authority));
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
        // Example: an upgrade from version 1, 2 or 3 drops all stored measurements and recreates
        // the empty table.
        if (oldVersion < 4) {
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
            db.execSQL(_SQL_CREATE);
        }
    }
}
