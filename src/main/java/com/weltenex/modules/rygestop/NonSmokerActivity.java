/*
 * Bottom-bar screen whose tabs are built only after the smoking status arrives through a callback.
 * The callback always adds the summary tab. It adds a health tab unless the quit time lies in the
 * future, and configuration can supply that tab's fragment class. If the health tab exists and the
 * intent asks for it, it is selected after the tabs are added.
 */
package com.weltenex.modules.rygestop;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.weltenex.R;
import com.weltenex.activities.base.MFBottomBarActivity;
import com.weltenex.config.ApplicationConfiguration;

import java.util.ArrayList;

public class NonSmokerActivity extends MFBottomBarActivity {
	public static final String EXTRA_START_WITH_HEALTH_BENEFITS = "flippity-floppity-floo";
	public static final String CONFIG_HIDE_TABS = "rygestop.nonsmoker.hide_tabs";
	
	/**
	 * Created together with the activity and reused as tab content when the status callback builds
	 * the tabs.
	 */
	NonSmokerSummaryFragment summaryFragment = new NonSmokerSummaryFragment();
	NonSmokerHealthFragment healthFragment = new NonSmokerHealthFragment();
	ArrayList<TabElement> tabs = new ArrayList<TabElement>();
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBarSetTitle(R.string.rygestop_non_smoker);

		//Check if User has Quit before any Tabs are shown
		app.content.rygestop.getSmokingStatus(this, new RygestopContent.RetrieveSmokingStatusCallback() {
			
			@Override
			public void smokingStatusRetrieved(RygestopContent.SmokingStatus result) {
				
			TabElement tab = new TabElement(summaryFragment, R.drawable.botnav_status_off, R.drawable.botnav_status_on, R.string.rygestop_non_smoker_tab_summary, null);
			tabs.add(tab);
			// status 2: the user has quit smoking
			final long quitStartTimestamp = (result.status == 2 && result.timestampDay != null) ? result.timestampDay : -1;
			// -1 (not quit, or no day given) is below any current time, so the health tab is shown
			// in that case too. It is left out only for a quit time still in the future.
			if (quitStartTimestamp < System.currentTimeMillis()) {
				if (ApplicationConfiguration.get(NonSmokerHealthFragment.CONFIG_CUSTOM_CLASS, null) != null) {
					try {
						// The configured value must be a Class. Its canonical name is loaded again
						// and instantiated through its no-argument constructor. Any failure is
						// logged, and the health tab is then left out.
						Fragment fragment = (Fragment) Class.forName(((Class<?>) ApplicationConfiguration.get(NonSmokerHealthFragment.CONFIG_CUSTOM_CLASS, null)).getCanonicalName()).newInstance();
						tab = new TabElement(fragment, R.drawable.botnav_health_off, R.drawable.botnav_health_on, R.string.rygestop_non_smoker_tab_health, null);
						tabs.add(tab);
					} catch (Exception e) {
						Log.e("", "", e);
					}
				} else {
					tab = new TabElement(healthFragment, R.drawable.botnav_health_off, R.drawable.botnav_health_on, R.string.rygestop_non_smoker_tab_health, null);
					tabs.add(tab);
				}
			}
			addTabs(tabs);
			
			// Index 1 exists only when the health tab was added, so the size check keeps
			// tabs.get(1) in range.
			if (tabs.size()>1 && getIntent().getBooleanExtra(EXTRA_START_WITH_HEALTH_BENEFITS, false)) {
				selectTab(tabs, tabs.get(1));
			}
		}
		});
	}

	@Override
	public String getNameForStatistics() {
		return "Rygestop: Ikke ryger"; // This name is entirely for the statistics.
	}
}
