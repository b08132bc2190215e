/*
 * Defines the comments table, where each comment is keyed by its id together with an entity code
 * and refers to a partner, with the CREATE statement, content URI and MIME type. Databases below
 * version 4 have the table dropped and rebuilt empty.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.weltenex.database.BaseTable;

public class TableComments extends BaseTable {

    public static Uri _CONTENT_URI;
    public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.comment";
    public static final String _TABLE_NAME = "comments";

    public static final String ID = BaseColumns._ID;
    public static final String ENTITY_CODE = "entity_code";
    public static final String ENTITY_ID = "entity_id";
    public static final String POSTER_ID = "poster_id";
    public static final String TEXT = "text";
    public static final String HTML = "html";
    public static final String TIMESTAMP_CREATED = "timestamp_created";
    public static final String TIMESTAMP_MODIFIED = "timestamp_modified";

    /**
     * Holds all 10 columns in table order.
     */
    public static final String[] _ALL_FIELDS = new String[] {ID, PARTNER_ID, ENTITY_CODE, ENTITY_ID, POSTER_ID, TEXT, HTML, TIMESTAMP_CREATED, TIMESTAMP_MODIFIED, REMOTE_STATE};

    /**
     * Because _id is LONG and part of a composite key, SQLite does not assign it. Each insert must
     * supply it along with every other column, REMOTE_STATE included, since none has a default.
     * The key lets the same _id appear under different entity codes: (5, 1) and (5, 2) coexist,
     * but a second (5, 1) conflicts.
     */
    public static final String _SQL_CREATE = String.format(
            "CREATE TABLE %s ("
            + "\t%s LONG NOT NULL,"
            + "    %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
            + "\t%s INTEGER NOT NULL,"
            + "\t%s LONG NOT NULL,"
            + "\t%s LONG NOT NULL,"
            + "\t%s TEXT NOT NULL,"
            + "\t%s TEXT NOT NULL,"
            + "\t%s LONG NOT NULL,"
            + "\t%s LONG NOT NULL,"
            + "\t%s INTEGER NOT NULL,"
            + "\tPRIMARY KEY (%s, %s));",
        _TABLE_NAME,
        // Fields
        ID,
        PARTNER_ID, "partners", "_id",
        ENTITY_CODE,
        ENTITY_ID,
        POSTER_ID,
        TEXT,
        HTML,
        TIMESTAMP_CREATED,
        TIMESTAMP_MODIFIED,
        REMOTE_STATE,
        // Unique pair
        ID, ENTITY_CODE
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
        // oldVersion 3 rebuilds the table; 4 or more leaves it as it is.
        if (oldVersion<4) {
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
            db.execSQL(_SQL_CREATE);
        }
    }
}
