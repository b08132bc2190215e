/*
 * Shows one dashboard tile with the user's average sleep wellbeing score. onCreateView inflates
 * the tile layout, looks up its circle, arc and text views, and asks the wellbeing content for the
 * latest values. The callback averages the values that belong to the profile's sleep wellbeing
 * entries. It writes the average into the circle and scales it onto the arc. A click opens the
 * wellbeing screen in sleep reporting mode.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.dindag.WellbeingContent;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.weltenex.modules.dindag.WellbeingActivity;

import java.util.Map;

public class SleepWellbeingFragment extends ClickableDashFragment {
	static int fieldsNum = -1; 
	static int maxFields = -1;
	static int kcals = -1;
	
	CircleTextView savingsMoneyCircleView;
	TextView smokestopHealthHeadline;
	TextView smokestopHealthText;
	
	ArcImageView savingsMoneyCirclePercentView;
	
	RelativeLayout healthTimeCounterContainer;
	
	
	boolean showAlternativeLayout = false;


	final int subText = R.string.fields;
	final int introTopText = R.string.du_kan_spise;
	public boolean hideCircleText3 = true;

	private DecimalFormatter oneDecimal = new DecimalFormatter("#.#");


	public SleepWellbeingFragment(WelteNexApplication app) {
		super(app);
	}
	
	/**
	 * Calls no superclass constructor that takes the application, so app is only filled in later
	 * by onCreateView.
	 */
	public SleepWellbeingFragment(WelteNexApplication app, boolean useAlternativeLayout) {
		showAlternativeLayout = useAlternativeLayout;
	}
	
	public SleepWellbeingFragment() {

	}

	MFActivity rootActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			// The constructors without an application leave app null, so it is recovered here from
			// the hosting activity. Any exception while doing so is ignored.
			if (app == null) {
				app = (WelteNexApplication) getActivity().getApplication();
			}
		} catch (Exception ex) {

		}

		outerLayout = (ViewGroup) inflater.inflate(R.layout.dashbottom_smokestop_completed2, container, false);
		
		healthTimeCounterContainer= (RelativeLayout) outerLayout.findViewById(R.id.health_time_counter_container);
		savingsMoneyCircleView = (CircleTextView) outerLayout.findViewById(R.id.savings_money_circle_view);
		savingsMoneyCirclePercentView = (ArcImageView) outerLayout.findViewById(R.id.savings_money_circle_percent_view);
		smokestopHealthText = (TextView) outerLayout.findViewById(R.id.smokestop_health_text);
		smokestopHealthHeadline = (TextView) outerLayout
				.findViewById(R.id.smokestop_health_headline);
		// Stored for clickAction, which therefore depends on this method having run first.
		rootActivity = (MFActivity) getActivity();
		super.setTouchableView(outerLayout);

		getFieldsNumAndMaxFields();
		return outerLayout;
	}


	private void getFieldsNumAndMaxFields() {
		final LoginProfile profile = app.profileManager.getCurrentLoginProfile();
		if (profile != null) {
			final LoginProfile.WellbeingDetails[] details = profile.getSleepWellbeingDetails();
			profile.getSleepWellbeingFeedbackDetails();
			
			app.content.din_dag.wellbeing.getLatestWellbeingValues(app, new WellbeingContent.GetLatestWellbeingValuesCallback() {
				
				@Override
				public void latestWellbeingValuesRetrieved(Map<Integer, Integer> values) {
					// If either input is missing, the circle shows a dash with no caption, and the
					// headline, text and arc stay as they were.
					if (details == null || values == null) {
						savingsMoneyCircleView.setDisplayedData("-", "");
					}
					else {
						try {
							
							// Only entries whose valueId has a value are counted. For example,
							// entries with values 4 and 3 and a third with no value give 7 / 2 =
							// 3.5.
							double measurementCount = 0;
							double value = 0;
							for (int i = 0; i < details.length; i++) {
								if (values.containsKey(details[i].valueId)) {
									value += (double) values.get(details[i].valueId);
									measurementCount++;
								}
							}
							// If no entry has a value, this is 0.0 / 0.0, which yields NaN rather
							// than an exception.
							value = value / measurementCount;								

							String duration = oneDecimal.format(value);
							// A NaN average is shown as a dash instead of as the NaN text.
							if (duration.equals("Nan") || duration.equals("NaN")) {
								duration = "-";
							}

							savingsMoneyCircleView.setDisplayedData(duration, app.getString(R.string.average_short));
							smokestopHealthHeadline.setText(R.string.sleep_dash_title);
							
							smokestopHealthText.setText(R.string.evaluate_your_sleep);
							
							// The arc fills in proportion to the average divided by 5, so 3.5
							// gives 0.7. The comma is turned into a dot so that Float.parseFloat
							// accepts comma-formatted text. For a dash, the parse throws and the
							// catch swallows it, so the arc keeps its old value while the circle
							// and texts are already updated.
							savingsMoneyCirclePercentView.setPercent(Float.parseFloat(duration.replace(",", "."))/5f);

						}
						catch (Exception e) {
						}
					}
				}
			});

		}

	}



	@Override
	public void clickAction() {
		// Opens the wellbeing screen with the SLEEP_REPORTING extra set to true, using the
		// activity stored in onCreateView.
		rootActivity.startActivity(new Intent(app, WellbeingActivity.class).putExtra("SLEEP_REPORTING", true));
	}

}
