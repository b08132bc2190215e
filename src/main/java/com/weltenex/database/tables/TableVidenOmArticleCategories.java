/*
 * Defines the table of article categories, each belonging to a partner and optionally to an
 * article group, with an integer used for ordering. getContentUri returns null until setAuthority
 * has set the static URI. onUpgrade either rebuilds the table for very old schemas or adds the
 * group and type columns to schemas older than 13.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableVidenOmArticleCategories extends BaseTable {

	public static final String _TABLE_NAME = "viden_om_articles_categories";

	public static final String ID = "_id";
	public static final String NAME = "name";
	public static final String IMAGE_URL = "image_url";
	public static final String ORDER_BY = "order_by";
	public static final String GROUP_ID = "group_id";
	public static final String TYPE = "type";

	/**
	 * This array lists five columns. group_id and type are not among them, so a projection built
	 * from it does not return those two.
	 */
	public static final String[] _ALL_FIELDS = new String[] { ID, "partner_id", NAME, IMAGE_URL, ORDER_BY };

	public static final String _CONTENT_TYPE    = "vnd.android.cursor.dir/vnd.com.weltenex.viden_om_articles_category";
	public static Uri          _CONTENT_URI; // Set in setAuthority

	public static final String _SQL_CREATE =
	String.format("CREATE TABLE %s (" +
					"	%s INTEGER PRIMARY KEY," + // ID
					"    %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," + // PARTNER_ID
					"    %s INTEGER REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," + // GROUP_ID
					"	%s TEXT NOT NULL," + // NAME
					"	%s TEXT," + // TYPE
					"	%s TEXT," + // IMAGE_URL
					"	%s INTEGER NOT NULL" + // ORDER_BY
					");",
					_TABLE_NAME,
					ID,
					"partner_id", "partners", "_id",
					GROUP_ID, TableVidenOmArticleGroups._TABLE_NAME, TableVidenOmArticleGroups.ID,
					NAME,
					TYPE,
					IMAGE_URL,
					ORDER_BY);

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
			// The fresh table already has group_id and type, and jumping to 36 keeps the ALTER
			// statements below from adding them twice.
			oldVersion = 36;
		}
		// An upgrade from version 10 keeps existing rows and adds both columns, which are NULL for
		// those rows. An upgrade from 13 or later adds nothing.
		if (oldVersion < 13) {
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE",
							_TABLE_NAME,
							GROUP_ID, TableVidenOmArticleGroups._TABLE_NAME, TableVidenOmArticleGroups.ID));
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT",
							_TABLE_NAME,
							TYPE));
		}
	}

}
