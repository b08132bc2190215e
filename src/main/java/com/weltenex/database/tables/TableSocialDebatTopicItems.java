/*
 * Defines the SQLite table of debate topic items, each linked to a parent group and a parent topic
 * item, with author, time added, private flag, optional team and optional attachments text. ID is
 * a NOT NULL UNIQUE column rather than a primary key, so every insert must supply it. PRIVATE is
 * TINYINT, which SQLite stores with integer affinity. onUpgrade tracks currentVersion so that a
 * table rebuilt in the first step skips the later column addition.
 */
package com.weltenex.database.tables;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.weltenex.database.BaseTable;

public class TableSocialDebatTopicItems extends BaseTable {
	public static final String _TABLE_NAME = "social_debat_topic_items";
	public static Uri _CONTENT_URI;
	public static final String _CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/vnd.com.weltenex." + _TABLE_NAME;

	public static final String ID = BaseColumns._ID;
	public static final String TEXT = "text";
	public static final String PARENT_GROUP = "parent_group";
	public static final String PARENT_TOPIC_ITEM = "parent_topic_item";
	public static final String TIMESTAMP_ADDED = "added";
	public static final String PRIVATE = "private";
	public static final String ATTACHMENTS = "attachments";

	/**
	 * The order here differs from the table order, with USER_ID second here and fifth in the
	 * table. Columns are picked by name, so cursor indexes follow this array, not the table.
	 */
	public static final String[] _ALL_FIELDS = new String[] {
		ID,
		USER_ID,
		TEXT, 
		PARENT_GROUP,
		PARENT_TOPIC_ITEM,
		TIMESTAMP_ADDED,
		PRIVATE,
		TEAM_ID,
		ATTACHMENTS
	};
	
	//TODO what about the relation between topic and user_id? foreign? 
	public static final String _SQL_CREATE = String.format(
			"CREATE TABLE %s (" + 
	        "\t%s INTEGER NOT NULL UNIQUE," +
			"\t%s TEXT NOT NULL," +
			"\t%s INTEGER NOT NULL," +
			"\t%s INTEGER NOT NULL," +
			"\t%s INTEGER NOT NULL," +
			"\t%s INTEGER NOT NULL," +
			"\t%s TINYINT NOT NULL," +
			"\t%s LONG," +
			"\t%s TEXT" + 
			");",

	_TABLE_NAME, 
	ID,
	TEXT, 
	PARENT_GROUP,
	PARENT_TOPIC_ITEM,
	USER_ID, 
	TIMESTAMP_ADDED,
	PRIVATE, 
	TEAM_ID,
	ATTACHMENTS);

	@Override
	public void setAuthority(String authority) {
		_CONTENT_URI = Uri.parse(String.format(
				"content://%s/%s", 
				authority, 
				_TABLE_NAME));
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
		// For example, oldVersion 2 rebuilds the table and skips the ALTER; oldVersion 8 only adds
		// ATTACHMENTS; version 12 or later changes nothing.
		int currentVersion = oldVersion;
		if (currentVersion < 4) {
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
			// the recreated table already contains the attachments column
			currentVersion = 36;
		}
		if (currentVersion < 12) {
		  // The column is added as nullable TEXT with no default, so existing rows read NULL, as
		  // the create statement allows.
		  db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT", _TABLE_NAME, ATTACHMENTS));
		}
	}


}
