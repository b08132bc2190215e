/*
 * Defines the activity_burn table of id, label and met columns with its CREATE statement, content
 * URI and MIME type. Databases below version 4 have the table dropped and rebuilt empty.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.weltenex.database.BaseTable;

public class TableActivityBurn extends BaseTable {

    public static Uri _CONTENT_URI;
    public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.activity_burn";
    public static final String _TABLE_NAME = "activity_burn";

    public static final String ID = BaseColumns._ID;
    public static final String LABEL = "label";
    public static final String MET = "met";

    public static final String[] _ALL_FIELDS = new String[] {ID, LABEL,MET};

    /**
     * All three columns are NOT NULL with no defaults, so each insert must supply an id, a label
     * and a met.
     */
    public static final String _SQL_CREATE = String.format(
            "CREATE TABLE %s ("
                  + "\t%s INTEGER NOT NULL PRIMARY KEY,"
                  + "\t%s TEXT NOT NULL,"
                  + "\t%s DOUBLE NOT NULL);",
                  _TABLE_NAME,
        // Fields
        ID,
        LABEL,
        MET
    );
    
    @Override
    public void setAuthority(String authority) {
        _CONTENT_URI = Uri.parse(String.format("content://%s/%ss", authority, _TABLE_NAME));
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
        // oldVersion 3 rebuilds the table and drops its rows; 4 or more does nothing.
        if (oldVersion<4) {
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
            db.execSQL(_SQL_CREATE);
        }
    }
}
