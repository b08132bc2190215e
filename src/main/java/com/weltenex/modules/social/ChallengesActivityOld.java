/*
 * Shows the challenges screen as tabs from MFTabActivity: the received and sent lists get their
 * direction from argument bundles when the tabs are added, and the third tab holds the
 * new-challenge form. It opens on the sent tab when the intent asks for it and moves there after a
 * new challenge is created. It also hides the soft keyboard whenever a tab other than the form is
 * chosen.
 */
package com.weltenex.modules.social;

import android.content.Context;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import com.weltenex.R;
import com.weltenex.activities.base.MFTabActivity;

public class ChallengesActivityOld extends MFTabActivity implements ChallengesNewFragment.ChallengesNewFragmentListener
{
	public static final String EXTRA_START_WITH_SENT_CHALLENGES = "start_with_sent_challenges";

	public static final int LOADER_RECEIVED_ACTIVE = 1;
    public static final int LOADER_RECEIVED_FINISHED = 2;

    public static final int LOADER_SENT_ACTIVE = 3;
    public static final int LOADER_SENT_FINISHED = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		actionBarSetTitle(R.string.social_challenges);

	    // Tabs are indexed 0 to 2 in this order, which the selectTab calls and onTabChange rely
	    // on.
	    addTab(R.string.social_challenges_tab_received, ChallengesListFragment.class, ChallengesListFragment.createBundle(true));
	    addTab(R.string.social_challenges_tab_sent, ChallengesListFragment.class, ChallengesListFragment.createBundle(false));
	    addTab(R.string.social_challenges_tab_new, ChallengesNewFragment.class, null);
	    
	    if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_START_WITH_SENT_CHALLENGES, false) == true)
	    	selectTab(1, false);
	}

	@Override
	public void newChallengeCreated() 
	{
		selectTab(1, true);
	}
	
	@Override
	public String getNameForStatistics() 
	{
		return "Udfordringer";
	}

	@Override
	public void onTabChange(int tab) 
	{
		//Hide keyboard except in the new challenge tab
		if (tab != 2)
		{
			app.logDebug("Hiding soft input ");
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
		}
	}
}
