package com.weltenex.activities;

import android.os.Bundle;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.modules.videnom.HelpFragment;

/**
 * Shows a help text from {@link com.weltenex.content.HelpContent#ShowHelpText}: extras "helpText" (HTML),
 * optional "title" and optional "activityTitleId" (string resource for the action bar).
 */
public class HelpActivity extends MFActivity {

	public static final String EXTRA_ACTIVITY_TITLE_ID = "activityTitleId";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int titleRes = getIntent().getIntExtra(EXTRA_ACTIVITY_TITLE_ID, 0);
		actionBarSetTitle(titleRes > 0 ? titleRes : R.string.help_screen_title);

		setContentFragment(HelpFragment.class, getIntent().getExtras());
	}

	@Override
	public String getNameForStatistics() {
		return "Hj\u00e6lp";
	}
}
