/*
 * Lists the members of one social group. The group id comes from the intent, and the screen is
 * titled with the group's title when the group is known. A cursor loader supplies that group's
 * member rows to GroupMembersAdapter, which also receives the group id.
 */
package com.weltenex.modules.social;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.weltenex.R;
import com.weltenex.activities.base.MFListActivity;
import com.weltenex.adapters.GroupMembersAdapter;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.social.GroupsContent;
import com.weltenex.database.tables.TableSocialGroupMembers;

/**
 * The members of one social group (extra "groupId", a long).
 */
public class GroupMembersActivity extends MFListActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final String EXTRA_GROUP_ID = "groupId";

	private static final int LOADER_MEMBERS = 0;

	private long groupId;
	private GroupMembersAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing extra yields -1. In that case getGroup may return null, which only leaves the
		// subtitle unset, and the member query looks for group_id -1.
		groupId = getIntent().getLongExtra(EXTRA_GROUP_ID, -1);
		actionBarSetTitle(R.string.social_group_members_title);
		GroupsContent.DebatGroup group = app.content.social.groups.getGroup(groupId);
		if (group != null) {
			actionBarSetSubtitle(group.title);
		}
		setEmptyViewText(R.string.social_group_members_empty);

		adapter = new GroupMembersAdapter(app, groupId);
		getList().setAdapter(adapter);

		getSupportLoaderManager().initLoader(LOADER_MEMBERS, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only _id and user_id are selected, so the adapter has just these two columns of each
		// member row to work from.
		return new QueryBuilder(TableSocialGroupMembers._CONTENT_URI)
				.select("_id", "user_id")
				.ignoreNoIds()
				.whereColumnEquals("group_id", groupId)
				.createCursorLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	@Override
	public String getNameForStatistics() {
		return "Social: Gruppens medlemmer";
	}
}
