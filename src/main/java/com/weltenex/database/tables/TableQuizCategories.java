/*
 * Describes the quiz_categories SQLite table: its name, column names, create statement, content
 * URI and MIME type. The static constants can be used without an instance, and the overridden
 * methods hand the same values to code that works with tables through BaseTable. getContentUri
 * returns null until setAuthority has run, because the URI field starts unset. onCreate builds the
 * schema on a new database, and onUpgrade rebuilds it for old ones.
 */
package com.weltenex.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseTable;

public class TableQuizCategories extends BaseTable
{
	public static final String									_TABLE_NAME							= "quiz_categories";

	/**
	 * Static and shared by every instance, so the last setAuthority call decides the URI that all
	 * of them return.
	 */
	public static Uri 											_CONTENT_URI;
	public static final String 									_CONTENT_TYPE						= "vnd.android.cursor.dir/vnd.com.weltenex.quiz_category";

	public static final String									ID									= "_id";
	public static final String									NAME								= "name";
	public static final String									IMAGE_URL							= "image_url";
	public static final String									TYPE								= "type";
	public static final String									RANK								= "rank";

	/**
	 * The placeholders are filled in order, so a new column needs its name at the matching
	 * position in the argument list; too few arguments makes String.format throw while the class
	 * is initialised. Each row must point at a partners row, and SQLite applies the cascade
	 * clauses only when foreign keys are enabled on the connection.
	 */
	public static final String									_SQL_CREATE							= String
                                                                                                            .format(	"CREATE TABLE %s (\t%s INTEGER PRIMARY KEY, "
                                    																					        + "   %s INTEGER NOT NULL REFERENCES %s(%s) ON DELETE CASCADE ON UPDATE CASCADE,\t%s TEXT NOT NULL,"
                                    																					                                + "\t%s TEXT NOT NULL,\t%s TEXT NOT NULL,\t%s INTEGER DEFAULT 0);",
                                    																					                                _TABLE_NAME,
                                    																					                                ID,
                                    																					                                "partner_id",
                                    																					                                "partners",
                                    																					                                "_id",
                                    																					                                NAME,
                                    																					                                IMAGE_URL,
                                    																					                                TYPE,
                                    																					                                RANK);

	public static final String									_ALL_FIELDS[]						= { ID, "partner_id", NAME, IMAGE_URL, TYPE, RANK };

	@Override
	public void setAuthority(String authority)
	{
		_CONTENT_URI = Uri.parse(String.format("content://%s/quiz_category", authority));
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
		// The statement has no IF NOT EXISTS, so running it on a database that already holds the
		// table fails.
		db.execSQL(_SQL_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// databases older than version 4 get the table recreated
		if(oldVersion < 4)
		{
			// Only oldVersion is checked. An upgrade from 3 drops the table, losing its rows, and
			// recreates it empty; from 4 or later the table is left untouched. IF EXISTS keeps the
			// drop from failing when the table is absent.
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", _TABLE_NAME));
			db.execSQL(_SQL_CREATE);
		}
	}

}
