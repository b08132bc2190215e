/*
 * Declares the quiz_questions table, whose rows hold a question text tied to a quizzes row through
 * quizId, with ordering, age, gender and image columns. The create statement is assembled once,
 * when the class loads, from the column constants and from TableQuizzes' table name and key, so it
 * depends on those names staying as they are. Instances expose the table name, URI and MIME type
 * through the overridden BaseTable methods; the shared URI is null until setAuthority runs.
 * onCreate and onUpgrade both run the same create statement.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableQuizQuestions extends BaseTable
{
	public static final String									_TABLE_NAME							= "quiz_questions";

	/**
	 * Static, so every instance reads the value set by the most recent setAuthority call.
	 */
	public static Uri 											_CONTENT_URI;
	public static final String 									_CONTENT_TYPE						= "vnd.android.cursor.dir/vnd.com.weltenex.quiz_question";

	public static final String									ID									= "_id";
	public static final String									QUIZ_ID								= "quizId";
	public static final String									QUESTION							= "question";
	public static final String									ANSWER_COMMENT						= "answer_comment";
	public static final String									ANSWER_TRIGGER_ID					= "answer_trigger_id";
	public static final String									MINIMUM_AGE_REQUIRED				= "minimum_age_required";
	public static final String									GENDER								= "gender";
	public static final String									ORDER_BY							= "order_by";
	/**
	 * The constant's name differs from its column string; SQL and cursors see only
	 * image_connected_to_question.
	 */
	public static final String									QUESTION_IMAGE_URL					= "image_connected_to_question";

	/**
	 * order_by is NOT NULL with no default, so every insert must supply it or SQLite rejects the
	 * row with a constraint error; minimum_age_required and gender fall back to 0. quizId is
	 * nullable. With foreign keys on, deleting a quiz deletes its questions and, through the
	 * answers table's own reference, their answers.
	 */
	public static final String									_SQL_CREATE							= String
                                                                                                            .format(	"CREATE TABLE %s (\t%s INTEGER PRIMARY KEY,\t%s INTEGER REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,"
                                    																					        + "\t%s TEXT NOT NULL,\t%s TEXT,\t%s INTEGER,\t%s INTEGER NOT NULL DEFAULT 0,\t%s INTEGER NOT NULL DEFAULT 0,\t%s INTEGER NOT NULL,\t%s TEXT);",
                                    																					                                _TABLE_NAME,
                                    																					                                ID,
                                    																					                                QUIZ_ID,
                                    																					                                TableQuizzes._TABLE_NAME,
                                    																					                                TableQuizzes.ID,
                                    																					                                QUESTION,
                                    																					                                ANSWER_COMMENT,
                                    																					                                ANSWER_TRIGGER_ID,
                                    																					                                MINIMUM_AGE_REQUIRED,
                                    																					                                GENDER,
                                    																					                                ORDER_BY,
                                    																					                                QUESTION_IMAGE_URL);

	/**
	 * The order matches the create statement, so in a cursor queried with this projection index i
	 * is the i-th column; for example, index 8 is image_connected_to_question.
	 */
	public static final String									_ALL_FIELDS[]						= { ID, QUIZ_ID, QUESTION, ANSWER_COMMENT, ANSWER_TRIGGER_ID,
			MINIMUM_AGE_REQUIRED, GENDER, ORDER_BY, QUESTION_IMAGE_URL							};

	@Override
	public void setAuthority(String authority)
	{
		_CONTENT_URI = Uri.parse(String.format("content://%s/quiz_questions", authority));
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
			// Rebuilt when oldVersion is below 7. SQLite deletes the rows before dropping the
			// table, so with foreign keys enabled, answers that reference them are removed by the
			// cascade.
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		}
	}

}
