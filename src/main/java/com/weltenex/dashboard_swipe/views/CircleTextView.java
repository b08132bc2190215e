/*
 * Draws a round badge: a centre bitmap chosen by theme, an optional fireball overlay, and on top
 * either a tick, a cancel mark or headline and caption text sized to fit. Theme and boldness come
 * from ApplicationConfiguration in init; callers then push text and flags, each of which
 * invalidates or lets the caller defer it. onMeasure forces a square from the given width, and
 * onDraw lays everything out relative to that width. Bitmaps and the circle paint are static and
 * shared by all instances, while each instance has its own text paint and size divisor.
 */
package com.weltenex.dashboard_swipe.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.weltenex.R;
import com.weltenex.config.ApplicationConfiguration;
import com.selrolor.ui.MFTextPaint;

/**
 * Class that draws a circle with text. Has an option to use checkmark instead of text/display
 * cancelmark on top
 */
public class CircleTextView extends View implements ArcTextDisplayer
{
	public static final String USE_BOLD_TEXT_INSIDE_DASH_CIRCLES = "CircleTextView.USE_BOLD_TEXT_INSIDE_DASH_CIRCLES";
    public static final String WHITE_THEME_DASH = "dark_theme_dash";

    public final MFTextPaint textPaint = new MFTextPaint(); // Paint object for text
	public static final Paint circlePaint = new Paint(); // Paint object for circle
	public static final Paint insidePaint = new Paint(); // Paint object for circle

    static Bitmap
    	pieCenter,
    	pieCenterWhite,
    	checkMark,
    	cancelMark,
    	fireBallBitmap;
    
	static Rect fullView;
	static Rect checkMarkRect;

	
	RectF oval;

	int circleColor = Color.parseColor("#cbe103");
	int circleBackgroundColor = Color.parseColor("#55333333");
	int silverColor = Color.parseColor("#cdced0");
	int insideColor = Color.parseColor("#454545");
	
	boolean darkTheme = false;

	
	public CircleTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	public CircleTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public CircleTextView(Context context)
	{
		super(context);
		init(context);
	}

    /**
     * Read from configuration by the first instance only, then kept for every later instance.
     */
    static Boolean useBoldTextInsideDashboardCircles = null;

	public void init(Context context)
	{
        // Same key as WHITE_THEME_DASH; when set, the white centre bitmap is drawn and the text
        // turns black.
        darkTheme = ApplicationConfiguration.getBoolean("dark_theme_dash", false);



		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setAntiAlias(true);
		circlePaint.setFilterBitmap(true);

        if(useBoldTextInsideDashboardCircles == null) {
            useBoldTextInsideDashboardCircles = ApplicationConfiguration.getBoolean(USE_BOLD_TEXT_INSIDE_DASH_CIRCLES,
                    true);
        }

        if(useBoldTextInsideDashboardCircles) {
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            textPaint.setTypeface(Typeface.DEFAULT);
        }
		textPaint.setAntiAlias(true);
		
		if(darkTheme)
		{
			textPaint.setColor(Color.parseColor("#000000"));			
		} else
		{
			textPaint.setColor(Color.parseColor("#FFFFFF"));
		}

		insidePaint.setStyle(Paint.Style.STROKE);
		insidePaint.setAntiAlias(true);
		
		// Don't initialize the bitmaps more than once
		if (checkMark == null || cancelMark == null || pieCenter == null || fullView == null)
		{
			checkMark = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_tick_light);
			cancelMark = BitmapFactory.decodeResource(getResources(), R.drawable.icon_cancel);
			
			pieCenter = BitmapFactory.decodeResource(getResources(), R.drawable.pie_center);
			pieCenterWhite = BitmapFactory.decodeResource(getResources(), R.drawable.pie_center_white);

			fireBallBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.watermark_list_burn);
			
