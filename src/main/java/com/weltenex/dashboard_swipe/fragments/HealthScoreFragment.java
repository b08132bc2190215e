/*
 * Dashboard card that shows the user's latest health-score test result as a percentage.
 * onCreateView picks one of two layouts depending on whether the body-age test is configured,
 * binds the views, hides the third text line and then requests the latest result. The quiz
 * callback fills the arc, the second text line and the circle, or shows dashes when no result
 * exists. Tapping the card starts the health-test menu item in a new task.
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
import com.weltenex.analytics.Log;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.tests.QuizContent;
import com.weltenex.dashboard_swipe.views.ArcImageView;
import com.weltenex.dashboard_swipe.views.CircleTextView;
import com.weltenex.resources.ConfigurationManager;

import org.json.JSONObject;

public class HealthScoreFragment extends ClickableDashFragment{
	
	final int subText = R.string.fields;
	final int introTopText = R.string.du_kan_spise;
	
	static int fieldsNum = -1;
	static int kcals = -1;
	static int maxFields = -1;
	private CircleTextView circleView;
	
	private TextView circletextText1, circletextText2, circletextText3;
	private ArcImageView arcView;
		
	MFActivity rootActivity;
	
	private void findViews(View rootView){
		circleView = (CircleTextView) rootView.findViewById(R.id.circle_view);
		arcView = (ArcImageView) rootView.findViewById(R.id.circle_percent_view);
		circletextText1 = (TextView) rootView.findViewById(R.id.circletext_text_1);
		circletextText2 = (TextView) rootView.findViewById(R.id.circletext_text_2);
		circletextText3 = (TextView) rootView.findViewById(R.id.circletext_text_3);
		
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try{
			if(app == null) app = (WelteNexApplication) getActivity().getApplication();
		} catch (Exception e){}

		// choose smaller or larger layout dependending on whether BodyAge is shown
		if (!ConfigurationManager.hideBodyage // maybe hidden in resources
				&&
				ApplicationConfiguration.getMenuItemFromNameRes(R.string.menu_tests_bodyage, app) != null
			) {
			outerLayout = (ViewGroup)
					inflater.inflate(R.layout.fragment_dash_circle_text, container, false);
		}
		else {
			outerLayout = (ViewGroup)
	                inflater.inflate(R.layout.fragment_dash_larger_circle, container, false);
		}
		rootActivity = (MFActivity) getActivity();

		setTouchableView(outerLayout);
		findViews(outerLayout);
		
		circletextText1.setText(R.string.sundhedsscore);
		// findViewById returns null when a layout lacks that id, so this check lets the code work
		// with either layout.
		if (circletextText3 != null) circletextText3.setVisibility(View.GONE);
		
		getFieldsNumAndMaxFields();
		return outerLayout;
	}
	
	public HealthScoreFragment(WelteNexApplication app){
		super(app);
	}
	
	public HealthScoreFragment(){
	}
	
	private void getFieldsNumAndMaxFields(){
		//Retrieve the latest health score result
		try {
		// Everything below runs in callbacks, so the views bound in onCreateView must already be
		// set when the result arrives.
		app.content.tests.quiz.getLatestSundhedsscoreResult(app, new QuizContent.GetQuizResultCallback() {

			@Override
			public void quizResultRetrieved(JSONObject answersObject,
					long timestampFinished) {
				
				// A missing key yields 0, and the score is truncated rather than rounded; e.g.
				// 87.6 becomes 87, the arc gets 0.87 and the text shows "87 %". Unlike the
				// weekly-activity card, the arc value is not capped at 1.
				int percent = (int)answersObject.optDouble("last_score_percent",0);
				
				arcView.setPercent(percent/100f);
				circletextText2.setText(percent + " %");
				circleView.setDisplayedData(percent + "", app.getString(R.string.procent));
				
			}
			
			@Override
			public void noQuizResultsFound(){
				// With no result, the arc is emptied and both text spots show a dash.
				arcView.setPercent(0);
				circletextText2.setText("-");
				circleView.setDisplayedData("-", app.getString(R.string.procent));
			}
		});
		} catch (Exception e){
			Log.e("", "", e);
		}
	}


	@Override
	public void clickAction() {
		// Opens the health-test menu item through the host activity's own helper.
		rootActivity.startActivityInNewTask(MFMenuItems.TESTS_SUNDHEDSTEST);
	}
}
