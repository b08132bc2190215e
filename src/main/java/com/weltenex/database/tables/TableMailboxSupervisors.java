/*
 * Describes the table of mailbox supervisors per user account and builds its CREATE SQL, shared
 * content URI and MIME type. onUpgrade rebuilds the table when coming from a version below 4.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableMailboxSupervisors extends BaseTable {

    public static final String _TABLE_NAME = "mailbox_supervisors";

    public static final String ID = "_id";
    public static final String NAME = "name";
    public static final String HIDDEN = "hidden";

    public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.mailbox_supervisor";
    public static Uri _CONTENT_URI;

    public static final String[] _ALL_FIELDS = new String[]{
            ID,
            USER_ID,
            NAME,
            HIDDEN
    };

    /**
     * ID is a plain NOT NULL column with no primary key or unique constraint, so the same id can
     * appear for several user accounts, or twice for one. Rows belong to a user account through
     * USER_ID, with cascading delete and update. Inserts that leave out HIDDEN get 0.
     */
    public static final String _SQL_CREATE = String.format("CREATE TABLE %s (" +
                    "\t%s LONG NOT NULL," + // ID
                    "    %s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," + // USER_ID
                    "\t%s TEXT NOT NULL,"  + // NAME

                    // if set to 1, this supervisor should be hidden
                    "\t%s TINYINT NOT NULL DEFAULT 0"  + // HIDDEN

                    ");",
            _TABLE_NAME,
            ID,
            USER_ID, TableUserAccounts._TABLE_NAME, USER_ID,
            NAME,
            HIDDEN);

    @Override
    public void setAuthority(String authority) {
        _CONTENT_URI = Uri.parse(String.format("content://%s/mailbox_supervisors", authority));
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
        // Example: from version 3, all supervisors are dropped and the table starts empty.
        if (oldVersion < 4) {
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
            db.execSQL(_SQL_CREATE);
        }
    }
}
