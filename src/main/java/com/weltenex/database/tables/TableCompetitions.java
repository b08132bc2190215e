/*
 * Describes the competitions table, its content URI, MIME type and the URIs to notify on change.
 * The static URI stays null until setAuthority is called. onCreate builds the table, and onUpgrade
 * builds it only for databases older than version 15, leaving later ones unchanged.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;
import com.weltenex.database.views.ViewCompetitionTeamScores;

public class TableCompetitions extends BaseTable {

	public static final String	_TABLE_NAME	= "competitions";
	public static Uri		_CONTENT_URI;
	public static final String	_CONTENT_TYPE	= "vnd.android.cursor.dir/vnd.com.weltenex.competitions";

	public static final String ID = "_id";
	public static final String TYPE_ID = "type_id";
	public static final String TITLE = "title";
	public static final String TEXT = "text";
	public static final String PRIZE = "prize";
	public static final String IMAGE_URL = "image_url";
	public static final String TIMESTAMP_START = "timestamp_start";
	public static final String TIMESTAMP_END = "timestamp_end";
	public static final String STARTED = "started";
	public static final String CLOSED = "closed";
	public static final String VALUE_END = "value_end";
	public static final String ROUTE_POINTS = "route_points";
	public static final String TIMESTAMP_CREATED = "timestamp_created";
	public static final String TIMESTAMP_MODIFIED = "timestamp_modified";
	public static final String TIMESTAMP_DELETED = "timestamp_deleted";

	/**
	 * Lists the seventeen columns in the same order as the CREATE statement. partner_id and
	 * team_group_id appear as literal names because this class defines no constants for them.
	 */
	public static final String[] _ALL_FIELDS = new String[] { ID, "partner_id", "team_group_id",
			TYPE_ID, TITLE, TEXT, PRIZE, IMAGE_URL, TIMESTAMP_START,
			TIMESTAMP_END, VALUE_END, STARTED, CLOSED, TIMESTAMP_CREATED,
			TIMESTAMP_MODIFIED, TIMESTAMP_DELETED, ROUTE_POINTS };

	/**
	 * Twenty-two arguments fill the placeholders. type_id, title, timestamp_start, started,
	 * closed, timestamp_created and timestamp_modified are NOT NULL with no default, so every
	 * insert must supply them. timestamp_end, value_end, text, prize, image_url, timestamp_deleted
	 * and route_points may be NULL. value_end is DOUBLE, which SQLite gives REAL affinity.
	 */
	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
			+ "	%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"   %s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE, "+
			"   %s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"+
			"	%s LONG NOT NULL,"+
			"	%s TEXT NOT NULL,"+
			"	%s TEXT,"+
			"	%s TEXT,"+
			"	%s TEXT,"+
			"	%s LONG NOT NULL,"+
			"	%s LONG,"+
			"	%s DOUBLE,"+
			"	%s INTEGER NOT NULL,"+
			"	%s INTEGER NOT NULL,"+
			"	%s LONG NOT NULL,"+
			"	%s LONG NOT NULL,"+
			"	%s LONG,"+
			"	%s TEXT);",

			_TABLE_NAME, ID, "partner_id", "partners", ID, "team_group_id", "team_groups", ID, TYPE_ID, TITLE, TEXT, PRIZE,
			IMAGE_URL, TIMESTAMP_START, TIMESTAMP_END, VALUE_END, STARTED,
			CLOSED, TIMESTAMP_CREATED, TIMESTAMP_MODIFIED, TIMESTAMP_DELETED, ROUTE_POINTS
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
		// The CREATE has no IF NOT EXISTS, so this assumes the table is absent in databases below
		// version 15.
		if(oldVersion<15){
			db.execSQL(_SQL_CREATE);
		}
	}

	@Override
	public Uri[] getOnChangeNotifyUris() {
		// This table's entry in the array is null until setAuthority has run.
		return new Uri[] { getContentUri(), ViewCompetitionTeamScores._CONTENT_URI };
	}
}
