/*
 * Dashboard fragment that shows how many cigarettes were smoked today, as a number with a singular
 * or plural label in a circle and as a count line below. Data arrives asynchronously through a
 * wellbeing callback once the views exist. Tapping opens the PaaVej screen from the activity
 * captured during view creation.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.dindag.WellbeingContent;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.weltenex.modules.rygestop.PaaVejActivity;
import com.weltenex.modules.rygestop.RygestopContent;

@SuppressLint("ValidFragment")
public class SmokestopTodaysCigsFragment extends SmokestopFragment {
	
	private CircleTextView circleView;
	private ArcImageView arcImageView;
	
	private TextView circletextText1;
	private TextView circletextText2;
	
	
	@SuppressLint("ValidFragment")
	public SmokestopTodaysCigsFragment(WelteNexApplication app, RygestopContent.SmokingStatus status) {
		super(app, status);
	}
	
	/**
	 * Sets nothing itself. If status stays null, onCreateView shows only the placeholder text.
	 */
	@SuppressLint("ValidFragment")
	public SmokestopTodaysCigsFragment() {
	}
	
	
	private void findViews(View rootView) {
		circleView = (CircleTextView) rootView.findViewById(R.id.circle_view);
		arcImageView = (ArcImageView) rootView.findViewById(R.id.circle_percent_view);
		
		circletextText1 = (TextView) rootView.findViewById(R.id.circletext_text_1);
		circletextText2 = (TextView) rootView.findViewById(R.id.circletext_text_2);
	}
	
	MFActivity rootActivity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		outerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_dash_larger_circle, container, false);
		findViews(outerLayout);
		setTouchableView(outerLayout);
		
		rootActivity = (MFActivity)getActivity();
		
		circletextText1.setText(R.string.cigaretter_r_get_i_dag);
		// Placeholder until the callback delivers today's count.
		circletextText2.setText("-");
		
		// Data loading is skipped without a status, so the circle and arc keep their layout
		// defaults.
		if (status != null) this.setupData();
		
		return outerLayout;
	}
	
	
	private void setupData () {
		
		// Type id 11 selects the value queried. The callback writes straight into the views found
		// in findViews, so this must only run after onCreateView has assigned them.
		app.content.din_dag.wellbeing.getTodaysWellbeingValues(app, 11, new WellbeingContent.GetLatestWellbeingValueCallback() {
			@Override
			public void latestWellbeingValueRetrieved(int wellbeingTypeId, int smokedCigs, long timestampDay) {
				if (smokedCigs == 0) {
					circleView.setDisplayedData("0", app.getString(R.string.cigaretter));
					// Zero cigarettes fills the arc completely, and any positive count passes 999
					// instead. A negative count leaves the circle and arc untouched, while the
					// text line below is still written.
					arcImageView.setPercent(1);
				} else if (smokedCigs > 0){
					switch (smokedCigs) {
						case 1:
							circleView.setDisplayedData(smokedCigs + "", app.getString(R.string.cigaret));
							break;
						default:
							circleView.setDisplayedData(smokedCigs + "", app.getString(R.string.cigaretter));
							break;
					}
					arcImageView.setPercent(999);
				}
				circletextText2.setText(smokedCigs + " " + app.getString(R.string.stk));
			}
		});
		
	}
	
	
	
	@Override
	public void clickAction() {
		Intent paaVejIntent = new Intent(rootActivity, PaaVejActivity.class);
		rootActivity.startActivity(paaVejIntent);
	}
	
	
}
