/*
 * Builds a dashboard tile that shows how many challenges the user has received and opens the
 * challenges screen when tapped. onCreateView resolves the application, inflates the circle
 * layout, caches its views and then requests challenge statistics. The callback writes into the
 * cached views, so the views must be found before that request is made. The arc is either empty or
 * full, depending only on whether any challenge was received.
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
import com.weltenex.content.social.ChallengesContent;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;

public class WeeksChallengesFragment extends ClickableDashFragment {

	private TextView circletextText1, circletextText2, circletextText3;
	private ArcImageView arcView;
	private CircleTextView circleView;

	MFActivity rootActivity;

	/**
	 * Tries to take the application from the hosting activity. Any exception is ignored, and
	 * onCreateView repeats the same lookup.
	 */
	public WeeksChallengesFragment() {
		try {
			if (app == null) {
				app = (WelteNexApplication) getActivity().getApplication();
			}
		} catch (Exception e) {

		}
	}

	public WeeksChallengesFragment(WelteNexApplication app) {
		super(app);
	}

	/**
	 * Caches the layout's views. This must run after inflation and before the statistics callback
	 * writes to them.
	 */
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
		// Inflated with attachToRoot false so the container is used only for layout parameters.
		// The result is kept in the inherited outerLayout.
		outerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_dash_circle_text, container, false);
		rootActivity = (MFActivity) getActivity();
		// Registers the whole tile with the base class as its touch target.
		setTouchableView(outerLayout);
		findViews(outerLayout);
		circletextText1.setText(R.string.udfordringer);
		// The tile uses only a title line and one count line, so the third text line is hidden.
		circletextText3.setVisibility(View.GONE);
		getFieldsNumAndMaxFields();

		return outerLayout;
	}

	private void getFieldsNumAndMaxFields() {
		app.content.social.challenges.getStatistics(app, new ChallengesContent.GetStatisticsCallback() {

			@Override
			public void statisticsRetrieved(int totalReceivedChallenges, int totalSentChallenges,
					int receivedChallengesAwaitingResponse) {

				// The arc is all-or-nothing: 0 received gives 0, and any other count, such as 3,
				// gives a full arc of 1.
				if (totalReceivedChallenges == 0) {
					arcView.setPercent(0);
				} else {
					arcView.setPercent(1);
				}
				// The same count feeds both the circle and the caption. For example, 5 shows "5"
				// in the circle and "5" followed by the _modtaget string below it.
				circleView.setDisplayedData("" + totalReceivedChallenges,
						app.getString(R.string._modtaget));
				circletextText2
						.setText(totalReceivedChallenges + app.getString(R.string._modtaget));

			}
		});
	}

	@Override
	public void clickAction() {
		rootActivity.startActivityInNewTask(MFMenuItems.SOCIAL_CHALLENGES);
	}
}
