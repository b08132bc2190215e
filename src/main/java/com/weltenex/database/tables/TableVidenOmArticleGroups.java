/*
 * Defines the table of article groups that categories point to through group_id, with its content
 * URI. getContentUri returns null until setAuthority runs. The table is created by onCreate, or by
 * onUpgrade for schemas older than 13.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableVidenOmArticleGroups extends BaseTable {

	public static final String _TABLE_NAME = "viden_om_article_groups";

	public static final String ID = "_id";
	public static final String NAME = "name";

	public static final String[] _ALL_FIELDS = new String[] { ID, "partner_id", NAME };

	public static final String _CONTENT_TYPE    = "vnd.android.cursor.dir/vnd.com.weltenex.viden_om_article_group";
	public static Uri          _CONTENT_URI; // Set in setAuthority

	public static final String _SQL_CREATE =
	String.format("CREATE TABLE %s (" +
					"	%s INTEGER PRIMARY KEY," + // ID
					"    %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE," + // PARTNER_ID
					"	%s TEXT NOT NULL" + // NAME
					");",
					_TABLE_NAME,
					ID,
					"partner_id", "partners", "_id",
					NAME);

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
		// There is no DROP here, and the CREATE has no IF NOT EXISTS, so the step relies on the
		// table being absent in schemas older than 13. Version 13 is also where categories gain
		// group_id. From 13 on nothing runs.
		if (oldVersion < 13) {
			db.execSQL(_SQL_CREATE);

		}
	}

}
