/*
 * Describes the step activities table with its content URI, MIME type and change targets. The
 * static URI is null until setAuthority runs. Only onCreate builds the table; onUpgrade makes no
 * change, so an existing database keeps its schema.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;
import com.weltenex.database.views.ViewCompetitionTeamScores;

public class TableCompetitionStepActivities extends BaseTable {

	public static final String	_TABLE_NAME	= "step_activities";
	public static Uri		_CONTENT_URI;
	public static final String	_CONTENT_TYPE	= "vnd.android.cursor.dir/vnd.com.weltenex.step_activities";

	public static final String ID = "_id";
	public static final String ACTIVITY_ID = "activity_ID";
	public static final String STEPS_PR_MINUTE = "steps_per_minute";
	public static final String NAME = "name";
	public static final String TIMESTAMP_CREATED = "timestamp_created";
	public static final String TIMESTAMP_MODIFIED = "timestamp_modified";
	public static final String TIMESTAMP_DELETED = "timestamp_deleted";
	public static final String PARTNER_ID = "partner_id";

	public static final String[] _ALL_FIELDS = new String[] { ID, ACTIVITY_ID, NAME, STEPS_PR_MINUTE, TIMESTAMP_CREATED, TIMESTAMP_MODIFIED, TIMESTAMP_DELETED };

	/**
	 * Nine arguments fill nine placeholders, giving the column order _id, activity_ID, name,
	 * steps_per_minute, partner_id and then the three timestamps. Apart from the key, every column
	 * may be NULL, and partner_id carries no foreign key. Under SQLite's affinity rules a LONG
	 * column gets NUMERIC affinity, while INTEGER gets INTEGER affinity.
	 */
	public static final String _SQL_CREATE = String.format("CREATE TABLE %s ("
			+ "	%s INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "	%s LONG,"
			+ "	%s TEXT,"
			+ "	%s INTEGER,"
			+ "	%s LONG,"
			+ "	%s LONG,"
			+ "	%s LONG,"
			+ "	%s LONG);",
			
			_TABLE_NAME, ID, ACTIVITY_ID, NAME, STEPS_PR_MINUTE, PARTNER_ID, TIMESTAMP_CREATED, TIMESTAMP_MODIFIED, TIMESTAMP_DELETED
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
	}

	/**
	 * Changes here also notify the competition team score view.
	 */
	@Override
	public Uri[] getOnChangeNotifyUris() {
		return new Uri[] { getContentUri(), ViewCompetitionTeamScores._CONTENT_URI };
	}
}
