/*
 * Base for dashboard tiles that treat a tap anywhere on their layout as a click. Subclasses
 * inflate a layout, store it in outerLayout, then pass it to setTouchableView. The listener tints
 * outerLayout while pressed and drops the tap if the finger drifts. On release it runs the
 * subclass's clickAction after a short delay, unless the vertical pager reports it was clicked.
 * The application reference comes from a constructor or, failing that, from onResume.
 */
package com.weltenex.dashboard_swipe.fragments;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.dashboard_swipe.SwipableDashboardActivity;
import com.weltenex.vertical_viewpager.VerticalViewPager;

public abstract class ClickableDashFragment extends Fragment {
	Handler handler			= new Handler();
	ViewGroup outerLayout;
	WelteNexApplication	app;
	
	
	public ClickableDashFragment(){
		try{
			// Before the fragment is attached, getActivity() returns null, so this usually throws.
			// The exception is swallowed and app stays null until onResume or a subclass's
			// onCreateView looks it up again.
			app = (WelteNexApplication) getActivity().getApplication();
		}catch(Exception e){}
	}
	
	public ClickableDashFragment(WelteNexApplication app) {
		this.app = app;
		setRetainInstance(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(app == null){
			app = (WelteNexApplication) getActivity().getApplication();
		}
	}
	
	/**
	 * Sets onTouchListener for the entire view. This allows for clicks everywhere on the layout.</br>
	 * Must be called for each new fragment
	 */
	public void setTouchableView(View layout) {
		layout.setOnTouchListener(new View.OnTouchListener() {
			boolean registeringTouch	= false;
			float eventX				= 0;
			float eventY				= 0;
			// Read once, when the listener is built; e.g. a pager height of 900 allows 30 pixels
			// of drift on either axis.
			float triggerDistance		= SwipableDashboardActivity.viewPagerHeight / 30;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					outerLayout.setBackgroundResource(R.drawable.dash_transp_grey_clicked);

					Log.i("", "subtitle: DOWN");
					registeringTouch = true;
					eventX = event.getX();
					eventY = event.getY();
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					Log.i("", "subtitle: MOVE");

					if (Math.abs(eventX - event.getX()) > triggerDistance || Math.abs(eventY - event.getY()) > triggerDistance) {
						// Rewriting the action lets the CANCEL check below restore the resting
						// background in the same pass. Clearing registeringTouch stops the later
						// UP from clicking.
						event.setAction(MotionEvent.ACTION_CANCEL);

						outerLayout.setBackgroundResource(R.drawable.dash_transp_grey_clicked);

						registeringTouch = false;
					}

				} else {
					Log.i("", "subtitle: SOMETHING");
				}

				if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					outerLayout.setBackgroundResource(R.drawable.dash_transp_grey);

					Log.i("", "subtitle: CANCEL");
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					outerLayout.setBackgroundResource(R.drawable.dash_transp_grey);

					if (registeringTouch == true) {
						// pagerClicked is read 100 ms after release, not at release time, and only
						// a false value lets the click through.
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

				// Consuming every event, DOWN included, keeps the MOVE and UP events of the
				// gesture coming to this listener.
				return true;
			}
		});
	}

	public abstract void clickAction();
}
