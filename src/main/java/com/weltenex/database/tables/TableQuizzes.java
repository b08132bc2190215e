/*
 * Declares the quizzes table, whose rows belong to a partners row and may sit in a quiz_categories
 * row, with title, image, type, intro, rating and article columns. String constants name the
 * columns and a set of type labels, and _SQL_CREATE is assembled from them and from
 * TableQuizCategories' name and key when the class loads. Instances serve the table name, content
 * URI and MIME type through BaseTable's methods; the URI is shared and unset until setAuthority is
 * called. The question, result and user-result tables reference this table's _id, so rebuilding it
 * on upgrade can cascade into them.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableQuizzes extends BaseTable
{
	public static final String									_TABLE_NAME							= "quizzes";

	/**
	 * Static, so all instances return the URI from the last setAuthority call.
	 */
	public static Uri 											_CONTENT_URI;
	public static final String 									_CONTENT_TYPE						= "vnd.android.cursor.dir/vnd.com.weltenex.quiz";

	public static final String									ID									= "_id";
	/**
	 * A camelCase column string, unlike most columns here; queries must use exactly this spelling.
	 */
	public static final String									CATEGORY_ID							= "categoryId";
	public static final String									TITLE								= "title";
	public static final String									IMAGE_URL							= "image_url";
	public static final String									IMAGE_URL_LARGE						= "image_url_large";
	public static final String									TIMESTAMP_MODIFIED					= "timestamp_modified";
	public static final String									TYPE								= "type";
	public static final String									INTRO								= "intro";
	public static final String									RESPONSE_TYPE						= "response_type";
	public static final String									ARTICLE_TITLE						= "article_title";
	public static final String									ARTICLE_TEXT						= "article_text";
	public static final String									ARTICLE_IMAGE_TITLE					= "article_image_title";
	public static final String									ARTICLE_IMAGE_URL					= "article_image_url";
	public static final String									RANK_PRIORITY						= "rank_priority";

	public static final String									QUIZ_TYPE_QUIZ						= "QUIZ";
	public static final String									QUIZ_TYPE_TEST						= "TEST";
	public static final String									QUIZ_TYPE_SUNDHEDSSCORE				= "SUNDHEDSSCORE";
	public static final String                                  QUIZ_TYPE_BODYAGE                   = "BODYAGE";
	public static final String                                  QUIZ_TYPE_NOVO                      = "NOVODIABETES";

	/**
	 * There are 21 placeholders matched in order by 21 arguments, and rating appears only as an
	 * inline string. partner_id, title, image_url, timestamp_modified, type, intro and rating are
	 * required; categoryId may be null, and rank_priority defaults to 0. Under SQLite's affinity
	 * rules, DOUBLE gives rating REAL affinity and LONG gives timestamp_modified NUMERIC affinity.
	 */
	public static final String									_SQL_CREATE							= String
                                                                                                            .format(	"CREATE TABLE %s (\t%s INTEGER PRIMARY KEY,    "
                                    																					        + "%s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,\t%s INTEGER REFERENCES "
                                    																					                                + "%s(%s) ON DELETE CASCADE ON UPDATE CASCADE,\t%s TEXT NOT NULL,\t%s TEXT NOT NULL,"
                                    																					                                + "\t%s TEXT,\t%s LONG NOT NULL,\t%s TEXT NOT NULL,\t%s TEXT NOT NULL,\t%s INTEGER,"
                                    																					                                + "\t%s DOUBLE NOT NULL,\t%s TEXT, \t%s TEXT, \t%s TEXT, \t%s TEXT,\t%s INTEGER DEFAULT 0);",
                                    																					                                _TABLE_NAME,
                                    																					                                ID,
                                    																					                                "partner_id",
                                    																					                                "partners",
                                    																					                                "_id",
                                    																					                                CATEGORY_ID,
                                    																					                                TableQuizCategories._TABLE_NAME,
                                    																					                                TableQuizCategories.ID,
                                    																					                                TITLE,
                                    																					                                IMAGE_URL,
                                    																					                                IMAGE_URL_LARGE,
                                    																					                                TIMESTAMP_MODIFIED,
                                    																					                                TYPE,
                                    																					                                INTRO,
                                    																					                                RESPONSE_TYPE,
                                    																					                                "rating",
                                    																					                                ARTICLE_TITLE,
                                    																					                                ARTICLE_TEXT,
                                    																					                                ARTICLE_IMAGE_TITLE,
                                    																					                                ARTICLE_IMAGE_URL,
                                    																					                                RANK_PRIORITY);

	/**
	 * Lists 15 columns in create order, ending at article_image_url, with rating at index 10.
	 * rank_priority is not included, so a query using this projection does not return it.
	 */
	public static final String									_ALL_FIELDS[]						= { ID, "partner_id", CATEGORY_ID, TITLE, IMAGE_URL,
			IMAGE_URL_LARGE, TIMESTAMP_MODIFIED, TYPE, INTRO, RESPONSE_TYPE, "rating",
			ARTICLE_TITLE, ARTICLE_TEXT, ARTICLE_IMAGE_TITLE, ARTICLE_IMAGE_URL	};

	@Override
	public void setAuthority(String authority)
	{
		_CONTENT_URI = Uri.parse(String.format("content://%s/quizzes", authority));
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
		// Running this twice on one database fails, since the statement lacks IF NOT EXISTS.
		db.execSQL(_SQL_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// databases older than version 4 get the table recreated
		if(oldVersion < 4)
		{
			// For oldVersion below 4, SQLite deletes this table's rows before dropping it. With
			// foreign keys enabled, that deletion cascades to the quiz_questions, quiz_results and
			// quiz_user_results rows that reference a quiz. An upgrade from 4 or later leaves the
			// table unchanged.
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		}
	}

}
