/*
 * Describes the notifications table for user accounts, with its CREATE SQL, shared content URI and
 * MIME type. Its ID is supplied on insert rather than generated. onUpgrade walks through version
 * steps instead of dropping the table.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableNotifications extends BaseTable {

    public static final String _TABLE_NAME = "notifications";

    public static final String ID = "_id";
    public static final String CATEGORY = "category";
    public static final String TYPE_ID = "type_id";
    public static final String READ = "read";
    public static final String TIMESTAMP_CREATED = "timestamp_created";
    public static final String PARAMS = "params";

    public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.notifications";
    public static Uri _CONTENT_URI;

    public static final String[] _ALL_FIELDS = new String[]{
            ID,
            USER_ID,
            CATEGORY,
            TYPE_ID,
            READ,
            TIMESTAMP_CREATED,
            PARAMS,
    };

    /**
     * The key column is declared LONG rather than INTEGER, so SQLite does not make it an alias for
     * the rowid and generates no value. An insert without an ID fails the NOT NULL check, and an
     * insert with an existing ID fails the primary key.
     */
    public static final String _SQL_CREATE = String.format("CREATE TABLE %s (" +
                    "\t%s LONG NOT NULL PRIMARY KEY," + // ID
                    "    %s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," + // USER_ID
                    "\t%s INTEGER NOT NULL,"+    // CATEGORY
                    "\t%s INTEGER NOT NULL,"+    // TYPE_ID
                    "\t%s INTEGER NOT NULL,"+    // READ
                    "\t%s LONG NOT NULL,"+ // TIMESTAMP_CREATED
                    "\t%s TEXT NOT NULL"+  // PARAMS
                    ");",
            _TABLE_NAME,
            ID,
            USER_ID, TableUserAccounts._TABLE_NAME, USER_ID,
            CATEGORY,
            TYPE_ID,
            READ,
            TIMESTAMP_CREATED,
            PARAMS);

    @Override
    public void setAuthority(String authority) {
        _CONTENT_URI = Uri.parse(String.format("content://%s/notifications", authority));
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
        // A local copy, so the first step can skip the later ones without changing oldVersion.
        int currentVersion = oldVersion;
        if (currentVersion < 9) {
            db.execSQL(_SQL_CREATE);
            // the created table already has the newest layout
            currentVersion = 36;
        }

        // Example: from version 9 only this ALTER runs, and every existing row gets READ = 1. From
        // version 5 the table was just created with READ already in it, so currentVersion is 36
        // and this step is skipped, which avoids a duplicate column error.
        if (currentVersion < 10) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER NOT NULL DEFAULT 1", _TABLE_NAME, READ));
        }
    }
}
