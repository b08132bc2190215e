/*
 * Describes the competition teams table with its content URI, MIME type and change targets.
 * TableCompetitionTeamMembers reads this class's table name and _id to build its foreign key.
 * onCreate writes the full schema. onUpgrade creates the table for versions below 15 and adds
 * captain_id and score_team for versions up to 18.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.analytics.Log;
import com.weltenex.database.BaseTable;
import com.weltenex.database.views.ViewCompetitionTeamScores;

public class TableCompetitionTeams extends BaseTable {

	public static final String	_TABLE_NAME	= "competition_teams";
	public static Uri		_CONTENT_URI;
	public static final String	_CONTENT_TYPE	= "vnd.android.cursor.dir/vnd.com.weltenex.competition_team";

	public static final String ID = "_id";
	public static final String COMPETITION_ID = "competition_id";
	public static final String TITLE = "title";
	public static final String TIMESTAMP_CREATED = "timestamp_created";
	public static final String TIMESTAMP_MODIFIED = "timestamp_modified";
	public static final String TIMESTAMP_DELETED = "timestamp_deleted";
	public static final String CAPTAIN_USER_ID = "captain_id";
	public static final String SCORE_TEAM = "score_team";

	public static final String[] _ALL_FIELDS = new String[] { ID, "partner_id", "team_group_id",
			COMPETITION_ID, TITLE, TIMESTAMP_CREATED, TIMESTAMP_MODIFIED, TIMESTAMP_DELETED, CAPTAIN_USER_ID, SCORE_TEAM };

	/**
	 * Fifteen arguments fill the placeholders. captain_id, score_team and timestamp_deleted may be
	 * NULL, which matches how the upgrade adds the first two without NOT NULL. score_team is REAL,
	 * so a score can hold fractions.
	 */
	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
			+ "	%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"   %s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE, "+
			"   %s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE, "+
			"   %s LONG NOT NULL,"+
			"	%s TEXT NOT NULL,"+
			"	%s LONG NOT NULL,"+
			"	%s LONG NOT NULL,"+
			"	%s LONG,"+
			"	%s LONG,"+
			"	%s REAL);",

			_TABLE_NAME, ID, "partner_id", "partners", ID, "team_group_id", "team_groups", ID, COMPETITION_ID, TITLE, TIMESTAMP_CREATED, TIMESTAMP_MODIFIED, TIMESTAMP_DELETED, CAPTAIN_USER_ID, SCORE_TEAM);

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
		if(oldVersion<15){
			db.execSQL(_SQL_CREATE);
		}
		// Trace from version 10: the table was just built with both columns, so the first ALTER
		// throws and the catch ends the block. From version 17, both ALTERs run and existing rows
		// get NULL in the new columns. Because both statements share one try, a failure on the
		// first skips the second.
		if (oldVersion <= 18) {
			try {
				db.execSQL(String.format(
						"ALTER TABLE %s ADD COLUMN %s LONG",
						_TABLE_NAME, CAPTAIN_USER_ID));
				db.execSQL(String.format(
						"ALTER TABLE %s ADD COLUMN %s REAL",
						_TABLE_NAME, SCORE_TEAM));
			} catch (Exception e) {
				// the columns already exist when the table was just created
				Log.e("", "",e);
			}
		}
	}

	@Override
	public Uri[] getOnChangeNotifyUris() {
		// Notifies the team score view as well as this table.
		return new Uri[] { getContentUri(), ViewCompetitionTeamScores._CONTENT_URI };
	}
}
