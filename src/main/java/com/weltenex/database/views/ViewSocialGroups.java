/*
 * Defines a SQLite view over social_groups that adds each group's member count and thread count,
 * and hands its name, content type and URI to the shared view base class. onCreate and the upgrade
 * path both build it from _SQL_CREATE.
 */
package com.weltenex.database.views;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltenex.database.BaseView;

public class ViewSocialGroups extends BaseView {

	public static final String _VIEW_NAME = "view_social_groups";

	public static final String ID = "_id";
	public static final String CREATOR_ID = "creator_id";
	public static final String RANK = "rank";
	public static final String TYPE_ID = "type_id";
	public static final String PRIVATE = "private";
	public static final String IMAGE_URL = "image_url";
	public static final String TITLE = "title";
	public static final String DESCRIPTION = "description";
	public static final String TIMESTAMP_ADDED = "timestamp_added";
	public static final String TIMESTAMP_MODIFIED = "timestamp_modified";
	public static final String MEMBER_COUNT = "member_count";
	public static final String THREAD_COUNT = "thread_count";

	/**
	 * Square brackets quote the view name in SQLite. Both counts are correlated subqueries with no
	 * join, so the view yields one row per group, and a group with no members or threads shows 0
	 * rather than NULL. Only items whose parent_topic_item is NULL count as threads; items with a
	 * parent topic item are left out.
	 */
	public static final String _SQL_CREATE = String.format(
			"CREATE VIEW [%s] AS " +
			"SELECT g.*, " +
			"       (SELECT COUNT(*) FROM %s WHERE %s=g.%s) as %s, " +
			"       (SELECT COUNT(*) FROM %s WHERE %s=g.%s AND %s IS NULL) as %s " +
			"FROM %s g",
			_VIEW_NAME,
			"social_group_members", "group_id", ViewSocialGroups.ID, MEMBER_COUNT,
			"social_debat_topic_items", "parent_group", ViewSocialGroups.ID, "parent_topic_item", THREAD_COUNT,
			"social_groups"
	);
	
	public static final String _CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.weltenex.view_social_group";
	/**
	 * Apart from the two counts, these columns come from social_groups through g.*.
	 */
	public static final String[] _ALL_FIELDS = {
		ID,
		"team_group_id",
		TITLE,
		CREATOR_ID,
		DESCRIPTION,
		RANK,
		TYPE_ID,
		PRIVATE,
		IMAGE_URL,
		TIMESTAMP_ADDED,
		TIMESTAMP_MODIFIED,
		"team_id",
		MEMBER_COUNT,
		THREAD_COUNT,
	};

	/**
	 * Static and null until setAuthority runs.
	 */
	public static Uri _CONTENT_URI;
	
	public ViewSocialGroups() {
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
		// Only databases older than version 15 get the view rebuilt; since a view holds no data,
		// nothing is lost.
		if(oldVersion < 15) {
			db.execSQL(String.format("DROP VIEW IF EXISTS %s", _VIEW_NAME));
			db.execSQL(_SQL_CREATE);
		}
	}

}
