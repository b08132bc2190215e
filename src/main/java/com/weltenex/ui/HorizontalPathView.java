/*
 * Draws a dashed horizontal line through the vertical middle of the view, light grey while
 * inactive and dark grey while active. Every constructor runs init, which makes the paint a dashed
 * stroke in the inactive colour. setActive swaps the paint colour and asks for a redraw, and
 * onDraw builds a new path across the full width on each pass.
 */
package com.weltenex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class HorizontalPathView extends View {
	
	Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Static, so all instances share one dash pattern: 5 on, 5 off, repeated, starting at phase 1.
	 */
	static DashPathEffect pathEffect = new DashPathEffect(new float[]{5,5,5,5}, 1);
	int pathColorInactive = Color.parseColor("#c0c0c0");
	int pathColorActive = Color.parseColor("#333333");
	
	boolean active = false;

	public HorizontalPathView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public HorizontalPathView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HorizontalPathView(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		mPaint.setColor(pathColorInactive);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setPathEffect(pathEffect);
		invalidate();
	}
	
	public void setActive(final boolean active){
		this.active = active;
		if (active)
			mPaint.setColor(pathColorActive);
		else
			mPaint.setColor(pathColorInactive);
		invalidate();
	}
	

	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		// Stroke width is reset to 5 pixels on every draw.
		mPaint.setStrokeWidth(5);
		
		Path path = new Path();
		// Half the height as a float keeps odd heights exact: a height of 21 puts the line at
		// 10.5.
		path.moveTo(0,getHeight()/2f);
		path.lineTo(getWidth(),getHeight()/2f);
		canvas.drawPath(path, mPaint);
	}
	
	
}
