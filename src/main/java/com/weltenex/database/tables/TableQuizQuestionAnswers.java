/*
 * Defines the quiz_questions_answers table, whose rows hold an answer text plus point,
 * correct_answer and advice columns and link to a quiz_questions row through quiz_question_id.
 * Column names are static constants, so queries and the create statement use the same strings, and
 * _ALL_FIELDS lists every column in table order as a full projection. The instance methods give
 * the table name, URI and MIME type to generic table code; the URI exists only after setAuthority.
 * A schema change is handled by dropping and recreating the table.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableQuizQuestionAnswers extends BaseTable
{
	public static final String									_TABLE_NAME							= "quiz_question_answers";

	public static Uri 											_CONTENT_URI;
	/**
	 * The vnd.android.cursor.dir prefix is Android's MIME form for a result holding multiple rows.
	 */
	public static final String 									_CONTENT_TYPE						= "vnd.android.cursor.dir/vnd.com.weltenex.quiz_question_answer";

	public static final String									ID									= "_id";
	public static final String									QUIZ_QUESTION_ID					= "quiz_question_id";
	public static final String									ANSWER								= "answer";
	public static final String									POINT								= "point";
	public static final String									CORRECT_ANSWER						= "correct_answer";
	public static final String									ADVICE								= "advice";
	public static final String									MINIMUM_AGE_REQUIRED				= "minimum_age_required";
	public static final String									GENDER								= "gender";

	/**
	 * quiz_question_id has no NOT NULL, so an answer may exist without a question. With foreign
	 * keys on, deleting or renumbering a question deletes or updates its answers.
	 * minimum_age_required and gender default to 0, so an insert may leave them out, while answer
	 * is the only text column that must be given.
	 */
	public static final String									_SQL_CREATE							= String
                                                                                                            .format(	"CREATE TABLE %s (\t%s INTEGER PRIMARY KEY,\t%s INTEGER REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
                                    																					        + "\t%s TEXT NOT NULL,\t%s INTEGER,\t%s TINYINT,\t%s TEXT,"
                                    																					                                + "\t%s INTEGER NOT NULL DEFAULT 0,\t%s INTEGER NOT NULL DEFAULT 0);",
                                    																					                                _TABLE_NAME,
                                    																					                                ID,

                                    																					                                QUIZ_QUESTION_ID,
                                    																					                                TableQuizQuestions._TABLE_NAME,
                                    																					                                TableQuizQuestions.ID,
                                    																					                                ANSWER,
                                    																					                                POINT,
                                    																					                                CORRECT_ANSWER,
                                    																					                                ADVICE,
                                    																					                                MINIMUM_AGE_REQUIRED,
                                    																					                                GENDER);

	public static final String									_ALL_FIELDS[]						= { ID, QUIZ_QUESTION_ID, ANSWER, POINT, CORRECT_ANSWER, ADVICE,
			MINIMUM_AGE_REQUIRED, GENDER							};

	@Override
	public void setAuthority(String authority)
	{
		_CONTENT_URI = Uri.parse(String.format("content://%s/quiz_question_answers", authority));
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
			// Versions before 7 rebuild the table: an upgrade from 6 leaves it empty, and one from
			// 7 onward keeps its rows. newVersion plays no part.
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		}
	}

}
