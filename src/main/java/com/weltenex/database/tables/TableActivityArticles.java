/*
 * Defines the activity_articles table, whose rows belong to a partner and to a category in
 * activity_article_categories, with its CREATE statement, content URI and MIME type. onUpgrade
 * either rebuilds the table and clears its entries in user_content_timestamps, or, for versions 13
 * to 22, adds the three columns that later versions define.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.weltenex.database.BaseTable;

public class TableActivityArticles extends BaseTable {

    public static Uri _CONTENT_URI;
    public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.activity_article";
    public static final String _TABLE_NAME = "activity_articles";

    public static final String ID = BaseColumns._ID;
    public static final String CATEGORY_ID = "category_id";
    public static final String NAME = "name";
    public static final String LEVEL = "level";
    public static final String HIDDEN = "is_item_hidden";
    public static final String IS_HIDDEN_FROM_SELFREPORTING = "is_hidden_from_self_reporting";
    public static final String TYPE = "type_of_activity";
    public static final String TEXT = "text_to_activity";
    public static final String VIDEO_URL = "VIDEO_URL";
    public static final String VIDEO_THUMB_URL = "VIDEO_THUMB_URL";
    public static final String MINUTES_PER_REP = "MINUTES_PER_REP";
    public static final String AUTOTRACKER_NAME = "autotracker_namefield";
    public static final String TRACKED_ID_MAPPING = "tracked_id";
    public static final String IMAGE_URL = "image_thumb_url";
    public static final String TRACKED_MINIMUM_SPEED_LIMIT = "tracked_minimum_speed_limit";

    /**
     * Names 11 of the 16 columns; HIDDEN, IS_HIDDEN_FROM_SELFREPORTING, TRACKED_ID_MAPPING,
     * IMAGE_URL and TRACKED_MINIMUM_SPEED_LIMIT are left out.
     */
    public static final String[] _ALL_FIELDS = new String[] {ID,PARTNER_ID,CATEGORY_ID,NAME,LEVEL,TYPE,TEXT,VIDEO_URL,VIDEO_THUMB_URL,MINUTES_PER_REP,AUTOTRACKER_NAME};

    /**
     * Columns are matched to placeholders by position, not by the order of the constants above.
     * After NAME and LEVEL come IS_HIDDEN_FROM_SELFREPORTING (INTEGER DEFAULT 0),
     * TRACKED_ID_MAPPING (INTEGER), IMAGE_URL (TEXT) and TRACKED_MINIMUM_SPEED_LIMIT (REAL), so
     * reordering either list changes column types. ID has no AUTOINCREMENT and aliases the rowid.
     */
    public static final String _SQL_CREATE = String.format(
            "CREATE TABLE %s ("
                    + "\t%s INTEGER NOT NULL PRIMARY KEY,"
                    + "    %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
                    + "    %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
                    + "\t%s TEXT NOT NULL,"
                    + "\t%s INTEGER NOT NULL,"
                    + "\t%s INTEGER DEFAULT 0,"
                    + "\t%s INTEGER,"
                    + "\t%s TEXT,"
                    + "\t%s REAL,"
                    + "\t%s INTEGER DEFAULT 0,"
                    + "\t%s INTEGER DEFAULT 0,"
                    + "\t%s TEXT,"
                    + "\t%s TEXT,"
                    + "\t%s TEXT,"
                    + "\t%s REAL,"
                    + "\t%s TEXT);",
                    _TABLE_NAME,
        // Fields
        ID,
        PARTNER_ID, "partners", "_id",
        CATEGORY_ID, TableActivityArticleCategories._TABLE_NAME, TableActivityArticleCategories.ID,
        NAME,
        LEVEL,
        IS_HIDDEN_FROM_SELFREPORTING,
        TRACKED_ID_MAPPING,
        IMAGE_URL,
        TRACKED_MINIMUM_SPEED_LIMIT,
        HIDDEN,
        TYPE,
        TEXT,
        VIDEO_URL,
        VIDEO_THUMB_URL,
        MINUTES_PER_REP,
        AUTOTRACKER_NAME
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
        // Below version 13 the table is rebuilt empty, and rows in user_content_timestamps whose
        // content_id is 'activity_articles' are deleted; that table must already exist with a
        // content_id column, or execSQL throws.
        if (oldVersion<13) {
	        db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
	        db.execSQL(_SQL_CREATE);
	        db.execSQL(String.format("DELETE FROM %s WHERE %s='%s'","user_content_timestamps","content_id",_TABLE_NAME));
        }
        // The recreated table already has these columns
        else if (oldVersion<23) {
	        // Reached only for versions 13 to 22, for example 15; since no default is given, the
	        // added columns are NULL in existing rows.
	        db.execSQL("ALTER TABLE "+TableActivityArticles._TABLE_NAME+" ADD COLUMN "+TRACKED_ID_MAPPING+" INTEGER");
	        db.execSQL("ALTER TABLE "+TableActivityArticles._TABLE_NAME+" ADD COLUMN "+IMAGE_URL+" TEXT");
	        db.execSQL("ALTER TABLE "+TableActivityArticles._TABLE_NAME+" ADD COLUMN "+TRACKED_MINIMUM_SPEED_LIMIT+" REAL");
        }
    }
}
