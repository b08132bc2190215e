/*
 * Draws a percentage badge: a white disc, an inner disc in the resource color at 80% of the
 * radius, and white text scaled to 70% of the view width. Only the width sets the size, so the
 * drawing is laid out as if the view were square. Nothing is drawn until setPercent supplies a
 * value.
 */
package com.weltenex.modules.dindag.kost;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.weltenex.R;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.selrolor.ui.MFTextPaint;

public class CirclePercentView extends View {
	Double percent;
	int centerColor;
	/**
	 * The paint is static, so every instance shares it; each draw sets its color before use.
	 */
	static Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	MFTextPaint textPaint = new MFTextPaint();
	DecimalFormatter deciFormatter = new DecimalFormatter("#");
	
	public CirclePercentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public CirclePercentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CirclePercentView(Context context) {
		super(context);
		init();
	}	
	
	public void init(){
		centerColor = getContext().getResources().getColor(R.color.circle_percent_color);
		mPaint.setStyle( Paint.Style.FILL_AND_STROKE);
		textPaint.setColor(Color.WHITE);
	}
	
	public void setPercent(double percent){
		this.percent = percent;
		invalidate();
	}
	
	@Override
	public void onDraw(Canvas canvas){
		if(percent != null){
			int totalSize = getWidth();
			mPaint.setColor(Color.WHITE);
			canvas.drawCircle(totalSize/2f, totalSize/2f, totalSize/2f, mPaint);
			
			mPaint.setColor(centerColor);
			
			float innerCircleCap = 0.8f;
			
			float tWidth = totalSize/2f * innerCircleCap; 
			canvas.drawCircle(totalSize/2f, totalSize/2f, tWidth, mPaint);
			
			float desiredTextWidth = totalSize*0.7f;
			
			String text = deciFormatter.format(percent)+"%";
			
			Rect rect = new Rect();
			textPaint.getTextBounds(text, 0, text.length(), rect);
			// Text size is scaled by how far the measured width misses the target. For a view 100
			// wide the target is 70; if bounds are 50 wide and 20 high, wFactor is about 0.714, so
			// the size becomes 28.
			float wFactor = rect.width()/desiredTextWidth;
			textPaint.setTextSize(rect.height()*(1/wFactor));
			// The text is measured again at the new size so that the centering below uses the
			// final bounds.
			textPaint.getTextBounds(text, 0, text.length(), rect);
			canvas.drawText(text, (totalSize/2f)-(rect.width()/2f), (totalSize/2f)+(rect.height()/2f), textPaint);
		}
	}
}
