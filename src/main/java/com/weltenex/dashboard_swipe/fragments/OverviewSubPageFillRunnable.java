/*
 * Wires up the overview dashboard page. The Runnable holds the page's tile containers and the
 * views inside them. When run, it attaches a click listener to each of six tiles and starts one
 * content request per tile. Each request gets a callback built from this runnable, the application
 * (except for the week task) and that tile's own bar, medal, circle or arc views, so the fetched
 * data is drawn into those views. The runnable keeps no state beyond the final references it is
 * built with, so running it again installs fresh listeners and repeats all six requests.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.weltenex.dashboard_swipe.views.CompetitionPointsBarView;

class OverviewSubPageFillRunnable implements Runnable {
   final private View overView;
   final private WelteNexApplication app;
   final private LinearLayout overviewMyPointsContainer;
   final private LinearLayout weektaskContainer;
   final private CompetitionPointsBarView barView;
   final private RelativeLayout medalDashContainer;
   final private ImageView medalDashImage;
   final private TextView medalStatus;
   final private LinearLayout overviewSmokestopContainer;
   final private CircleTextView overviewSmokestopCircleInside;
   final private ArcImageView overviewSmokestopPercentView;
   final private LinearLayout overviewHabitsContainer;
   final private ArcImageView overviewHabitsPercentView;
   final private CircleTextView overviewHabitsCircleInside;
   final private CircleTextView overviewWeektaskCircleInside;
   final private ArcImageView overviewWeektaskPercentView;
   final private LinearLayout challengesOverviewContainer;
   final private ArcImageView overviewChallengesPercentView;
   final private CircleTextView overviewChallengesCircleInside;

   /**
    * Argument order differs from field order, and several parameters share a type (five
    * LinearLayouts, four CircleTextViews, four ArcImageViews). A swapped argument still compiles,
    * so callers must follow this parameter order exactly or one tile will get another tile's
    * views.
    */
   OverviewSubPageFillRunnable(LinearLayout overviewMyPointsContainer, WelteNexApplication app, RelativeLayout medalDashContainer, LinearLayout overviewSmokestopContainer, LinearLayout overviewHabitsContainer, LinearLayout weektaskContainer, LinearLayout challengesOverviewContainer, CompetitionPointsBarView barView, TextView medalStatus, ImageView medalDashImage, View overView, CircleTextView overviewSmokestopCircleInside, ArcImageView overviewSmokestopPercentView, ArcImageView overviewHabitsPercentView, CircleTextView overviewHabitsCircleInside, CircleTextView overviewWeektaskCircleInside, ArcImageView overviewWeektaskPercentView, ArcImageView overviewChallengesPercentView, CircleTextView overviewChallengesCircleInside) {
      this.overviewMyPointsContainer = overviewMyPointsContainer;
      this.app = app;
      this.medalDashContainer = medalDashContainer;
      this.overviewSmokestopContainer = overviewSmokestopContainer;
      this.overviewHabitsContainer = overviewHabitsContainer;
      this.weektaskContainer = weektaskContainer;
      this.challengesOverviewContainer = challengesOverviewContainer;
      this.barView = barView;
      this.medalStatus = medalStatus;
      this.medalDashImage = medalDashImage;
      this.overView = overView;
      this.overviewSmokestopCircleInside = overviewSmokestopCircleInside;
      this.overviewSmokestopPercentView = overviewSmokestopPercentView;
      this.overviewHabitsPercentView = overviewHabitsPercentView;
      this.overviewHabitsCircleInside = overviewHabitsCircleInside;
      this.overviewWeektaskCircleInside = overviewWeektaskCircleInside;
      this.overviewWeektaskPercentView = overviewWeektaskPercentView;
      this.overviewChallengesPercentView = overviewChallengesPercentView;
      this.overviewChallengesCircleInside = overviewChallengesCircleInside;
   }

   @Override
   public void run() {
      // Every tile follows the same two steps: its click listener is set before its request
      // starts, so the tile is clickable whatever the request later returns.
      this.overviewMyPointsContainer.setOnClickListener(new OverviewPointsClickListener(this, this.app));
      // Points are fetched with the application as context and delivered to a callback that holds
      // the competition bar view.
      this.app.content.competition.scores.getPoints(this.app, new OverviewPointsCallback(this, this.app, this.barView));
      this.medalDashContainer.setOnClickListener(new OverviewMedalsClickListener(this, this.app));
      // Besides the status text and medal image, the medal callback also receives overView, the
      // whole page view.
      this.app.content.competition.scores.getMedals(this.app, new OverviewMedalsCallback(this, this.medalStatus, this.app, this.medalDashImage, this.overView));
      this.overviewSmokestopContainer.setOnClickListener(new OverviewSmokestopClickListener(this, this.app));
      // Smoking status goes to the smokestop tile's inner circle text and its percent arc.
      this.app.content.rygestop.getSmokingStatus(this.app, new OverviewSmokestopCallback(this, this.overviewSmokestopCircleInside, this.overviewSmokestopPercentView, this.app));
      this.overviewHabitsContainer.setOnClickListener(new OverviewHabitsClickListener(this, this.app));
      // Goal percentages fill the habits tile's arc and circle.
      this.app.content.maal_og_status.GetGoalPercents(this.app, new OverviewHabitsCallback(this, this.overviewHabitsPercentView, this.overviewHabitsCircleInside, this.app));
      this.weektaskContainer.setOnClickListener(new OverviewWeektaskClickListener(this, this.app));
      // The week task callback is built without the application, unlike the other five.
      this.app.content.competition.task.getCurrentTaskItem(this.app, new OverviewWeektaskCallback(this, this.overviewWeektaskCircleInside, this.overviewWeektaskPercentView));
      this.challengesOverviewContainer.setOnClickListener(new OverviewChallengesClickListener(this, this.app));
      // Monthly challenge statistics fill the challenges tile's arc and circle.
      this.app.content.social.challenges.getMonthStatistics(this.app, new OverviewChallengesCallback(this, this.overviewChallengesPercentView, this.overviewChallengesCircleInside, this.app));
   }
}
