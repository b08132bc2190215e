package com.weltenex.dashboard_swipe.fragments;

import android.content.Intent;
import android.view.View;

import com.weltenex.WelteNexApplication;
import com.weltenex.config.menu.MFMenuItems;

class OverviewSubPageLoader2Closure1x7 implements View.OnClickListener
{
	final OverviewSubPageLoader2Closure outer;
	private final WelteNexApplication app;
	
	OverviewSubPageLoader2Closure1x7(OverviewSubPageLoader2Closure paramOverviewSubPageLoader2Closure, WelteNexApplication paramWelteNexApplication)
	{
		this.outer = paramOverviewSubPageLoader2Closure;
		this.app = paramWelteNexApplication;
	}


	public void onClick(View view)
	{
		Intent taskIntent = new Intent(app,
				MFMenuItems.STATUS_GOALS.activityClass)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app.startActivity(taskIntent);
	}
}
