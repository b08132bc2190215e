/*
 * Lists the categories of one video group and passes a tapped category's id to the listener.
 * Nothing happens until setGroupId is called: it stores the listener, titles the action bar, and
 * builds an adapter whose rows come from a search filter query on the categories table for that
 * group. onDestroy gives the adapter a null cursor.
 */
package com.weltenex.modules.videos;

import android.view.View;
import android.widget.AdapterView;

import com.weltenex.R;
import com.weltenex.adapters.IconTextDescriptionAdapter;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableVideoCategories;
import com.weltenex.fragments.base.MFListFragment;

/**
 * Lists the video categories of one video group; a click hands the category id to the
 * listener's {@link VideoGroupListFragment.VideoListListener#onVideoGroupClick(long)}.
 */
public class VideoCategoryListFragment extends MFListFragment implements AdapterView.OnItemClickListener {

	/**
	 * Stays -1 until setGroupId is called.
	 */
	private long groupId = -1;
	private VideoGroupListFragment.VideoListListener listener;
	private IconTextDescriptionAdapter adapter;

	public long getGroupId() {
		return groupId;
	}

	/**
	 * Builds the adapter from getActivity(), so it needs the fragment attached; an unknown group
	 * leaves the list without an adapter.
	 */
	public void setGroupId(long groupId, VideoGroupListFragment.VideoListListener listener) {
		this.groupId = groupId;
		this.listener = listener;

		VideosContent.VideoGroup group = app.content.videos.getVideoGroupFromId(groupId);
		if (group == null) {
			app.logDebug("video group doesn't exist (%d)", groupId);
			return;
		}

		actionBarSetTitle(group.title);
		actionBarSetSubtitle(null);
		listener.setAnalyticsEventParams("Gruppe", group.title);

		setEmptyViewText(R.string.videos_categories_empty);

		// The column indexes follow the select below: 0 _id, 1 title, 2 text, 3 thumb_url.
		adapter = new IconTextDescriptionAdapter(getActivity(), 0, 1, 2, 3);
		QueryBuilder qb = new QueryBuilder(TableVideoCategories._CONTENT_URI)
				.select("_id", "title", "text", "thumb_url")
				.wherePartnerId(app.getPartnerId())
				.whereColumnEquals("group_id", groupId)
				.orderBy("order_by");
		adapter.setFilterQueryProvider(qb.createSearchFilterQueryProvider(getActivity()));
		// Filtering with null runs the provider's query once with no search text, which fills the
		// list.
		adapter.getFilter().filter(null);

		setListAdapter(adapter);
		setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (listener != null) {
			// The id is the category's _id, passed on under the group callback's name.
			listener.onVideoGroupClick(id);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			// Drops the adapter's cursor when the fragment goes away.
			adapter.changeCursor(null);
		}
	}
}
