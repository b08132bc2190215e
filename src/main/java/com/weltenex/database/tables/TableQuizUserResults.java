/*
 * Defines quiz_user_results, whose rows link a user_accounts row and a quizzes row and store
 * answers, score, a finish timestamp and a remote_state value. The column constants feed both
 * _SQL_CREATE and _ALL_FIELDS, while user_id and remote_state appear only as inline strings. An
 * upgrade from before version 7 rebuilds the table and also deletes chosen rows, keyed by
 * content_id, from two timestamp tables. The static URI is null until setAuthority runs.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableQuizUserResults extends BaseTable
{
	public static final String									_TABLE_NAME							= "quiz_user_results";

	/**
	 * Shared across instances; written only by setAuthority.
	 */
	public static Uri 											_CONTENT_URI;
	public static final String 									_CONTENT_TYPE						= "vnd.android.cursor.dir/vnd.com.weltenex.quiz_user_result";

	public static final String									ID									= "_id";
	public static final String									QUIZ_ID								= "quiz_id";
	public static final String									QUIZ_TYPE							= "quiz_type";
	public static final String									ANSWERS								= "answers";
	public static final String									SCORE								= "score";
	public static final String									TIMESTAMP_FINISHED					= "timestamp_finished";

	/**
	 * user_id and quiz_id are both NOT NULL with cascading references. With foreign keys on, an
	 * insert needs existing parent rows, and removing a user account or a quiz removes its rows
	 * here. LONG is not a SQLite type keyword; under SQLite's affinity rules it gets NUMERIC
	 * affinity, which still stores whole numbers as integers. remote_state has no default, so
	 * every insert must supply it.
	 */
	public static final String									_SQL_CREATE							= String
                                                                                                            .format(	"CREATE TABLE %s ("
                                    																					        + "\t%s INTEGER PRIMARY KEY AUTOINCREMENT,"
                                    																					                                + "\t%s LONG NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
                                    																					                                + "\t%s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
                                    																					                                + "\t%s TEXT NOT NULL,"
                                    																					                                + "\t%s TEXT NOT NULL,"
                                    																					                                + "\t%s INTEGER,"
                                    																					                                + "\t%s LONG NOT NULL,"
                                    																					                                + "\t%s INTEGER NOT NULL);",
                                    																					                                _TABLE_NAME,
                                    																					                                ID,
                                    																					                                "user_id",
                                    																					                                "user_accounts",
                                    																					                                "user_id",
                                    																					                                QUIZ_ID,
                                    																					                                TableQuizzes._TABLE_NAME,
                                    																					                                TableQuizzes.ID,
                                    																					                                QUIZ_TYPE,
                                    																					                                ANSWERS,
                                    																					                                SCORE,
                                    																					                                TIMESTAMP_FINISHED,
                                    																					                                "remote_state");

	/**
	 * Eight columns in create order, so index 7 of a cursor built from this projection is
	 * remote_state.
	 */
	public static final String									_ALL_FIELDS[]						= { ID, "user_id", QUIZ_ID, QUIZ_TYPE, ANSWERS, SCORE,
			TIMESTAMP_FINISHED, "remote_state"						};

	@Override
	public void setAuthority(String authority)
	{
		_CONTENT_URI = Uri.parse(String.format("content://%s/quiz_user_results", authority));
	}

	@Override
	public Uri getContentUri()
	{
		return _CONTENT_URI;
	}

	@Override
	public String getContentType()
	{
		return _CONTENT_TYPE;
	}

	@Override
	public String getTableName()
	{
		return _TABLE_NAME;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(_SQL_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// databases older than version 7 get the table recreated
		if(oldVersion < 7)
		{
			// Every statement in this block shares the oldVersion < 7 guard: an upgrade from 6
			// runs the drop, the create and five deletes once each, and an upgrade from 7 runs
			// none. If any statement throws, execSQL passes the exception on and the statements
			// after it do not run.
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
			// re-update static content timestamps for all quizzes and tests
			db.execSQL(String.format("DELETE FROM %s WHERE %s='%s'", "static_content_timestamps", "content_id",
					"tests_quizzes_regular"));
			// Each delete removes only the rows whose content_id equals its fixed literal, and
			// leaves other rows in place. The values are constants in the code, so the assembled
			// SQL needs no escaping. The sundhedstest id is removed from both
			// user_content_timestamps and static_content_timestamps.
			db.execSQL(String.format("DELETE FROM %s WHERE %s='%s'", "static_content_timestamps", "content_id",
					"tests_quizzes_tests"));
			// re-update user content timestamps for all tests
			db.execSQL(String.format("DELETE FROM %s WHERE %s='%s'", "user_content_timestamps", "content_id",
					"tests_quizzes_sundhedstest"));
			// re-update static content timestamps for all tests
			db.execSQL(String.format("DELETE FROM %s WHERE %s='%s'", "static_content_timestamps", "content_id",
					"tests_quizzes_sundhedstest"));
			// re-update static content timestamps for bodyage test
			db.execSQL(String.format("DELETE FROM %s WHERE %s='%s'", "static_content_timestamps", "content_id",
					"tests_quizzes_bodyage"));
		}
	}

}
