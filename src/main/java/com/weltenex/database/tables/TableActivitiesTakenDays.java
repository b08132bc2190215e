/*
 * Defines the activities_taken_days table, which holds at most one row per user and day, with the
 * DDL for it and for an identically shaped activities_taken_daysTEMP table, plus its content URI
 * and MIME type. onUpgrade moves old databases forward in steps, and each step tests the version
 * left by the step before it.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.analytics.Log;
import com.weltenex.database.BaseTable;

public class TableActivitiesTakenDays extends BaseTable {

    public static Uri _CONTENT_URI;
    public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.activities_taken_days";
    public static final String _TABLE_NAME = "activities_taken_days";

    public static final String TIMESTAMP_DAY = "timestamp_day";
    public static final String TOTAL_MINUTES = "total_minutes";
    public static final String DAILY_LABEL_SUFFIX = "daily_label_suffix";
    public static final String DAILY_LABEL_SHOW = "daily_label_show";
    public static final String DAILY = "daily";
    public static final String DAILY_PLANNED = "daily_planned";
    public static final String BONUS_BLOCKS = "bonusblocks";
    public static final String WEIGHT_J = "weightj";

    /**
     * Lists 7 of the 9 columns; DAILY and DAILY_PLANNED are not among them.
     */
    public static final String[] _ALL_FIELDS = new String[] {TIMESTAMP_DAY, USER_ID, TOTAL_MINUTES, DAILY_LABEL_SUFFIX, DAILY_LABEL_SHOW, BONUS_BLOCKS, WEIGHT_J};

    public static final String _TABLE_NAME_TEMP = _TABLE_NAME + "TEMP";

    /**
     * Same columns and unique pair as _SQL_CREATE; only the table name differs.
     */
    public static final String _SQL_CREATE_TEMP = String.format(
        "CREATE TABLE %s ("
            + "\t%s LONG NOT NULL,"
            + "    %s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
            + "    %s REAL NOT NULL,"
            + "\t%s TEXT NOT NULL,"
            + "\t%s TINYINT NOT NULL,"
            + "\t%s DOUBLE NOT NULL,"
            + "\t%s DOUBLE,"
            + "\t%s DOUBLE NOT NULL,"
            + "\t%s DOUBLE NOT NULL,"
            + "\tUNIQUE (%s, %s));",
            _TABLE_NAME_TEMP,
        // Fields
        TIMESTAMP_DAY,
        USER_ID, "user_accounts", "user_id",
        TOTAL_MINUTES,
        DAILY_LABEL_SUFFIX,
        DAILY_LABEL_SHOW,
        DAILY, DAILY_PLANNED,
        BONUS_BLOCKS,
        WEIGHT_J,
        // Unique pair
        USER_ID, TIMESTAMP_DAY
    );

    /**
     * The UNIQUE pair at the end takes the last two arguments, so a second row for the same
     * user_id and timestamp_day violates it unless the statement names a conflict resolution such
     * as REPLACE. With no INTEGER PRIMARY KEY, rows are keyed by SQLite's implicit rowid.
     */
    public static final String _SQL_CREATE = String.format(
        "CREATE TABLE %s ("
            + "\t%s LONG NOT NULL,"
            + "    %s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
            + "    %s REAL NOT NULL,"
            + "\t%s TEXT NOT NULL,"
            + "\t%s TINYINT NOT NULL,"
            + "\t%s DOUBLE NOT NULL,"
            + "\t%s DOUBLE,"
            + "\t%s DOUBLE NOT NULL,"
            + "\t%s DOUBLE NOT NULL,"
            + "\tUNIQUE (%s, %s));",
        _TABLE_NAME,
        // Fields
        TIMESTAMP_DAY,
        USER_ID, "user_accounts", "user_id",
        TOTAL_MINUTES,
        DAILY_LABEL_SUFFIX,
        DAILY_LABEL_SHOW,
        DAILY, DAILY_PLANNED,
        BONUS_BLOCKS,
        WEIGHT_J,
        // Unique pair
        USER_ID, TIMESTAMP_DAY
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
    public String getTableName() {
        return _TABLE_NAME;
    }

    @Override
    public String getContentType() {
        return _CONTENT_TYPE;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(_SQL_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases below version 4 get a fresh table that already has DAILY_PLANNED, and
        // oldVersion is set to 36 so both later steps are skipped; for example, 3 runs only this
        // block.
        if (oldVersion<4) {
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
            db.execSQL(_SQL_CREATE);
            oldVersion=36;
        }
        // SQLite refuses to add a NOT NULL column without a non-null default, hence DEFAULT 0,
        // which also fills existing rows; oldVersion then becomes 8, which still falls into the
        // next step.
        if (oldVersion<8) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s DOUBLE NOT NULL DEFAULT 0", _TABLE_NAME, DAILY_PLANNED));
            oldVersion=8;
        }
        // Runs for versions up to 18, including 5 after the step above: the column is dropped,
        // losing its values, and re-added as nullable with 0 in each row. SQLite builds without
        // DROP COLUMN throw on the first statement; the catch logs it and the column stays as it
        // was.
        if (oldVersion<=18) {
            try {
                db.execSQL(String.format("ALTER TABLE %s DROP COLUMN %s", _TABLE_NAME, DAILY_PLANNED));
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s DOUBLE DEFAULT 0", _TABLE_NAME, DAILY_PLANNED));
            }
            catch (Exception e){
                Log.e("", "Only drop column daily planned if applicable",e);
            }
        }
    }
}
