/*
 * Draws a horizontal line with one small dot per option and a larger dot on the selected option,
 * and picks an option from a tap. A caller sets the option count, starting index and listener
 * through initialize; a touch then updates selectedIndex, reports it to the listener and asks for
 * a redraw. onDraw and onTouchEvent split the width into the same equal slots, so taps and dots
 * line up.
 */
package com.weltenex.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.weltenex.analytics.Log;

@SuppressLint("ClickableViewAccessibility")
public class HorizontalSlideChooser extends View {
	
	/**
	 * One static Paint is shared by every instance, so onDraw resets its style and color before
	 * each use.
	 */
	final static Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	int numberOfOptions = 5;
	int selectedIndex = 0;
	int colorDot = Color.parseColor("#000000");
	int colorLine = Color.parseColor("#000000");
	SelectionMadeListener listener;

	public HorizontalSlideChooser(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public HorizontalSlideChooser(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HorizontalSlideChooser( final Context context) {
		super(context);
		init();
	}
	
	private void init(){
	}
	

	public void initialize(final int numberOfOptions, final int selectedIndex, final SelectionMadeListener listener){
		this.numberOfOptions = numberOfOptions;
		this.selectedIndex = selectedIndex;
		this.listener = listener;
		this.invalidate();
	}
	
	
	@Override
	public boolean onTouchEvent(final MotionEvent event){ 
		try {
			if (event.getAction() == MotionEvent.ACTION_DOWN) { 
				final float xCoor = event.getX();
				for (int i = 0; i < numberOfOptions; i++){
					// The last slot whose left edge is at or left of the touch wins; with width
					// 500 and 5 options, x = 230 passes for i = 0, 1 and 2, so index 2 is chosen.
					if (xCoor >= getWidth()/(float)numberOfOptions * i)
						selectedIndex = i;
				}
					
				//tell selection listener
				if (listener != null)
					listener.selectionMade(selectedIndex);
			}
			// Every action is consumed and redrawn, but only ACTION_DOWN changes the selection.
			invalidate();
			return true; 
		} catch (Throwable e) {
			Log.e("", "", e);
		}
		return true;
	}
	

	@Override
	public void onDraw(final Canvas canvas){
		super.onDraw(canvas);
		final float barStrokeWidth = getHeight()*0.05f;
		
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		
		//Line
		mPaint.setColor(colorLine);
		mPaint.setStrokeWidth(barStrokeWidth);
		canvas.drawLine(0,getHeight()/2f,getWidth(),getHeight()/2f, mPaint);
		
		
		//Outer Circles
		float selectedXCoor = 0;
		for (int i = 0; i < numberOfOptions; i++){
			// Centre of slot i is width/n * (i + 0.5); with width 500 and 5 options, i = 2 gives
			// 250.
			final float xCoorForOption = getWidth()/(float)numberOfOptions*i + getWidth()/(float)numberOfOptions/2f;
			canvas.drawCircle(xCoorForOption, getHeight()/2f, getHeight()*0.08f, mPaint);
			
			// If selectedIndex is outside 0..numberOfOptions-1, selectedXCoor stays 0 and the
			// large dot is drawn at the left edge.
			if (i == selectedIndex)
				selectedXCoor = xCoorForOption;
		}
		
		
		//Main Circle
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setColor(colorDot);
		canvas.drawCircle(selectedXCoor, getHeight()/2f, getHeight()*0.3f, mPaint);
	}
	
	
	
	public interface SelectionMadeListener {
		public void selectionMade(final int selectedIndex);
	}
	
	
}
