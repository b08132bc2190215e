/*
 * Defines the activity_article_categories table, which activity_articles rows point to through
 * their category_id, together with its CREATE statement, content URI and MIME type. Databases
 * older than version 13 have the table dropped and rebuilt empty.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.weltenex.database.BaseTable;

public class TableActivityArticleCategories extends BaseTable {

    public static Uri _CONTENT_URI;
    public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.activity_article_categories";
    public static final String _TABLE_NAME = "activity_article_categories";

    public static final String ID = BaseColumns._ID;
    public static final String NAME = "name";
    public static final String IMAGE_URL = "image_url";
    public static final String TYPE = "activity_category_type";

    /**
     * Matches the five table columns, in the same order.
     */
    public static final String[] _ALL_FIELDS = new String[] {ID, PARTNER_ID,NAME,IMAGE_URL,TYPE};

    /**
     * ID is INTEGER PRIMARY KEY without AUTOINCREMENT, so it aliases the rowid, and an insert
     * without an ID normally gets one above the current largest. When foreign keys are enforced,
     * each row must name an existing partners _id.
     */
    public static final String _SQL_CREATE = String.format(
            "CREATE TABLE %s ("
                  + "\t%s INTEGER PRIMARY KEY,"
                  + "    %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
                  + "\t%s TEXT NOT NULL,"
                  + "\t%s TEXT, "
                  + "\t%s INTEGER DEFAULT 0 );",
                  _TABLE_NAME,
        // Fields
        ID,
        PARTNER_ID, "partners", "_id",
        NAME,
        IMAGE_URL,
        TYPE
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

    /**
     * oldVersion 12 rebuilds the table; 13 or above leaves it alone.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion<13) {
	        db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
	        db.execSQL(_SQL_CREATE);
        }
    }
}
