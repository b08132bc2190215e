/*
 * Draws a vertical bar whose filled part grows from the bottom in proportion to value over
 * maxValue, with the value and a points label near the bottom. setValue stores both numbers and
 * invalidates; onDraw stretches the background over the whole view and the fill bitmap over the
 * lower part. Bitmaps and paints are static and shared by all instances.
 */
package com.weltenex.dashboard_swipe.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.weltenex.R;
import com.selrolor.ui.MFTextPaint;

public class CompetitionPointsBarView extends View
{

	public CompetitionPointsBarView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	public CompetitionPointsBarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public CompetitionPointsBarView(Context context)
	{
		super(context);
		init(context);
	}

	private void init(Context context)
	{
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		
		// Decoded by the first instance only; later ones reuse the static bitmaps.
		if(barBackground == null || barImage == null)
		{
			barBackground = BitmapFactory.decodeResource(getResources(), R.drawable.graph_vertical_bg);
			barImage = BitmapFactory.decodeResource(getResources(), R.drawable.graph_vertical_full);
		}
		
		textPaint.setColor(getResources().getColor(R.color.dashbottom_pointsbar_text_color));
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
	}
	
	double value;
	double maxValue;
	
	public void setValue(double value, double maxValue)
	{
		this.value = value;
		this.maxValue = maxValue;
		invalidate();
	}
	
	static MFTextPaint textPaint = new MFTextPaint();
	
	@Override
	public void onDraw(Canvas canvas)
	{
		
		int width = getWidth();
		int height = getHeight();
		
		Rect fullRect = new Rect(0, 0, width, height);
		Rect barRect = null;
		
		canvas.drawBitmap(barBackground, null, fullRect, mPaint);
		
		double percent = value / maxValue;
		
		// Example: height 200, value 30 and max 120 give 0.25, a 50 pixel fill whose top is at
		// 150.
		int barHeight = (int)((double)height * percent);
		
		barRect = new Rect(0, (height - barHeight) ,width, (height));						
		
		canvas.drawBitmap(barImage, null, barRect, mPaint);
		
		
		//Draw points
		textPaint.setTextSize(getWidth() / 5f);
	    textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		// The value is truncated to an int; text is one fifth of the width, with the value
		// baseline 2.5 text sizes and the label 1.2 sizes above the bottom.
		float textCenterX = textPaint.measureText((int)value + "");
		canvas.drawText((int)value + "", (getWidth() / 2f) - (textCenterX / 2), (height - (int)(textPaint.getTextSize() * 2.5f)) , textPaint);
		
	    textPaint.setTypeface(Typeface.DEFAULT);
		textCenterX = textPaint.measureText(getContext().getString(R.string.point));
		canvas.drawText(getContext().getString(R.string.point), (getWidth() / 2f) - (textCenterX / 2), (height - (int)(textPaint.getTextSize() * 1.2f)) , textPaint);

	}
	

	
	static Bitmap barBackground;
	static Bitmap barImage;
	static Paint mPaint = new Paint();
	
}
