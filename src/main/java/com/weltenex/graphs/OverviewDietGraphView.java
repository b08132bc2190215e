/*
 * Draws a bar chart of one period's values from an OverviewDataManager, with a scaled value axis,
 * dashed grid lines, a title, a color legend and a touch readout. onDraw finds the common range of
 * the primary and secondary values and widens it to tick values with Scale. It then lays out ten
 * grid-line y positions and calls drawTitleAndLegend, drawTouch, drawBars and drawDashedLines in
 * that order. onTouchEvent only records the finger's x and invalidates, and drawTouch turns that x
 * into the nearest bar index that drawBars then highlights. Paints, colors, weekday initials and
 * formatters are static, so every instance shares them and each init call overwrites them.
 */
package com.weltenex.graphs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.selrolor.ui.MFTextPaint;

import java.util.ArrayList;

import jsc.util.Scale;

/**
 * onDraw allocates Rects, Paths and lists on every frame, and this annotation silences the lint
 * warning about it.
 */
@SuppressLint("DrawAllocation")
public class OverviewDietGraphView extends OverviewGraphView
{

	static final float fromTopToY = 0.2f;
	/**
	 * Text size is the view width times this factor, so a 1000 px wide view draws 35 px text.
	 */
	static final float textSizeFactor = 0.035f;
	/**
	 * Height of the top band holding the title, legend and touch readout, as a fraction of width:
	 * 250 px for a 1000 px view. The max axis label's baseline sits at its bottom.
	 */
	static final float textsBoxHeight = 0.25f;

	static final float titleTextSizeFactor = 0.1f;

	/**
	 * Number of horizontal grid lines: the top and bottom lines plus eight evenly spaced ones
	 * between them.
	 */
	public static final int TICKMARK_COUNT = 10;
	/**
	 * Refreshed from the data manager on each onDraw. Null means no bar gets the active color and
	 * the today legend entry is skipped.
	 */
	Integer activeDayIndex = null;
	/**
	 * Reset and set by drawTouch earlier in the same frame, and read by drawBars to pick the touch
	 * color.
	 */
	Integer touchBarIndex = null;
	
	/**
	 * Indexed by bar index in WEEKS mode, so it needs seven entries, Monday first, and at most
	 * seven bars.
	 */
	static String[] weekdays;
	/**
	 * Indexed by bar index in YEARS mode, one initial per month.
	 */
	static String[] monthInitials;
	
	
	String legend = "Enhed";
	
	/**
	 * Null until setOverviewGraphDataProvider is called, and onDraw draws nothing until then.
	 */
	OverviewDataManager overviewDataManager = null;
	/**
	 * X of the current touch in view pixels, or null when no gesture is in progress.
	 */
	Float touchX = null;
	/**
	 * Shared static paints whose style, color, path effect and text size carry over between calls,
	 * so each draw method sets what it needs before drawing.
	 */
	static Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	static MFTextPaint mMFTextPaint = new MFTextPaint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * Defaults. init replaces the bar colors from resources, while the dashed-line, touch, text
	 * and overlay colors keep these values.
	 */
	public static int dashedLineColor = Color.parseColor("#25000000");
	public static int dashedTouchLineColor = Color.parseColor("#333333");
	public static int barTouchColor = Color.parseColor("#333333");
	public static int barInactiveColor = Color.parseColor("#707070");
	public static int barActiveColor = Color.parseColor("#9ec254");
	public static int barBestColor = Color.parseColor("#2ea1f1");
	public static int textColor = Color.parseColor("#333333");
	public static int barLocalBestColor = Color.parseColor("#f2b92e");
	public static int barBonusColor = Color.parseColor("#2fa2f2");
	public static int barUsedBonusColor = Color.parseColor("#32546d");
	public static int barExtraUsedColor = Color.parseColor("#ed6060");
	/**
	 * Nearly opaque fill that drawTouch paints over the title and legend, which are already drawn
	 * in the same frame, so the readout stands alone.
	 */
	public static int backgroundOverlay =  Color.parseColor("#FAf9f9f9");
	
	
	/**
	 * Reassigned on every onDraw to show one decimal only when some axis label has a fraction.
	 */
	static DecimalFormatter deciFormatter = new DecimalFormatter("#.#");
	/**
	 * Used for the touch readout, which always shows whole numbers.
	 */
	static DecimalFormatter deciNoDecimalsFormatter = new DecimalFormatter("#");

