/*
 * Describes the table that links users to competition teams, with its content URI, MIME type and
 * change targets; the static URI is set only by setAuthority. Rows have no _id column or primary
 * key, and no column is unique, so the same user, team and competition can be stored twice.
 * onUpgrade creates the table for databases below version 15.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;
import com.weltenex.database.views.ViewCompetitionTeamScores;

public class TableCompetitionTeamMembers extends BaseTable {

	public static final String	_TABLE_NAME	= "competition_team_members";
	public static Uri		_CONTENT_URI;
	public static final String	_CONTENT_TYPE	= "vnd.android.cursor.dir/vnd.com.weltenex.competition_team_member";

	public static final String USER_ID = "user_id";
	public static final String COMPETITION_ID = "competition_id";
	public static final String TEAM_ID = "team_id";
	
	public static final String[] _ALL_FIELDS = new String[] { "partner_id", "team_group_id", COMPETITION_ID, TEAM_ID, USER_ID };
	
	/**
	 * team_id takes its referenced table and key from TableCompetitionTeams, so deleting a team
	 * also deletes its member rows when SQLite foreign key enforcement is on. partner_id and
	 * team_group_id cascade the same way from partners and team_groups.
	 */
	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
			+ "    %s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
			+ "    %s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
			+ "    %s LONG NOT NULL,"
			+ "    %s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
			+ "	%s LONG NOT NULL);",
			
			_TABLE_NAME, "partner_id", "partners", "_id", "team_group_id", "team_groups", "_id", COMPETITION_ID, TEAM_ID, TableCompetitionTeams._TABLE_NAME,TableCompetitionTeams.ID, USER_ID);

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
		if (oldVersion < 15) {
			db.execSQL(_SQL_CREATE);
		}
	}

	@Override
	public Uri[] getOnChangeNotifyUris() {
		return new Uri[] { getContentUri(), ViewCompetitionTeamScores._CONTENT_URI };
	}
}
