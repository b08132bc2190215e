package com.weltenex.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.selrolor.ui.UITools;

/**
 * Simple alpha animation that animates from a alpha opaque value to another.
 * 
 * The view is made visible when the animation starts and set to GONE when it
 * ends fully transparent.
 * 
 */
public class AlphaAnimation extends Animation implements Animation.AnimationListener
{
	/** Animation view */
	private final View view;
	
	/** Start alpha value */
	private final float fromAlpha;
	
	/** End alpha value */
	private final float toAlpha;
	
	/** Value of toAlpha-fromAlpha */
	private final float deltaAlpha;
	
	/**
	 * Constructor
	 * 
	 * @param view View to animate
	 * @param fromAlpha Start alpha value
	 * @param toAlpha End alpha value
	 * @param durationMillis Duration for the animation
	 */
	public AlphaAnimation(View view, float fromAlpha, float toAlpha, long durationMillis)
	{
		this.view = view;
		this.fromAlpha = fromAlpha;
		this.toAlpha = toAlpha;
		this.deltaAlpha = toAlpha-fromAlpha;
		
		setDuration(durationMillis);
		setAnimationListener(this);
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) 
	{
		super.applyTransformation(interpolatedTime, t);

		float alpha = fromAlpha+deltaAlpha*interpolatedTime;
		UITools.setViewAlpha(view, alpha);
	}

	@Override
	public void onAnimationEnd(Animation animation) 
	{
		// Set view has View.GONE when alpha is 0 (transparent)
		if (toAlpha<1E-6)
		{
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) 
	{
		// Set view has View.VISIBLE (just in case it was GONE) when animation starts
		view.setVisibility(View.VISIBLE);
	}
}
