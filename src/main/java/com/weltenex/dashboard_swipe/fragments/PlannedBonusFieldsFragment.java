/*
 * Dashboard page that inflates the shared circle-with-text layout, sets the first text line to
 * today's activity caption and registers the whole layout as the touch area of the base class. The
 * views are looked up once per onCreateView, right after inflation, so the text fields can only be
 * used from then on. setTodaysActivity and clickAction have empty bodies, so nothing further is
 * loaded or done on a tap.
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
import com.weltenex.dashboard_swipe.views.CircleTextView;

/**
 * The lint check is suppressed because the class keeps a constructor that takes an argument next
 * to the no-argument one.
 */
@SuppressLint("ValidFragment")
public class PlannedBonusFieldsFragment extends ClickableDashFragment {

	private CircleTextView circleView;
	private TextView circletextText1;
	private TextView circletextText2;
	private TextView circletextText3;


	public PlannedBonusFieldsFragment(WelteNexApplication app) {
		super(app);
	}
	
	public PlannedBonusFieldsFragment() {
		//App is null - hopefully it gets repaired later on (for example: after rotate) by onCreateView
		try {
			if (app == null) {
				app = (WelteNexApplication) getActivity().getApplication();
			}
		} catch (Exception ex) {
			
		}		
	}

	MFActivity rootActivity;
	/**
	 * Resolves the four views by id inside the inflated layout; must run after inflation and
	 * before any text is set on them.
	 */
	private void findViews(View rootView) {
		circleView = (CircleTextView) rootView.findViewById(R.id.circle_view);
		circletextText1 = (TextView) rootView.findViewById(R.id.circletext_text_1);
		circletextText2 = (TextView) rootView.findViewById(R.id.circletext_text_2);
		circletextText3 = (TextView) rootView.findViewById(R.id.circletext_text_3);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			// Second chance to obtain the application object now that the fragment is attached; a
			// failure is ignored as in the constructor.
			if (app == null) {
				app = (WelteNexApplication) getActivity().getApplication();
			}
		} catch (Exception ex) {

		}

		outerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_dash_circle_text, container, false);
		rootActivity = (MFActivity) getActivity();
		// Hands the inflated layout to the base class as its touch area.
		super.setTouchableView(outerLayout);
		findViews(outerLayout);

		circletextText1.setText(R.string.aktivitet_i_dag);

		setTodaysActivity();
		return outerLayout;
	}


	private void setTodaysActivity()
	{

	}



	@Override
	public void clickAction() {

	}
}
