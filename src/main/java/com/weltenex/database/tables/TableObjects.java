/*
 * Describes a table of named text values per partner, each with a download timestamp, along with
 * its CREATE SQL, shared content URI and MIME type.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

/**
 * Stores serialized objects with timestamps.
 */
public class TableObjects extends BaseTable {

    public static final String _TABLE_NAME = "objects";

    public static final String NAME = "name";
    public static final String OBJECT = "object";
    public static final String TIMESTAMP_DOWNLOADED = "timestamp_downloaded";


    public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.arbitrary_object";
    public static Uri _CONTENT_URI;


    public static final String[] _ALL_FIELDS = new String[]{
            NAME,
            PARTNER_ID,
            OBJECT,
            TIMESTAMP_DOWNLOADED
    };


    /**
     * No key column is declared, so nothing prevents two rows with the same NAME and PARTNER_ID,
     * and a query by name can return several rows. PARTNER_ID references the unique ID of the
     * partners table and follows its deletes and updates when foreign keys are enforced.
     */
    public static final String _SQL_CREATE = String.format("CREATE TABLE %s (" +
                    "\t%s TEXT NOT NULL," + // NAME
                    "    %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," + // PARTNER_ID
                    "\t%s TEXT NOT NULL,"+    // OBJECT
                    "\t%s LONG NOT NULL" +  // TIMESTAMP_DOWNLOADED
                    ");",
            _TABLE_NAME,
            NAME,
            PARTNER_ID, TablePartners._TABLE_NAME, TablePartners.ID,
            OBJECT,
            TIMESTAMP_DOWNLOADED);


    @Override
    public void setAuthority(String authority) {
        // The URI path arbitrary_objects is not the same as the table name objects, so the two
        // strings are not interchangeable.
        _CONTENT_URI = Uri.parse(String.format("content://%s/arbitrary_objects", authority));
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
        // Example: from version 3, the stored objects are discarded and the table is recreated
        // empty.
        if (oldVersion < 4) {
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
            db.execSQL(_SQL_CREATE);
        }
    }
}
