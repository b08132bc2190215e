/*
 * Draws a bar image stretched across the view's full width and anchored to its bottom edge, with
 * the bar's height a fraction of the view's height. setPercent caps that fraction at 1 and
 * requests a redraw; onDraw decodes the bitmap once into a static field that every instance then
 * shares.
 */
package com.weltenex.day_overview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.weltenex.movementautotracker.R;

public class VerticalPercentAutotrackerBarView extends View {
	
	static Paint mPaint = new Paint();
	/**
	 * Fraction drawn before setPercent is first called.
	 */
	double percent = 0.3;
	
	static Bitmap barMap;

	public VerticalPercentAutotrackerBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public VerticalPercentAutotrackerBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public VerticalPercentAutotrackerBarView(Context context) {
		super(context);
	}
	
	public void setPercent(double newPercent){
		percent = newPercent > 1 ? 1 : newPercent; //cant have over 100% percent fulfilled
		invalidate();
	}
	
	@Override
	public void onDraw(Canvas canvas) {

		if(barMap == null)
			barMap = BitmapFactory.decodeResource(this.getResources(), R.drawable.autotracker_graph);

		double percentNotDoneYet = 1.0 - percent;
		
		// Example: a height of 200 with percent 0.3 gives top 140, so the bar fills the lowest 60
		// pixels.
		int top = (int) ((getHeight()) - ((getHeight()) * percent));
		
		int bottom = getHeight(); //actual full bottom position
		
		Rect dst = new Rect(0, top, getWidth(), bottom);	
		canvas.drawBitmap(barMap, null, dst, mPaint);

	}
}
