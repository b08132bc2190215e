/*
 * Stacks an arc view and an arc text view, inflated from one layout, inside a RelativeLayout and
 * forwards each interface call to the matching layer. Percent changes go to the arc; text,
 * dark-text and fireball calls go to the text layer. Every constructor runs init, so both
 * delegates are set before any forwarded call.
 */
package com.weltenex.dashboard_swipe.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.weltenex.R;

/**
 * Class marrying two views, one on top of the other. Does nothing special,
 * other than passing parameters and methods to the two layers.
 */
public class GuagueView extends RelativeLayout implements ArcDisplayer, ArcTextDisplayer {
	
	private ArcDisplayer arcDisplayer;
	private ArcTextDisplayer arcTextDisplayer;
	
	public GuagueView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public GuagueView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GuagueView(Context context) {
		super(context);
		init();
	}

	private void init(){
		// Inflating against this with attachToRoot false resolves the root's layout params for a
		// RelativeLayout, and addView below is what actually attaches the layout.
		View mView = LayoutInflater.from(getContext()).inflate(R.layout.view_gauge_view, this, false);
		arcDisplayer = (ArcDisplayer) mView.findViewById(R.id.circle_percent_view);
		arcTextDisplayer = (ArcTextDisplayer) mView.findViewById(R.id.circle_view);
		addView(mView);
	}

	@Override
	public void setPercent(float percent, boolean animate) {
		arcDisplayer.setPercent(percent, animate);		
	}

	@Override
	public void setDarkText(boolean darkText, boolean delayed) {
		arcTextDisplayer.setDarkText(darkText, delayed);		
	}

	@Override
	public void drawCoolFireball(boolean draw, boolean delayed) {
		arcTextDisplayer.drawCoolFireball(draw, delayed);		
	}

	@Override
	public void setDisplayedData(String middleText, String bottomText) {
		arcTextDisplayer.setDisplayedData(middleText, bottomText);		
	}

}
