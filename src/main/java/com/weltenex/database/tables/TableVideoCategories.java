package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.WelteNexApplication;
import com.weltenex.database.BaseTable;

public class TableVideoCategories extends BaseTable {

	public static final String _TABLE_NAME = "video_categories";

	public static final String ID = "_id";
	public static final String TEXT = "text";
	public static final String TITLE = "title";
	public static final String GROUP_ID = "group_id";
	public static final String ORDER_BY = "order_by";
	public static final String IMAGE_URL = "image_url";
	public static final String THUMB_URL = "thumb_url";
	public static final String TIMESTAMP_MODIFIED = "timestamp_modified";

	public static final String[] _ALL_FIELDS = new String[] { ID, "partner_id", GROUP_ID, TITLE, TEXT, IMAGE_URL, THUMB_URL, ORDER_BY, TIMESTAMP_MODIFIED };

	public static final String _CONTENT_TYPE    = "vnd.android.cursor.dir/vnd.com.weltenex.video_category";
	public static Uri          _CONTENT_URI; // Set in setAuthority

	public static final String _SQL_CREATE =
	String.format("CREATE TABLE %s (" +
					"	%s LONG PRIMARY KEY," + // ID
					"    %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," + // PARTNER_ID
					"	%s LONG REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," + // GROUP_ID
					"	%s TEXT NOT NULL," + // TITLE
					"	%s TEXT," + // TEXT
					"	%s TEXT NOT NULL," + // IMAGE_URL
					"	%s TEXT NOT NULL," + // THUMB_URL
					"	%s INTEGER NOT NULL," + // ORDER_BY
					"	%s LONG NOT NULL" + // TIMESTAMP_MODIFIED
					");",
					_TABLE_NAME,
					ID,
					"partner_id", "partners", "_id",
					GROUP_ID, "video_groups", "_id",
					TITLE,
					TEXT,
					IMAGE_URL,
					THUMB_URL,
					ORDER_BY,
					TIMESTAMP_MODIFIED);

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
			// A freshly created table already has the current definition, so setting 36 skips the
			// rebuild below.
			oldVersion = 36;
		}
		// SQLite's ALTER TABLE cannot change existing column definitions, so the table is renamed,
		// recreated from _SQL_CREATE and refilled. From version 5, this runs. From 8 on, it does
		// not.
		if (oldVersion < 8) {
			// Renaming first frees the table name for the new CREATE TABLE.
			final String SQL_RENAME = String.format("ALTER TABLE %s RENAME TO %s", _TABLE_NAME, _TABLE_NAME + "_old");
			WelteNexApplication.LogDebug("ALTER TABLE %s RENAME TO %s", _TABLE_NAME, _TABLE_NAME + "_old");
			db.execSQL(SQL_RENAME);
			WelteNexApplication.LogDebug(_SQL_CREATE);
			db.execSQL(_SQL_CREATE);

			// The INSERT copies nine columns by name, so the old table must have every one of
			// them. Rows with NULL in a column that is now NOT NULL make the INSERT fail.
			final String SQL_INSERT = String.format("INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s) SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s",
						_TABLE_NAME,
						ID, "partner_id", GROUP_ID, TITLE, TEXT, IMAGE_URL, THUMB_URL, ORDER_BY, TIMESTAMP_MODIFIED,
						ID, "partner_id", GROUP_ID, TITLE, TEXT, IMAGE_URL, THUMB_URL, ORDER_BY, TIMESTAMP_MODIFIED,
						_TABLE_NAME + "_old");
			WelteNexApplication.LogDebug(SQL_INSERT);
			db.execSQL(SQL_INSERT);
			// The old table is dropped only after the copy, and a failing statement throws, so
			// later steps do not run.
			final String SQL_DROP_OLD = String.format("DROP TABLE %s", _TABLE_NAME + "_old");
			WelteNexApplication.LogDebug(SQL_DROP_OLD);
			db.execSQL(SQL_DROP_OLD);

		}
	}

}
