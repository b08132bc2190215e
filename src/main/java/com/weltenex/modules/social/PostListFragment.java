/*
 * Shows discussion topics from the topic items table through one cursor loader, in two modes:
 * top-level topics of a set of groups, or a single topic with its replies. setGroupIds and
 * setParentTopicId each reset the shared filter state (mGroupIds, mParentTopicId) and restart the
 * loader. onCreateLoader builds its query from that state, and the finished cursor is swapped into
 * the adapter. Row clicks, group-name clicks and changes of the top visible row go to the host
 * activity through Callbacks, so onAttach must run before any of these events.
 */
package com.weltenex.modules.social;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.weltenex.R;
import com.weltenex.adapters.TopicAdapter;
import com.weltenex.analytics.Log;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.social.GroupsContent;
import com.weltenex.database.tables.TableSocialDebatTopicItems;
import com.weltenex.fragments.base.MFListFragment;
import com.weltenex.stickyheaders.StickyListHeadersListView;

import java.util.HashSet;
import java.util.Set;

public class PostListFragment extends MFListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AbsListView.OnScrollListener, TopicAdapter.OnGroupNameClickListener {
	private static final int LOADER_TOPICS = 1;
	
	private TopicAdapter mAdapter;
	private Callbacks mListener;
	private boolean mPostsClickable = true;
	private int mFirstVisibleItem = 0;
	private Set<Long> mGroupIds = new HashSet<Long>();
	private Long mParentTopicId = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity does not implement Callbacks.
		mListener = (Callbacks)activity;
	}
	
	/**
	 * Clicks are blocked in two places: the listeners are detached here, and onItemClick and
	 * onGroupNameClicked also check the flag.
	 */
	public void setPostsClickable(boolean clickable) {
		mPostsClickable = clickable;
		
		if (clickable) {
			setOnItemClickListener(this);
			if (mAdapter != null)
				mAdapter.setOnGroupNameClickListener(this);
		} else {
			setOnItemClickListener(null);
			if (mAdapter != null)
				mAdapter.setOnGroupNameClickListener(null);
		}
	}
	
	@Override
	public void customizeViews(StickyListHeadersListView list, TextView empty) {
		list.setOnScrollListener(this);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// onScroll fires many times during one scroll, so scrolled() is called only when the top
		// row changes, for example from row 3 to row 4.
		if (firstVisibleItem != mFirstVisibleItem) {
			mFirstVisibleItem = firstVisibleItem;
			mListener.scrolled();
		}
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mPostsClickable)
			mListener.postClicked(mAdapter.getItem(position));
	}
	
	@Override
	public void onGroupNameClicked(long groupId) {
		if (mPostsClickable)
			mListener.groupClicked(groupId);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mAdapter = new TopicAdapter(getActivity(), app);
		if (mPostsClickable)
			mAdapter.setOnGroupNameClickListener(this);
		setListAdapter(mAdapter);
		this.setEmptyViewText(R.string.social_view_posts_list_empty);
		this.setPostsClickable(true);
		setGroupIds(null);
	}
	
	/**
	 * A null argument loads every id from getFilteredGroupIds, and a value limits the list to that
	 * one group. Clearing mParentTopicId switches the loader to group mode.
	 */
	public void setGroupIds(Long singleGroupIdOrNullIfAll) {
		mGroupIds.clear();
		mParentTopicId = null;
		
		if (singleGroupIdOrNullIfAll == null)
			mGroupIds.addAll(app.content.social.groups.getFilteredGroupIds());
		else
			mGroupIds.add(singleGroupIdOrNullIfAll);

		Log.i("", "GET GROUP RESULTS3: " + mGroupIds.size());

		
		
		app.content.social.groups.refreshGroups(activity, mGroupIds, null);
		
		activity.getSupportLoaderManager().restartLoader(LOADER_TOPICS, null, this);
		
		// The adapter is replaced after the restart; onLoadFinished swaps the cursor into
		// whichever adapter is current when loading ends.
		mAdapter = new TopicAdapter(getActivity(), app);
		if (mPostsClickable)
			mAdapter.setOnGroupNameClickListener(this);
		setListAdapter(mAdapter);
	}
	
	/**
	 * Clearing mGroupIds switches the loader to single-topic mode and keeps the current adapter.
	 */
	public void setParentTopicId(long topicId) {
		mGroupIds.clear();
		mParentTopicId = topicId;
		
		activity.getSupportLoaderManager().restartLoader(LOADER_TOPICS, null, this);
	}

	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		switch (id) {
		case LOADER_TOPICS: {
			QueryBuilder qb = new QueryBuilder(TableSocialDebatTopicItems._CONTENT_URI)
								.select(TableSocialDebatTopicItems._ALL_FIELDS)
								.ignoreNoIds();
			
			// Top-level topics of the selected groups, newest first
			if (!mGroupIds.isEmpty()) {
				qb.whereColumnEquals("parent_topic_item", -1)
					.whereColumnValueInSet("parent_group", mGroupIds)
					.orderBy(String.format("%s DESC", "added"));
			}
			
			// A single topic together with its replies, oldest first
			if (mParentTopicId != null) {
				// The same id is bound twice. For topic 42, this matches the row whose _id is 42
				// and every row whose parent_topic_item is 42.
				qb.addSelection(String.format("%s=? OR %s=?", "parent_topic_item", "_id"), mParentTopicId, mParentTopicId)
					.orderBy(String.format("%s ASC", "added"));
			}
	
			return qb.createCursorLoader(activity);
		}
		
		
		default:
			return null;
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case LOADER_TOPICS: {
			// The loader keeps ownership of the cursor and manages its lifetime.
			mAdapter.swapCursor(cursor);
			break;
		}
		
		
		default:
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case LOADER_TOPICS:
			// The old cursor is about to become invalid, so the adapter must drop its reference to
			// it.
			mAdapter.swapCursor(null);
			break;
		

		default:
			break;
		}
	}
	
	public interface Callbacks {
		void postClicked(GroupsContent.DebatTopic topic);
		void groupClicked(long groupId);
		void scrolled();
	}
}
