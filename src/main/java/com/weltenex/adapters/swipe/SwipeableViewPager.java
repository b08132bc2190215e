/*
 * Watches raw touch events to turn a short, nearly still touch into a click and a held, nearly
 * still touch into a long click. Events are still passed on to the pager so swiping keeps working.
 * Down records the start point and time, move tracks the largest squared distance from that point,
 * and up decides the click and resets the state.
 */
package com.weltenex.adapters.swipe;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * ViewPager that detects clicks and long clicks on itself while still letting the pager handle swipes.
 */
class SwipeableViewPager extends ViewPager {

    private static final int LONG_PRESS_DELAY_MILLIS = ViewConfiguration.getLongPressTimeout();
    /**
     * Thresholds are compared against squared distances, so 500 allows about 22 px of travel for a
     * click and 1000 about 32 px for a long press.
     */
    private static final double MAX_DISTANCE_SQUARED_IN_PRESS = 500;
    private static final double MAX_DISTANCE_SQUARED_IN_LONG_PRESS = 1000;
	private boolean pointerDown = false;
	private float downX, downY;
	private long downTime;
	private boolean maybeDoingLongPress = false;
	private double maxDistanceSquaredSinceDown;

    public SwipeableViewPager(Context context) {
		super(context);
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        
        switch (action) {        
        case MotionEvent.ACTION_DOWN:
            downX = event.getX();
            downY = event.getY();
            downTime = SystemClock.uptimeMillis();
            maxDistanceSquaredSinceDown = 0;
            maybeDoingLongPress = true;
            pointerDown = true;
            break;
        case MotionEvent.ACTION_MOVE:
            if ( this.pointerDown ) {
	            // See if the distance since down is > to the current maximum
	            double distSquared = Math.pow( event.getX() - downX, 2 ) + Math.pow( event.getY() - downY, 2 );
	            if ( distSquared > maxDistanceSquaredSinceDown ) {
	            	maxDistanceSquaredSinceDown = distSquared;
	            }
	            
	            // Start the long press event, if not moving far enough
	            if ( maybeDoingLongPress && SystemClock.uptimeMillis() - downTime >= LONG_PRESS_DELAY_MILLIS) {
	            	// The long press is tested only when a move event arrives after the timeout,
	            	// and clearing the flag here lets it fire at most once per gesture.
	            	maybeDoingLongPress = false;
	            	if ( maxDistanceSquaredSinceDown <= MAX_DISTANCE_SQUARED_IN_LONG_PRESS ) {
	            		this.performLongClick();
	            		// After a long click the parent is told not to intercept, and the event is
	            		// consumed here without reaching the pager.
	            		requestDisallowInterceptTouchEvent( true );
	            		return true;
	            	}
	            }
            }
            break;
        case MotionEvent.ACTION_UP:
            	// A release after moving 20 px gives 400, within 500, and clicks, while 25 px
            	// gives 625 and is ignored; a long press that already fired has taken at least the
            	// timeout, so it never also clicks.
            	long upTime = SystemClock.uptimeMillis() - downTime;
            	// Perform a click, if released quickly and not moved far enough
    	        if ( upTime < LONG_PRESS_DELAY_MILLIS && maxDistanceSquaredSinceDown <= MAX_DISTANCE_SQUARED_IN_PRESS) {
    	        	this.performClick();
    	        }
            	pointerDown = false;
            	maybeDoingLongPress = false;
            	maxDistanceSquaredSinceDown = 0;
            break;
        }

        return super.onTouchEvent(event);
    }
    
}
