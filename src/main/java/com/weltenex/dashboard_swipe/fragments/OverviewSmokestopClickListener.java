/*
 * Opens the smoke-stop main screen when the smoke-stop tile is tapped.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.content.Intent;
import android.view.View;

import com.weltenex.WelteNexApplication;
import com.weltenex.modules.rygestop.RygestopMainActivity;

class OverviewSmokestopClickListener implements View.OnClickListener
{
	final OverviewSubPageFillRunnable outer;
	private final WelteNexApplication app;
	
	OverviewSmokestopClickListener(OverviewSubPageFillRunnable outer, WelteNexApplication app)
	{
		this.outer = outer;
		this.app = app;
	}

	
	public void onClick(View view)
	{
		// FLAG_ACTIVITY_NEW_TASK is required because the application context, not an Activity,
		// starts this screen.
		Intent paaVejIntent = new Intent(app, RygestopMainActivity.class)
		.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app.startActivity(paaVejIntent);
	}
}
