/*
 * Describes the local SQLite table of location samples and the content URI under which it is
 * exposed. The column name constants feed the CREATE statement, setAuthority builds the shared
 * static URI, and the getters hand the table name, URI and MIME type to the code that holds the
 * BaseTable instances.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableGeoActivityPoints extends BaseTable {

    public static final String _TABLE_NAME = "geo_activity_points";

    public static final String LAT = "latitude";
    public static final String LON = "longitude";
    public static final String ACCURACY = "accuracy";
    public static final String SPEED = "speed";
    public static final String TIMESTAMP = "timestamp_for_geo";
    public static final String ACTIVITY_PARENT = "activity_parent_guess";
    public static final String PARENT_REMOTE_ID = "activity_parents_remote_id";

    public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.geo_activity_points";
    /**
     * Static and null until setAuthority runs, so every instance shares whichever authority was
     * set last.
     */
    public static Uri _CONTENT_URI;

    public static final String[] _ALL_FIELDS = new String[]{
    };

    /**
     * Built once at class load from the constants, with _ID inherited from BaseTable. Rows
     * inserted without a parent remote ID get -1 in that column. No column carries a foreign key.
     */
    public static final String _SQL_CREATE = "CREATE TABLE " + _TABLE_NAME + " (" +
            _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            LAT + " DOUBLE," +
            LON + " DOUBLE," +
            ACCURACY + " DOUBLE," +
            SPEED + " DOUBLE," +
            TIMESTAMP + " INTEGER," +
            ACTIVITY_PARENT + " INTEGER," +
            PARENT_REMOTE_ID + " INTEGER DEFAULT -1" +
            ");";

    @Override
    public void setAuthority(String authority) {
        _CONTENT_URI = Uri.parse(String.format("content://%s/geoactivitypoints", authority));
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
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(_SQL_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public String getTableName() {
        return _TABLE_NAME;
    }
}
