/*
 * Describes the local table of mailbox messages for a user account: the column constants, the
 * CREATE statement, and the content URI and MIME type used by the provider layer. Each row is tied
 * to a user account row through USER_ID and carries both a local autoincrement id and an optional
 * remote id. Upgrades from before version 4 rebuild the table from scratch.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableMailboxMessages extends BaseTable {

    /* Bit flag in the remote state marking the message as read. */
    public static final int REMOTE_STATE_READ = 1 << 16;

    public static final String _TABLE_NAME = "mailbox_messages";

    public static final String ID = "_id";
    public static final String TIMESTAMP = "timestamp";
    public static final String TIMESTAMP_CREATED = "timestamp_created";
    public static final String REMOTE_ID = "list_id";  // may be null if the object has only a local ID so far
    public static final String REPLY_TO_ID = "reply_to_id";
    public static final String SUPERVISOR_ID = "supervisor_id";
    public static final String SUBJECT = "subject";
    public static final String READ = "read";
    public static final String TYPE = "type";
    public static final String FOLDER_ID = "folder_id";
    public static final String MESSAGE = "message";
    public static final String TEXT = "text";

    public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.mailbox_messages";
    public static Uri _CONTENT_URI;

    /**
     * Includes USER_ID and REMOTE_STATE, which are inherited from BaseTable, and lists the columns
     * in the same order as the CREATE statement.
     */
    public static final String[] _ALL_FIELDS = new String[]{
            ID,
            USER_ID,
            REMOTE_ID,
            TIMESTAMP,
            TIMESTAMP_CREATED,
            REPLY_TO_ID,
            SUBJECT,
            READ,
            SUPERVISOR_ID,
            TYPE,
            FOLDER_ID,
            MESSAGE,
            TEXT,
            REMOTE_STATE
    };

    /**
     * USER_ID references the column of the same name in the user accounts table, so deleting an
     * account removes its messages when foreign key enforcement is on. LONG is an SQLite type name
     * with numeric affinity, so whole numbers are still stored as integers. REMOTE_ID and
     * REPLY_TO_ID are the only nullable columns.
     */
    public static final String _SQL_CREATE = String.format("CREATE TABLE %s (" +
                    "\t%s INTEGER PRIMARY KEY AUTOINCREMENT," + // ID
                    "    %s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," + // USER_ID
                    "\t%s LONG," +    // REMOTE_ID
                    "\t%s TEXT NOT NULL," + // TIMESTAMP
                    "\t%s LONG NOT NULL," + // TIMESTAMP_CREATED
                    "\t%s LONG," +    // REPLY_TO_ID
                    "\t%s TEXT NOT NULL," + // subject
                    "\t%s TINYINT NOT NULL," + // read
                    "\t%s INTEGER NOT NULL," + // supervisor_id
                    "\t%s INTEGER NOT NULL," + // type
                    "\t%s INTEGER NOT NULL," + // folder_id
                    "\t%s TEXT NOT NULL," + // message
                    "\t%s TEXT NOT NULL," + // text
                    "\t%s INTEGER NOT NULL" +  // remote_state
                    ");",
            _TABLE_NAME,
            ID,
            USER_ID, TableUserAccounts._TABLE_NAME, USER_ID,
            REMOTE_ID,
            TIMESTAMP,
            TIMESTAMP_CREATED,
            REPLY_TO_ID,
            SUBJECT,
            READ,
            SUPERVISOR_ID,
            TYPE,
            FOLDER_ID,
            MESSAGE,
            TEXT,
            REMOTE_STATE);

    @Override
    public void setAuthority(String authority) {
        _CONTENT_URI = Uri.parse(String.format("content://%s/mailbox_messages", authority));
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
        // Example: from version 2 the old rows are dropped along with the table. From version 4
        // on, the table is kept as it is.
        if (oldVersion < 4) {
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
            db.execSQL(_SQL_CREATE);
        }
    }
}
