/*
 * Dashboard fragment that shows today's exercise bonus blocks in a circle, with a fill bar and a
 * derived calorie estimate; tapping opens the DINDAG_MOTION menu entry in a new task. The
 * application object is resolved lazily, because a constructor may run before an activity exists.
 * View creation inflates the circle layout and can switch to a single-headline variant. The views
 * are then filled from an asynchronous bonus-blocks callback.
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

public class TodaysBonusFieldsFragment extends ClickableDashFragment {
	
	private CircleTextView circleView;
	private ArcImageView percentageBar;
	
	private TextView circletextText1;
	private TextView circletextText2;
	private TextView circletextText3;

	private TextView innerHeadline;
	
	public TodaysBonusFieldsFragment() {
		super();
		// Before the fragment is attached, getActivity() returns null, so the cast throws and is
		// swallowed. This leaves app to be resolved again in onCreateView.
		try {
			if (app == null)
				app = (WelteNexApplication)getActivity().getApplication();
		} catch (Exception e) {
			// in case we're starting up.
		}
	}
	
	public TodaysBonusFieldsFragment(WelteNexApplication app) {
		super(app);
	}
	
	/**
	 * When true, the three text lines are hidden and only the inner headline shows.
	 */
	boolean showAlternativeLayout = false;
	
	public TodaysBonusFieldsFragment(WelteNexApplication app, boolean showAlternativeLayout) {
		// The app argument is not stored here. app is resolved from the activity in onCreateView
		// while it is still null.
		super();
		this.showAlternativeLayout = showAlternativeLayout;
	}

	
	private void findViews(View rootView) {
		innerHeadline = (TextView) rootView.findViewById(R.id.inner_headline);
		
		circleView = (CircleTextView) rootView.findViewById(R.id.circle_view);
		circletextText1 = (TextView) rootView.findViewById(R.id.circletext_text_1);
		circletextText2 = (TextView) rootView.findViewById(R.id.circletext_text_2);
		circletextText3 = (TextView) rootView.findViewById(R.id.circletext_text_3);
		
		percentageBar = (ArcImageView) rootView.findViewById(R.id.circle_percent_view);
	}
	
	MFActivity rootActivity;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		try {
			// By now the fragment is attached, so this fills app when a constructor left it null.
			if (app == null)
				app = (WelteNexApplication)getActivity().getApplication();
		} catch (Exception e) {
			// in case we're starting up.
		}

		outerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_dash_circle_text, container, false);
		rootActivity = (MFActivity)getActivity();
		
		setTouchableView(outerLayout);
		findViews(outerLayout);
		
		if (showAlternativeLayout) {
			circletextText1.setVisibility(View.GONE);
			circletextText2.setVisibility(View.GONE);
			circletextText3.setVisibility(View.GONE);
			innerHeadline.setVisibility(View.VISIBLE);
			innerHeadline.setText(R.string.aktivitet_i_dag);
		}
		
		
		// Set even in the alternative layout, where this view is already hidden.
		circletextText1.setText(R.string.aktivitet_i_dag);
		setTodaysActivity();
		
		return outerLayout;
	}
	
	
	/**
	 * --------------------------------------
	 * Setting the data
	 * --------------------------------------
	 */
	
	private DecimalFormatter oneDecimal = new DecimalFormatter("#.#");
	
	private void setTodaysActivity() {
		
		((MFActivity)rootActivity).app.content.din_dag.exercise.getBonusBlocksForDay(getActivity(), DateTools.midnightTodayCopenhagen().getMillis(), new ExerciseContent.GetBonusBlocksForDayCallback() {
			@Override
			public void bonusBlocksForDayRetrieved(double bonusBlocks) {
				circleView.setDisplayedData(oneDecimal.format(bonusBlocks), app.getString(R.string.bonus));
				// height of the percent bar is relative to a bonus level of 5.
				float barHeight = (float) ((bonusBlocks) / 5.0);
				// Example: 2.5 blocks give 0.5, half the bar. 7 blocks give 1.4, which is capped
				// to a full bar. Only the upper bound is capped.
				percentageBar.setPercent(barHeight > 1 ? 1 : barHeight);
				circletextText2.setText(oneDecimal.format(bonusBlocks) + " " + app.getString(R.string.bonus));
				// Blocks are divided by 4.184 and scaled by 250. For example, 2 blocks give 119.5,
				// which is truncated to 119 before NumberTools rounding.
				double calsBurned = bonusBlocks / 4.184 * 250.0;
				int calsBurnedRounded = NumberTools.round((int)calsBurned, 1);
				circletextText3.setText(app.getString(R.string._s_kcal_, calsBurnedRounded));
			}
		});
	}


	@Override
	public void clickAction() {
		// Opens the exercise menu entry through the activity captured in onCreateView, so this
		// needs the view to have been created first.
		rootActivity.startActivityInNewTask(MFMenuItems.DINDAG_MOTION);
	}
	
}
