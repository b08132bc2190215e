package com.weltenex.dashboard_swipe.views;

import android.view.MotionEvent;

/**
 * Interface to ensure a class can intercept, and handle touch events itself
 */
public interface TouchDispatcher {
	public void dispatchTouches(MotionEvent event);
}
