/*
 * Defines the help text table, where each row holds a title and content for a controller name and
 * belongs to one partner row. The CREATE statement and _ALL_FIELDS are built from the column
 * constants, and setAuthority fills the shared content URI. onCreate and onUpgrade run the schema
 * SQL against the database handed in by the caller.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

/**
 * Table for storing help texts
 */
public class TableHelpTexts extends BaseTable {

    public static final String _TABLE_NAME = "help_texts";

    public static final String CONTROLLER_NAME  = "controller_name";
    public static final String TITLE = "title";
    public static final String CONTENT = "content";
    public static final String TIMESTAMP_CREATED = "timestamp_created";
    public static final String TIMESTAMP_MODIFIED = "timestamp_modified"; // the date when the text was last changed


    public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.help_texts";
    public static Uri _CONTENT_URI;     // initialized from setAuthority()

    public static final String[] _ALL_FIELDS = new String[]{
            CONTROLLER_NAME,
            PARTNER_ID,
            TITLE,
            CONTENT,
            TIMESTAMP_CREATED,
            TIMESTAMP_MODIFIED
    };

    /**
     * No primary key or _id column is declared, so rows are told apart only by their values.
     * PARTNER_ID points at the unique ID column of the partners table. With foreign key
     * enforcement on, deleting or renumbering a partner deletes or updates its help texts.
     */
    public static final String _SQL_CREATE = String.format(
            "CREATE TABLE %s (" +
                    "\t%s TEXT NOT NULL," + // controller_name
                    "    %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," + // partner_id
                    "\t%s TEXT NOT NULL," + // title
                    "\t%s TEXT NOT NULL," + // contents
                    "\t%s LONG NOT NULL," + // timestamp_created
                    "\t%s LONG NOT NULL" +  // timestamp_modified
                    ");",
            _TABLE_NAME,
            CONTROLLER_NAME,
            PARTNER_ID, TablePartners._TABLE_NAME, TablePartners.ID,
            TITLE,
            CONTENT,
            TIMESTAMP_CREATED,
            TIMESTAMP_MODIFIED);


    @Override
    public void setAuthority(String authority) {
        _CONTENT_URI = Uri.parse(String.format("content://%s/help_texts", authority));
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
        // Example: an upgrade from version 3 drops the table and recreates it empty, losing any
        // stored texts. From version 4 or later nothing changes.
        if (oldVersion < 4) {
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
            db.execSQL(_SQL_CREATE);
        }
    }
}
