/*
 * Turns monthly challenge statistics into the challenges ring on the overview page. The share of
 * received challenges that ended in completed questionnaires goes to the arc view, and the same
 * value as a whole percentage goes to the text in its centre.
 */
package com.weltenex.dashboard_swipe.fragments;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.content.social.ChallengesContent;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;

class OverviewChallengesCallback implements ChallengesContent.GetMonthStatisticsCallback
{
	final OverviewSubPageFillRunnable outer;
	private final ArcImageView overviewChallengesPercentView;
	private final CircleTextView overviewChallengesCircleInside;
	private final WelteNexApplication app;
	
	OverviewChallengesCallback(OverviewSubPageFillRunnable outer, ArcImageView overviewChallengesPercentView, CircleTextView overviewChallengesCircleInside, WelteNexApplication app)
	{
		this.outer = outer;
		this.overviewChallengesPercentView = overviewChallengesPercentView;
		this.overviewChallengesCircleInside = overviewChallengesCircleInside;
		this.app = app;
	}

	
	public void statisticsRetrieved(int receivedChallenges, int sentChallenges,
			int completedQuestionnaires)
	{
		// With no received challenges the fraction is 0, which avoids a division by zero. For
		// example, 3 completed of 4 received gives 0.75, and the int cast below truncates 75.0 to
		// "75".
		float percent = receivedChallenges > 0 ? completedQuestionnaires / (float) receivedChallenges : 0;
		overviewChallengesPercentView.setPercent(percent);
		overviewChallengesCircleInside.setDisplayedData((int) (percent * 100) + "", app.getString(R.string.procent));
	}
}