	public OverviewDietGraphView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public OverviewDietGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public OverviewDietGraphView(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Loads localized weekday initials and resource colors into static fields, so the view created
	 * last decides them for all views. Month initials are fixed letters.
	 */
	@Override
	public void init()
	{
		Context c = getContext();
		Resources res = c.getResources();
		weekdays = new String[]{c.getString(R.string.monday_initial),c.getString(R.string.tuesday_initial),c.getString(R.string.wedensday_intial),c.getString(R.string.thursday_initial),c.getString(R.string.friday_intial),c.getString(R.string.saturday_intial),c.getString(R.string.sunday_initial)};
		monthInitials = new String[]{"J","F","M","A","M","J","J","A","S","O","N","D"};
		barInactiveColor = res.getColor(R.color.at_barInactiveColor);
		barActiveColor= res.getColor(R.color.at_barActiveColor);
		barBestColor= res.getColor(R.color.at_barBestColor);
		barLocalBestColor = res.getColor(R.color.at_barLocalBestColor);
		barBonusColor= res.getColor(R.color.at_barBonusColor);
		barUsedBonusColor= res.getColor(R.color.at_barUsedBonusColor);
		barExtraUsedColor= res.getColor(R.color.at_barExtraUsedColor);
	}
	/**
	 * X centers of the bars from the last drawBars call, and null before the first one.
	 */
	float[] barMiddleCoords;
	
	@Override
	public void setOverviewGraphDataProvider(OverviewDataManager overviewDataManager)
	{
		this.overviewDataManager= overviewDataManager;
		// The listener redraws when data arrives and stops the loading indicator only once week
		// values exist.
		this.overviewDataManager.setOverviewDataLoadedListener(new OverviewDataManager.OverviewDataLoadedListener() {
			
			@Override
			public void overviewDataLoaded() {
				invalidate();
				if(OverviewDietGraphView.this.overviewDataManager.getWeeksValues() != null)
					OverviewDietGraphView.this.overviewDataManager.stopVisualLoading();
			}
		});
		// Redraws at once. onDraw returns early if the data has not loaded yet.
		invalidate();
	}

	/**
	 * DOWN and MOVE store the x, and UP and CANCEL clear it. Returning true for every event keeps
	 * the MOVE and UP events of the gesture coming to this view.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(event.getAction() == MotionEvent.ACTION_DOWN)
			touchX = event.getX();
		if(event.getAction() == MotionEvent.ACTION_MOVE)
			touchX = event.getX();
		if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			touchX = null;
		invalidate();
		return true;
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		if(overviewDataManager== null || overviewDataManager.getWeeksValues() == null)
			return;

		int width = getWidth();
		int height = getHeight();

		// Get the max-/minvalue and tickmark values from the graph data
		
		double[] values = overviewDataManager.getWeeksValues();
		// Read with the same index as values, so it must be at least as long.
		double[] secondaryValues = overviewDataManager.getSecondaryWeeksValues();
		// Max starts at 0, so the top of the range never falls below 0. Min starts at
		// Double.MAX_VALUE, so the first value always lowers it. For values {3,5} and secondary
		// values {4,0}, the range is 0 to 5.
		double max = 0;
		double min = Double.MAX_VALUE;
		
		for(int i = 0; i < values.length; i++)
		{
			if(values[i] > max)
				max = (values[i]);
			if(secondaryValues[i] > max)
				max = (secondaryValues[i]);
			if(values[i] < min)
				min = (values[i]);
			if(secondaryValues[i] < min)
				min = (secondaryValues[i]);
		}	
		
		// Equal bounds, such as all-zero data, would make max-min zero and divide by zero in
		// drawBars, so a fixed 0 to 100 range is used instead.
		if(min == max)
		{
			min = 0;
			max = 100;
		}
		

		
		Log.i("", "WEEKVALUES: MAX: " + max +  " MIN: " + min );
		Scale scale = new Scale(min, max, 10, true);
		// The bounds become the scale's first and last tick values, so the top and bottom grid
		// lines carry tick values instead of the raw data extremes.
		max = scale.getLastTickValue(); // using max value as last tickmark value
		min = scale.getFirstTickValue();
		Log.i("", "WEEKVALUES: MAX: " + max +  " MIN: " + min + " MAXVAL: " + scale.getMax());
		
		ArrayList<Double> textValues = new ArrayList<Double>();
		// Values for the eight inner labels, in descending order: (max-min)*i/9+min for i from 8
		// down to 1. For the range 0 to 90 they are 80, 70, down to 10.
		for(int i = TICKMARK_COUNT-2; i > 0; i--)
		{
			double currValue = (max - min) * i /(double) (TICKMARK_COUNT - 1) + min;
			textValues.add(currValue);
		}
		
		// One fractional label switches every label to one decimal. For the range 0 to 45 all
		// labels are whole (40, 35 … 5). For the range 0 to 50, 50*8/9 is about 44.4, so "#.#" is
		// used.
		boolean decimalsused= false;
		if(max%1 != 0 || min%1 != 0) decimalsused = true;
		for(Double val : textValues)
			if(val%1 != 0) decimalsused = true;

		if(decimalsused)
			deciFormatter = new DecimalFormatter("#.#");
		else
			deciFormatter = new DecimalFormatter("#");
		
		//Set textsize
		float topTextBoxYheight = (float) (width * textsBoxHeight);
		float textSize = width * textSizeFactor;
		mMFTextPaint.setTextSize(textSize);
		mMFTextPaint.setTypeface(Typeface.DEFAULT);
		// The baseline of the min label leaves 1.1 text heights below it for the bar labels, which
		// drawBars draws at the bottom edge.
		float bottomAxisTextY= (height - 1.1f * textSize);
		// Width of the widest axis label. It right-aligns the labels and, scaled by 1.2, sets
		// where the plot starts.
		float rightAxisTextX = (float) mMFTextPaint.measureText((deciFormatter.format(max)));
		for(Double val: textValues)
		{
			float temp = (float) mMFTextPaint.measureText((deciFormatter.format(val)));
			if(temp > rightAxisTextX) rightAxisTextX = temp;
		}
		
		ArrayList<Float> lineYCoordinates = new ArrayList<Float>();
		
		// Get actual text height in bounding box
		Rect boundsRect = new Rect();
		// Uses the glyph height of a digit rather than the font size, so labels can be centered on
		// their grid lines.
		mMFTextPaint.getTextBounds("1", 0, 1, boundsRect);
		float realTextSize = boundsRect.bottom - boundsRect.top;


		// Both end lines are raised half a glyph height so they pass through the middle of the max
		// and min labels, whose baselines are at topTextBoxYheight and bottomAxisTextY.
		float topDashLineY = topTextBoxYheight - realTextSize/2f;
		float bottomDashLineY = bottomAxisTextY - realTextSize/2f;

		
		// Order of this list: index 0 is the top line, indices 1 to 8 run from 8/9 of the way down
		// back up to 1/9, and index 9 is the bottom line. drawBars uses only the first and last
		// entries.
		lineYCoordinates.add(topDashLineY);
		
		for(int i = TICKMARK_COUNT-2; i > 0; i--)
			lineYCoordinates.add(((bottomDashLineY - topDashLineY)*i/((float)(TICKMARK_COUNT - 1)) + topDashLineY));
		
		lineYCoordinates.add(bottomDashLineY);

		// The max label is drawn at x 0, while the min and inner labels are right-aligned to
		// rightAxisTextX.
		canvas.drawText(deciFormatter.format(max), 0,topTextBoxYheight , mMFTextPaint);

		canvas.drawText(deciFormatter.format(min),rightAxisTextX - mMFTextPaint.measureText((deciFormatter.format(min))) , bottomAxisTextY , mMFTextPaint);
		// Reverses textValues to match the line order. At i=0, the value 1/9 of the range above
		// min goes on lineYCoordinates[1], which is 8/9 of the way down. The baseline moves half a
		// glyph height down to center the label on the line.
		for(int i= 0; i < textValues.size(); i++)
			canvas.drawText(deciFormatter.format(textValues.get(textValues.size()-1 - i)),rightAxisTextX - mMFTextPaint.measureText((deciFormatter.format(textValues.get(textValues.size()-1 - i)))) , lineYCoordinates.get(i+1) + realTextSize/2f , mMFTextPaint);
		
		// Leaves a gap of 20 percent of the label width between the labels and the first bar area.
		float rightAxisX = rightAxisTextX * 1.2f;

		
		// Must be set before drawTitleAndLegend, which decides whether the today entry appears,
		// and before drawBars, which colors that bar.
		this.activeDayIndex = overviewDataManager.getActiveDayIndex();
		drawTitleAndLegend(canvas, width, height, topTextBoxYheight, textSize);
	
		
		// drawTouch runs before drawBars so touchBarIndex is ready for coloring. It therefore uses
		// bar centers from the previous frame, and the first frame shows no readout. The overlay
		// covers the title and legend because they were drawn earlier in this frame.
		drawTouch(canvas, topTextBoxYheight, bottomDashLineY);
		drawBars(canvas, width,  rightAxisX,  values,  min,  max,  lineYCoordinates);
		drawDashedLines(canvas, width,  rightAxisX,  lineYCoordinates);

	}

	private void drawTouch(Canvas canvas, float topTextBoxYheight, float bottomDashLineY)
	{
		touchBarIndex = null;
		if(barMiddleCoords == null || touchX == null)
			return;
		
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setColor(backgroundOverlay);
		// The overlay covers the top band except its last 1/4.2. For a 250 px band it reaches y
		// 190.
		canvas.drawRect(new Rect(0,0,getWidth(),(int) (topTextBoxYheight - topTextBoxYheight/4.2f)),mPaint);
		
		int nearI = 0;
		float nearDistance = Float.MAX_VALUE;
		// Picks the bar nearest to the touch horizontally. The strict comparison keeps the lower
		// index on a tie.
		for(int i = 0; i < barMiddleCoords.length; i++)
		{
			float dX = Math.abs(touchX - barMiddleCoords[i]);
			if(dX < nearDistance)
			{
				nearDistance = dX;
				nearI = i;
				touchBarIndex = i;
			}
				
		}
		
		// Calculate line_end_point (below image and above n-text)
		float line_end_height = (topTextBoxYheight - topTextBoxYheight/4.2f)/2f;
		
		// Half of the image width relative to the view width
		float factor = 0.04f;
		
		// The image is centered on the chosen bar and is 8% of the view width wide, with its
		// height following the bitmap's aspect ratio. In a 1000 px view, a 100x50 bitmap is drawn
		// 80x40 and centered vertically at line_end_height.
		Bitmap source_bitmap = overviewDataManager.getSourceBitmap();

		float tiX0 = barMiddleCoords[nearI] - getWidth()*factor;
		float tiX1 = barMiddleCoords[nearI] + getWidth()*factor;
		float img_height = getWidth()*factor*2*( (float)source_bitmap.getHeight()/source_bitmap.getWidth());
		float tiY0 = line_end_height - img_height/2;
		float tiY1 = line_end_height + img_height/2;
		
		Rect bitmap_placement =  new Rect((int) tiX0,(int) tiY0,(int) tiX1,(int) tiY1);
		
		canvas.drawBitmap(source_bitmap, null, bitmap_placement, mPaint);
		
		mPaint.setStrokeWidth(0);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setPathEffect(new DashPathEffect(new float[] {20,10,20,10}, 0));
		mPaint.setColor(dashedTouchLineColor);
		// The dashed marker runs from the bottom grid line up to the image's bottom edge.
		Path realpath = new Path();
		realpath.moveTo(barMiddleCoords[nearI], bottomDashLineY );
		realpath.lineTo(barMiddleCoords[nearI], line_end_height + img_height/2 );
		
		canvas.drawPath(realpath, mPaint);
		
		mMFTextPaint.setPathEffect(null);
		
		// The readout is the value plus its unit, followed by ", max" and the secondary value only
		// when that value is positive. For 1800 and 2000 it reads "1800<unit>, max 2000<unit>".
		String timeStr = overviewDataManager.getTimeString(nearI);
		double bonusValue = overviewDataManager.secondaryWeekValues[nearI];
		String desc = ""+deciNoDecimalsFormatter.format(overviewDataManager.weekValues[nearI]) + overviewDataManager.getUnitString() + 
				((bonusValue > 0) ? (", max " + deciNoDecimalsFormatter.format(bonusValue) + overviewDataManager.getUnitString()) : "");
		
		
		// Get realtextsize
		Rect boundsRect = new Rect();
		// The height is measured from the first character of timeStr, so timeStr must not be
		// empty.
		mMFTextPaint.getTextBounds(timeStr, 0, 1, boundsRect);
		float tempRealTextSize = boundsRect.bottom - boundsRect.top;
		
		float textWidth = (float)mMFTextPaint.measureText(timeStr);
		float textHeight = tempRealTextSize;
		float timeText_x = tiX1 + textHeight;
		float timeText_x_left =  tiX0 - textWidth - textHeight;

		// Both texts move to the left of the image if either the time string at normal size or the
		// description at 1.5 times size would run past the right edge.
		boolean drawLeft = false;
		
		if((float)(tiX1 + textWidth + textHeight) > getWidth())
			drawLeft = true;
			
		mMFTextPaint.setTextSize(mMFTextPaint.getTextSize()*1.5f);
		mMFTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textWidth = mMFTextPaint.measureText(desc);
		float descText_x = tiX1 + textHeight;
		float descText_x_left = tiX0 - textWidth - textHeight;
		
		if((float)(tiX1 + textWidth + textHeight) > getWidth())
			drawLeft = true;
		
		// The description's baseline is the image's bottom edge, and the time text's baseline is
		// one glyph height below the image's top. Both sit beside the image.
		canvas.drawText(desc, (!drawLeft) ? descText_x : descText_x_left, (int)tiY1 , mMFTextPaint); 

		mMFTextPaint.setTextSize(mMFTextPaint.getTextSize()/1.5f);
		mMFTextPaint.setTypeface(Typeface.DEFAULT);
		
		canvas.drawText(timeStr, (!drawLeft) ? timeText_x : timeText_x_left, (float) ( tiY0 + textHeight) , mMFTextPaint);
	}
	
	/**
	 * Draws the centered title at 1/4.2 of the top band height, then legend entries from the right
	 * edge leftward: each text is right-aligned to a cursor, with its swatch one text size to its
	 * left. The entries in order are inactive, today (only with an active day), bonus and used
	 * bonus.
	 */
	private void drawTitleAndLegend(Canvas canvas, int width, int height,float topTextBoxYheight, float textSize)
	{
		float infoTextHeight = topTextBoxYheight/4.2f;
		
		String currentTitle = overviewDataManager.getTitle();
		mMFTextPaint.setTextSize(infoTextHeight);
		float currentTitleTextWidth = (float) mMFTextPaint.measureText(currentTitle);
		// The title's baseline is 1.5 title heights above the bottom of the top band.
		canvas.drawText(currentTitle, width/2f - currentTitleTextWidth/2f, topTextBoxYheight - 1.5f * infoTextHeight , mMFTextPaint);
		
		mMFTextPaint.setTextSize(textSize);
		float positionIndex = width;
		
		// Legend_values
		float legend_width = textSize*1.1f;
		float legend_height = textSize*1.1f;

		String currentBonusLegend = overviewDataManager.getKcalsLegend();
		
		// Get actual text height in bounding box
		Rect boundsRect = new Rect();
		mMFTextPaint.getTextBounds(currentBonusLegend, 0, 1, boundsRect);
		float realTextSize = boundsRect.bottom - boundsRect.top;
		
		float currentBonusTextWidth = (float) mMFTextPaint.measureText(currentBonusLegend);
		// Half the swatch height plus half the glyph height centers the text on the square swatch.
		canvas.drawText(currentBonusLegend, positionIndex - currentBonusTextWidth, legend_height/2f + realTextSize/2f , mMFTextPaint);
		
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setColor(barInactiveColor);
		mPaint.setPathEffect(null);
		// With width 1000, text size 35 and a 100 px text, the text spans 900 to 1000 and the
		// swatch spans 826 to 865. The next cursor is 826 - 38.5 = 787.5.
		Rect drawRect = new Rect((int)(positionIndex -currentBonusTextWidth - textSize - legend_width),0,(int)(positionIndex - currentBonusTextWidth - textSize),(int)legend_height);
		
		canvas.drawRect(drawRect, mPaint);
		positionIndex = drawRect.left - legend_width;
		
		if(activeDayIndex != null)
		{
			currentBonusLegend = overviewDataManager.getTodayLegend();
			
			// Get actual text height in bounding box
			boundsRect = new Rect();
			mMFTextPaint.getTextBounds(currentBonusLegend, 0, 1, boundsRect);
			realTextSize = boundsRect.bottom - boundsRect.top;
			
			currentBonusTextWidth = (float) mMFTextPaint.measureText(currentBonusLegend);
			canvas.drawText(currentBonusLegend, positionIndex - currentBonusTextWidth, legend_height/2f + realTextSize/2f , mMFTextPaint);
			
			mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			mPaint.setColor(barActiveColor);
			mPaint.setPathEffect(null);

			drawRect = new Rect((int)(positionIndex -currentBonusTextWidth - textSize - legend_width),0,(int)(positionIndex - currentBonusTextWidth - textSize),(int)legend_height);
			
			canvas.drawRect(drawRect, mPaint);
			positionIndex = drawRect.left - legend_width;
		}
		
		currentBonusLegend = overviewDataManager.getBonusLegend();
		
		// Get actual text height in bounding box
		boundsRect = new Rect();
		mMFTextPaint.getTextBounds(currentBonusLegend, 0, 1, boundsRect);
		realTextSize = boundsRect.bottom - boundsRect.top;
		
		float currentBestTextWidth = (float) mMFTextPaint.measureText(currentBonusLegend);
		canvas.drawText(currentBonusLegend, positionIndex - currentBestTextWidth, legend_height/2f + realTextSize/2f , mMFTextPaint);
		
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setColor(barBonusColor);
		mPaint.setPathEffect(null);
		drawRect = new Rect((int)(positionIndex -currentBestTextWidth - textSize - legend_width),0,(int)(positionIndex - currentBestTextWidth - textSize),(int)legend_height);
		
		canvas.drawRect(drawRect, mPaint);
		positionIndex = drawRect.left - legend_width;
		
		
		currentBonusLegend = overviewDataManager.getBonusUsedLegend();
		
		// Get actual text height in bounding box
		boundsRect = new Rect();
		mMFTextPaint.getTextBounds(currentBonusLegend, 0, 1, boundsRect);
		realTextSize = boundsRect.bottom - boundsRect.top;
		
		currentBonusTextWidth = (float) mMFTextPaint.measureText(currentBonusLegend);
		canvas.drawText(currentBonusLegend, positionIndex - currentBonusTextWidth, legend_height/2f + realTextSize/2f , mMFTextPaint);
		
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setColor(barUsedBonusColor);
		mPaint.setPathEffect(null);
		drawRect = new Rect((int)(positionIndex -currentBonusTextWidth - textSize - legend_width),0,(int)(positionIndex - currentBonusTextWidth - textSize),(int)legend_height);
		
		canvas.drawRect(drawRect, mPaint);
		positionIndex = drawRect.left - legend_width;
		
	}
	
	private void drawBars(Canvas canvas, int width, float rightAxisX, double[] values, double min, double max, ArrayList<Float> lineYCoordinates)
	{
		
		float barWidth = 1;
		// Bar width follows the width of "M" at the current text size. MONTHS uses a narrower
		// factor so that many more bars fit.
		switch(overviewDataManager.summaryType)
		{
		case WEEKS:
			barWidth = mMFTextPaint.measureText("M") * 1.2f;
			break;
		case MONTHS:
			barWidth = mMFTextPaint.measureText("M") * 0.81f;
	
			break;
		case YEARS:
			barWidth = mMFTextPaint.measureText("M") * 1.2f;
			break;
		}
		
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setPathEffect(null);
		
		// Save the middle points of all bars
		barMiddleCoords = new float[values.length];
		
		// Spreads n bars evenly with one empty slot at each end: middleX = rightAxisX +
		// (width-rightAxisX)*i/(n+1). With the plot at 60 to 1000 and 7 bars, the centers are
		// 117.5 apart, from 177.5 to 882.5.
		for(int i = 1; i < values.length + 1; i++)
		{
			
			float middleX = rightAxisX+(width-rightAxisX)*i/(float)(values.length + 1);
			barMiddleCoords[i-1] = middleX;
			
			// Y coordinate of the value 100
			double secondaryMinValuePercent = (100-min)/(max-min);
			// The secondary bar spans from the secondary value's y to this level, and the
			// used-bonus segment is drawn only when the value reaches it.
			double minCoordinateChunk = (lineYCoordinates.get(lineYCoordinates.size()-1) - lineYCoordinates.get(0)) * secondaryMinValuePercent;
			float topMinY = lineYCoordinates.get(lineYCoordinates.size()-1) - (float) minCoordinateChunk;
			
			double secondaryValue = overviewDataManager.getSecondaryWeeksValues()[i-1];
			// A zero value is drawn at the bottom line, giving a zero-height bar.
			if(secondaryValue == 0) secondaryValue = min;
			// The fraction is 0 at min and 1 at max, and y is bottom - (bottom-top)*fraction. For
			// the range 0 to 200 with lines at 240 and 900, the value 150 lands at y 405.
			double secondaryValuePercent = (secondaryValue-min)/(max-min);
			double secondaryCoordinateChunk = (lineYCoordinates.get(lineYCoordinates.size()-1) - lineYCoordinates.get(0)) * secondaryValuePercent;
			float secondaryTopY = lineYCoordinates.get(lineYCoordinates.size()-1) - (float) secondaryCoordinateChunk;
			
			// Draw secondary bar with set height
			Rect secondaryRect = new Rect((int)(middleX-barWidth/2f),(int) secondaryTopY, (int)(barWidth/2f+middleX), (int)(topMinY ));
			mPaint.setColor(barBonusColor);
			canvas.drawRect(secondaryRect, mPaint);
			
			// Draw active bar with set height
			double value = values[i-1];
			if(value == 0) value = min;
			double valuePercent = (value-min)/(max-min);
			double coordinateChunk = (lineYCoordinates.get(lineYCoordinates.size()-1) - lineYCoordinates.get(0)) * valuePercent;
			float topY = lineYCoordinates.get(lineYCoordinates.size()-1) - (float) coordinateChunk;
			
			Rect activeRect = new Rect((int)(middleX-barWidth/2f),(int) topY, (int)(barWidth/2f+middleX), lineYCoordinates.get(lineYCoordinates.size()-1).intValue());
			// The touched color wins over the active color, which wins over the inactive color.
			if(touchBarIndex != null && i-1 == touchBarIndex)
				mPaint.setColor(barTouchColor);
			else
				if(activeDayIndex !=null && i-1 == activeDayIndex)
					mPaint.setColor(barActiveColor);
				else
					mPaint.setColor(barInactiveColor);
			
			canvas.drawRect(activeRect, mPaint);
			
			// When the value reaches the 100 level, the segment from that level up to the lower of
			// the value and the secondary value gets the used-bonus color.
			if(topY <= topMinY)
			{
				float topUsedBonus = (topY < secondaryTopY) ? secondaryTopY : topY;
				Rect usedBonusRect = new Rect((int)(middleX-barWidth/2f),(int)  topUsedBonus, (int)(barWidth/2f+middleX),(int) topMinY);
				mPaint.setColor(barUsedBonusColor);
				canvas.drawRect(usedBonusRect, mPaint);
			}
			
			// Any part of the bar above the secondary value gets the extra-used color.
			if(topY < secondaryTopY)
			{
				Rect usedExtraRect = new Rect((int)(middleX-barWidth/2f),(int)  topY, (int)(barWidth/2f+middleX),(int) secondaryTopY);
				mPaint.setColor(barExtraUsedColor);
				canvas.drawRect(usedExtraRect, mPaint);
			}
			
			
			// Measure text in width and draw
			
			float textWidth = -1f;
			// Bar labels sit on the view's bottom edge: weekday initials for WEEKS, month initials
			// for YEARS, and only day numbers 1, 10, 20 and the last day for MONTHS.
			switch(overviewDataManager.summaryType)
			{
			case WEEKS:
				textWidth = (float) mMFTextPaint.measureText(weekdays[i-1]);
				canvas.drawText(weekdays[i-1], (int)(middleX-textWidth/2f),  getHeight() , mMFTextPaint);
				break;
			case YEARS:
				textWidth = (float) mMFTextPaint.measureText(monthInitials[i-1]);
				canvas.drawText(monthInitials[i-1], (int)(middleX-textWidth/2f),  getHeight() , mMFTextPaint);
				break;
				
			case MONTHS:
				
				if(i == 1 || i == 10 || i == 20 || i == values.length)
				{
					textWidth = (float) mMFTextPaint.measureText(""+i);
					canvas.drawText(""+i, (int)(middleX-textWidth/2f),  getHeight() , mMFTextPaint);
				}
				break;
			}
				
			
			
		}
	}
	
	
	/**
	 * Draws every grid line from the plot's left edge to the view's right edge with 20 px dashes
	 * and 10 px gaps. It runs last, so the lines appear over the bars.
	 */
	private void drawDashedLines(Canvas canvas, int width, float rightAxisX, ArrayList<Float> lineYCoordinates)
	{
		mPaint.setStrokeWidth(0);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setPathEffect(new DashPathEffect(new float[] {20,10, 20, 10}, 0));
		mPaint.setColor(dashedLineColor);
		for(Float floatY: lineYCoordinates)
		{
			Path realpath = new Path();
			realpath.moveTo(rightAxisX, floatY);
			realpath.lineTo(width, floatY);
			canvas.drawPath(realpath, mPaint);
		}
	}
}
