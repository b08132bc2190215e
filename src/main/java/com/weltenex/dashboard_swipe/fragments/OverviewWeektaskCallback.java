/*
 * Maps the status of the current weekly task onto its ring. Awaiting shows "?" and accepted shows
 * "-", both with an empty arc. Rejected and not completed show a cancel mark, while partial and
 * full completion show a checkmark with a half or full arc.
 */
package com.weltenex.dashboard_swipe.fragments;

import com.weltenex.content.competition.legacy.TaskContent;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;

class OverviewWeektaskCallback implements TaskContent.GetCurrentTaskItemCallback
{
	final OverviewSubPageFillRunnable outer;
	private final CircleTextView overviewWeektaskCircleInside;
	private final ArcImageView overviewWeektaskPercentView;
	
	OverviewWeektaskCallback(OverviewSubPageFillRunnable outer, CircleTextView overviewWeektaskCircleInside, ArcImageView overviewWeektaskPercentView)
	{
		this.outer = outer;
		this.overviewWeektaskCircleInside = overviewWeektaskCircleInside;
		this.overviewWeektaskPercentView = overviewWeektaskPercentView;
	}

	
	public void getCurrentTaskItemCompleted(TaskContent.TaskItem task)
	{
		// A null task, like any status without its own case, returns without touching the views,
		// so they keep whatever they showed before.
		if (task != null)
			switch (task.status)
			{
				// The default case is written first, but as in any Java switch it only catches
				// statuses that no other case names.
				default:

					break;

				case AwaitingResponse:
					overviewWeektaskCircleInside.setDisplayedData("?", "");
					overviewWeektaskPercentView.setPercent(0f);
					break;
				case Accepted:
					overviewWeektaskCircleInside.setDisplayedData("-", "");
					overviewWeektaskPercentView.setPercent(0f);
					break;
				case Rejected:
					overviewWeektaskCircleInside.setCancelmark(true);
					overviewWeektaskPercentView.setPercent(2f);
					break;
				case NotCompleted:
					overviewWeektaskCircleInside.setCancelmark(true);
					overviewWeektaskPercentView.setPercent(0f);
					break;
				case PartiallyCompleted:
					overviewWeektaskCircleInside.setCheckmark(true);
					overviewWeektaskPercentView.setPercent(0.5f);
					break;
				case Completed:
					overviewWeektaskCircleInside.setCheckmark(true);
					overviewWeektaskPercentView.setPercent(1f);
					break;
			}
	}
}
