/*
 * Hosts the challenges screen as three bottom-bar tabs: received challenges, sent challenges and a
 * form for a new one. Both list tabs use ChallengesListFragment. Their click actions pass it
 * arguments, and its setArguments override builds the adapter and starts the loaders for that
 * direction. The activity opens on the sent tab when the intent asks for it, and it switches there
 * after the form reports a new challenge.
 */
package com.weltenex.modules.social;

import android.os.Bundle;

import com.weltenex.R;
import com.weltenex.activities.base.MFBottomBarActivity;
import com.weltenex.modules.videnom.HelpFragment;

import java.util.ArrayList;

public class ChallengesActivity extends MFBottomBarActivity implements ChallengesNewFragment.ChallengesNewFragmentListener
{
	public static final String EXTRA_START_WITH_SENT_CHALLENGES = "start_with_sent_challenges";

	/**
	 * Loader ids for ChallengesListFragment, which registers them with this activity's loader
	 * manager, so the received and sent lists need four distinct ids.
	 */
	public static final int LOADER_RECEIVED_ACTIVE = 1;
    public static final int LOADER_RECEIVED_FINISHED = 2;

    public static final int LOADER_SENT_ACTIVE = 3;
    public static final int LOADER_SENT_FINISHED = 4;
    /**
     * Tab order matters: index 1 is the sent tab, selected below and in newChallengeCreated.
     */
    ArrayList<TabElement> tabElements;

    ChallengesListFragment inboxFragment = new ChallengesListFragment();
    ChallengesListFragment sentFragment = new ChallengesListFragment();
    ChallengesNewFragment challengesNewFragment = new ChallengesNewFragment();
    HelpFragment helpFragment = new HelpFragment();
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		actionBarSetTitle(R.string.social_challenges);
		
        tabElements = new ArrayList<TabElement>();

        TabElement t;

        // Received challenges fragment
        t = new TabElement();
        t.fragment = inboxFragment;
        t.titleRes = R.string.social_challenges_tab_received;
        t.clickAction = new Runnable() {
            public void run() {
                // Passing true sets up the inbox list; the sent tab passes false.
                inboxFragment.setArguments(ChallengesListFragment.createBundle(true));
            }
        };
        t.iconResPassive = R.drawable.botnav_challenges_received_off;
        t.iconResSelected = R.drawable.botnav_challenges_received_on;
        tabElements.add(t);
        
        // Sent challenges fragment
        t = new TabElement();
        t.fragment = sentFragment;
        t.titleRes = R.string.social_challenges_tab_sent;
        t.clickAction = new Runnable() {
            public void run() {
            	sentFragment.setArguments(ChallengesListFragment.createBundle(false));
            }
        };
        t.iconResPassive = R.drawable.botnav_challenges_sent_off;
        t.iconResSelected = R.drawable.botnav_challenges_sent_on;
        tabElements.add(t);
        
        // New challenge fragment
        t = new TabElement();
        t.fragment = challengesNewFragment;
        t.titleRes = R.string.social_challenges_tab_new;
        // The form tab needs no arguments, so its action does nothing.
        t.clickAction = new Runnable() {
            public void run() {
            }
        };
        t.iconResPassive = R.drawable.botnav_new_message_off;
        t.iconResSelected = R.drawable.botnav_new_message_on;
        tabElements.add(t);
        
        // Add tabs into the bottombar
        addTabs(tabElements);
      
        // The extra defaults to false, so without it the first tab stays selected.
        if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_START_WITH_SENT_CHALLENGES, false) == true)
        	selectTab(tabElements, tabElements.get(1));
	}

	@Override
	public void newChallengeCreated() 
	{
		selectTab(tabElements, tabElements.get(1));
	}

	@Override
	public String getNameForStatistics() 
	{
		// Fixed screen name reported for statistics.
		return "Udfordringer";
	}
}
