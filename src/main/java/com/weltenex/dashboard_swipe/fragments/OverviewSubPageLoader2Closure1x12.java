package com.weltenex.dashboard_swipe.fragments;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.content.social.ChallengesContent;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;

class OverviewSubPageLoader2Closure1x12 implements ChallengesContent.GetMonthStatisticsCallback
{
	final OverviewSubPageLoader2Closure outer;
	private final ArcImageView overviewChallengesPercentView;
	private final CircleTextView overviewChallengesCircleInside;
	private final WelteNexApplication app;
	
	OverviewSubPageLoader2Closure1x12(OverviewSubPageLoader2Closure paramOverviewSubPageLoader2Closure, ArcImageView paramArcImageView, CircleTextView paramCircleTextView, WelteNexApplication paramWelteNexApplication)
	{
		this.outer = paramOverviewSubPageLoader2Closure;
		this.overviewChallengesPercentView = paramArcImageView;
		this.overviewChallengesCircleInside = paramCircleTextView;
		this.app = paramWelteNexApplication;
	}

	
	public void statisticsRetrieved(int receivedChallenges, int sentChallenges,
			int completedQuestionnaires)
	{
		float percent = receivedChallenges > 0 ? completedQuestionnaires / (float) receivedChallenges : 0;
		overviewChallengesPercentView.setPercent(percent);
		overviewChallengesCircleInside.setDisplayedData((int) (percent * 100) + "", app.getString(R.string.procent));
	}
}
