/*
 * Dashboard tile showing the user's current medal. It inflates its layout, wires the shared tap
 * handling, then asks the scores content for medal info. When the callback arrives it fills a
 * label and an image from the score. Tapping opens the medals screen in a new task.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.competition.legacy.ScoresContent;
import com.squareup.picasso.Picasso;

public class CompetitionMedalFragment extends ClickableDashFragment {
	private ImageView	medalDashImage;
	private TextView	whatMedalText;

	MFActivity			rootActivity;

	public CompetitionMedalFragment() {
		super();
	}

	public CompetitionMedalFragment(WelteNexApplication app) {
		super(app);
	}

	private void findViews(View view) {
		medalDashImage = (ImageView) view.findViewById(R.id.medal_dash_image);
		whatMedalText = (TextView) view.findViewById(R.id.what_medal_text);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			if (app == null) {
				app = (WelteNexApplication) getActivity().getApplication();
			}
		} catch (Exception e) {}
		ViewGroup outerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_dash_medal, container, false);
		// The base touch listener tints this field, so it must be set before setTouchableView and
		// before any touch arrives.
		this.outerLayout = outerLayout;
		this.rootActivity = (MFActivity) getActivity();

		setTouchableView(outerLayout);

		findViews(outerLayout);

		setTodaysActivity();

		return outerLayout;
	}

	private void setTodaysActivity() {
		// Asynchronous: the views keep their layout defaults until retrievedMedals runs, and both
		// the label and the drawable are chosen from medalsInfo.score.
		app.content.competition.scores.getMedals(rootActivity, new ScoresContent.GetMedalsCallback() {

			@Override
			public void retrievedMedals(ScoresContent.MedalsInfo medalsInfo) {
				whatMedalText.setText(ScoresContent.getMedalDefaultStringRes(medalsInfo.score));

				// Picasso scales the drawable to fit inside the image view's bounds without
				// cropping it.
				Picasso.with(rootActivity)
						.load(ScoresContent.getMedalDrawable(medalsInfo.score))
						.fit().centerInside()
						.into(medalDashImage);
			}
		});
	}

	@Override
	public void clickAction() {
		rootActivity.startActivityInNewTask(MFMenuItems.COMPETITION_LEGACY_MEDALS);
	}
}
