/*
 * Hosts goals in a bottom-bar activity with two tabs, the goal list and the new-goal form. It
 * switches back to the list once the form reports that a goal was created.
 */
package com.weltenex.modules.maal_og_status;

import android.os.Bundle;

import com.weltenex.R;
import com.weltenex.activities.base.MFBottomBarActivity;

import java.util.ArrayList;

public class GoalsActivity extends MFBottomBarActivity implements
GoalNewFragment.Callbacks {

    GoalListFragment goalFragment                       = new GoalListFragment();
    GoalNewFragment goalNewFragment                     = new GoalNewFragment();

    ArrayList<MFBottomBarActivity.TabElement> tabs = new ArrayList<MFBottomBarActivity.TabElement>();

    
    @Override
    public String getNameForStatistics() {
        // A fixed label reported to statistics, whatever the locale.
        return "Mine vaner";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Setup tabs
        MFBottomBarActivity.TabElement tab_0 = new MFBottomBarActivity.TabElement(  goalFragment, R.drawable.botnav_eye_off, R.drawable.botnav_eye_on, R.string.maal_og_status_goals_tab_goals, new Runnable() {
            // The list tab's runnable calls update(), which rebuilds the list adapter.
            public void run() { goalFragment.update(); } });
        tabs.add(tab_0);

        // The form tab has no runnable.
        MFBottomBarActivity.TabElement tab_2 = new MFBottomBarActivity.TabElement(  goalNewFragment, R.drawable.botnav_new_message_off, R.drawable.botnav_new_message_on, R.string.maal_og_status_goals_tab_new_goal, null );
        tabs.add(tab_2);

        addTabs(tabs);

        //Title
        actionBarSetTitle(R.string.maal_og_status_goals);
    }


    @Override
    public void newGoalCreated() {
        // tabs.get(0) is the list tab only because it is added first in onCreate; changing the
        // order of the adds changes which tab this selects.
        selectTab(tabs, tabs.get(0));
    }

    
}
