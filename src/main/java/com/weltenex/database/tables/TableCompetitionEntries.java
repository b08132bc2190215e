/*
 * Describes the competition entries table: its column names, CREATE statement, content URI, MIME
 * type and the URIs to notify on change. The URI field is static and stays null until setAuthority
 * runs, so that call must come before getContentUri or getOnChangeNotifyUris. onCreate builds the
 * table on a new database, and onUpgrade builds it for databases older than version 15.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;
import com.weltenex.database.views.ViewCompetitionTeamScores;

public class TableCompetitionEntries extends BaseTable {

	public static final String	_TABLE_NAME	= "competition_entries";
	public static Uri		_CONTENT_URI;
	public static final String	_CONTENT_TYPE	= "vnd.android.cursor.dir/vnd.com.weltenex.competition_entry";

	public static final String ID = "_id";
	public static final String COMPETITION_ID = "competition_id";
	public static final String TEAM_ID = "team_id";
	public static final String TIMESTAMP_ENTRY = "timestamp_entry";
	public static final String VALUE = "value";
	public static final String USER_ID = "user_id";
	public static final String TIMESTAMP_CREATED = "timestamp_created";
	public static final String TIMESTAMP_MODIFIED = "timestamp_modified";
	public static final String TIMESTAMP_DELETED = "timestamp_deleted";

	public static final String[] _ALL_FIELDS = new String[] { ID, "partner_id", "team_group_id",
			COMPETITION_ID, TEAM_ID, USER_ID, TIMESTAMP_ENTRY, VALUE, TIMESTAMP_CREATED, TIMESTAMP_MODIFIED, TIMESTAMP_DELETED };

	/**
	 * Sixteen format arguments fill sixteen placeholders. partner_id and team_group_id reference
	 * _id in partners and team_groups, with cascading delete and update. Every column except
	 * timestamp_deleted is NOT NULL with no default, so an insert that lacks one of them fails.
	 */
	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
			+ "	%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"   %s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE, "+
			"   %s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE, "+
			"   %s LONG NOT NULL, "+
			"   %s LONG NOT NULL, "+
			"   %s LONG NOT NULL,"+
			"	%s LONG NOT NULL,"+
			"	%s DOUBLE NOT NULL,"+
			"	%s LONG NOT NULL,"+
			"	%s LONG NOT NULL,"+
			"	%s LONG);",

			_TABLE_NAME, ID, "partner_id", "partners", ID, "team_group_id", "team_groups", ID, COMPETITION_ID, TEAM_ID, USER_ID, TIMESTAMP_ENTRY, VALUE, TIMESTAMP_CREATED, TIMESTAMP_MODIFIED,
			TIMESTAMP_DELETED
			);

	@Override
	public String getTableName() {
		return _TABLE_NAME;
	}

	@Override
	public String getContentType() {
		return _CONTENT_TYPE;
	}

	@Override
	public Uri getContentUri() {
		return _CONTENT_URI;
	}

	@Override
	public void setAuthority(String authority) {
		_CONTENT_URI = Uri.parse(String.format("content://%s/%s", authority,
				_TABLE_NAME));
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(_SQL_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The CREATE has no IF NOT EXISTS, so this step succeeds only where the table is absent in
		// databases below version 15.
		if (oldVersion < 15) {
			db.execSQL(_SQL_CREATE);
		}
	}

	@Override
	public Uri[] getOnChangeNotifyUris() {
		// Listing the team score view's URI means observers of that view are told when entries
		// change.
		return new Uri[] { getContentUri(), ViewCompetitionTeamScores._CONTENT_URI };
	}
}
