/*
 * Defines the SQLite table of recipe categories, each tied to a partner row by a cascading foreign
 * key. setAuthority fills in the static URI, and the schema is built by onCreate or, for databases
 * before version 4, by dropping and recreating the table.
 */
package com.weltenex.database.tables;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.weltenex.database.BaseTable;

public class TableRecipeCategories extends BaseTable {
  public static final String _TABLE_NAME = "recipe_categories";
	public static Uri _CONTENT_URI;
	public static final String _CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
      + "/vnd.com.weltenex." + _TABLE_NAME;

	public static final String ID = BaseColumns._ID;
	public static final String NAME = "name";
	public static final String ORDER_BY = "order_by";
	public static final String IMAGE_URL = "image_url";
	
	/**
	 * Lists IMAGE_URL before ORDER_BY to match the table's column order; IMAGE_URL is the only
	 * nullable column.
	 */
	public static final String[] _ALL_FIELDS = new String[] {
			ID,
      PARTNER_ID,
			NAME,
			IMAGE_URL,
			ORDER_BY 
	};

	/**
	 * ID is INTEGER PRIMARY KEY, so it aliases the SQLite rowid and gets a value on insert when
	 * none is given; recipe articles reference it through their category foreign key.
	 */
	public static final String _SQL_CREATE = String.format(
			"CREATE TABLE %s ("
					+ "\t%s INTEGER PRIMARY KEY,    %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
					+ "\t%s TEXT NOT NULL,"
					+ "\t%s TEXT,"
					+ "\t%s INTEGER NOT NULL"
					+ ");", 
					
					_TABLE_NAME,
					ID,
					PARTNER_ID,
          TablePartners._TABLE_NAME, 
          TablePartners.ID, 
					NAME,
					IMAGE_URL,
					ORDER_BY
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
  			db.execSQL(String.format(
            "DROP TABLE IF EXISTS %s", 
            _TABLE_NAME));
  			db.execSQL(_SQL_CREATE);
		}
	}
}
