/*
 * Fills the smoke-stop ring from the user's smoking status, whose code selects the display. Code 0
 * shows a dash and an empty arc. Codes 1 and 2 compare the status day with today's midnight in
 * Copenhagen time: before that day, the centre shows the days remaining and the arc shows elapsed
 * progress. Once the day is reached, code 1 shows the day count with a full arc, and code 2 a full
 * arc with a checkmark. A null status or any other code leaves the views unchanged.
 */
package com.weltenex.dashboard_swipe.fragments;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.weltenex.modules.rygestop.RygestopContent;
import com.selrolor.tools.DateTools;

import org.joda.time.Days;

class OverviewSmokestopCallback implements RygestopContent.RetrieveSmokingStatusCallback
{
	final OverviewSubPageFillRunnable outer;
	private final CircleTextView overviewSmokestopCircleInside;
	private final ArcImageView overviewSmokestopPercentView;
	private final WelteNexApplication app;
	
	OverviewSmokestopCallback(OverviewSubPageFillRunnable outer, CircleTextView overviewSmokestopCircleInside, ArcImageView overviewSmokestopPercentView, WelteNexApplication app)
	{
		this.outer = outer;
		this.overviewSmokestopCircleInside = overviewSmokestopCircleInside;
		this.overviewSmokestopPercentView = overviewSmokestopPercentView;
		this.app = app;
	}


	public void smokingStatusRetrieved(RygestopContent.SmokingStatus status)
	{
		if (status == null)
			return;

		switch (status.status)
		{
			case 0:
				overviewSmokestopCircleInside.setDisplayedData("-", "");
				overviewSmokestopPercentView.setPercent(0);

				break;

			case 1:
			{
				// The day counts as future only if it lies after the start of today, so a status
				// day equal to midnight today counts as reached.
				boolean future = DateTools.midnightTodayCopenhagen().getMillis() < status.timestampDay;
				// daysBetween(day, today) is negative for a future day, so Math.abs turns a day
				// three days ahead into 3 rather than -3.
				int amountDays = Math.abs(
						Days.daysBetween(
								DateTools.millisCopenhagen(status.timestampDay),
								DateTools.midnightTodayCopenhagen()).getDays());

				if (future)
				{
					overviewSmokestopCircleInside.setDisplayedData(amountDays + "", app.getString(R.string.dage_til));
					// Progress is the time elapsed since timestampGoalStarted divided by the span
					// from timestampModified to the status day, passed on as a float fraction.
					overviewSmokestopPercentView.setPercent((float) ((double) (System.currentTimeMillis() - status.timestampGoalStarted) / (double) (status.timestampDay - status.timestampModified)));
				} else
				{
					overviewSmokestopCircleInside.setDisplayedData(amountDays + "", app.getString(R.string.dage));
					overviewSmokestopPercentView.setPercent(1);
				}

				break;
			}
			case 2:
			{
				boolean future = DateTools.midnightTodayCopenhagen().getMillis() < status.timestampDay;
				int amountDays = Math.abs(
						Days.daysBetween(
								DateTools.millisCopenhagen(status.timestampDay),
								DateTools.midnightTodayCopenhagen()).getDays());

				if (future)
				{
					overviewSmokestopCircleInside.setDisplayedData(amountDays + "", app.getString(R.string.dage_til));
					overviewSmokestopPercentView.setPercent((float) ((double) (System.currentTimeMillis() - status.timestampGoalStarted) / (double) (status.timestampDay - status.timestampModified)));
				} else
				{
					// Code 2 replaces the day count with a checkmark once the day is reached,
					// while code 1 keeps showing the number.
					overviewSmokestopPercentView.setPercent(1);
					overviewSmokestopCircleInside.setCheckmark(true);
				}

				break;
			}
		}
	}
}
