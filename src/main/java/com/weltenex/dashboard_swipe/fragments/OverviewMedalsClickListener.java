/*
 * Opens the medals screen when the medal tile is tapped.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.content.Intent;
import android.view.View;

import com.weltenex.WelteNexApplication;
import com.weltenex.config.menu.MFMenuItems;

class OverviewMedalsClickListener implements View.OnClickListener
{
	final OverviewSubPageFillRunnable outer;
	private final WelteNexApplication app;
	
	OverviewMedalsClickListener(OverviewSubPageFillRunnable outer, WelteNexApplication app)
	{
		this.outer = outer;
		this.app = app;
	}

	
	public void onClick(View view)
	{
		// FLAG_ACTIVITY_NEW_TASK is required because the launch comes from the application
		// context, not from an Activity.
		app.startActivity(new Intent(app,
				MFMenuItems.COMPETITION_LEGACY_MEDALS.activityClass)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
