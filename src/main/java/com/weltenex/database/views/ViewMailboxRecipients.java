/*
 * Defines a read-only SQLite view that merges users and non-hidden mailbox supervisors into one
 * recipient list. It gives the view's create statement, columns, content URI and MIME type to
 * BaseView. getContentUri returns null until setAuthority has been called.
 */
package com.weltenex.database.views;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseView;

public class ViewMailboxRecipients extends BaseView {

	public static final String _VIEW_NAME = "mailbox_recipients";

	/**
	 * User rows keep their _id, while supervisor rows use its negative, so user 5 and supervisor 5
	 * show up as 5 and -5.
	 */
	public static final String ID = "_id";
	/**
	 * In either branch this is the _id of the source row, without negation.
	 */
	public static final String RECIPIENT_ID = "recipient_id";
	public static final String RECIPIENT_TYPE = "recipient_type";
	/**
	 * For users this is the first name, a space, the last name and the username in brackets, for
	 * example F L (U). In SQLite, a null in any of these parts makes the whole name null.
	 */
	public static final String NAME = "name";

	/**
	 * The view writes these types as quoted text, '1' or '2'. Columns that one source table lacks
	 * are filled with -1.
	 */
	public static final int RECIPIENT_TYPE_USER = 1;
	public static final int RECIPIENT_TYPE_SUPERVISOR = 2;

	// Users and non-hidden mailbox supervisors combined into one list of recipients
	public static final String _SQL_CREATE = String.format(
			"CREATE VIEW [%s] AS " +
			"\tSELECT %s AS %s, %s AS %s, -1 AS %s, '%d' AS %s, %s AS %s, %s || ' ' || %s || ' (' || %s || ')' AS %s FROM %s" +
			"\tUNION" +
			"\tSELECT -%s AS %s, -1 AS %s, %s AS %s, '%d' AS %s, %s AS %s, %s AS %s FROM %s WHERE %s = 0",
			_VIEW_NAME,

			"_id", ID,
			"partner_id", "partner_id",
			"user_id",
			RECIPIENT_TYPE_USER, RECIPIENT_TYPE,
			"_id", RECIPIENT_ID,
			"firstname", "lastname", "username", NAME,
			"users",

			"_id", ID,
			"partner_id",
			"user_id", "user_id",
			RECIPIENT_TYPE_SUPERVISOR, RECIPIENT_TYPE,
			"_id", RECIPIENT_ID,
			"name", NAME,
			"mailbox_supervisors",
			"hidden"
	);
	
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.mailbox_recipient";
	public static final String[] _ALL_FIELDS = {
		ID,
		RECIPIENT_ID,
		RECIPIENT_TYPE,
		NAME,
	};

	public static Uri _CONTENT_URI;
	
	public ViewMailboxRecipients() {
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
		// Dropping the view loses no stored data, because it only selects from users and
		// mailbox_supervisors.
		if(oldVersion < 8) {
			db.execSQL(String.format("DROP VIEW IF EXISTS %s", _VIEW_NAME));
			db.execSQL(_SQL_CREATE);
		}
	}

}
