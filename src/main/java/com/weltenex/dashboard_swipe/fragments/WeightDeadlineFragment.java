/*
 * Shows a dashboard tile for the weight-loss deadline: the days remaining in the circle, the
 * deadline date below it, and an arc for the share of the timeframe that has passed. onCreateView
 * inflates the shared circle-text layout, binds its views through findViews, sets default texts
 * and then calls getDeadline. getDeadline reads the current login profile and replaces those
 * defaults only when a weight-loss start timestamp is set. A tap opens the settings activity with
 * a request to go to goals.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WeightDeadlineFragment extends ClickableDashFragment {
	
	
	
	private ArcImageView arcImageView;
	private CircleTextView circleView;


	private TextView circletextText1;
	private TextView circletextText2;
	private TextView circletextText3;


	

	
	static int kcals = -1;
	static int maxFields = -1;
	static int fieldsNum = -1;

	
	MFActivity rootActivity;

	final int subText = R.string.fields;
	final int introTopText = R.string.du_kan_spise;



	
	public WeightDeadlineFragment() {
		
	}
	public WeightDeadlineFragment(WelteNexApplication app ) {
		super(app);
		
	}
	private void findViews(View outerLayout2) {
		circleView = (CircleTextView) outerLayout2.findViewById(R.id.circle_view);
		arcImageView = (ArcImageView) outerLayout2.findViewById(R.id.circle_percent_view);

		circletextText1 = (TextView) outerLayout2.findViewById(R.id.circletext_text_1);
		circletextText2 = (TextView) outerLayout2.findViewById(R.id.circletext_text_2);
		circletextText3 = (TextView) outerLayout2.findViewById(R.id.circletext_text_3);

	}
	
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			// When the no-argument constructor was used, app is taken from the hosting activity;
			// any exception is swallowed and app stays as it was.
			if (app == null) {
				app = (WelteNexApplication) getActivity().getApplication();				
			}		
		} catch (Exception e) {}
		

		outerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_dash_circle_text, container, false);


		rootActivity = (MFActivity) getActivity();
		setTouchableView(outerLayout);
		findViews(outerLayout);
		
		// Placeholder texts stay visible unless getDeadline finds a profile with a start
		// timestamp.
		circletextText1.setText(R.string.deadline);
		circletextText2.setText("-");
		circletextText3.setText(R.string._dit_forl_b_);
		
		getDeadline();
		
		
		return outerLayout;
		
	}
	
	private void getDeadline()
	{
		// Resets the arc and circle first, so a missing profile or a zero timestamp shows "-" with
		// the weeks unit.
		arcImageView.setPercent(0.0f);
		circleView.setDisplayedData("-", getActivity().getString(R.string.uger));
		LoginProfile profile = app.profileManager.getCurrentLoginProfile();
		
		if (profile != null && profile.timestamp_modified_weight_lost != 0){
			//subtract now with timestamp hereof
			long temp = System.currentTimeMillis() - profile.timestamp_modified_weight_lost;
			double weeksDone = (double)temp/604800000 ;
			
			// remaining time until the deadline, in days
			int weeksLeft = (int)(((long)(1.0*profile.weightlossTimeframe*1000*60*60*24*7)-temp)/86400000.0);
			// Worked example: a timeframe of 10 weeks with 3 weeks elapsed gives (70 days minus 21
			// days) in ms / 86400000 = 49; once past the deadline the result is negative and is
			// clamped to 0.
			if(weeksLeft<0)
			{
				weeksLeft = 0;
			}
			// The singular unit is used only for exactly 1; 0 and every other count use the
			// plural.
			if(weeksLeft==1)
			{
				circleView.setDisplayedData(""+weeksLeft, getActivity().getString(R.string.dag));
			}
			else
			{
				circleView.setDisplayedData(""+weeksLeft, getActivity().getString(R.string.dage));
			}
			// The deadline is the start plus the timeframe in weeks converted to ms, formatted
			// with the device's default time zone and locale.
			long deadline = profile.timestamp_modified_weight_lost + (long) (1.0*profile.weightlossTimeframe*1000*60*60*24*7);
			SimpleDateFormat s = new SimpleDateFormat("dd.MM.yyyy");
			circletextText2.setText(s.format(new Date(deadline)));
			// Math.abs makes a negative timeframe display as a positive number of weeks.
			circletextText3.setText("("+Math.abs(profile.weightlossTimeframe)+getActivity().getString(R.string._uger_));
			// Fraction of the timeframe already elapsed, e.g. 3 of 10 weeks gives 0.3.
			double percentage = (1.0*weeksDone)/profile.weightlossTimeframe;
			if(percentage>1)
			{
				percentage = 3;
			}
			arcImageView.setPercent((float) percentage);
		}
		
	}

	
	

	
	
	
	/**
	 * Method performing the click action for this dashboard element. 
	 */
	@Override
	public void clickAction() {
		// Passes the boolean extra goToGoals=true to the activity class registered for the
		// settings menu item.
		rootActivity.startActivity(new Intent(rootActivity, MFMenuItems.SETTINGS.activityClass).putExtra("goToGoals", true));
	}

	
	
	
}
