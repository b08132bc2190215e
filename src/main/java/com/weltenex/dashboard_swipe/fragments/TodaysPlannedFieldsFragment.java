/*
 * Shows a dashboard card with how many of today's five target bonus blocks remain, as a number in
 * a circle and a filled arc. onCreateView inflates the layout, finds its views, then requests
 * today's bonus blocks asynchronously; the callback fills the circle, arc and labels. A click
 * opens the DINDAG_MOTION item through rootActivity, which only onCreateView sets.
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
import com.weltenex.content.dindag.ExerciseContent;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.selrolor.tools.DateTools;
import com.selrolor.tools.NumberTools;

public class TodaysPlannedFieldsFragment extends ClickableDashFragment {
	
	private CircleTextView circleView;
	private ArcImageView arcImageView;
	
	private TextView circletextText1;
	private TextView circletextText2;
	private TextView circletextText3;
	
	
	/**
	 * Before the fragment is attached, getActivity() returns null, so the lookup throws; the
	 * exception is swallowed and onCreateView tries again.
	 */
	public TodaysPlannedFieldsFragment() {
		super();
		try {
			if (app == null)
				app = (WelteNexApplication)getActivity().getApplication();
		} catch (Exception e) {
			// in case we're starting up.
		}
	}
	
	public TodaysPlannedFieldsFragment(WelteNexApplication app) {
		super(app);
	}

	
	private void findViews(View rootView) {
		circleView = (CircleTextView) rootView.findViewById(R.id.circle_view);
		arcImageView = (ArcImageView) rootView.findViewById(R.id.circle_percent_view);
		
		circletextText1 = (TextView) rootView.findViewById(R.id.circletext_text_1);
		circletextText2 = (TextView) rootView.findViewById(R.id.circletext_text_2);
		circletextText3 = (TextView) rootView.findViewById(R.id.circletext_text_3);
	}
	
	MFActivity rootActivity;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Retried here because the no-argument constructor may have run before the fragment had an
		// activity.
		try {
			if (app == null)
				app = (WelteNexApplication)getActivity().getApplication();
		} catch (Exception e) {
			// in case we're starting up.
		}

		outerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_dash_circle_text, container, false);
		rootActivity = (MFActivity)getActivity();
		
		setTouchableView(outerLayout);
		findViews(outerLayout);
		
		circletextText1.setText(R.string.anbefalet_i_dag);
		
		setTodaysActivity();
		
		return outerLayout;
	}
	
	
	/**
	 * --------------------------------------
	 * Setting the data
	 * --------------------------------------
	 */
	
	private DecimalFormatter oneDecimal = new DecimalFormatter("#.#");
	
	/**
	 * The views are filled only when the callback fires, so until then they keep their layout
	 * defaults.
	 */
	private void setTodaysActivity() {
		
		((MFActivity)rootActivity).app.content.din_dag.exercise.getBonusBlocksForDay(getActivity(), DateTools.midnightTodayCopenhagen().getMillis(), new ExerciseContent.GetBonusBlocksForDayCallback() {
			@Override
			public void bonusBlocksForDayRetrieved(double bonusBlocks) {
				
				double bonusTarget = 5f;
				
				// Clamped at zero: with 6.5 blocks done the circle shows 0 rather than -1.5, and
				// with 2.3 done it shows 2.7.
				double backToGoTarget = bonusTarget - bonusBlocks; 
				if (backToGoTarget < 0) backToGoTarget = 0;
				
				circleView.setDisplayedData(oneDecimal.format(backToGoTarget), getActivity().getString(R.string.tilbage));
				// height of the percent bar is relative to a bonus level of 5.
				float barHeight = (float) ((bonusBlocks) / bonusTarget);
				// Capped at 1 so a day past the target shows a full arc; 2.3 blocks give 0.46.
				arcImageView.setPercent(barHeight > 1 ? 1 : barHeight);
				circletextText2.setText("5 " + getActivity().getString(R.string.bonus));
				double calsBurnedTarget = backToGoTarget / 4.184 * 250.0;
				int calsBurnedTargetRounded = NumberTools.round((int)calsBurnedTarget, 1);
				circletextText3.setText(R.string._ca_30_min_);
				
			}
		});
		
		
	}


	@Override
	public void clickAction() {
		rootActivity.startActivityInNewTask(MFMenuItems.DINDAG_MOTION);
	}
	
	
}
