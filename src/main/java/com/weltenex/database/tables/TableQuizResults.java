/*
 * Describes the quiz_results table, whose rows pair a result text with point and percent threshold
 * columns for one quiz through quizId. Static strings give any caller the table name, columns and
 * create statement, and the instance overrides expose the same values to code that handles tables
 * through BaseTable. The content URI is set only once setAuthority is called and is shared by
 * every instance.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableQuizResults extends BaseTable
{
	public static final String									_TABLE_NAME							= "quiz_results";

	public static Uri 											_CONTENT_URI;
	public static final String 									_CONTENT_TYPE						= "vnd.android.cursor.dir/vnd.com.weltenex.quiz_result";

	public static final String									ID									= "_id";
	public static final String									QUIZ_ID								= "quizId";
	public static final String									RESULT								= "result";
	public static final String									MIN_POINT							= "min_point";
	public static final String									MOST_ANSWERED_POINTS				= "most_answered_points";
	public static final String									MIN_PERCENT							= "min_percent";

	/**
	 * AUTOINCREMENT makes SQLite issue ids above any it has ever used, so ids of deleted rows are
	 * not reused. This differs from the plain INTEGER PRIMARY KEY of the question and category
	 * tables. Only result is NOT NULL; min_point, most_answered_points and min_percent may be
	 * null, and code reading them has to handle that.
	 */
	public static final String									_SQL_CREATE							= String
                                                                                                            .format(	"CREATE TABLE %s (\t%s INTEGER PRIMARY KEY AUTOINCREMENT,\t%s INTEGER REFERENCES %s(%s) ON DELETE "
                                    																					        + "CASCADE ON UPDATE CASCADE,\t%s TEXT NOT NULL,\t%s INTEGER,\t%s INTEGER,\t%s INTEGER);",
                                    																					                                _TABLE_NAME,
                                    																					                                ID,
                                    																					                                QUIZ_ID,
                                    																					                                TableQuizzes._TABLE_NAME,
                                    																					                                TableQuizzes.ID,
                                    																					                                RESULT,
                                    																					                                MIN_POINT,
                                    																					                                MOST_ANSWERED_POINTS,
                                    																					                                MIN_PERCENT);

	/**
	 * Holds all six columns in create order, so index 5 of a cursor queried with it is
	 * min_percent.
	 */
	public static final String									_ALL_FIELDS[]						= { ID, QUIZ_ID, RESULT, MIN_POINT, MOST_ANSWERED_POINTS,
			MIN_PERCENT};

	@Override
	public void setAuthority(String authority)
	{
		_CONTENT_URI = Uri.parse(String.format("content://%s/quiz_results", authority));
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
		// Fails if the table already exists, because the statement has no IF NOT EXISTS.
		db.execSQL(_SQL_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// databases older than version 4 get the table recreated
		if(oldVersion < 4)
		{
			// An upgrade from 3 rebuilds the table empty; one from 4 or later leaves it untouched.
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		}
	}

}
