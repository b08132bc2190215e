/*
 * Draws a row of equal dots, one per page, with the active page's dot in the active color and the
 * rest in the inactive color. Its size derives only from the height: setPages changes the count
 * and remeasures, while setActivePage only redraws.
 */
package com.weltenex.dashboard_swipe.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.weltenex.R;

/**
 * Similar to VerticalPageIndicatorView
 */
public class HorizontalPageIndicatorView extends View {

	Context mContext;
	final Paint mPaint = new Paint();

	int pages = 2;
	int activePage = 0;
	int inactiveColor = Color.parseColor("#77FFFFFF");//semi-transparent white
	int activeColor = Color.parseColor("#FFFFFF");

	int componentHeight;
	
	public float paddingFactor = 0.9f;

	public HorizontalPageIndicatorView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public HorizontalPageIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HorizontalPageIndicatorView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context c) {
		mContext = c;
		mPaint.setAntiAlias(true);
		
		// Resource colors replace the parsed defaults from the field initializers.
		inactiveColor = getResources().getColor(R.color.page_indicator_inactive_color);
		activeColor = getResources().getColor(R.color.page_indicator_active_color);
	}

	/**
	 * Sets the desired number of bubbles, and re-calculates the dimensions
	 * @param pagesNumber
	 */
	public void setPages(int pagesNumber) {
		pages = pagesNumber;
		requestLayout();
		invalidate();
	}

	public void setActivePage(int index) {
		activePage = index;
		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // The dot cell size comes from the height spec, and the width spec is ignored. With height
	    // 30 and paddingFactor 0.9, bigCircleWidth is 33.33; for 2 pages totalWidth is 30 + 66 =
	    // 96, and subtracting 15 gives a measured width of 81.
	    int desiredWidth = MeasureSpec.getSize(heightMeasureSpec);
	    
	    int desiredHeight = desiredWidth;
	    double bigCircleWidth = (double) desiredWidth / paddingFactor;
	    int totalWidth = (pages - 1) * desiredWidth + (int) (pages * bigCircleWidth);
	    
	    setMeasuredDimension(totalWidth - (int) (desiredWidth / 2.0f), desiredHeight);
	}
	
	/**
	 * Only stores the colors; they appear on the next redraw, since nothing here invalidates.
	 */
	public void setColors(int activeColor, int tertiaryColor) {
		this.activeColor = activeColor;
		this.inactiveColor = tertiaryColor;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		componentHeight = getHeight();
		// The first center sits half a height from the left edge, each dot has radius height/3,
		// and centers are spaced height/2 + height/paddingFactor apart (48.3 for height 30). An
		// activePage outside 0..pages-1 leaves every dot inactive.
		float cx = getHeight()/2f;
		for (int i = 0; i < pages; i++) {
			if (i == activePage) {
				//Active page
				mPaint.setColor(activeColor);
				canvas.drawCircle(cx, getHeight()/2f, getHeight()/3f, mPaint);
			} else {
				//Inactive page
				mPaint.setColor(inactiveColor);
				canvas.drawCircle(cx, getHeight()/2f, getHeight()/3f, mPaint);
			}
			//Advance X to the next bubble's center
			cx += getHeight()/2f + getHeight()/paddingFactor;
		}
	}
}
