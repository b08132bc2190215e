package com.weltenex.dashboard_swipe.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Upon instantiating the indicator view, "setPages" should be called to set 
 * up all the additional variables, and set the correct sizes and page.
 * 
 * The view draws a column of page-indicator-bubbles, highlighting the active page.
 */
public class VerticalPageIndicatorView extends View {

	Context mContext;
	final Paint mPaint = new Paint();
	
	int pages = 4;
	
	int activePage = 0;
	int inactiveColor = Color.parseColor("#77FFFFFF");//semi-transparent white
	int activeColor = Color.parseColor("#FFFFFF");
	
	int componentWidth;
	
	public float paddingFactor = 0.9f;
	
	public VerticalPageIndicatorView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public VerticalPageIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VerticalPageIndicatorView(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context c){
		mContext = c;
		mPaint.setAntiAlias(true);		
	}
	
	/**
	 * Sets the desired number of bubbles, and re-calculates the dimensions
	 * @param pagesNumber
	 */
	public void setPages(int pagesNumber){
		pages = pagesNumber;
		requestLayout();
		invalidate();
	}
	
	public void setActivePage(int index){
		activePage = index;
		invalidate();
	}
	
	/**
	 * Measures the total height needed to stack all bubbles,
	 * based on the given width and the padding factor
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
	    int desiredHeight = pages * desiredWidth + (int) (pages * (desiredWidth / paddingFactor));
	    setMeasuredDimension(desiredWidth, desiredHeight);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		componentWidth = getWidth();
		float cy = getWidth()/2f;
		for(int i=0; i< pages; i++){
			if(i == activePage){
				//Active page
				mPaint.setColor(activeColor);
				canvas.drawCircle(getWidth()/2f, cy, getWidth()/3f, mPaint);
			} else{
				//Inactive page
				mPaint.setColor(inactiveColor);
				canvas.drawCircle(getWidth()/2f, cy, getWidth()/3f, mPaint);
			}
			//Advance Y to the next bubble's center
			cy += getWidth()/2f + getWidth()/paddingFactor;
		}
		
	}
}
