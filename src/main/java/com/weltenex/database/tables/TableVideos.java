/*
 * Defines the SQLite videos table, where each row belongs to a partner and a video category, and
 * supplies its create statement, column list and content URI through the table base-class hooks.
 * The same _SQL_CREATE string serves both onCreate and the rebuild in onUpgrade. _ALL_FIELDS names
 * the same twelve columns in the same order as the create statement.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableVideos extends BaseTable {
	public static final String _TABLE_NAME = "videos";
	
	public static final String ID = "_id";
	public static final String CATEGORY_ID = "category_id";
	public static final String TITLE = "title";
	public static final String TIMESTAMP_MODIFIED = "timestamp_modified";
	public static final String THUMB_URL = "thumb_url";
	public static final String IMAGE_URL = "image_url";
	public static final String VIDEO_URL = "video_url";
	public static final String TEXT = "text";
	public static final String CAPTION = "caption";
	public static final String ORDER_BY = "order_by";
	
	/**
	 * Arguments fill the placeholders in order, so IMAGE_URL comes before THUMB_URL here. Title
	 * and the three URLs are required, text and caption may be null, and rating defaults to 0.
	 * Both foreign keys cascade, so when enforcement is on, removing a partner or a category
	 * removes its videos.
	 */
	public static final String _SQL_CREATE = String.format(
			"CREATE TABLE %s (" +
			"\t%s LONG PRIMARY KEY," +
			"    %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," +
			"\t%s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," +
			"\t%s TEXT NOT NULL," +
			"\t%s TEXT NOT NULL," +
			"\t%s TEXT NOT NULL," +
			"\t%s TEXT NOT NULL," +
			"\t%s TEXT," +
			"\t%s TEXT," +
			"\t%s DOUBLE NOT NULL DEFAULT 0," +
			"\t%s INTEGER NOT NULL," +
			"\t%s LONG NOT NULL" +
			");",
			_TABLE_NAME,
			ID,
			"partner_id", "partners", "_id",
			CATEGORY_ID, "video_categories", "_id",
			TITLE,
			IMAGE_URL,
			THUMB_URL,
			VIDEO_URL,
			TEXT,
			CAPTION,
			"rating",
			ORDER_BY,
			TIMESTAMP_MODIFIED);
	
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.video";
	public static final String[] _ALL_FIELDS = {
		ID,
		"partner_id",
		CATEGORY_ID,
		TITLE,
		IMAGE_URL,
		THUMB_URL,
		VIDEO_URL,
		TEXT,
		CAPTION,
		"rating",
		ORDER_BY,
		TIMESTAMP_MODIFIED,
	};
	
	/**
	 * Shared by all instances and null until setAuthority is called.
	 */
	public static Uri _CONTENT_URI;
	
	public TableVideos() {
		super();
	}
	
	@Override
	public void setAuthority(String authority) {
		// The table name is appended to the format pattern itself, so it must contain no % sign;
		// the authority fills the single placeholder.
		_CONTENT_URI = Uri.parse(String.format("content://%s/" + _TABLE_NAME, authority));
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
		// Databases below version 4 lose all stored videos here; later versions keep the table as
		// is.
		if(oldVersion < 4) {
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		}
	}

}
