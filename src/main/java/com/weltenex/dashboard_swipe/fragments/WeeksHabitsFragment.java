/*
 * Builds a dashboard tile that shows how many goals were completed this week, with an arc showing
 * the completed share of this week's goals. onCreateView resolves the application and root
 * activity, inflates the shared circle layout and caches its views before requesting goal data.
 * The goal-status callback alone fills the arc, circle and caption. Tapping the tile opens the
 * goal status screen.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.weltenex.modules.maal_og_status.MaalOgStatusContent;

public class WeeksHabitsFragment extends ClickableDashFragment {

	private ArcImageView arcView;
	private TextView circletextText1, circletextText2, circletextText3;
	private CircleTextView circleView;

	MFActivity rootActivity;

	/**
	 * Leaves app unset; onCreateView looks it up from the hosting activity.
	 */
	public WeeksHabitsFragment() {

	}

	public WeeksHabitsFragment(WelteNexApplication app) {
		super(app);
	}

	private void findViews(View rootView) {
		circleView = ((CircleTextView) rootView.findViewById(R.id.circle_view));
		arcView = ((ArcImageView) rootView.findViewById(R.id.circle_percent_view));
		circletextText1 = ((TextView) rootView.findViewById(R.id.circletext_text_1));
		circletextText2 = ((TextView) rootView.findViewById(R.id.circletext_text_2));
		circletextText3 = ((TextView) rootView.findViewById(R.id.circletext_text_3));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			if (app == null) {
				app = (WelteNexApplication) getActivity().getApplication();
			}
		} catch (Exception e) {

		}
		outerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_dash_circle_text, container, false);
		// Must be set before getFieldsNumAndMaxFields, because both requests pass it as their
		// context. clickAction also uses it.
		rootActivity = (MFActivity) getActivity();
		setTouchableView(outerLayout);
		findViews(outerLayout);
		circletextText1.setText(R.string.ugens_vaner);
		circletextText3.setVisibility(View.GONE);
		getFieldsNumAndMaxFields();

		return outerLayout;
	}

	private void getFieldsNumAndMaxFields() {
		app.content.maal_og_status.getGoalStatistics(rootActivity, new MaalOgStatusContent.GetGoalStatisticsCallback() {

			@Override
			public void goalStatisticsRetrieved(int statisticGoalCount, int statisticGoalsThisWeek,
					int statisticGoalsInNextTwoWeeks, int statisticGoalsInNextMonth) {

			}
		});

		app.content.maal_og_status.getGoalStatuses(rootActivity, new MaalOgStatusContent.GetGoalStatusesCallback() {

			@Override
			public void goalStatusesRetrieved(int notStartedOrStartedThisWeek, int completedThisWeek,
					int abondonedThisWeek, int partiallyCompletedThisWeek) {
				float percent;
				// With no open and no completed goals, the percent is set to 0 rather than
				// dividing by zero.
				if (notStartedOrStartedThisWeek + completedThisWeek == 0)
					percent = 0;
				else {
					// Abandoned and partially completed goals are left out of the ratio. For
					// example, 3 open and 1 completed gives 1 / 4 = 0.25.
					percent = ((float) completedThisWeek) / (notStartedOrStartedThisWeek + completedThisWeek);
				}

				arcView.setPercent(percent);
				// The singular label is used only for exactly 1. A count of 0 or 2 and above uses
				// the plural label.
				if (completedThisWeek == 1) {
					circleView.setDisplayedData("" + completedThisWeek, getActivity()
							.getString(R.string._vane));
					circletextText2.setText(completedThisWeek
							+ app.getString(R.string._vane));
				} else {
					circleView.setDisplayedData("" + completedThisWeek, getActivity()
							.getString(R.string._vaner));
					circletextText2.setText(completedThisWeek
							+ app.getString(R.string._vaner));
				}
			}
		});

	}

	@Override
	public void clickAction() {
		// Opens the goal status screen in a new task through the activity captured in
		// onCreateView.
		rootActivity.startActivityInNewTask(MFMenuItems.STATUS_GOALS);
	}
}
