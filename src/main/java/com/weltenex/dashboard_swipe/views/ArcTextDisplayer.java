/*
 * Contract for circle views showing headline and caption text, text colour and a fireball overlay.
 */
package com.weltenex.dashboard_swipe.views;

public interface ArcTextDisplayer
	{
		public void setDarkText(boolean darkTheme, boolean invalidate);
		public void setDisplayedData(String headText, String secondaryText);
		public void drawCoolFireball(boolean drawFireball, boolean invalidate);
	}
