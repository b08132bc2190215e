/*
 * Defines the table of articles, each tied to a partner and to a category, and its content URI.
 * The static URI stays null until setAuthority is called. onUpgrade walks version thresholds in
 * order, adding the links, order_priority and image_url columns that older schemas lack, or
 * rebuilding the whole table below version 4.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableVidenOmArticles extends BaseTable {

	public static final String _TABLE_NAME = "viden_om_articles";

	public static final String ID = "_id";
	public static final String TITLE = "title";
	public static final String TEXT = "text";
	public static final String LINK = "link";
	public static final String LINKS = "links";
	public static final String IMAGE_URL = "image_url";
	public static final String TIMESTAMP_MODIFIED = "timestamp_modified";
	public static final String CATEGORY_ID = "categoryId";
	public static final String ORDER_PRIORITY = "order_priority";

	/**
	 * "rating" is a literal because it has no constant. order_priority is not part of this
	 * projection.
	 */
	public static final String[] _ALL_FIELDS = new String[] { ID, "partner_id", CATEGORY_ID, TITLE, TEXT, LINK, IMAGE_URL, LINKS, "rating", TIMESTAMP_MODIFIED };

	public static final String _CONTENT_TYPE    = "vnd.android.cursor.dir/vnd.com.weltenex.viden_om_article";
	public static Uri          _CONTENT_URI; // Set in setAuthority

	public static final String _SQL_CREATE =
	String.format("CREATE TABLE %s (" +
					"	%s INTEGER NOT NULL," + // ID
					"    %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," + // PARTNER_ID
					"	%s INTEGER NOT NULL REFERENCES %s (%s) ON DELETE CASCADE ON UPDATE CASCADE," + // CATEGORY_ID
					"	%s TEXT NOT NULL," + // TITLE
					"	%s TEXT," + // TEXT
					"	%s TEXT," + // LINK
					"	%s TEXT," + // LINKS
					"	%s TEXT," + // IMAGE_URL
					"	%s DOUBLE NOT NULL DEFAULT 0," + // RATING
					"    %s LONG NOT NULL," + // TIMESTAMP_MODIFIED
					"	%s INTEGER" + // ORDER_PRIORITY
					");",
					_TABLE_NAME,
					ID,
					"partner_id", "partners", "_id",
					CATEGORY_ID, TableVidenOmArticleCategories._TABLE_NAME, TableVidenOmArticleCategories.ID,
					TITLE,
					TEXT,
					LINK,
					LINKS,
					IMAGE_URL,
					"rating",
					TIMESTAMP_MODIFIED,
					ORDER_PRIORITY);

	@Override
	public void setAuthority(String packageName) {
		_CONTENT_URI = Uri.parse(String.format("content://%s/%s", packageName, _TABLE_NAME));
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
		if (oldVersion < 4) {
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
			// The rebuilt table already has links, order_priority and image_url, and setting 36
			// stops the ALTER steps below from adding them again.
			oldVersion = 36;
		}
		if (oldVersion < 13) {
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT", _TABLE_NAME, LINKS));
		}
		// The thresholds mix < and <=. From version 12, all three columns are added. From 17,
		// order_priority and image_url are added. From 18, only image_url is added. From 19 on,
		// nothing is added.
		if (oldVersion <= 17) {
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", _TABLE_NAME, ORDER_PRIORITY));
		}
		if (oldVersion <= 18) {
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT", _TABLE_NAME, IMAGE_URL));
		}
	}

}
