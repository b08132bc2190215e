package com.weltenex.dashboard_swipe.fragments;

import android.content.Intent;
import android.view.View;

import com.weltenex.WelteNexApplication;
import com.weltenex.config.menu.MFMenuItems;

class OverviewSubPageLoader2Closure1x1 implements View.OnClickListener
{
	final OverviewSubPageLoader2Closure outer;
	private final WelteNexApplication app;
	
	OverviewSubPageLoader2Closure1x1(OverviewSubPageLoader2Closure paramOverviewSubPageLoader2Closure, WelteNexApplication paramWelteNexApplication)
	{this.outer = paramOverviewSubPageLoader2Closure;

		this.app = paramWelteNexApplication;
	}


	public void onClick(View view)
	{
		app.startActivity(new Intent(app,
				MFMenuItems.COMPETITION_LEGACY_POINTS.activityClass)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
