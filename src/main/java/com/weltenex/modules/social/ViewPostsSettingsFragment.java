package com.weltenex.modules.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.weltenex.R;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.social.GroupsContent;
import com.weltenex.database.views.ViewSocialGroups;
import com.weltenex.database.views.ViewSocialMyGroups;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.stickyheaders.StickyListHeadersAdapter;
import com.weltenex.stickyheaders.StickyListHeadersListView;
import com.weltenex.ui.ListSearchField;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFTextView;
import com.weltenex.webservice.WebserviceCallError;

import java.util.HashSet;
import java.util.Set;

/**
 * Fragment to allow user to filter the visible groups in view posts (cards) activity.
 */
public class ViewPostsSettingsFragment extends MFFragment implements View.OnClickListener, ListSearchField.ListSearchFieldListener
{
	/** Triggered callbacks for filter changes and group open changes  */
	public interface Callbacks
	{
		/** Triggered when the some group is (un)shown */
		void groupFilterChanged();
		
		/** Triggered when open calls has happened */
		void singleGroupSelected(Long groupId);
	}
	
	private CharSequence mCurrentSearchQuery = "";
	private boolean mOnlyShowingMyGroups = true;
	private Callbacks mListener;
	
	/** Not null = opened */
	private Long mShowSingleGroupId = null;
	
	/** The groups currently visible to the user */
	private Set<Long> mVisibleGroupIds = new HashSet<Long>();
	
