package com.weltenex.dashboard_swipe.fragments;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.competition.legacy.ScoresContent;
import com.weltenex.dashboard_swipe.views.CompetitionPointsBarView;

class OverviewSubPageLoader2Closure1x2 implements ScoresContent.GetPointsCallback
{
	final OverviewSubPageLoader2Closure outer;
	private final WelteNexApplication app;
	private final CompetitionPointsBarView barView;
	
	OverviewSubPageLoader2Closure1x2(OverviewSubPageLoader2Closure paramOverviewSubPageLoader2Closure, WelteNexApplication paramWelteNexApplication, CompetitionPointsBarView paramCompetitionPointsBarView)
	{
		this.outer = paramOverviewSubPageLoader2Closure;
		this.app = paramWelteNexApplication;
		this.barView = paramCompetitionPointsBarView;
	}

	
	public void retrievedPoints(final ScoresContent.Points points)
	{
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
					for (ScoresContent.MedalsInfo.Medal medal : medals.medals)
					{
						if (medal.points > usersPoints)
						{
							nextMedal = medal;
							break;
						}
					}

					if (nextMedal != null)
						barView.setValue(usersPoints, nextMedal.points);
					else
						barView.setValue(usersPoints, usersPoints);
				}
			});
		}
	}
}
