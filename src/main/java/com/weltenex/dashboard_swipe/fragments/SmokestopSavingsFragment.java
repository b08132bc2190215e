/*
 * Fills the savings layout. The arc is always drawn full. With a status, the circle shows the day
 * count, caption two the money saved and caption four the cigarette count, while captions one and
 * three keep the texts from the layout. A tap opens RygestopMainActivity through the activity
 * captured in onCreateView.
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
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.weltenex.modules.rygestop.RygestopContent;
import com.weltenex.modules.rygestop.RygestopMainActivity;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class SmokestopSavingsFragment extends SmokestopFragment {

    public SmokestopSavingsFragment() {}

    public SmokestopSavingsFragment(WelteNexApplication app, RygestopContent.SmokingStatus status) {
        super(app, status);
    }

    private ArcImageView arcImageView;
	private CircleTextView circleView;
	private TextView circletextText1, circletextText2, circletextText3, circletextText4;

	private void findViews(View rootView) {
		circleView = (CircleTextView) rootView.findViewById(R.id.circle_view);
		arcImageView = (ArcImageView) rootView.findViewById(R.id.circle_percent_view);
		circletextText1 = (TextView) rootView.findViewById(R.id.circletext_text_1);
		circletextText2 = (TextView) rootView.findViewById(R.id.circletext_text_2);
		circletextText3 = (TextView) rootView.findViewById(R.id.circletext_text_3);
		circletextText4 = (TextView) rootView.findViewById(R.id.circletext_text_4);
	}

	MFActivity rootActivity;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		outerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_dash_savings, container, false);
		findViews(outerLayout);
		setTouchableView(outerLayout);

		rootActivity = (MFActivity) getActivity();
		
		// savingsMoney is passed to the ca_s_kr format unchanged, so the format specifier in that
		// string must fit its type.
		if (status != null)
			circletextText2.setText(getString(R.string.ca_s_kr, status.savingsMoney));
		arcImageView.setPercent(1); // full circle

		
		if (status != null) {
			// Whole days between the target day and now in the device's default zone, with partial
			// days cut off: a target 10 days and 5 hours ago gives 10. abs makes a target still in
			// the future count up the same way.
			int ris = Math.abs(Days.daysBetween(new DateTime(status.timestampDay), new DateTime(System.currentTimeMillis())).getDays());
			circleView.setDisplayedData(ris+"", getActivity().getString(R.string.dage_r_gfri));
			circletextText4.setText(getString(R.string.ca_s_cigaretter, (int)status.savingsCigarettes));
		}
		
		return outerLayout;
	}


	@Override
	public void clickAction() {
		// Depends on onCreateView having set rootActivity before the first tap.
		Intent paaVejIntent = new Intent(rootActivity, RygestopMainActivity.class);
		rootActivity.startActivity(paaVejIntent);
	}

}
