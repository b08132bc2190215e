/*
 * Hosts the countdown fragment as the main content and the settings fragment as a right-side menu.
 * It closes that menu whenever the settings fragment reports, through its callback, that the
 * smoking status changed.
 */
package com.weltenex.modules.rygestop;

import android.os.Bundle;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;

public class StatusActivity extends MFActivity implements StatusSettingsFragment.Callbacks {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		actionBarSetTitle(R.string.rygestop_status);

		setContentFragment(StatusCountdownFragment.class, null);
		setRightMenuFragment(StatusSettingsFragment.class, null);
	}

	@Override
	public String getNameForStatistics() {
		return "Rygestop: Min status";
	}

	@Override
	public void smokingStatusChanged() {
		closeRightMenuFragment();
	}
}
