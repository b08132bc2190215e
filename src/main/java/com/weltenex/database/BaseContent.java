/*
 * Sets out the contract the table and view classes implement: shared column names, remote-state
 * codes, the content URI, MIME type and table name each one exposes, and the create and upgrade
 * hooks run on an SQLiteDatabase. In the implementations here, getContentUri gives null until
 * setAuthority has run.
 */
package com.weltenex.database;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

/*
 * Defines interface of all database tables and views
 */
public interface BaseContent extends BaseColumns {
    public static final String USER_ID = "user_id";
    public static final String PARTNER_ID = "partner_id";
    public static final String TEAM_ID = "team_id";
    public static final String TEAM_GROUP_ID = "team_group_id";
    public static final String RATING = "rating";
    public static final String REMOTE_STATE = "remote_state";

    public static final String _SQL_INSERT_OR_REPLACE = "__sql_insert_or_replace";
    /**
     * Codes for REMOTE_STATE: 1, 2 and 4 each set a different single bit, and 0 sets none.
     */
    public static final int REMOTE_STATE_CLEAN = 0;
    public static final int REMOTE_STATE_POSTING = 1;
    public static final int REMOTE_STATE_UPDATING = 2;
    public static final int REMOTE_STATE_DELETING = 4;

    public void setAuthority(String authority);
    public Uri[] getOnChangeNotifyUris();
    public Uri getContentUri();
    public String getContentType();
    public String getTableName();

    public void onCreate(SQLiteDatabase db);
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
