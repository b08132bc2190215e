/*
 * Dashboard tile showing the user's competition points and progress toward the next medal.
 * setPoints fetches the points first, then fetches the medal list inside that callback, so both
 * values exist when the bar and caption are set. A configuration flag switches the caption to
 * plain points wording. Otherwise the caption names the gap to the next medal or congratulates the
 * user on reaching the highest. Tapping opens the points screen.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.analytics.Log;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.competition.legacy.ScoresContent;
import com.weltenex.dashboard_swipe.views.CompetitionPointsBarView;

@SuppressLint("ValidFragment")
public class CompetitionPointsFragment extends ClickableDashFragment {
	/**
	 * Configuration key. When true, the bar still fills toward the next medal, but the caption
	 * only reports the points earned.
	 */
	public static final String DO_NOT_MENTION_MEDALS ="CompetitionPointsFragment.DO_NOT_MENTION_MEDALS";
	
	private CompetitionPointsBarView	barView;
	private TextView					teamText;
	private TextView					pointsSpotText;
	private TextView					pointsSpotUntilNextPlace;

	MFActivity							rootActivity;

	public CompetitionPointsFragment() {
		super();
	}

	public CompetitionPointsFragment(WelteNexApplication app) {
		super(app);
	}

	private void findViews(View view) {
		barView = (CompetitionPointsBarView) view.findViewById(R.id.bar_view);
		teamText = (TextView) view.findViewById(R.id.competition_point_teamtext);
		pointsSpotText = (TextView) view.findViewById(R.id.points_spot_text);
		pointsSpotUntilNextPlace = (TextView) view.findViewById(R.id.points_spot_until_next_place);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			if (app == null) {
				app = (WelteNexApplication) getActivity().getApplication();
			}
		} catch (Exception e) {}
		ViewGroup outerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_dash_points, container, false);
		this.outerLayout = outerLayout;
		this.rootActivity = (MFActivity) getActivity();

		setTouchableView(outerLayout);

		findViews(outerLayout);

		setPoints();

		return outerLayout;
	}

	private void setPoints() {
		// The team label is always hidden here; only the user's own points are shown.
		teamText.setVisibility(View.GONE);

		pointsSpotText.setText(R.string.mine_point);

		app.content.competition.scores.getPoints(rootActivity, new ScoresContent.GetPointsCallback() {
			@Override
			public void retrievedPoints(final ScoresContent.Points points) {
				try {
					// Captured as final so the nested medals callback can compare against it.
					final int usersPoints = points.userTotal;
					
					app.content.competition.scores.getMedals(rootActivity, new ScoresContent.GetMedalsCallback() {
						@Override
						public void retrievedMedals(ScoresContent.MedalsInfo medalsInfo) {
							try{
								ScoresContent.MedalsInfo.Medal untilNextMedal = null;
								// Picks the first medal, in list order, worth more points than the
								// user has; e.g. 120 points against medals of 50, 100 and 200
								// picks 200.
								for (ScoresContent.MedalsInfo.Medal medal : medalsInfo.medals) {
									if (medal.points > usersPoints) {
										untilNextMedal = medal;
										break;
									}
								}

								if(ApplicationConfiguration.getBoolean(DO_NOT_MENTION_MEDALS, false)){
									// With no higher medal, the target equals the user's points,
									// so the bar reads as full.
									barView.setValue(usersPoints, untilNextMedal != null ? untilNextMedal.points : usersPoints);
									pointsSpotUntilNextPlace.setText(getString(R.string.du_har_optjent_xxx_point_for_udf_rte_aktiviteter_udf_r_flere_og_optjen_ekstra_point_, usersPoints));
								}else if (untilNextMedal != null) {
									barView.setValue(usersPoints, untilNextMedal.points);
									// Continuing the example, the caption gets 200 - 120 = 80 and
									// the medal's text.
									pointsSpotUntilNextPlace.setText(getString(R.string.du_er_s_point_fra_at_opn_s_medaljen_, (untilNextMedal.points - usersPoints), untilNextMedal.text));
								}else{
									barView.setValue(usersPoints, usersPoints);
									pointsSpotUntilNextPlace.setText(R.string.du_har_opn_et_den_h_jeste_medalje_flot_klaret_);
								}
							}catch(Exception e){
								Log.e("", "", e);
							}
						}
					});
				} catch (Exception e) {
					Log.e("", "", e);
				}
			}
		});

	}

	@Override
	public void clickAction() {
		rootActivity.startActivityInNewTask(MFMenuItems.COMPETITION_LEGACY_POINTS);
	}
}
