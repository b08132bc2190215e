/*
 * Fills the habits ring from goal counts. Each fully completed goal scores 1 and each partially
 * completed goal scores 0.5, and that score is shown as a share of all goals on the arc and as a
 * whole percentage in the centre text.
 */
package com.weltenex.dashboard_swipe.fragments;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.weltenex.modules.maal_og_status.MaalOgStatusContent;

class OverviewHabitsCallback implements MaalOgStatusContent.GetGoalPercentsCallback
{
	final OverviewSubPageFillRunnable outer;
	private final ArcImageView overviewHabitsPercentView;
	private final CircleTextView overviewHabitsCircleInside;
	private final WelteNexApplication app;
	
	OverviewHabitsCallback(OverviewSubPageFillRunnable outer, ArcImageView overviewHabitsPercentView, CircleTextView overviewHabitsCircleInside, WelteNexApplication app)
	{
		this.outer = outer;
		
		this.overviewHabitsPercentView = overviewHabitsPercentView;
		this.overviewHabitsCircleInside = overviewHabitsCircleInside;
		this.app = app;
	}

	
	public void goalStatusesRetrieved(int totalGoals, int totalComplete, int totalpartiallyComplete)
	{
		double whatShown = (1.0f * totalComplete) + (0.5f * totalpartiallyComplete);
		
		// For example, 2 complete and 1 partial out of 4 goals gives 2.5 / 4 = 0.625. The int cast
		// below then shows it as "62".
		float percent = (float) (whatShown / (double) totalGoals);
		
		overviewHabitsPercentView.setPercent(percent);
		overviewHabitsCircleInside.setDisplayedData((int) (percent * 100) + "", app.getString(R.string.procent));
	}
}
