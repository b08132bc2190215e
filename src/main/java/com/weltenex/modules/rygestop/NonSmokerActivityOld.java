/*
 * Tab-based non-smoker screen that adds the summary and health tabs at once, without waiting for
 * the smoking status. It takes the health tab class from NonSmokerHealthFragment.getFragmentClass,
 * so configuration can replace it. An intent extra can preselect the health tab, and a
 * configuration flag hides the tab navigation.
 */
package com.weltenex.modules.rygestop;

import android.os.Bundle;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.activities.base.MFTabActivity;
import com.weltenex.config.ApplicationConfiguration;

public class NonSmokerActivityOld extends MFTabActivity {
	public static final String EXTRA_START_WITH_HEALTH_BENEFITS = "flippity-floppity-floo";
	public static final String CONFIG_HIDE_TABS = "rygestop.nonsmoker.hide_tabs";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBarSetTitle(R.string.rygestop_non_smoker);

		addTab(R.string.rygestop_non_smoker_tab_summary, NonSmokerSummaryFragment.class, null);
		addTab(R.string.rygestop_non_smoker_tab_health, NonSmokerHealthFragment.getFragmentClass(), null);
        // Index 1 is the health tab because it was added second.
        if (getIntent().getBooleanExtra(EXTRA_START_WITH_HEALTH_BENEFITS, false))
        	selectTab(1, false);

        // With tabs hidden and swiping disabled, the user stays on whichever tab was selected
        // above.
        if (ApplicationConfiguration.getBoolean(CONFIG_HIDE_TABS, false))
        {
            actionBarSetNavigationMode(MFActivity.NavigationMode.Standard);
            setSwipeEnabled(false);
        }
    }

	@Override
	public String getNameForStatistics() {
		return "Rygestop: Ikke ryger"; // This name is entirely for the statistics.
	}
}
