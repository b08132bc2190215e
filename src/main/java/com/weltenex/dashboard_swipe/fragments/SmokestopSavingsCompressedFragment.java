/*
 * Shows the money saved in the circle with the arc hidden, plus a caption with the cigarette
 * count, on the larger-circle layout. A tap opens NonSmokerActivity through the activity captured
 * in onCreateView.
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
import com.weltenex.modules.rygestop.NonSmokerActivity;
import com.weltenex.modules.rygestop.RygestopContent;

public class SmokestopSavingsCompressedFragment extends SmokestopFragment {

    public SmokestopSavingsCompressedFragment() {}

    public SmokestopSavingsCompressedFragment(WelteNexApplication app, RygestopContent.SmokingStatus status) {
        super(app, status);
    }

    private ArcImageView arcImageView;
	private CircleTextView circleView;
	private TextView circletextText1, circletextText2;

	private void findViews(View rootView) {
		circleView = (CircleTextView) rootView.findViewById(R.id.circle_view);
		arcImageView = (ArcImageView) rootView.findViewById(R.id.circle_percent_view);
		circletextText1 = (TextView) rootView.findViewById(R.id.circletext_text_1);
		circletextText2 = (TextView) rootView.findViewById(R.id.circletext_text_2);
	}

	MFActivity rootActivity;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try
		{
			// Recovers app from the hosting activity when the fragment was built with the empty
			// constructor. Any exception, such as getActivity() returning null, is swallowed and
			// leaves app unchanged.
			if(app == null)
				app = ((WelteNexApplication)getActivity().getApplication());
		}
		catch (Exception e)
		{}
		
		outerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_dash_larger_circle, container, false);
		findViews(outerLayout);
		setTouchableView(outerLayout);

		rootActivity = (MFActivity) getActivity();
		
		// Without a status, the texts from the layout itself stay in place.
		if(status != null)
		{
			// The saved amount is joined as a plain string, so no rounding or grouping is applied
			// here.
			circleView.setDisplayedData(status.savingsMoney+"", getActivity().getString(R.string.kroner));
			arcImageView.setVisibility(View.INVISIBLE);
			circletextText1.setText(R.string.du_har_sparet);
			// The cast drops any fractional part of the count before it becomes the format
			// argument.
			circletextText2.setText (getString(R.string.ca_s_cigaretter, (int)status.savingsCigarettes));
		}
		
		return outerLayout;
	}

	private void setupData() {

	}

	@Override
	public void clickAction() {
		Intent paaVejIntent = new Intent(rootActivity, NonSmokerActivity.class);
		rootActivity.startActivity(paaVejIntent);
	}

}
