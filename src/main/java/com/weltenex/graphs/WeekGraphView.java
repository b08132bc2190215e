/*
 * Draws a seven-bar weekly chart from values supplied by a WeekDataManager.
 * setWeekGraphDataProvider stores the manager and registers a listener that calls invalidate when
 * data loads, so onDraw runs again. onDraw finds the value range and rounds it through Scale,
 * picks the number format, and draws the title, the legend and four y-axis labels. It then passes
 * the range and the four dashed-line y positions to drawBars and drawDashedLines. The Paint
 * objects, weekday initials and colours are static, so every instance shares them, and each draw
 * step sets the style and colour it uses before drawing.
 */
package com.weltenex.graphs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.selrolor.ui.MFTextPaint;

import java.util.ArrayList;

import jsc.util.Scale;

/**
 * The WeekGraphView is used to display a weekgraph.
 */
@SuppressLint("DrawAllocation")
public class WeekGraphView extends View {

	 public WeekGraphView(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	        init();
	    }

	    public WeekGraphView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        init();
	    }

	    public WeekGraphView(Context context) {
	        super(context);
	        init();
	    }

	    /**
	     * Loads the weekday initials and the bar colours from resources.
	     */
	    public void init() {
	    Context context= getContext();
	 	Resources res=context.getResources();
	   	// Index 0 is Monday; drawBars pairs weekdays[i-1] with the bar for weekValues[i-1].
	   	// Because weekdays and the two bar colours are static, each new instance overwrites them
	   	// for all instances.
	   	weekdays = new String[] { context.getString(R.string.monday_initial), context.getString(R.string.tuesday_initial),
					context.getString(R.string.wedensday_intial), context.getString(R.string.thursday_initial),
					context.getString(R.string.friday_intial), context.getString(R.string.saturday_intial),
					context.getString(R.string.sunday_initial) };
	        barInactiveColor= res.getColor(R.color.at_barInactiveColor);
	        barActiveColor = res.getColor(R.color.at_barActiveColor);
	    }

	      
    static final float fromTopToY=0.2f;

    

    int activeWeekday=0;

    static String[] weekdays;

    /**
     * Shared by every instance; drawLegend, drawDashedLines and drawBars each set the colour and
     * style they need on it.
     */
    static Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    static MFTextPaint mMFTextPaint = new MFTextPaint(Paint.ANTI_ALIAS_FLAG);

    public static int dashedLineColor = Color.parseColor("#88707070");
    public static int barInactiveColor = Color.parseColor("#707070");
    public static int barActiveColor = Color.parseColor("#333333");
    public static int textColor = Color.parseColor("#333333");
    
    static DecimalFormatter deciFormatter = new DecimalFormatter("#");

    String legend = "Enhed";
    String graphTitle = "Uge XX";

    final static float textSizeFactor = 0.1f;
    final static float titleTextSizeFactor = 0.13f;

    
    WeekDataManager weekDataManager=null;
    /**
     * The listener redraws the view whenever the manager reports loaded data, and the final
     * invalidate redraws once now in case values are already available.
     */
    public void setWeekGraphDataProvider(WeekDataManager weekDataManager){
    	this.weekDataManager=weekDataManager;
    	this.weekDataManager.setWeekDataLoadedListener(new WeekDataManager.WeekDataLoadedListener() {
			
			@Override
			public void weekDataLoaded() {
				invalidate();
				
			}
		});
    	invalidate();
    }
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until a manager is set and it has values; the listener's invalidate
		// brings the view back here once they load.
		if (weekDataManager==null || weekDataManager.getWeeksValues()==null){
			return;
		}

		// Canvas and view sizes
		int cWidth = getWidth();
		int cHeight = getHeight();

		// axis scaling
		double[] weekValues = weekDataManager.getWeeksValues();
		// Because max starts at 0, a week of all-negative values still gets a range that reaches
		// up to zero; min starts at Double.MAX_VALUE so the first value replaces it.
		double max = 0;
		double min = Double.MAX_VALUE;
		for (double val : weekValues) {
			if (val > max) {
				max = val;
			}

			if (val < min) {
				min = val;
			}

		}

		// A flat week, for example all values 50, would leave the bars no range to scale against,
		// so a fixed range of 0 to 100 is used instead.
		if (min == max) {
			
			min = 0;
			max = 100;
		}
		Log.i("", "WEEKVALUES: MAX: " + max + " MIN: " + min);

		// The range is replaced by the first and last tick values from Scale, so the labels and
		// the bar heights both use this adjusted range rather than the raw extremes.
		Scale tickmarkScaler = new Scale(min, max, 4, true);
		max = tickmarkScaler.getLastTickValue();
		min = tickmarkScaler.getFirstTickValue();
		Log.i("", "WEEKVALUES: MAX: " + max + " MIN: " + min + " MAXVAL: "
				+ tickmarkScaler.getMax());

		// These are the values for the two inner dashed lines, at one and two thirds of the range;
		// with min 0 and max 90 they are 30 and 60.
		double middleTopVal = min + (max - min) * 2.0 / 3.0;
		double middleBottomVal = min + (max - min) * 1.0 / 3.0;

		boolean decimalsused;
		decimalsused = false;

		// A decimal place is shown only when one of the four labels has a fractional part. With
		// min 0 and max 90 the labels are 30 and 60, so the format stays "#". With max 10 they are
		// 3.33 and 6.67, so the format becomes "#.#".
		if ((max % 1) != 0 || (min % 1) != 0 || (middleTopVal % 1) != 0
				|| (middleBottomVal % 1) != 0) {
			decimalsused = true;
		}

		if (decimalsused) {
			deciFormatter = new DecimalFormatter("#.#");
		} else {
			deciFormatter = new DecimalFormatter("#");

		}

		
		// Text sizing and positions

		// TITLE
		mMFTextPaint.setTextSize(cHeight * titleTextSizeFactor);
		mMFTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		String titleString = String.format(getContext().getString(
				R.string.uge_s), weekDataManager.getActiveWeek());

		// The title baseline sits at 13% of the height; in a 200 px view the bold text is 26 px
		// and its baseline is at y 26.
		canvas.drawText(titleString,0,cHeight * titleTextSizeFactor, mMFTextPaint);
	

		// These are the baselines of the top and bottom y-axis labels; in a 200 px view they are
		// 59.8 and 178, and the label text is 20 px.
		float maxYAxisText = cHeight * titleTextSizeFactor * 2.3f;
		float minYAxisText = cHeight - 1.1f * (cHeight * textSizeFactor);
		// TEXTPAINT UP AND DOWN ON Y-AXIS
		float textSize = cHeight * textSizeFactor;
		mMFTextPaint.setTextSize(textSize);
		mMFTextPaint.setTypeface(Typeface.DEFAULT);

		
		// UNIT LEGEND TOP RIGHT
		drawLegend(canvas);
		

		float textHeight;

		// The width of the label column comes from the formatted max, and the other labels are
		// right-aligned to it.
		float widthOfLargestValue = mMFTextPaint.measureText(deciFormatter.format(max));

        // y positions of the dash lines on the graph
		ArrayList<Float> lineYCoordinates = new ArrayList<Float>();

		Rect rect = new Rect();
		mMFTextPaint.getTextBounds("1", 0, 1, rect);
		// This is the height of a digit; each dashed line is placed half a digit above its label's
		// baseline so it runs through the middle of the digits.
		textHeight = rect.bottom - rect.top;

		float topLineYPos = maxYAxisText - textHeight / 2;
		float bottomLineYPos = minYAxisText - textHeight / 2;

		// y grows downward, so the line one third of the way down carries the two-thirds value
		// middleTopVal, and the line below it carries middleBottomVal.
		float upperMiddleLineYPos = topLineYPos + (bottomLineYPos - topLineYPos)
				* 1.0f / 3.0f;
		float lowerMiddleLineYPos = topLineYPos + (bottomLineYPos - topLineYPos)
				* 2.0f / 3.0f;

		// The order matters: drawBars reads index 0 as the top line and index 3 as the bottom line
		// the bars stand on.
		lineYCoordinates.add(topLineYPos);
		lineYCoordinates.add(upperMiddleLineYPos);
		lineYCoordinates.add(lowerMiddleLineYPos);
		lineYCoordinates.add(bottomLineYPos);

		canvas.drawText(deciFormatter.format(max), 0, maxYAxisText, mMFTextPaint);
		canvas.drawText(deciFormatter.format(min),
						widthOfLargestValue - mMFTextPaint.measureText(deciFormatter.format(min)),
						minYAxisText, mMFTextPaint);
		// Each middle label's baseline is half a digit below its line, so the text is centred
		// vertically on the line.
		canvas.drawText(deciFormatter.format(middleTopVal),
						widthOfLargestValue - mMFTextPaint.measureText(deciFormatter.format(middleTopVal)),
						upperMiddleLineYPos + textHeight / 2, mMFTextPaint);
            canvas.drawText(
                    deciFormatter.format(middleBottomVal),
                    widthOfLargestValue
                            - mMFTextPaint.measureText(deciFormatter
                                    .format(middleBottomVal)),
                    lowerMiddleLineYPos + textHeight / 2, mMFTextPaint);

		

		// Make sure we have room
		float startDashlines = widthOfLargestValue * 1.2f;

		// Bars and dashed lines start 20% beyond the label column so they do not overlap the
		// labels; the bars are drawn first so the dashed lines lie on top of them.
		drawBars(canvas, cWidth, startDashlines, weekValues, min, max,
				lineYCoordinates);

		drawDashedLines(canvas,cWidth,startDashlines,lineYCoordinates);

	}

	/**
	 * Draws the unit text at 80% of the current text size, right-aligned to the view's edge. To
	 * its left, after a gap of 0.7 text sizes, it draws a filled square one text size wide whose
	 * bottom sits on the title baseline. The text size is saved and restored so the labels drawn
	 * later in onDraw keep their size.
	 */
	private void drawLegend(Canvas canvas) {
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(barInactiveColor);
		// Clears the dash effect that drawDashedLines left on the shared paint in the previous
		// draw, so the square and then the bars are filled solid.
		mPaint.setPathEffect(null);
		legend=weekDataManager.getLegend();

		// unit legend
		float unitRight = getWidth() ;
		float tempTextSize= mMFTextPaint.getTextSize();
		mMFTextPaint.setTextSize(tempTextSize*0.8f);
		
		float unitLength = mMFTextPaint.measureText(legend);
		Rect imageRect = new Rect(
				(int) (unitRight - unitLength
						- mMFTextPaint.getTextSize() * 0.7f - mMFTextPaint
						.getTextSize()), (int) (getHeight() * titleTextSizeFactor
						- mMFTextPaint.getTextSize()), (int) (unitRight
						- unitLength - mMFTextPaint.getTextSize() * 0.7f),
				(int) (getHeight() * titleTextSizeFactor));

		// The baseline works out to the square's bottom: bottom, minus half the height, plus half
		// the text size, where the height equals the text size up to int rounding.
		canvas.drawText(legend,
		unitRight - unitLength,
		imageRect.bottom - imageRect.height() / 2.0f
		+ mMFTextPaint.getTextSize() / 2.0f, mMFTextPaint);
		
		// CURRENT UNIT BOX
		canvas.drawRect(imageRect, mPaint);
		
		mMFTextPaint.setTextSize(tempTextSize);
	}

	private void drawDashedLines(Canvas canvas, int cWidth,
			float startDashlines, ArrayList<Float> lineYCoordinates) {
		// A stroke width of 0 draws one-pixel hairlines, and the dash pattern is 20 px on and 10
		// px off. The effect stays on the shared paint until drawLegend clears it in the next
		// draw.
		mPaint.setStrokeWidth(0);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setPathEffect(new DashPathEffect(new float[] { 20, 10, 20, 10 },
				0));

		Path mDashLine;

		mPaint.setColor(dashedLineColor);
		for (Float yPos : lineYCoordinates) {
			mDashLine = new Path();
			mDashLine.moveTo(startDashlines, yPos);
			mDashLine.lineTo(cWidth, yPos);
			canvas.drawPath(mDashLine, mPaint);
		}
	}

	/**
	 * Centres bar i at i/8 of the space to the right of the labels, for i = 1 to 7, which leaves
	 * one eighth of that space as a margin on each side. Each bar's height scales linearly between
	 * the bottom and top dashed lines. The method reads weekValues[0] to [6], so the array must
	 * hold at least seven values.
	 */
	private void drawBars(Canvas canvas, int cWidth, float startDashlines,
			double[] weekValues, double min, double max,
			ArrayList<Float> lineYCoordinates) {
		// The bar width is 1.2 times the width of "M" at the label text size.
		float barWidth = mMFTextPaint.measureText("M") * 1.2f;
		mPaint.setColor(barInactiveColor);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		activeWeekday = weekDataManager.getActiveWeekday();
		for (int i = 1; i < 8; i++) {
			float centerBarX = startDashlines
					+ (cWidth - startDashlines) * i / 8.0f;
			double downDouble = weekValues[i - 1];
			// A value of zero is drawn as min, which gives an empty bar even when min is above
			// zero.
			if (downDouble == 0) {
				downDouble = min;
			}
			double sequenceLength = max - min;
			// Worked example: min 0, max 90 and a value of 30, with the top line at y 50 and the
			// bottom line at y 350, give a fraction of 1/3, a bar height of 100 and a bar top at y
			// 250.
			double dayPartOfTotal = (downDouble - min) / sequenceLength;
			double dayPartOfTotalVisual = (lineYCoordinates.get(3) - lineYCoordinates
					.get(0))
					* dayPartOfTotal;
			float topOfBarY = lineYCoordinates.get(3)
					- (float) dayPartOfTotalVisual;

			Rect imageRect = new Rect((int) (centerBarX - barWidth / 2.0f),
					(int) (topOfBarY),
					(int) (barWidth / 2.0f + centerBarX),
					(int) ((lineYCoordinates.get(3).floatValue())));
			
			// activeWeekday is zero-based, so it matches the weekdays index i-1.
			if (i-1==activeWeekday){
				mPaint.setColor(barActiveColor);
			}else{
				mPaint.setColor(barInactiveColor);
			}
			canvas.drawRect(imageRect, mPaint);


			float weekdaylength = mMFTextPaint.measureText(weekdays[i - 1]);
			// The initial is centred under its bar, with its baseline on the view's bottom edge.
			canvas.drawText(weekdays[i - 1], (int) (centerBarX - weekdaylength
					/ 2.0f), getHeight(), mMFTextPaint);
		}
	}

}
