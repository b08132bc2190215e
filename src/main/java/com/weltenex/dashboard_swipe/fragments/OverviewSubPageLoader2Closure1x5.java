package com.weltenex.dashboard_swipe.fragments;

import android.content.Intent;
import android.view.View;

import com.weltenex.WelteNexApplication;
import com.weltenex.modules.rygestop.RygestopMainActivity;

class OverviewSubPageLoader2Closure1x5 implements View.OnClickListener
{
	final OverviewSubPageLoader2Closure outer;
	private final WelteNexApplication app;
	
	OverviewSubPageLoader2Closure1x5(OverviewSubPageLoader2Closure paramOverviewSubPageLoader2Closure, WelteNexApplication paramWelteNexApplication)
	{
		this.outer = paramOverviewSubPageLoader2Closure;
		this.app = paramWelteNexApplication;
	}

	
	public void onClick(View view)
	{
		Intent paaVejIntent = new Intent(app, RygestopMainActivity.class)
		.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app.startActivity(paaVejIntent);
	}
}
