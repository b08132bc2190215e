/*
 * Defines the SQLite schema for recipe articles, each row tied by cascading foreign keys to a
 * partner row and a recipe category row, and exposes it through the BaseTable overrides. The
 * static strings hold the table name, column names, list MIME type and CREATE statement. onCreate
 * runs that statement, and onUpgrade rebuilds the table from scratch for databases older than
 * version 4. setAuthority must run before getContentUri, which otherwise returns null because the
 * shared static URI is only assigned there.
 */
package com.weltenex.database.tables;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.weltenex.database.BaseTable;

public class TableRecipeArticles extends BaseTable {
  public static final String _TABLE_NAME = "recipe_articles";
	/**
	 * Static and unassigned until setAuthority runs, so every instance shares it and the last
	 * authority passed in wins.
	 */
	public static Uri _CONTENT_URI;
	public static final String _CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
      + "/vnd.com.weltenex." + _TABLE_NAME;

	public static final String ID = BaseColumns._ID;
	public static final String CATEGORY_ID = "categoryId";
	public static final String TITLE = "title";
	public static final String INGREDIENTS = "ingredients";
	public static final String DIRECTIONS = "directions";
	public static final String SHOPPING_LIST = "shopping_list";
	public static final String FIELD_BLUE = "field_blue";
	public static final String FIELD_RED = "field_red";
	public static final String FIELD_YELLOW = "field_yellow";
	public static final String FIELD_GREEN = "field_green";
	public static final String FIELD_PURPLE = "field_purple";
	public static final String PREPARATION_TIME = "preparation_time";
	public static final String COOKING_TIME = "cooking_time";
	public static final String DIFFICULTY_LEVEL = "difficulty_level";
	public static final String SERVING = "serving";
	public static final String TIMESTAMP_MODIFIED = "timestamp_modified";
  public static final String LINK = "link";
	
	/**
	 * Projection of every column in table order; PARTNER_ID and RATING are inherited column names,
	 * not declared in this class.
	 */
	public static final String[] _ALL_FIELDS = new String[] {
			ID,
			PARTNER_ID,
			CATEGORY_ID,
			TITLE,
			INGREDIENTS,
			DIRECTIONS,
			SHOPPING_LIST,
			FIELD_BLUE,
			FIELD_RED,
			FIELD_YELLOW,
			FIELD_GREEN,
			FIELD_PURPLE,
			PREPARATION_TIME,
			COOKING_TIME,
			DIFFICULTY_LEVEL,
			SERVING,
      RATING,
			TIMESTAMP_MODIFIED,
      LINK
	};

	/**
	 * Placeholders are filled strictly in order, so a new column needs its SQL fragment and its
	 * argument at the same position. Because ID is declared LONG rather than INTEGER, SQLite
	 * treats it as an ordinary primary key with numeric affinity, not as the rowid alias.
	 */
	public static final String _SQL_CREATE = String.format(
			"CREATE TABLE %s ("
					+ "\t%s LONG PRIMARY KEY,    %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
					+ "\t%s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
					+ "\t%s TEXT NOT NULL,"
					+ "\t%s TEXT NOT NULL,"
					+ "\t%s TEXT NOT NULL,"
					+ "\t%s TEXT NOT NULL,"
					+ "\t%s DOUBLE NOT NULL,"
					+ "\t%s DOUBLE NOT NULL,"
					+ "\t%s DOUBLE NOT NULL,"
					+ "\t%s DOUBLE NOT NULL,"
					+ "\t%s DOUBLE NOT NULL,"
					+ "\t%s TEXT NOT NULL,"
					+ "\t%s TEXT NOT NULL,"
					+ "\t%s INTEGER NOT NULL,"
					+ "\t%s TEXT NOT NULL,"
					+ "\t%s DOUBLE NOT NULL DEFAULT 0,"
					+ "\t%s LONG NOT NULL,"
					+ "\t%s TEXT NOT NULL"
					+ ");", 
					
					_TABLE_NAME,
					ID,
          PARTNER_ID,
          TablePartners._TABLE_NAME,
          TablePartners.ID,
					CATEGORY_ID, 
					TableRecipeCategories._TABLE_NAME,
					TableRecipeCategories.ID, 
					TITLE,
					INGREDIENTS,
					DIRECTIONS,
					SHOPPING_LIST,
					FIELD_BLUE,
					FIELD_RED,
					FIELD_YELLOW,
					FIELD_GREEN,
					FIELD_PURPLE,
					PREPARATION_TIME,
					COOKING_TIME,
					DIFFICULTY_LEVEL,
					SERVING,
			    RATING,
					TIMESTAMP_MODIFIED,
          LINK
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
		// With oldVersion 3 the table is dropped and recreated, discarding its rows; with version
		// 4 or later it is left untouched.
		if (oldVersion < 4) {
			db.execSQL(String.format(
          "DROP TABLE IF EXISTS %s", 
          _TABLE_NAME));
      db.execSQL(_SQL_CREATE);
		}
	}
}
