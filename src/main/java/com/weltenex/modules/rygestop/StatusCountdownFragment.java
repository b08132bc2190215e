/*
 * Shows the stored smoking status either as a countdown or count-up sign with a title, or as a "no
 * countdown" label, and lists the status goals below it. onActivityCreated builds the goal
 * adapter, registers a content observer on the smoking status table and a Rygestop synchronizer
 * observer, then loads once. Each of these paths calls refreshContent, which passes the fragment
 * to getSmokingStatus as its callback. smokingStatusRetrieved then refills the goals, feeds the
 * start time to the sign and calls refresh to pick visibility and title. onDestroy stops the
 * sign's timer and removes both observers.
 */
package com.weltenex.modules.rygestop;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.actionbarsherlock.view.Menu;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.ContentManager;
import com.weltenex.content.HelpContent;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableSmokingStatus;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.AnalogCountdownSign;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.dialogs.MFDialog;
import com.selrolor.ui.UITools;

public class StatusCountdownFragment extends MFFragment implements View.OnClickListener, RygestopContent.RetrieveSmokingStatusCallback
{	
	private MFButton btnReset;
	private MFTextView txtLabelGoalsWishes;
	private RelativeLayout relativeLayoutStatus;
	private AnalogCountdownSign analogCountdownSign;
	private MFTextView txtStatusTitle;
	private MFTextView txtLabelNoCountdown;
	private ContentObserver mObserver;
	private ContentManager.SynchronizerObserver mSynchronizerObserver;
	/**
	 * Null until the first retrieval; refresh treats null as "no countdown".
	 */
	private RygestopContent.SmokingStatus mCurrentStatus;
	private ListView listViewGoals;
	private MFTextView listEmptyView;
	private ScrollView listEmpty;
	/**
	 * Created in onActivityCreated; smokingStatusRetrieved relies on it already existing.
	 */
	private GoalAdapter adapterGoals;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
        View rootView = inflater.inflate(R.layout.fragment_rygestop_status_countdown, container, false);			
        findViews(rootView);        
		return rootView;
	}
	
	private void findViews(View rootView)
	{
		txtLabelNoCountdown = (MFTextView)rootView.findViewById(R.id.txtLabelNoCountdown);
		relativeLayoutStatus = (RelativeLayout)rootView.findViewById(R.id.relativeLayoutStatus);
		txtStatusTitle = (MFTextView)rootView.findViewById(R.id.txtStatusTitle);
		analogCountdownSign = (AnalogCountdownSign)rootView.findViewById(R.id.analogCountdownSign);
		btnReset = (MFButton)rootView.findViewById(R.id.btnReset);
		txtLabelGoalsWishes = (MFTextView)rootView.findViewById(R.id.txtLabelGoalsWishes);		
		listViewGoals = (ListView)rootView.findViewById(R.id.listViewGoals);
		listEmpty = (ScrollView)rootView.findViewById(R.id.listEmpty);
		listEmptyView = (MFTextView)rootView.findViewById(R.id.listEmptyView);

		// Only the reset button is given this listener, so onClick checks only for it.
		btnReset.setOnClickListener(this);
	}
		
	@Override
	public void onClick(View v) 
	{
		if (v == btnReset)
		{
			// The reset is written only after the user confirms; the "no" action is null, so
			// declining changes nothing.
			MFDialog.showYesNoDialog(activity, getSherlockActivity().getString(R.string.rygestop_rygestop_reset_dialog_title), getSherlockActivity().getString(R.string.rygestop_rygestop_reset_dialog_content), 
					new Runnable() {
						@Override
						public void run() 
						{
							// Stores status NONE with a zero day timestamp and passes this
							// fragment as the callback for the result.
							app.content.rygestop.updateSmokingStatus(activity, RygestopContent.SMOKINGSTATUS_NONE, 0L, StatusCountdownFragment.this);
						}
					}, null);
		}
	}
	
	private void refreshContent()
	{
		app.content.rygestop.getSmokingStatus(activity, this);
	}
	
	@Override
	public void smokingStatusRetrieved(RygestopContent.SmokingStatus status) 
	{		
		// Clearing first keeps the list from piling up duplicates, since every observer
		// notification triggers another retrieval.
		adapterGoals.clear();
		mCurrentStatus = status;
		for (RygestopContent.SmokingGoal goal : status.goals)
			adapterGoals.add(goal);

		// The sign's start date changes only for a set status with a known day; otherwise it keeps
		// its old value, which refresh hides unless the status is QUIT or CUTDOWN.
		if (status.status != RygestopContent.SMOKINGSTATUS_NONE)
			if (status.timestampDay != null)
				analogCountdownSign.setStartDateInMillis(status.timestampDay);

		refresh();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);		 
		
		// Both status views stay hidden until the first status arrives, so neither shows before
		// data exists.
		txtLabelNoCountdown.setVisibility(View.GONE);
		relativeLayoutStatus.setVisibility(View.GONE);
		
		// The empty-list text is formatted with the website host name from the configuration.
		listEmptyView.setText(getString(R.string.rygestop_status_goals_empty_format, ApplicationConfiguration.WEBSITE_HOSTNAME));
		
		adapterGoals = new GoalAdapter(activity);
		listViewGoals.setAdapter(adapterGoals);

		// If this method runs again on the same instance, the earlier observer is removed before
		// it is replaced, so notifications are not doubled.
		if (mObserver != null)
			activity.getContentResolver().unregisterContentObserver(mObserver);
		
		// A content observer that refreshes on changes to the smoking status table
		mObserver = new ContentObserver(new Handler())
		{
			@Override
			public void onChange(boolean selfChange)
			{
				refreshContent();
			}
		};

		// Same replacement for the synchronizer observer, so only one is registered for Rygestop
		// sync.
		app.content.unregisterSynchronizerObserver(mSynchronizerObserver);
		mSynchronizerObserver = new ContentManager.SynchronizerObserver()
		{			
			@Override
			public void synchronizerComplete(SynchronizerType synchronizerType) 
			{
				refreshContent();
			}
		};
		app.content.registerSynchronizerObserver(SynchronizerType.Rygestop, mSynchronizerObserver);		
		
		// We use a content observer that listens to all changes of table:
		activity.getContentResolver().registerContentObserver(TableSmokingStatus._CONTENT_URI, true, mObserver);

		// Also, we immediately refresh the content:
		refreshContent();
		
		// Without a website, the goal list and its empty placeholder are hidden entirely;
		// otherwise the scroll view is shown whenever the adapter is empty.
		if (WelteNexApplication.noWebsite() )
		{
			listViewGoals.setVisibility(View.GONE);
			listEmpty.setVisibility(View.GONE);
			listEmptyView.setVisibility(View.GONE);
		}
		else
		{
			listViewGoals.setEmptyView(listEmpty);
		}
	}
	
	private void refresh()
	{
		// For example, QUIT with a day earlier than now gives the "count up, quit" title, and
		// CUTDOWN with a future or missing day gives the "count down, cut down" title; any other
		// status shows only the no-countdown label.
		boolean showCountdown = mCurrentStatus != null && (mCurrentStatus.status == RygestopContent.SMOKINGSTATUS_QUIT || mCurrentStatus.status == RygestopContent.SMOKINGSTATUS_CUTDOWN);
		
		relativeLayoutStatus.setVisibility(showCountdown ? View.VISIBLE : View.GONE);
		txtLabelNoCountdown.setVisibility(showCountdown ? View.GONE : View.VISIBLE);
		
		if (showCountdown)
			txtStatusTitle.setText((mCurrentStatus.timestampDay != null && mCurrentStatus.timestampDay < System.currentTimeMillis())
									? (mCurrentStatus.status == RygestopContent.SMOKINGSTATUS_CUTDOWN ? R.string.rygestop_status_countup_cut_down : R.string.rygestop_status_countup_quit)
									: (mCurrentStatus.status == RygestopContent.SMOKINGSTATUS_CUTDOWN ? R.string.rygestop_status_countdown_cut_down : R.string.rygestop_status_countdown_quit)	
								  );
	}
	    
    public @Override void onCreateOptionsMenu(Menu menu, com.actionbarsherlock.view.MenuInflater inflater)
    {
        inflater.inflate(R.menu.help, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    public @Override boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem menuItem) 
    {
    	if (menuItem.getItemId() == R.id.help)
    	{
    		app.content.help.ShowHelpText(activity, HelpContent.HelpTextType.RygestopStatusCountdown);
    		return true;
    	}
    	else
    	{
    		return super.onOptionsItemSelected(menuItem);
    	}
    }

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		// Stops the sign's timer before the observers are dropped.
		analogCountdownSign.stopTimer();		
		activity.getContentResolver().unregisterContentObserver(mObserver);
		app.content.unregisterSynchronizerObserver(mSynchronizerObserver);
	}
	
	/**
	 * Builds each row in code as a bold bullet with the goal text to its right.
	 */
	private class GoalAdapter extends ArrayAdapter<RygestopContent.SmokingGoal>
	{		
		private class ViewHolder
		{
			public final RelativeLayout layout;
			public final MFTextView bullet;
			public final MFTextView goal;

			public ViewHolder(RelativeLayout layout, MFTextView number, MFTextView goal)
			{				
				this.layout = layout;
				this.bullet = number;
				this.goal = goal;
			}
		}
		
		public GoalAdapter(Context context)
		{
			// Resource id 0 is enough because getView builds its own rows and never inflates one.
			super(context, 0);
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;
			// Recycled rows carry their ViewHolder in the tag set below, so their child views are
			// reused instead of rebuilt.
			if (convertView != null)
			{
				holder = (ViewHolder)convertView.getTag();
			}
			else
			{
				RelativeLayout layout = new RelativeLayout(getContext());
				MFTextView bullet = new MFTextView(getContext());
				bullet.setTextSize(20);
				// The id only has to be unique inside the row, so the goal text can be placed
				// RIGHT_OF the bullet.
				bullet.setId(1);
				bullet.setGravity(Gravity.TOP | Gravity.LEFT);
				bullet.setTypeface(Typeface.DEFAULT_BOLD);
				MFTextView goal = new MFTextView(getContext());
				goal.setTextSize(20);
				goal.setGravity(Gravity.TOP | Gravity.LEFT);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// 10 dp gap between bullet and text, converted to pixels for this screen.
				lp.leftMargin = (int)UITools.DpToPixelsScreenSize(getContext(), 10);
				lp.addRule(RelativeLayout.RIGHT_OF, bullet.getId());
				layout.addView(bullet);
				layout.addView(goal, lp);
				holder = new ViewHolder(layout, bullet, goal);
				layout.setTag(holder);
			}

			RygestopContent.SmokingGoal goal = (RygestopContent.SmokingGoal)getItem(position);
			
			holder.goal.setText(goal.text);
			holder.bullet.setText("- ");
			return holder.layout;
		}
		
		@Override
		public boolean isEnabled(int position) 
		{
			// Every row is disabled, so tapping a goal does nothing.
			return false;
		}
	}
}
