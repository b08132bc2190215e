/*
 * Dashboard tile linking to the repetition activities. Tapping starts the motion menu item in a
 * new task, with a flag asking it to go straight to reps. It uses the shared tap handling unless a
 * configuration flag enables theme colouring. In that case its own listener replaces the shared
 * one; it tracks taps the same way but also switches the text colour and uses the theme colour as
 * the resting background.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.analytics.Log;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.dashboard_swipe.SwipableDashboardActivity;
import com.weltenex.vertical_viewpager.VerticalViewPager;
import com.selrolor.tools.AndroidTools;

public class CompetitionRepetitionActivitiesLinkFragment extends ClickableDashFragment {
	MFActivity				rootActivity;
	
	// When enabled, touches use the theme colour background and white text
	public static final String THEME_COLOR_THEMING="CompetitionRepetitionActivitiesLinkFragment.THEME_COLOR_THEMING";
	
	TextView text;
	
	public CompetitionRepetitionActivitiesLinkFragment(){
		super();
	}
	public CompetitionRepetitionActivitiesLinkFragment(WelteNexApplication app){
		super(app);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			if (app == null) {
				app = (WelteNexApplication) getActivity().getApplication();
			}
		} catch (Exception e) {}
		ViewGroup outerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_dash_rep_activities_link, container, false);
		this.outerLayout = outerLayout;
		rootActivity = (MFActivity) getActivity();

		// Looked up before the listener is chosen, because the themed listener recolours this
		// text.
		text = (TextView) outerLayout.findViewById(R.id.text);
		
		setTouchableView(outerLayout);
		
		if(ApplicationConfiguration.getBoolean(THEME_COLOR_THEMING, false)){
			// A view holds only one touch listener, so this call replaces the one installed by
			// setTouchableView just above.
			outerLayout.setOnTouchListener(specialOnTouchListener);
		}
		
		return outerLayout;
	}

	@Override
	public void clickAction() {
		rootActivity.startActivityInNewTask(MFMenuItems.DINDAG_MOTION, AndroidTools.createBundle("go_straight_to_reps", Boolean.TRUE));
	}
	
	/**
	 * Built when the fragment is constructed, so triggerDistance uses the pager height known at
	 * that moment.
	 */
	View.OnTouchListener specialOnTouchListener = new View.OnTouchListener() {
		boolean registeringTouch	= false;
		float eventX				= 0;
		float eventY				= 0;
		float triggerDistance		= SwipableDashboardActivity.viewPagerHeight / 30;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Pressed look: grey highlight with black text.
				outerLayout.setBackgroundResource(R.drawable.dash_transp_grey_clicked);
				text.setTextColor(Color.parseColor("#000000"));

				Log.i("", "subtitle: DOWN");
				registeringTouch = true;
				eventX = event.getX();
				eventY = event.getY();
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				Log.i("", "subtitle: MOVE");

				if (Math.abs(eventX - event.getX()) > triggerDistance || Math.abs(eventY - event.getY()) > triggerDistance) {
					// As in the shared listener, turning the event into CANCEL sends it through
					// the restore step below. Clearing registeringTouch stops the release from
					// clicking.
					event.setAction(MotionEvent.ACTION_CANCEL);

					outerLayout.setBackgroundResource(R.drawable.dash_transp_grey_clicked); 

					registeringTouch = false;
				}

			} else {
				Log.i("", "subtitle: SOMETHING");
			}

			if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				
				// The resting look is the theme colour with white text. It is applied only here
				// and on release, so before the first touch the tile shows its layout's own
				// styling.
				outerLayout.setBackgroundResource(R.color.theme_color);
				text.setTextColor(Color.parseColor("#FFFFFF"));

				Log.i("", "subtitle: CANCEL");
			}

			if (event.getAction() == MotionEvent.ACTION_UP) {
				text.setTextColor(Color.parseColor("#FFFFFF"));

				outerLayout.setBackgroundResource(R.color.theme_color);

				if (registeringTouch == true) {
					// Clicks 100 ms after release, provided the pager's pagerClicked is still
					// false at that moment.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!VerticalViewPager.getInstance().pagerClicked) {
								clickAction();
							}
						}
					}, 100);
				}
			}

			return true;
		}
	};
}
