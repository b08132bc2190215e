package com.weltenex.dashboard_swipe.fragments;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.weltenex.modules.maal_og_status.MaalOgStatusContent;

class OverviewSubPageLoader2Closure1x8 implements MaalOgStatusContent.GetGoalPercentsCallback
{
	final OverviewSubPageLoader2Closure outer;
	private final ArcImageView overviewHabitsPercentView;
	private final CircleTextView overviewHabitsCircleInside;
	private final WelteNexApplication app;
	
	OverviewSubPageLoader2Closure1x8(OverviewSubPageLoader2Closure paramOverviewSubPageLoader2Closure, ArcImageView paramArcImageView, CircleTextView paramCircleTextView, WelteNexApplication paramWelteNexApplication)
	{
		this.outer = paramOverviewSubPageLoader2Closure;
		
		this.overviewHabitsPercentView = paramArcImageView;
		this.overviewHabitsCircleInside = paramCircleTextView;
		this.app = paramWelteNexApplication;
	}

	
	public void goalStatusesRetrieved(int totalGoals, int totalComplete, int totalpartiallyComplete)
	{
		double whatShown = (1.0f * totalComplete) + (0.5f * totalpartiallyComplete);
		
		float percent = (float) (whatShown / (double) totalGoals);
		
		overviewHabitsPercentView.setPercent(percent);
		overviewHabitsCircleInside.setDisplayedData((int) (percent * 100) + "", app.getString(R.string.procent));
	}
}
