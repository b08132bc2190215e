/*
 * Prepares the overview dashboard page in three steps. It looks up every container, ring and label
 * the page fills, hides the challenges section for private-partner users, and hands all of them
 * with the app and root view to an OverviewSubPageFillRunnable. The runnable is posted rather than
 * run directly, so loadSubPage returns before any filling starts, and the work runs on a later
 * pass of the calling thread's message loop.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.weltenex.dashboard_swipe.views.CompetitionPointsBarView;

public class OverviewSubPageLoader2
{
	public static void loadSubPage(final WelteNexApplication app, final View overView)
	{
		// new Handler() binds to the calling thread's Looper, so loadSubPage must be called on a
		// thread that has one, normally the main thread where these views may be touched.
		Handler handler = new Handler();

		// Each findViewById result is cast to the widget type the layout is expected to hold. A
		// different view type under the same id throws ClassCastException here, while an id
		// missing from overView yields null.
		final LinearLayout layout = (LinearLayout) overView.findViewById(R.id.dash_item_content_container);

		final LinearLayout overviewMyPointsContainer = (LinearLayout) overView
				.findViewById(R.id.overview_my_points_container);
		final CompetitionPointsBarView barView = (CompetitionPointsBarView) overView.findViewById(R.id.bar_view);

		final RelativeLayout medalDashContainer = (RelativeLayout) overView.findViewById(R.id.medal_dash_container);
		final ImageView medalDashImage = (ImageView) overView.findViewById(R.id.medal_dash_image);
		final TextView medalStatus = (TextView) overView.findViewById(R.id.medal_status);

		final LinearLayout overviewSmokestopContainer = (LinearLayout) overView
				.findViewById(R.id.overview_smokestop_container);
		final CircleTextView overviewSmokestopCircleInside = (CircleTextView) overView.findViewById(R.id.overview_smokestop_circle_inside);
		final ArcImageView overviewSmokestopPercentView = (ArcImageView) overView.findViewById(R.id.overview_smokestop_percent_view);

		final LinearLayout overviewWeektaskContainer = (LinearLayout) overView.findViewById(R.id.weektask_container);
		final CircleTextView overviewWeektaskCircleInside = (CircleTextView) overView
				.findViewById(R.id.overview_weektask_circle_inside);
		final ArcImageView overviewWeektaskPercentView = (ArcImageView) overView
				.findViewById(R.id.overview_weektask_percent_view);

		final LinearLayout overviewHabitsContainer = (LinearLayout) overView
				.findViewById(R.id.overview_habits_container);
		final CircleTextView overviewHabitsCircleInside = (CircleTextView) overView
				.findViewById(R.id.overview_habits_circle_inside);
		final ArcImageView overviewHabitsPercentView = (ArcImageView) overView
				.findViewById(R.id.overview_habits_percent_view);

		final View challengesOverviewDivider = overView.findViewById(R.id.challenges_overview_divider);
		final LinearLayout challengesOverviewContainer = (LinearLayout) overView
				.findViewById(R.id.challenges_overview_container);
		final CircleTextView overviewChallengesCircleInside = (CircleTextView) overView
				.findViewById(R.id.overview_challenges_circle_inside);
		final ArcImageView overviewChallengesPercentView = (ArcImageView) overView
				.findViewById(R.id.overview_challenges_percent_view);

		// Both the divider and the container are hidden, so no stray separator remains. Their
		// references are still passed to the runnable below.
		if (app.isPrivatePartner())
		{
			challengesOverviewDivider.setVisibility(View.GONE);
			challengesOverviewContainer.setVisibility(View.GONE);
		}

		// A delay of 0 still queues the runnable behind messages already waiting in the Looper, so
		// it never runs inside this call.
		handler.postDelayed(new OverviewSubPageFillRunnable(overviewMyPointsContainer, app, medalDashContainer,
				overviewSmokestopContainer, overviewHabitsContainer, overviewWeektaskContainer, challengesOverviewContainer,
				barView, medalStatus, medalDashImage, overView, overviewSmokestopCircleInside,
				overviewSmokestopPercentView, overviewHabitsPercentView, overviewHabitsCircleInside,
				overviewWeektaskCircleInside, overviewWeektaskPercentView, overviewChallengesPercentView,
				overviewChallengesCircleInside), 0L);
	}
}
