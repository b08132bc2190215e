/*
 * Shows the current weekly task as a dashboard card with a center circle, an arc and a status
 * line. onCreateView binds the views, sets the fixed heading and hides the third text line. It
 * then asks the app's competition task content for the current task item, and the callback maps
 * that item's status onto the three views. Tapping the card opens TaskActivity.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.competition.legacy.TaskContent;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.weltenex.modules.competition.legacy.TaskActivity;

public class WeeksChallengeFragment extends ClickableDashFragment {

	private TextView circletextText1, circletextText2, circletextText3;
	private ArcImageView arcView;
	private CircleTextView circleView;
	MFActivity rootActivity;

	public WeeksChallengeFragment() {
		try {
			if (app == null) {
				app = (WelteNexApplication) getActivity().getApplication();
			}
		} catch (Exception e) {

		}
	}

	public WeeksChallengeFragment(WelteNexApplication app) {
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
		rootActivity = (MFActivity) getActivity();
		setTouchableView(outerLayout);
		findViews(outerLayout);
		circletextText1.setText(R.string.ugens_opgave);
		circletextText3.setVisibility(View.GONE);
		// Must run after findViews, because the callback writes straight into circleView,
		// circletextText2 and arcView.
		getFieldsNumAndMaxFields();

		return outerLayout;
	}

	private void getFieldsNumAndMaxFields() {
		app.content.competition.task.getCurrentTaskItem(app, new TaskContent.GetCurrentTaskItemCallback() {

			@Override
			public void getCurrentTaskItemCompleted(TaskContent.TaskItem currentTaskItem) {
				// Awaiting a response and rejected both show a dash with arc value 0; accepted
				// shows a dash with arc value 0.5. Every finished outcome, whether fully, partly
				// or not completed, shows a checkmark with arc value 1.
				switch (currentTaskItem.status) {
				case AwaitingResponse:
					circleView.setDisplayedData("-", "");
					circletextText2.setText(R.string.klik_her);
					arcView.setPercent(0);
					break;
				case Accepted:
					circleView.setDisplayedData("-", "");
					circletextText2.setText(R.string.accepteret);
					arcView.setPercent(0.5f);
					break;
				case Rejected:
					circleView.setDisplayedData("-", "");
					circletextText2.setText(R.string.afvist);
					arcView.setPercent(0);
					break;
				case Completed:
				case PartiallyCompleted:
				case NotCompleted:
					circleView.setCheckmark(true);
					circletextText2.setText(R.string.udf_rt);
					arcView.setPercent(1);
					break;
				// Any other status leaves the views as they were inflated.
				default:
					break;
				}
			}
		});
	}

	@Override
	public void clickAction() {
		// Opens the task screen with a plain startActivity, unlike the new-task launch used by the
		// training card.
		Intent intent = new Intent(rootActivity, TaskActivity.class);
		rootActivity.startActivity(intent);
	}
}
