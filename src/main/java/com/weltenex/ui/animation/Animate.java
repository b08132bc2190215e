package com.weltenex.ui.animation;

import android.view.View;
import android.view.animation.AnimationUtils;

import com.weltenex.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

/**
 * Utility animation functions
 */
public class Animate
{
	/**
	 * Expands a view with the given duration
	 * 
	 * @param v View to expand
	 * @param fullHeight Resulting full height of the expanded view
	 * @param durationMillis Duration of the animation
	 */
	public static void expand(View v, int fullHeight, long durationMillis)
	{
		expand(v, fullHeight, durationMillis, null);
	}
	
	/**
	 * Expands a view with the given duration
	 * 
	 * @param v View to expand
	 * @param fullHeight Resulting full height of the expanded view
	 * @param durationMillis Duration of the animation
	 * @param listener VerticalExpandAnimationListener
	 */
	public static void expand(View v, int fullHeight, long durationMillis, VerticalExpandAnimation.VerticalExpandAnimationListener listener)
	{
		VerticalExpandAnimation anim = new VerticalExpandAnimation(v, true, fullHeight);
		anim.setListener(listener);
		anim.setDuration(durationMillis);
		v.startAnimation(anim);
	}

	/**
	 * Collapses a view with the given duration
	 * 
	 * @param v View to collapse
	 * @param fullHeight Full height of the view before collapsing
	 * @param durationMillis Duration of the animation
	 */
	public static void collapse(View v, int fullHeight, long durationMillis)
	{
		collapse(v, fullHeight, durationMillis, null);
	}
	
	/**
	 * Collapses a view with the given duration
	 * 
	 * @param v View to collapse
	 * @param fullHeight Full height of the view before collapsing
	 * @param durationMillis Duration of the animation
	 * @param listener VerticalExpandAnimationListener
	 */
	public static void collapse(View v, int fullHeight, long durationMillis, VerticalExpandAnimation.VerticalExpandAnimationListener listener)
	{
		VerticalExpandAnimation anim = new VerticalExpandAnimation(v, false, fullHeight);
		anim.setListener(listener);
		anim.setDuration(durationMillis);
		v.startAnimation(anim);
	}
	
	/**
	 * Fade's the view in using Util functions for alpha
	 * 
	 * @param v View to manipulate alpha of 
	 * @param durationMillis Duration of the animation
	 */
	public static void fadeIn(final View v, long durationMillis)
	{
		ViewHelper.setAlpha(v, 0);
		ViewPropertyAnimator.animate(v)
			.alpha(1)
			.setDuration(durationMillis)
			.setListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animation) 
				{
					v.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {}
				
				@Override
				public void onAnimationEnd(Animator animation) {}
				
				@Override
				public void onAnimationCancel(Animator animation) {}
			});
	}
	
	/**
	 * Fade's the view out using Util functions for alpha
	 * 
	 * @param v View to manipulate alpha of 
	 * @param durationMillis Duration of the animation
	 */
	public static void fadeOut(final View v, long durationMillis)
	{
		ViewHelper.setAlpha(v, 1);
		ViewPropertyAnimator.animate(v)
			.alpha(0)
			.setDuration(durationMillis)
			.setListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animation) {}
				
				@Override
				public void onAnimationRepeat(Animator animation) {}
				
				@Override
				public void onAnimationEnd(Animator animation) 
				{
					// Turn the view off after finished animation
					v.setVisibility(View.GONE);
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {}
			});
	}
	
	/**
	 * Plays the smooth blink animation on the view
	 */
	public static void smoothBlink(View v)
	{
		v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.smooth_blink));
	}
}
