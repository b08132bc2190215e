/*
 * Writes timestamped text entries to a log table through a content provider. setAuthority must run
 * first, because both insert overloads read the static _CONTENT_URI that it sets. The rest of the
 * class supplies the table name, MIME type and CREATE SQL to the BaseTable machinery.
 */
package com.weltenex.database.tables;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.RemoteException;

import com.weltenex.database.BaseTable;
import com.selrolor.tools.DateTools;

/**
 * Holds log entries
 */
public class TableLog extends BaseTable {

    public static final String _TABLE_NAME = "log";

    public static final String ID = "_id";
    public static final String TIMESTAMP = "timestamp";
    public static final String CONTENT = "content";

    public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.log";
    public static Uri _CONTENT_URI;

    public static final String[] _ALL_FIELDS = new String[]{
        ID,
        TIMESTAMP,
        CONTENT
    };

    /**
     * The AUTOINCREMENT key means SQLite never reuses an id, even after rows are deleted, so each
     * new entry gets a larger id than any earlier one.
     */
    public static final String _SQL_CREATE = String.format("CREATE TABLE %s (" +
                    "\t%s INTEGER PRIMARY KEY AUTOINCREMENT," + // ID
                    "\t%s LONG NOT NULL," + // TIMESTAMP
                    "\t%s TEXT NOT NULL" +  // CONTENT
                    ");",
            _TABLE_NAME,
            ID,
            TIMESTAMP,
            CONTENT);

    @Override
    public void setAuthority(String authority) {
        _CONTENT_URI = Uri.parse(String.format("content://%s/log", authority));
    }


    /**
     * Goes through the context's ContentResolver. The id is left out so the table assigns it, and
     * the timestamp is the millisecond value of DateTools.nowCopenhagen() at call time.
     */
    public static void insert(Context context, String content){
        ContentValues cv = new ContentValues(2);
        cv.put(TIMESTAMP, DateTools.nowCopenhagen().getMillis());
        cv.put(CONTENT, content);
        context.getContentResolver().insert(TableLog._CONTENT_URI, cv);
    }

    /**
     * Builds the same row as the Context overload, but sends it through a provider client the
     * caller already holds, so a failed provider call surfaces as RemoteException.
     */
    public static void insert(final ContentProviderClient authorizedContentProviderClient, String content) throws RemoteException {
        ContentValues cv = new ContentValues(2);
        cv.put(TIMESTAMP, DateTools.nowCopenhagen().getMillis());
        cv.put(CONTENT, content);
        authorizedContentProviderClient.insert(TableLog._CONTENT_URI, cv);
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

    }
}
