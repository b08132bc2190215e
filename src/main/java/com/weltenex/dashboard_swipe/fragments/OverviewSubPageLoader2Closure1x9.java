package com.weltenex.dashboard_swipe.fragments;

import android.content.Intent;
import android.view.View;

import com.weltenex.WelteNexApplication;
import com.weltenex.modules.competition.legacy.TaskActivity;

class OverviewSubPageLoader2Closure1x9 implements View.OnClickListener
{
	final OverviewSubPageLoader2Closure outer;
	private final WelteNexApplication app;
	
	OverviewSubPageLoader2Closure1x9(OverviewSubPageLoader2Closure paramOverviewSubPageLoader2Closure, WelteNexApplication paramWelteNexApplication)
	{
		this.outer = paramOverviewSubPageLoader2Closure;
		this.app = paramWelteNexApplication;
	}


	public void onClick(View view)
	{
		Intent taskIntent = new Intent(app, TaskActivity.class)
		.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app.startActivity(taskIntent);
	}
}