			// getWidth() is still 0 during construction, so this rect is empty; onDraw rebuilds it
			// on every pass.
			fullView = new Rect(0, 0, getWidth(), getWidth());
		}
	}
	
	@Override
	public void setDarkText(boolean darkTheme, boolean invalidate)
	{
		this.darkTheme = darkTheme;
		
		if(darkTheme)
		{
			textPaint.setColor(Color.parseColor("#000000"));			
		} else
		{
			textPaint.setColor(Color.parseColor("#FFFFFF"));
		}
		
		if(invalidate) invalidate();
	}
	
	
	boolean checkMarkOn = false;

	/**
	 * Method to set the check mark
	 * 
	 * @param checkMarkOn
	 *            boolean to set the check mark
	 */
	public void setCheckmark(boolean checkMarkOn)
	{
		this.checkMarkOn = checkMarkOn;
		invalidate();
	}
	
	boolean cancelMarkOn = false;

	/**
	 * Method to set the cancel mark
	 * 
	 * @param cancelMarkOn
	 *            boolean to set the cancel mark
	 */
	public void setCancelmark(boolean cancelMarkOn)
	{
		this.cancelMarkOn = cancelMarkOn;
		invalidate();
	}

	int checkmarkWidth = 0;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{

		// Height follows width whatever the height spec says, so the view is always square.
		int pixels = MeasureSpec.getSize(widthMeasureSpec);

		setMeasuredDimension(pixels, pixels);
	}

	String headText = "";
	String secondaryText = "";
	double maxValue = 10;
	double actualValue = 7.8f;
	float circlePaddingFactor = 2.6f;
	
	boolean drawFireball = false;

	@Override
	public void setDisplayedData(String headText, String secondaryText)
	{
		this.headText = headText;
		this.secondaryText = secondaryText;
		invalidate();
	}

	/**
	 * Main overriding drawing method to draw the view
	 * 
	 * @param canvas
	 *            canvas for view
	 */
	@Override
	public void onDraw(Canvas canvas)
	{
		//Everything will be drawn inside the rect
		fullView = new Rect(0, 0, getWidth(), getWidth());
		
		//first background
		if(!darkTheme)
		{
			canvas.drawBitmap(pieCenter, null, fullView, circlePaint);
		} else
		{
			canvas.drawBitmap(pieCenterWhite, null, fullView, circlePaint);			
		}
		
		//then always draw fireball on top of background
		
		if(drawFireball)
		{
			canvas.drawBitmap(fireBallBitmap, null, fullView, circlePaint);
		}
		
		//last draw check mark or text
		
		if (checkMarkOn)
		{
			//Draw check mark
			int factor = (int) ((float)getWidth() * 0.69);
			checkMarkRect = new Rect(getWidth() - factor, getWidth() - factor, factor + 0 , factor + 0);						
			canvas.drawBitmap(checkMark, null, checkMarkRect, circlePaint);
		} else if(cancelMarkOn)
		{
			//Draw cancel mark
			int factor = (int) ((float)getWidth() * 0.69);
			checkMarkRect = new Rect(getWidth() - factor, getWidth() - factor, factor + 0 , factor + 0);						
			canvas.drawBitmap(cancelMark, null, checkMarkRect, circlePaint);
		} else
		{
			boolean sizeFits = false;
			
			//Draw text, shrinking it until it fits
			
			while (sizeFits == false)
			{
				sizeFits = drawText(canvas);
			}
		}
	}

	/**
	 * Divisor of the view width giving the headline size; it only grows and is kept across draws,
	 * so a headline that was shrunk stays small for later, shorter text.
	 */
	private float mainTextSizeFactor = 2.8f;

	@Override
	public void drawCoolFireball(boolean drawFireball, boolean invalidate)
	{
		this.drawFireball = drawFireball;
		if(invalidate) invalidate();
	}

	private boolean drawText(Canvas canvas)
	{
		// Example: width 280 with the starting divisor 2.8 gives a 100 pixel headline.
		textPaint.setTextSize(getWidth() / mainTextSizeFactor);
        if(useBoldTextInsideDashboardCircles) {
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            textPaint.setTypeface(Typeface.DEFAULT);
        }

		// Holds the text width, not a centre; x is the view centre minus half of it.
		float textCenterX = textPaint.measureText(headText);		
		float sizeFactor = 0;
		
		
		// With no caption the headline drops by 0.3 of its size to sit nearer the middle;
		// otherwise its baseline is the exact centre.
		if(secondaryText == null || secondaryText.equals("")) sizeFactor = 0.3f;
		
		boolean sizeFits = false;
		
		// Fits when the headline takes at most width minus width/3.5, about 71 percent; e.g. at
		// width 280 the limit is 200 pixels.
		if (textPaint.measureText(headText) > getWidth() - (getWidth() / 3.5f))
		{
			mainTextSizeFactor += 0.01;
		} else
		{
			sizeFits = true;
			canvas.drawText(headText, (getWidth() / 2f) - (textCenterX / 2), (getWidth() / 2f) + textPaint.getTextSize() * sizeFactor, textPaint);

			/* Draw Secondary Text text */
			textPaint.setTextSize(getWidth() / 7f);
			textPaint.setTypeface(Typeface.DEFAULT);
			if (secondaryText != null)
			{
				textCenterX = textPaint.measureText(secondaryText);
				canvas.drawText(secondaryText, (getWidth() / 2f) - (textCenterX / 2), (getWidth() / 2f) + (textPaint.getTextSize()) * 1.3f, textPaint);
			}
		}
		
		return sizeFits;
	}

}
