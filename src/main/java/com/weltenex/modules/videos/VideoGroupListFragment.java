/*
 * Lists the groups of one video type and passes a tapped group's id to the listener, which also
 * receives the action bar analytics parameters. setTypeId drives it: with exactly one group it
 * tells the listener that group's id and builds no list; with none or several it builds an adapter
 * from a search filter query on the groups table for the type. isthereOnlyOneGroupToThisType runs
 * the same one-group test without any of these side effects.
 */
package com.weltenex.modules.videos;

import android.view.View;
import android.widget.AdapterView;

import com.weltenex.R;
import com.weltenex.adapters.IconTextAdapter;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableVideoGroups;
import com.weltenex.fragments.base.MFListFragment;

import java.util.List;

/**
 * Lists the video groups of one video type. When the type has a single group the
 * list is skipped and the listener is told which group that is.
 */
public class VideoGroupListFragment extends MFListFragment implements AdapterView.OnItemClickListener {

	/**
	 * Callbacks from the video list fragments to their host: a tapped row id, the single group of
	 * a type, and analytics parameters.
	 */
	public interface VideoListListener {
		void onVideoGroupClick(long groupId);

		void thereIsOnlyOneGroup(long groupId);

		void setAnalyticsEventParams(Object... params);
	}

	private VideoListListener listener;
	private IconTextAdapter adapter;

	public void setTypeId(long typeId, VideoListListener listener) {
		this.listener = listener;

		VideosContent.VideoType type = app.content.videos.getVideoTypeFromId(typeId);
		if (type == null) {
			app.logDebug("video type doesn't exist (%d)", typeId);
			return;
		}

		actionBarSetTitle(type.title);
		actionBarSetSubtitle(null);
		listener.setAnalyticsEventParams("Type", type.title);

		List<VideosContent.VideoGroup> groups = type.getGroups();
		// Exactly one group short-cuts the list; zero groups fall through to an empty list.
		if (groups.size() == 1) {
			listener.thereIsOnlyOneGroup(groups.get(0).id);
			return;
		}

		setEmptyViewText(R.string.videos_groups_empty);

		// Column indexes follow the select below: 0 _id, 1 title, 2 thumb_url.
		adapter = new IconTextAdapter(getActivity(), 0, 1, 2);
		QueryBuilder qb = new QueryBuilder(TableVideoGroups._CONTENT_URI)
				.select("_id", "title", "thumb_url")
				.wherePartnerId(app.getPartnerId())
				.whereColumnEquals("type_id", typeId)
				.orderBy("order_by");
		adapter.setFilterQueryProvider(qb.createSearchFilterQueryProvider(getActivity()));
		// Filtering with null runs the query once with no search text, which fills the list.
		adapter.getFilter().filter(null);

		setListAdapter(adapter);
		setOnItemClickListener(this);
	}

	public boolean isthereOnlyOneGroupToThisType(long typeId) {
		VideosContent.VideoType type = app.content.videos.getVideoTypeFromId(typeId);
		// false for an unknown type as well as for zero or several groups.
		return type != null && type.getGroups().size() == 1;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (listener != null) {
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
