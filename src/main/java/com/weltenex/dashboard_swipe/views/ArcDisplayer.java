/*
 * Contract for views that fill a pie arc from a fraction, on light or dark backgrounds.
 */
package com.weltenex.dashboard_swipe.views;

public interface ArcDisplayer
{
	public void setPercent(float percent, boolean onLightBaground);
}
