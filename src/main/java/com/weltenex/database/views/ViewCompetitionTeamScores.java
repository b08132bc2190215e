/*
 * Defines a SQLite view that adds a member count, total score and average score to each
 * competition team row. It selects from competition_teams, counts members in
 * competition_team_members and sums entry values from competition_entries. The class returns the
 * view name wherever the base class asks for a table name.
 */
package com.weltenex.database.views;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseView;

public class ViewCompetitionTeamScores extends BaseView {

	public static final String _VIEW_NAME = "competition_team_scores";

	public static final String ID = "_id";
	public static final String COMPETITION_ID = "competition_id";
	public static final String TITLE = "title";
	public static final String CAPTAIN_ID = "captain_id";
	public static final String TIMESTAMP_CREATED = "timestamp_created";
	public static final String TIMESTAMP_MODIFIED = "timestamp_modified";
	public static final String TIMESTAMP_DELETED = "timestamp_deleted";
	public static final String AVERAGE_SCORE = "average_score";
	public static final String TOTAL_SCORE = "total_score";
	public static final String MEMBER_COUNT = "member_count";

	/**
	 * The member count comes from a correlated subquery rather than the join, so several entries
	 * per team do not inflate it, while SUM runs over the LEFT JOIN grouped by team id. A team
	 * with no entries still appears, with a NULL total and average, and zero members also gives a
	 * NULL average. With integer values, 2 members and entries of 3 and 4 give a total of 7 and an
	 * average of 3, because SQLite truncates integer division.
	 */
	public static final String _SQL_CREATE = String.format(
			"CREATE VIEW [%s] AS " +
			"SELECT t.*, " +
			"       (SELECT COUNT(*) FROM %s WHERE %s=t.%s) as %s, " +
			"\t   SUM(e.%s) as %s, " +
			"\t   SUM(e.%s)/(SELECT COUNT(*) FROM %s WHERE %s=t.%s) as %s " +
			"FROM %s t " +
			"LEFT JOIN %s e ON t.%s=e.%s " +
			"GROUP BY t.%s ",
			_VIEW_NAME,
			"competition_team_members", "team_id", "_id", MEMBER_COUNT,
			"value", TOTAL_SCORE,
			"value", "competition_team_members", "team_id", "_id", AVERAGE_SCORE,
			"competition_teams",
			"competition_entries", "_id", "team_id",
			"_id"
	);
	
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.competition_team_score";
	/**
	 * Apart from the three computed columns, these come from competition_teams through t.*.
	 */
	public static final String[] _ALL_FIELDS = {
		ID,
		"partner_id",
		"team_group_id",
		COMPETITION_ID,
		TITLE,
		TIMESTAMP_CREATED,
		TIMESTAMP_MODIFIED,
		TIMESTAMP_DELETED,
		AVERAGE_SCORE,
		TOTAL_SCORE,
		MEMBER_COUNT,
		CAPTAIN_ID
	};

	/**
	 * Null until setAuthority runs; shared by all instances.
	 */
	public static Uri _CONTENT_URI;
	
	public ViewCompetitionTeamScores() {
		super();
	}
	
	@Override
	public void setAuthority(String authority) {
		_CONTENT_URI = Uri.parse(String.format("content://%s/" + _VIEW_NAME, authority));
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
		return _VIEW_NAME;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(_SQL_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A view stores no rows, so dropping and recreating it for databases older than version 15
		// only replaces its definition.
		if(oldVersion < 15) {
			db.execSQL(String.format("DROP VIEW IF EXISTS %s", _VIEW_NAME));
			db.execSQL(_SQL_CREATE);
		}
	}

}
