/*
 * Dashboard tile that shows either an average sleep wellbeing score or the latest body age result
 * as text in a circle with a filled arc. The config flag USE_SLEEP_INSTEAD_OF_BODYAGE picks the
 * mode. onCreateView inflates the layout, binds the views, then starts one loader whose
 * asynchronous callback fills those views. clickAction reads the same flag, so a tap opens the
 * screen that matches what the tile shows.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.annotation.SuppressLint;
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
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.dindag.WellbeingContent;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.weltenex.modules.dindag.WellbeingActivity;
import com.weltenex.modules.tests.BodyageTest;

import java.util.Map;

import org.joda.time.DateTime;

@SuppressLint("ValidFragment")
public class BodyAgeFragment extends ClickableDashFragment {
	private CircleTextView	circleView;
	private ArcImageView	arcView;

	private TextView		circletextText1;
	private TextView		circletextText2;
	private TextView		circletextText3;

	MFActivity				rootActivity;

	static int				maxFields	= -1;
	static int				fieldsNum	= -1;
	static int				kcals		= -1;
	final int				subText		= R.string.fields;
	final int				introTopText= R.string.du_kan_spise;

	private DecimalFormatter	oneDecimal = new DecimalFormatter("#.#");

	public BodyAgeFragment() {
		super();
	}

	@SuppressLint("ValidFragment")
	public BodyAgeFragment(WelteNexApplication app) {
		super(app);
	}

	/**
	 * Must run before either loader is started, because the loader callbacks write straight into
	 * these view fields.
	 */
	private void findViews(View view) {
		circleView = (CircleTextView) view.findViewById(R.id.circle_view);

		arcView = (ArcImageView) view.findViewById(R.id.circle_percent_view);

		circletextText1 = (TextView) view.findViewById(R.id.circletext_text_1);

		circletextText2 = (TextView) view.findViewById(R.id.circletext_text_2);
		circletextText3 = (TextView) view.findViewById(R.id.circletext_text_3);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Takes app from the host activity when the constructor did not supply one; any exception
		// is ignored, so app keeps its previous value.
		try {
			if (app == null) {
				app = (WelteNexApplication) getActivity().getApplication();
			}
		} catch (Exception e) {}
		ViewGroup outerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_dash_circle_text, container, false);
		this.outerLayout = outerLayout;
		this.rootActivity = (MFActivity) getActivity();

		setTouchableView(outerLayout);

		findViews(outerLayout);

		circletextText1.setText(R.string.body_age);
		// Only two text lines are used by this tile.
		circletextText3.setVisibility(View.GONE);

		if(ApplicationConfiguration.getBoolean("USE_SLEEP_INSTEAD_OF_BODYAGE", false)){
			getSleepFields();
		}else{
			getFieldsNumAndMaxFields();
		}
		
		return outerLayout;
	}

	/**
	 * Averages the latest wellbeing values whose ids match the profile's sleep wellbeing details,
	 * ignoring ids with no value. For example, matched values 3 and 4 give 3.5, shown as "3.5",
	 * with the arc set to 3.5 / 5 = 0.7. Without a profile nothing is requested and the tile keeps
	 * its inflated state.
	 */
	private void getSleepFields(){
		LoginProfile profile = app.profileManager.getCurrentLoginProfile();
		if (profile != null) {
			final LoginProfile.WellbeingDetails[] details = profile.getSleepWellbeingDetails();
			app.content.din_dag.wellbeing.getLatestWellbeingValues(app, new WellbeingContent.GetLatestWellbeingValuesCallback() {

				@Override
				public void latestWellbeingValuesRetrieved(Map<Integer, Integer> values) {
					if(details == null || values == null){
						circleView.setDisplayedData("-", "");
						return;
					}
					try{
						double avgWellbeing = 0;
						int valuesNum = 0;
						for(int i = 0; i <details.length; i++){
							if(values.containsKey(details[i].valueId)){
								avgWellbeing += values.get(details[i].valueId);
								valuesNum++;
							}
						}
						// If no id matched, 0 / 0 yields NaN, and the formatted text is replaced
						// by "-".
						String wellbeing = oneDecimal.format(avgWellbeing / (double)valuesNum);
						if(wellbeing.equals("Nan") || wellbeing.equals("NaN")){
							wellbeing = "-";
						}
						circleView.setDisplayedData(wellbeing, app.getString(R.string.average_short));
						circletextText2.setText(wellbeing);
						// The formatted number may use a decimal comma, which parseFloat rejects.
						// A "-" text throws here and is swallowed, leaving the arc unchanged.
						arcView.setPercent(Float.parseFloat(wellbeing.replace(",", ".")) / 5);
					}catch(Exception e){}
				}
			});
		}
	}
	/**
	 * Loads the last body age result. bodyAgeRoundedUp equal to Integer.MAX_VALUE means there is
	 * no result, so dashes and an empty arc are shown.
	 */
	private void getFieldsNumAndMaxFields(){
		LoginProfile profile = app.profileManager.getCurrentLoginProfile();
		BodyageTest test = new BodyageTest(app, profile);
		test.getLastResult(new BodyageTest.GetLastBodyageResultCallback() {
			@Override
			public void lastBodyageResultRetrieved(String exactResultAsString, DateTime popupDoNotStartBodyage, int bodyAge, int bodyAgeRoundedUp) {
				if(bodyAgeRoundedUp == Integer.MAX_VALUE){
					circleView.setDisplayedData("-", "");
					circletextText2.setText("-");
					arcView.setPercent(0);
				}else{
					// The sign of bodyAge is flipped for display. For example, bodyAge -3 gives
					// "+3" with the _r_ldre label and an arc of 3, while bodyAge 2 gives "-2" with
					// the _r_yngre label and an arc of 1.
					int rounded = bodyAge * -1;
					if(rounded == 0){
						// With no difference, the circle shows bodyAgeRoundedUp itself instead of
						// a signed offset.
						circleView.setDisplayedData(new StringBuilder().append(bodyAgeRoundedUp).toString(), app.getString(R.string.bodyage_years_at_zero));
						arcView.setPercent(1);
					}else{
						if(rounded > 0){
							circleView.setDisplayedData("+"+rounded, app.getString(R.string._r_ldre));
							float percent = (float) bodyAgeRoundedUp / (float) (bodyAgeRoundedUp - rounded);
							arcView.setPercent(percent); // overridden by the next call
							arcView.setPercent(3);
						}else{ // under zero
							circleView.setDisplayedData("-"+Math.abs(rounded), app.getString(R.string._r_yngre));
							arcView.setPercent(((float)bodyAgeRoundedUp + (float)rounded) / (float)bodyAgeRoundedUp);
							arcView.setPercent(1);
						}
					}
					
					// The second line shows bodyAgeRoundedUp followed by the _r suffix in every
					// case that has a result.
					circletextText2.setText(new StringBuilder().append(bodyAgeRoundedUp).append(getString(R.string._r)).toString());
				}
			}

			// Gives the test callback this fragment's application instance.
			@Override
			public WelteNexApplication getAppInstance() {
				return app;
			}
		});
	}

	/**
	 * In sleep mode, opens WellbeingActivity in a new task with SLEEP_REPORTING set. Otherwise it
	 * asks the root activity to open the body age test menu item. rootActivity is only set in
	 * onCreateView.
	 */
	@Override
	public void clickAction() {
		if(ApplicationConfiguration.getBoolean("USE_SLEEP_INSTEAD_OF_BODYAGE", false)){
			rootActivity.startActivity(new Intent(app, WellbeingActivity.class).putExtra("SLEEP_REPORTING", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}else{
			rootActivity.startActivityInNewTask(MFMenuItems.TESTS_BODYAGE);
		}
	}
}
