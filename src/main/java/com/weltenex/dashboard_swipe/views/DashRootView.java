package com.weltenex.dashboard_swipe.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.weltenex.analytics.Log;
import com.weltenex.vertical_viewpager.VerticalViewPager;

/**
 * Root layer that forwards the touches it intercepts to its children.
 */
public class DashRootView extends RelativeLayout implements View.OnTouchListener, TouchDispatcher
{

	public DashRootView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public DashRootView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public DashRootView(Context context)
	{
		super(context);
		init();
	}

	private void init()
	{		
		setOnTouchListener(this);
	}

	public void setViewPager(VerticalViewPager viewPager)
	{
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		
		//Forward the touch
		dispatchTouches(ev);
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		return true;
	}

	/**
	 * Method that is responsible for forwarding the motion events to the children of this root view
	 * 
	 * @param ev
	 *            motion event to be forwarded to children of this view
	 */
	@Override
	public void dispatchTouches(MotionEvent ev)
	{
		for (int i = 0; i < getChildCount(); i++)
		{
			Log.i("TOUCH_MYSTERY", "touch of child");
			
 			getChildAt(i).dispatchTouchEvent(ev);
 		}
	}
}
