/*
 * Opens the social challenges screen when the challenges tile is tapped.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.content.Intent;
import android.view.View;

import com.weltenex.WelteNexApplication;
import com.weltenex.config.menu.MFMenuItems;

class OverviewChallengesClickListener implements View.OnClickListener
{
	final OverviewSubPageFillRunnable outer;
	private final WelteNexApplication app;
	
	OverviewChallengesClickListener(OverviewSubPageFillRunnable outer, WelteNexApplication app)
	{this.outer = outer;

		this.app = app;
	}


	public void onClick(View view)
	{
		// The activity is started from the application context rather than an Activity, which
		// Android allows only with FLAG_ACTIVITY_NEW_TASK set.
		Intent taskIntent = new Intent(app,
				MFMenuItems.SOCIAL_CHALLENGES.activityClass).addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK);
		app.startActivity(taskIntent);
	}
}
