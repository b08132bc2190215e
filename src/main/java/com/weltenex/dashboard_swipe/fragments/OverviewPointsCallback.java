/*
 * Drives the points bar in two steps. Once the user's total points arrive, it fetches the medal
 * list and sets the bar to the user's points against the points needed for the first medal above
 * that total.
 */
package com.weltenex.dashboard_swipe.fragments;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.competition.legacy.ScoresContent;
import com.weltenex.dashboard_swipe.views.CompetitionPointsBarView;

class OverviewPointsCallback implements ScoresContent.GetPointsCallback
{
	final OverviewSubPageFillRunnable outer;
	private final WelteNexApplication app;
	private final CompetitionPointsBarView barView;
	
	OverviewPointsCallback(OverviewSubPageFillRunnable outer, WelteNexApplication app, CompetitionPointsBarView barView)
	{
		this.outer = outer;
		this.app = app;
		this.barView = barView;
	}

	
	public void retrievedPoints(final ScoresContent.Points points)
	{
		// A null points result logs the user out and skips the medal lookup entirely.
		if (points == null)
			app.userLogout();
		else
		{
			final int usersPoints = points.userTotal;

			app.content.competition.scores.getMedals(app, new ScoresContent.GetMedalsCallback()
			{
				public void retrievedMedals(ScoresContent.MedalsInfo medals)
				{
					ScoresContent.MedalsInfo.Medal nextMedal = null;
					// Takes the first medal in list order whose points exceed the user's total.
					// For example, 120 points with medals at 100, 250 and 500 gives setValue(120,
					// 250).
					for (ScoresContent.MedalsInfo.Medal medal : medals.medals)
					{
						if (medal.points > usersPoints)
						{
							nextMedal = medal;
							break;
						}
					}

					// When no medal is above the total, the target equals the points, for example
					// setValue(600, 600), so the bar has no remaining gap.
					if (nextMedal != null)
						barView.setValue(usersPoints, nextMedal.points);
					else
						barView.setValue(usersPoints, usersPoints);
				}
			});
		}
	}
}
