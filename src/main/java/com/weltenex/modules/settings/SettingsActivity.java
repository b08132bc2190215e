/*
 * Shows the settings as three bottom-bar tabs for profile, goal and app, each backed by its own
 * fragment, and can open directly on the goal tab.
 */
package com.weltenex.modules.settings;

import android.os.Bundle;

import com.weltenex.R;
import com.weltenex.activities.base.MFBottomBarActivity;

import java.util.ArrayList;

public class SettingsActivity extends MFBottomBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBarSetTitle(R.string.indstillinger);

		// Tab order matters: index 1 is the goal tab that the "goToGoals" extra selects below, so
		// inserting a tab before it would change which tab that extra opens.
		ArrayList<TabElement> tabs = new ArrayList<TabElement>();
		tabs.add(new TabElement(new ProfileSettingsFragment(), R.drawable.botnav_status_off, R.drawable.botnav_status_on, R.string.settings_tab_profile, null));
		tabs.add(new TabElement(new GoalSettingsFragment(), R.drawable.botnav_progress_off, R.drawable.botnav_progress_on, R.string.settings_tab_goal, null));
		tabs.add(new TabElement(new AppSettingsFragment(), R.drawable.botnav_settings_off, R.drawable.botnav_settings_on, R.string.settings_tab_app, null));
		addTabs(tabs);

		if (getIntent().getBooleanExtra("goToGoals", false))
			selectTab(tabs, tabs.get(1));
	}

	@Override
	public String getNameForStatistics() {
		return "Indstillinger";
	}
}
