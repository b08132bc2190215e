/*
 * Shows the members of one competition team as a list of rows that cannot be tapped. onCreate
 * reads a team id from the fragment arguments, looks up that team with its scores, fills a
 * TeamMemberAdapter with the team's member user ids and installs it. Each row starts two
 * asynchronous lookups, one for user info (name, then avatar image) and one for the member's score
 * and last entry time. The ViewHolder stores the member id it is currently bound to, and every
 * callback compares against it so that late results for a recycled row are dropped.
 */
package com.weltenex.modules.competition;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.content.UsersContent;
import com.weltenex.content.competition.CompetitionContent;
import com.weltenex.fragments.base.MFListFragment;
import com.weltenex.stickyheaders.StickyListHeadersAdapter;
import com.weltenex.stickyheaders.StickyListHeadersListView;
import com.weltenex.ui.MFTextView;
import com.selrolor.tools.DateTools;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import org.joda.time.DateTime;

import java.util.ArrayList;

public class CompetitionViewTeamFragment extends MFListFragment
{

	/**
	 * Argument key that must hold the team id as a long; without it onCreate logs and returns
	 * before any adapter or empty text is set.
	 */
	public static final String EXTRA_TEAM_ID = "team_id";
	private long mTeamId;
	private CompetitionContent.CompetitionTeamWithScores mTeam;
	private TeamMemberAdapter mAdapter;

