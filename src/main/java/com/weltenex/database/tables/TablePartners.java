/*
 * Describes the partners table that help texts and stored objects reference, with its CREATE SQL,
 * shared content URI and MIME type. onUpgrade rebuilds the table from versions below 4.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

/**
 * Table for storing partners
 */
public class TablePartners extends BaseTable {

    public static final String ID = "_id";

    public static final String _TABLE_NAME = "partners";

    public static final String NAME = "name";
    public static final String IS_PRIVATE = "private";  // Is this the private partner

    public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.partner";
    public static Uri _CONTENT_URI;

    public static final String[] _ALL_FIELDS = new String[]{
            ID,
            NAME,
            IS_PRIVATE
    };


    /**
     * ID is UNIQUE but not a primary key. SQLite requires the parent column of a foreign key to be
     * a primary key or to have a unique index, and the UNIQUE constraint provides that for the
     * references from help_texts and objects. The ID must be given on insert and is not generated.
     */
    public static final String _SQL_CREATE = String.format("CREATE TABLE %s (" +
                    "\t%s INTEGER NOT NULL UNIQUE," + // id
                    "\t%s TEXT NOT NULL," + // name
                    "\t%s INTEGER NOT NULL" +  // private
                    ");",
            _TABLE_NAME,
            ID,
            NAME,
            IS_PRIVATE);


    @Override
    public void setAuthority(String authority) {
        _CONTENT_URI = Uri.parse(String.format("content://%s/partners", authority));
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
        // With foreign keys enforced, dropping partners acts as a delete of every row, which
        // cascades to the dependent help texts and objects.
        if (oldVersion < 4) {
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
            db.execSQL(_SQL_CREATE);
        }
    }

    public static int sUpgradeToPartnersId = 16;
}