	/** Views */
	private MFTextView txtTitle;
	private MFTextView actionAllOrMyGroups;
	private ImageView actionNewGroup;
	private StickyListHeadersListView list;
	private ViewPostsSettingsFragment.GroupAdapter mAdapter;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		mListener = (Callbacks)activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_view_posts_settings, container, false);
		findViews(rootView);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		initializeViews();
	}
	
	/** Initializes views and dispatches a reset */
	private void initializeViews()
	{
		actionAllOrMyGroups.setOnClickListener(this);
		actionNewGroup.setOnClickListener(this);
		
		mAdapter = new GroupAdapter(activity, this);
		list.setAdapter(mAdapter);
		ListSearchField.attachToList(list, this, true); 
		
		mVisibleGroupIds = app.content.social.groups.getFilteredGroupIds();
		setShowOnlyMyGroups(false);
	}
	
	@Override
	public void onClick(View v)
	{
		if (v == actionAllOrMyGroups) setShowOnlyMyGroups(!mOnlyShowingMyGroups);
		else if (v == actionNewGroup) activity.startActivity(new Intent(activity, ViewPostsAddGroupActivity.class));
	}
	
	@Override
	public void searchFieldTextChanged(CharSequence newText)
	{
		mCurrentSearchQuery = newText;
		mAdapter.getFilter().filter(newText);
	}
	
	/** Sets whether or not we should only show the "my groups" */
	private void setShowOnlyMyGroups(boolean myGroups)
	{
		// set adapter and view stuff
		txtTitle.setText(
			myGroups ? R.string.view_posts_settings_title_my_groups : R.string.view_posts_settings_title_all_groups);
		
		actionAllOrMyGroups.setText(
			getString(myGroups ? R.string.view_posts_settings_action_all_groups : R.string.view_posts_settings_action_my_groups).toUpperCase());
		
		// set and update
		mOnlyShowingMyGroups = myGroups;
		resetAdapterFilterQueryProvider();
	}
	
	/** @return Id of the current group that's opened, otherwise null */
	public Long getShowSingleGroupId()
	{
		return mShowSingleGroupId;
	}
	
	/** Returns a copy of the group ids that are shown in view posts */
	public Set<Long> getGroupIds()
	{
		return new HashSet<Long>(mVisibleGroupIds);
	}
	
	/** Closes the opened single group, if any */
	public void closeSingleGroup()
	{
		if (mShowSingleGroupId != null)
		{
			mShowSingleGroupId = null;
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/** Resets the filter query to match the filters */
	private void resetAdapterFilterQueryProvider()
	{
		QueryBuilder qb;
		
		if (!ViewPostsActivity.specialGroups)
		{
			if (mOnlyShowingMyGroups)
			{
				// normal (non special) my groups
				qb = new QueryBuilder(ViewSocialMyGroups._CONTENT_URI)		// view = my groups
					.whereColumnNotEquals("type_id", 1)
					.whereUserId(app.getUserId_2());
			}
			else
			{
				// normal groups
				qb = new QueryBuilder(ViewSocialGroups._CONTENT_URI)		// view = normal
					.whereColumnNotEquals("type_id", 1);
			}
		}
		else
		{
			// special groups included
			if (mOnlyShowingMyGroups)
			{
				// my groups, special ones included
				qb = new QueryBuilder(ViewSocialMyGroups._CONTENT_URI)		// view = my groups
					.whereUserId(app.getUserId_2());
			}
			else
			{
				// all groups, special ones included
				qb = new QueryBuilder(ViewSocialGroups._CONTENT_URI);		// view = normal
			}
		}
		
		// wrap up
		qb.select(ViewSocialGroups._ALL_FIELDS)
			.whereTeamGroupId(app.getTeamGroupId())
			.setSearchColumns("title")
			.orderBy(String.format("%s DESC, %s COLLATE LOCALIZED ASC",
				"type_id",
				"title"));
		
		// set query and start it
		mAdapter.setFilterQueryProvider(qb.createSearchFilterQueryProvider(getActivity()));
		mAdapter.getFilter().filter(mCurrentSearchQuery);
	}
	
	/** Find and store view references */
	private void findViews(View rootView)
	{
		txtTitle = (MFTextView)rootView.findViewById(R.id.txtTitle);
		actionAllOrMyGroups = (MFTextView)rootView.findViewById(R.id.actionAllOrMyGroups);
		actionNewGroup = (ImageView)rootView.findViewById(R.id.actionNewGroup);
		list = (StickyListHeadersListView)rootView.findViewById(R.id.list);
	}
	
	/** Holds references to the child views of a group list item */
	private static class ViewHolder
	{
		public final ImageView imgUser;
		public final MFButton btnShowHide;
		public final MFButton btnJoinLeave;
		public final MFButton btnOpen;
		public final MFTextView txtTitle;
		public final MFTextView txtMemberCount;
		
		/** Constructor (quite internal) */
		private ViewHolder(
			MFTextView txtTitle,
			ImageView imgUser,
			MFTextView txtMemberCount,
			MFButton btnShowHide,
			MFButton btnJoinLeave,
			MFButton btnOpen)
		{
			this.txtTitle = txtTitle;
			this.imgUser = imgUser;
			this.txtMemberCount = txtMemberCount;
			this.btnShowHide = btnShowHide;
			this.btnJoinLeave = btnJoinLeave;
			this.btnOpen = btnOpen;
		}
		
		/** Create the view holder from the specified root view */
		public static ViewHolder create(RelativeLayout rootView)
		{
			MFTextView txtTitle = (MFTextView)rootView.findViewById(R.id.txtTitle);
			ImageView imgUser = (ImageView)rootView.findViewById(R.id.imgUser);
			MFTextView txtMemberCount = (MFTextView)rootView.findViewById(R.id.txtMemberCount);
			MFButton btnShowHide = (MFButton)rootView.findViewById(R.id.btnShowHide);
			MFButton btnJoinLeave = (MFButton)rootView.findViewById(R.id.btnJoinLeave);
			MFButton btnOpen = (MFButton)rootView.findViewById(R.id.btnOpen);
			return new ViewHolder(txtTitle, imgUser, txtMemberCount, btnShowHide, btnJoinLeave, btnOpen);
		}
	}
	
	/** Cursor adapter for the group list */
	private class GroupAdapter extends CursorAdapter implements StickyListHeadersAdapter
	{
		private int mColumnIndexMemberCount;
		private final ViewPostsSettingsFragment mFragment;
		private final GroupsContent mContent;
		private final long mUserId;
		private LayoutInflater inflater;
		
		@Override
		public void bindView(View view, final Context context, Cursor cursor)
		{
			final ViewHolder vh = (ViewHolder)view.getTag();
			final GroupsContent.DebatGroup group = GroupsContent.DebatGroup.fromCursor(cursor);
			
			// title etc.
			vh.txtTitle.setText(group.title);
			final boolean isMember = group.isUserMember(context, mUserId);
			final boolean isRegularGroup = group.typeId == 0;
			
			// join/leave and their actions
			if (isRegularGroup)
			{
				vh.btnJoinLeave.setText(isMember ? R.string.view_posts_settings_action_leave : R.string.view_posts_settings_action_join);
				vh.btnJoinLeave.setBackground(!isMember, true);
				vh.btnJoinLeave.setVisibility(View.VISIBLE);
				vh.btnJoinLeave.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// local callback for the operation
						GroupsContent.GroupOperationCallback callback = new GroupsContent.GroupOperationCallback()
						{
							@Override
							public void operationCompleted(long groupId)
							{
								mAdapter.notifyDataSetChanged();
								mListener.groupFilterChanged();
							}
							
							@Override
							public void error(WebserviceCallError error)
							{
								Toast.makeText(mContext, ""+error.getErrorMessage(), Toast.LENGTH_SHORT).show();
							}
						};
						
						// switch interaction as needed
						if (isMember)
						{
							mContent.leaveGroup(context, group.id, callback);
							Toast.makeText(mContext, R.string.afmelder_gruppe_, Toast.LENGTH_SHORT).show();
						}
						else
						{
							mContent.joinGroup(context, group.id, callback);
							Toast.makeText(mContext, R.string.tilmelder_gruppe_, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			else
			{
				vh.btnJoinLeave.setVisibility(View.GONE);
				vh.btnJoinLeave.setOnClickListener(null);
			}
			
			// show/hide
			if (!isMember && isRegularGroup)
			{
				// not a member of a regular group, remove show/hide  
				vh.btnShowHide.setVisibility(View.GONE);
			}
			else
			{
				// members of regular groups or special groups
				vh.btnShowHide.setVisibility(View.VISIBLE);
				updateShowHideButton(vh.btnShowHide, group);
				vh.btnShowHide.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						groupVisibilityChanged(group, !mFragment.mVisibleGroupIds.contains(group.id));
						updateShowHideButton(vh.btnShowHide, group);
						
						// reload the stored filter and notify
						mFragment.mVisibleGroupIds = mContent.getFilteredGroupIds();
						mFragment.mListener.groupFilterChanged();
						notifyDataSetChanged();
					}
				});
			}
			
			// open/close
			vh.btnOpen.setVisibility(View.VISIBLE);
			updateOpenCloseButton(vh.btnOpen, group.id);
			vh.btnOpen.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					openCloseSingleGroup(group.id);
					notifyDataSetChanged();
				}
			});
			
			// user and its count
			vh.imgUser.setVisibility(isRegularGroup ? View.VISIBLE : View.GONE);
			vh.txtMemberCount.setVisibility(isRegularGroup ? View.VISIBLE : View.GONE);
			
			if (isRegularGroup)
			{
				vh.txtMemberCount.setText(Integer.toString(cursor.getInt(mColumnIndexMemberCount)));
				View.OnClickListener openMembersListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent i = new Intent(context, GroupMembersActivity.class);
						i.putExtra("groupId", group.id);
						mFragment.startActivity(i);
					}
				};
				vh.imgUser.setOnClickListener(openMembersListener);
				vh.txtMemberCount.setOnClickListener(openMembersListener);
			}
		}
		
		@Override
		public Cursor swapCursor(Cursor newCursor)
		{
			if (newCursor != null) mColumnIndexMemberCount = newCursor.getColumnIndex("member_count");
			return super.swapCursor(newCursor);
		}
		
		/** Updates the given button as required for the given group */
		private void updateShowHideButton(MFButton btn, GroupsContent.DebatGroup group)
		{
			final boolean isShowing = mFragment.mVisibleGroupIds.contains(group.id);
			btn.setBackground(!isShowing, true);
			btn.setText(isShowing ? R.string.view_posts_settings_action_hide : R.string.view_posts_settings_action_show);
		}
		
		/** Updates the given button as required for the given group */
		private void updateOpenCloseButton(MFButton btn, long groupId)
		{
			final boolean isOpened = mFragment.mShowSingleGroupId != null && mFragment.mShowSingleGroupId == groupId;
			btn.setText(isOpened ? R.string.view_posts_settings_action_close : R.string.view_posts_settings_action_open);
			btn.setBackground(!isOpened, true);
		}
		
		/** Set the specified group visibility in the full groups list and let others know about its change */
		private void groupVisibilityChanged(GroupsContent.DebatGroup group, boolean visible)
		{
			if (visible) mFragment.mVisibleGroupIds.add(group.id);
			else mFragment.mVisibleGroupIds.remove(group.id);
			
			mFragment.mListener.groupFilterChanged();
			saveVisibleGroups();
		}
		
		/** Opens or closes a single group view in the view posts view */
		private void openCloseSingleGroup(Long groupId)
		{
			final Long showGroupId = (groupId == null || groupId.equals(mFragment.mShowSingleGroupId)) ? null : groupId;
			mFragment.mShowSingleGroupId = showGroupId;
			mFragment.mListener.singleGroupSelected(showGroupId);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			final View view = inflater.inflate(R.layout.listitem_view_posts_settings_group, parent, false);
			view.setTag(ViewHolder.create((RelativeLayout)view));
			return view;
		}
		
		/** Reload the visible ids list from the stored group filter */
		public void refreshVisibleGroupIds()
		{
			mFragment.mVisibleGroupIds.clear();
			mFragment.mVisibleGroupIds.addAll(mContent.getFilteredGroupIds());
			notifyDataSetChanged();
		}

		/** Save the current group filter to storage */
		private void saveVisibleGroups()
		{
			mContent.setFilteredGroupIds(mFragment.mVisibleGroupIds);
		}
	
		public GroupAdapter(Context context, ViewPostsSettingsFragment fragment)
		{
			super(context, null, true);
			
			// standard stuff
			mFragment = fragment;
			mContent = mFragment.app.content.social.groups;
			mUserId = mFragment.app.getUserId_2();
			
			// initialize
			this.inflater = LayoutInflater.from(context);
			refreshVisibleGroupIds();
		}

		@Override public View getHeaderView(int position, View convertView, ViewGroup parent) { return null; }
		@Override public long getHeaderId(int position) { return 0; }
	}
	
}
