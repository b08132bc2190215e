package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

/**
 * Table that is keeping the status and content for the news text
 */
public class TableNews extends BaseTable {

    public static final String _TABLE_NAME = "news";

    public static final String ID = "_id";
    public static final String TITLE = "title";
    public static final String TEXT  = "text"; // a short description of the news
    public static final String HTML  = "html"; // the html content of the news
    public static final String THUMB_URL = "thumb_url"; // a url to be used to show the thumb picture
    public static final String IMAGE_URL = "image_url"; // a url to be used to show the bigger image on the item news page

    public static final String TIMESTAMP_ADDED = "timestamp_added";
    public static final String READ = "HAS_BEEN_WATCHED"; // had it been displayed?

    public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.news";
    public static Uri _CONTENT_URI;

    public static final String[] _ALL_FIELDS = new String[]{
            ID,
            PARTNER_ID,
            TITLE,
            TEXT,
            HTML,
            THUMB_URL,
            IMAGE_URL,
            TIMESTAMP_ADDED,
            READ
    };

    public static final String _SQL_CREATE = String.format("CREATE TABLE %s (" +
                    "\t%s INTEGER NOT NULL UNIQUE," + // ID
                    "    %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," + // PARTNER_ID
                    "\t%s TEXT NOT NULL,"+    // TITLE
                    "\t%s TEXT NOT NULL,"+    // TEXT
                    "\t%s TEXT NOT NULL,"+ // HTML
                    "\t%s TEXT,"+ // THUMB_URL
                    "\t%s TEXT,"+ // IMAGE_URL
                    "\t%s LONG NOT NULL,"+  // TIMESTAMP_ADDED
                    "\t%s INTEGER DEFAULT 0"  + // flag used to signal whether the news has been read
                    ");",
            _TABLE_NAME,
            ID,
            PARTNER_ID, TablePartners._TABLE_NAME, TablePartners.ID,
            TITLE,
            TEXT,
            HTML,
            THUMB_URL,
            IMAGE_URL,
            TIMESTAMP_ADDED,
            READ);

    @Override
    public void setAuthority(String authority) {
        _CONTENT_URI = Uri.parse(String.format("content://%s/news", authority));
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
        int currentVersion = oldVersion;
        if (currentVersion < 4) {
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
            db.execSQL(_SQL_CREATE);
            // the recreated table already has the newest layout
            currentVersion = 36;
        }

        if(currentVersion < 14){
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT NOT NULL DEFAULT ''", _TABLE_NAME, HTML));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT", _TABLE_NAME, THUMB_URL));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT", _TABLE_NAME, IMAGE_URL));

            db.execSQL(String.format("DELETE FROM %s WHERE %s='%s'", "static_content_timestamps", "content_id", "news"));
        }
    }
}