	@Override
	public void customizeViews(StickyListHeadersListView listView, TextView txtEmptyView)
	{
		listView.setDivider(null);
		listView.setDividerHeight(0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (!getArguments().containsKey(EXTRA_TEAM_ID)){
			app.logError("CompetitionViewMyTeamFragment.args has no key named %s", EXTRA_TEAM_ID);
			return;
		}

		// Bundle.getLong returns -1 when the value stored under the key is not a long.
		mTeamId = getArguments().getLong(EXTRA_TEAM_ID, -1);

		mTeam = app.content.competition.getCompetitionTeamWithScoresFromId(activity, mTeamId);

		// An unknown id also returns early, leaving mAdapter null and the list without an adapter.
		if (mTeam == null)
		{
			app.logError("CompetitionViewDetailsFragment: No team with id %d", mTeamId);
			return;
		}

		mAdapter = new TeamMemberAdapter(activity, app, mTeam);
		mAdapter.clear();

		// Member ids are looked up by the team's own id, and each one is boxed into a Long for the
		// ArrayAdapter.
		long[] memberIds = CompetitionContent.CompetitionTeam.getMemberIds(app, mTeam.id);
		for (Long memberId : memberIds)
			mAdapter.add(memberId);

		setListAdapter(mAdapter);

		setEmptyViewText(R.string.competition_view_team_member_list_empty);
	}

	/**
	 * Items are member user ids. Every row is disabled, and header callbacks return a null view
	 * and header id 0.
	 */
	public static class TeamMemberAdapter extends ArrayAdapter<Long> implements StickyListHeadersAdapter {
		private final LayoutInflater mInflater;
		private final CompetitionContent.CompetitionTeam mTeam;
		/**
		 * Compared with each loaded user's id to decide whether the name is shown with the "me"
		 * format.
		 */
		final long mMyUserId;
		private final WelteNexApplication app;

		public TeamMemberAdapter(Context context, WelteNexApplication app, CompetitionContent.CompetitionTeam team) {
			super(context, 0, new ArrayList<Long>());
			mTeam = team;
			mInflater = LayoutInflater.from(context);
			this.app = app;
			mMyUserId = app.getUserId_2();
		}

		static class ViewHolder{
			public final RelativeLayout rootView;
			public final ProgressBar progress;
			public final ImageView imgIcon;
			public final MFTextView txtName, txtStatus, txtLastEntry;
			/**
			 * Rewritten on every bind; async callbacks compare it with the id they were started
			 * for and ignore their result when the row has since been rebound.
			 */
			public long memberId;
			private ViewHolder(RelativeLayout rootView, ProgressBar progress, ImageView imgIcon, MFTextView txtName, MFTextView txtStatus, MFTextView txtLastEntry) {
				this.rootView = rootView;
				this.progress = progress;
				this.imgIcon = imgIcon;
				this.txtName = txtName;
				this.txtStatus = txtStatus;
				this.txtLastEntry = txtLastEntry;
			}


			/**
			 * Finds the child views once per inflated row, so recycled rows reuse them through the
			 * view tag.
			 */
			public static ViewHolder create(RelativeLayout rootView) {
				ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.progress);
				ImageView imgIcon = (ImageView) rootView.findViewById(R.id.imgIcon);
				MFTextView txtName = (MFTextView) rootView.findViewById(R.id.txtName);
				MFTextView txtStatus = (MFTextView) rootView.findViewById(R.id.txtStatus);
				MFTextView txtLastEntry = (MFTextView) rootView.findViewById(R.id.txtLastEntry);
				return new ViewHolder(rootView, progress, imgIcon, txtName, txtStatus, txtLastEntry);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder vh;
			if (convertView == null) {
				View view = mInflater.inflate(R.layout.listitem_competition_team_member, parent, false);
				vh = ViewHolder.create((RelativeLayout) view);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			final Long item = getItem(position);

			// Light shading on every other row
			vh.rootView.setBackgroundColor(position % 2 == 0 ? 0x0A000000 : 0x00000000);

			// Must be set before the lookups below start, so callbacks still pending from this
			// holder's previous item see a different id and return. The != check unboxes item, so
			// numeric values are compared, not references.
			vh.memberId = item;
			// Clears the previous member's text and cancels any image load still targeting this
			// recycled ImageView.
			vh.txtName.setText("");
			vh.txtStatus.setText("");
			vh.txtLastEntry.setText("");
			ImageLoader.getInstance().cancelDisplayTask(vh.imgIcon);

			// The spinner stays until the image load completes, fails or is cancelled. When no
			// user info arrives, only the spinner is hidden and the icon stays gone.
			vh.progress.setVisibility(View.VISIBLE);
			vh.imgIcon.setVisibility(View.GONE);

			app.content.users.getUserInfo(getContext(), item, new UsersContent.GetUserInfoCallback() {
				@Override
				public void userInfoReceived(final UsersContent.UserInfo userInfo) {
					if (vh.memberId != item)
						return;
					// For the signed-in user's own row, the display name is passed through the
					// me-format string instead of being shown as is.
					if (userInfo.id == mMyUserId){
						String me = getContext().getString(R.string.competition_view_team_member_me_format, userInfo.displayName);
						vh.txtName.setText(me);
					} else {
						vh.txtName.setText(userInfo.displayName);
					}
					ImageLoader.getInstance().displayImage(userInfo.imageUrl, vh.imgIcon, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							if (vh.memberId != item)
								return;
							vh.progress.setVisibility(View.GONE);
							vh.imgIcon.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							if (vh.memberId != item)
								return;
							vh.progress.setVisibility(View.GONE);
							vh.imgIcon.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							if (vh.memberId != item)
								return;
							vh.progress.setVisibility(View.GONE);
							vh.imgIcon.setVisibility(View.VISIBLE);
						}
					});
				}

				@Override
				public void noUserInfoReceived(long userId) {
					if (vh.memberId != item)
						return;
					vh.progress.setVisibility(View.GONE);
				}
			});

			app.content.competition.getMemberStatusInTeam(getContext(), mTeam, item, new CompetitionContent.OnGetMemberStatusInTeamCallback() {
				@Override
				public void onGetMemberStatusInTeam(double score, DateTime lastResultTime) {
					if (vh.memberId != item)
						return;
					// Rounds to whole numbers with grouping separators; for example, 12345.6
					// becomes "12,346" under an English locale.
					vh.txtStatus.setText(String.format("%,.0f", score));
					String lastEntryTime;
					// A null time means the member has no results yet, so a fixed "no entries"
					// string is shown instead of a relative time.
					if (lastResultTime == null)
						lastEntryTime = getContext().getString(R.string.competition_view_team_member_no_entries);
					else
						lastEntryTime = DateTools.getRelativeTimespanString(lastResultTime.getMillis());
					vh.txtLastEntry.setText(lastEntryTime);
				}
			});

			return vh.rootView;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Returning false for every position keeps the rows from reacting to taps.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			return null;
		}

		@Override
		public long getHeaderId(int position) {
			// A single header id for every row puts all members in one header group.
			return 0;
		}
	}

}
