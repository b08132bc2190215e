/*
 * Draws a bar chart of the values held by an OverviewDataManager, with a value axis on the left,
 * dashed grid lines, a centred title and optional average line, a colour legend in the top right
 * corner, and a readout for the bar under the finger. setOverviewGraphDataProvider hooks the
 * manager's load callback so the view redraws when data arrives. onDraw derives the value range
 * and the grid-line positions, then calls drawTitleAndLegend, drawTouch, drawBars and
 * drawDashedLines in that order. State carries across frames: onTouchEvent sets touchX, drawBars
 * fills barMiddleCoords for the next drawTouch, and the static paints and formatter are
 * reconfigured on every draw.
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
import android.view.View;

import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.selrolor.ui.MFTextPaint;

import java.util.ArrayList;

import jsc.util.Scale;

@SuppressLint("DrawAllocation") 
public class OverviewGraphView extends View
{

		static final float textsBoxHeight = 0.25f;
		static final float titleTextSizeFactor = 0.1f;
		static final float textSizeFactor = 0.035f; // factor of the total layout width
		/**
		 * Both paints are static, so every instance shares them; each draw routine sets style,
		 * colour, size and path effect before it draws instead of relying on earlier settings.
		 */
		static Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		static MFTextPaint mMFTextPaint = new MFTextPaint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * Centre x of each bar, filled by drawBars; drawTouch runs before drawBars, so it reads
		 * the positions from the previous frame.
		 */
		float[] barMiddleCoords;
		Integer activeDayIndex = null, bestBarIndex = null, touchBarIndex = null;
		public static final int TICKMARK_COUNT = 10;
		public static int dashedLineColor = Color.parseColor("#25000000");
		public static int dashedTouchLineColor = Color.parseColor("#333333");
		public static int barTouchColor = Color.parseColor("#333333");
		public static int barInactiveColor = Color.parseColor("#707070");
		public static int barActiveColor = Color.parseColor("#9ec254");
		public static int barBestColor = Color.parseColor("#2ea1f1");
		public static int textColor = Color.parseColor("#333333");
		public static int barLocalBestColor = Color.parseColor("#f2b92e");
		/**
		 * Static, so each init call replaces them for all instances; weekdays starts on Monday and
		 * is indexed by bar position, so WEEKS data needs at most seven values and YEARS data at
		 * most twelve.
		 */
		static String[] weekdays;
		static String[] monthInitials;
		static final float fromTopToY = 0.2f;

		
		String legend = "Enhed";
		
		OverviewDataManager overviewDataManager = null;

		public static int backgroundOverlay = Color.parseColor("#FAf9f9f9");
		/**
		 * Finger x position while a touch is down, null otherwise; a non-null value makes
		 * drawTouch show the readout.
		 */
		Float touchX = null;
		/**
		 * Index of the first strictly largest value found in onDraw; stays null when no value is
		 * above zero.
		 */
		Integer localBestIndex = null;
		
		/**
		 * deciFormatter is replaced on each onDraw, so drawTouch and the legend see the format
		 * chosen for the current frame.
		 */
		static DecimalFormatter deciFormatter = new DecimalFormatter("#.#"), deciNoDecimalsFormatter = new DecimalFormatter("#");
		
		public OverviewGraphView(Context context, AttributeSet attrs)
		{
		    super(context, attrs);
		    init();
		}
		
		public OverviewGraphView(Context context)
		{
		    super(context);
		    init();    
		}

		public OverviewGraphView(Context context, AttributeSet attrs, int defStyle)
		{
		    super(context, attrs, defStyle);
		    init();
		}
		
		/**
		 * Also overwrites the static bar colours with resource colours, so the hard-coded defaults
		 * above only hold until a view is constructed.
		 */
		public void init()
		{
			Context context = getContext();
			Resources res = context.getResources();
			weekdays = new String[]{context.getString(R.string.monday_initial), context.getString(R.string.tuesday_initial), context.getString(R.string.wedensday_intial),
					context.getString(R.string.thursday_initial), context.getString(R.string.friday_intial), context.getString(R.string.saturday_intial), context.getString(R.string.sunday_initial)};
			monthInitials = new String[]{"J","F","M","A","M","J","J","A","S","O","N","D",};
			
			barInactiveColor = res.getColor(R.color.at_barInactiveColor);
			barActiveColor = res.getColor(R.color.at_barActiveColor);
			barBestColor = res.getColor(R.color.at_barBestColor);
			barLocalBestColor = res.getColor(R.color.at_barLocalBestColor);
			
		}
		
		/**
		 * The argument must be non-null because the listener is set on it at once; the listener
		 * redraws on every load and ends the loading indicator only once values exist.
		 */
		public void setOverviewGraphDataProvider(OverviewDataManager overviewDataManager)
		{
			this.overviewDataManager = overviewDataManager;
			this.overviewDataManager.setOverviewDataLoadedListener(new OverviewDataManager.OverviewDataLoadedListener()
			{
				@Override
				public void overviewDataLoaded()
				{
					OverviewGraphView.this.invalidate();
					if (OverviewGraphView.this.overviewDataManager.getWeeksValues() != null) {
						OverviewGraphView.this.overviewDataManager.stopVisualLoading();
					}
				}
			});
			this.invalidate();
		}
		
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouchEvent( MotionEvent event )
		{
			// Down and move both record the x position; up and cancel clear it so the readout
			// disappears, and every event triggers a redraw.
			if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
				touchX = event.getX();
			}
			if ( event.getAction() == MotionEvent.ACTION_MOVE ) {
				touchX = event.getX();
			}
			if ( event.getAction() == MotionEvent.ACTION_UP  || event.getAction() == MotionEvent.ACTION_CANCEL ) {
					touchX =  null;
			}
			this.invalidate();
			// Returning true keeps the move and up events coming to this view after the down.
			return true;
		}
		
		@Override
		public void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			
			// Nothing is drawn until a manager is set and its values have loaded.
			if (overviewDataManager == null || overviewDataManager.getWeeksValues() == null) return;
			
			int width = this.getWidth();
			int height = this.getHeight();
			
			double[] weekValues = overviewDataManager.getWeeksValues();
			
			double min = Double.MAX_VALUE;
			// max starts at 0, so when no value is above zero localBestIndex stays null and max
			// stays 0.
			double max = 0;
			
			int i = 0;
			localBestIndex = null;
			for(double d :weekValues)
			{	
				if (d > max) {
					max = d;
					localBestIndex = i;
				}
				if (d < min)
				{
					min = d;
				}
				
				i++;
			}
			
			// Flat data would give a zero range and a division by zero in drawBars; for example
			// all values 5 gives the fixed range 0 to 100 instead.
			if (min == max) {
				min = 0;
				max = 100;
			}

			Log.i("", "WEEKVALUES: MAX: "+max + " MIN: "+min);

			Scale xScale = new Scale(min, max, TICKMARK_COUNT, true);
			// From here on min and max are the scale's first and last tick values, and the axis
			// and bar heights use these rather than the raw data extremes.
			max = xScale.getLastTickValue();
			min = xScale.getFirstTickValue();
			
			Log.i("", "WEEKVALUES: MAX: "+max + " MIN: "+min + " MAXVAL: "+xScale.getMax());

			ArrayList<Double> middleValues = new ArrayList<Double>();
			
			// Eight evenly spaced inner values, highest first, giving ten levels with the ends;
			// for min 0 and max 90 they are 80, 70, down to 10.
			for (i = TICKMARK_COUNT-2;i>0;i--)
			{
				middleValues.add( ( (max-min) * i/(TICKMARK_COUNT - 1) ) + min);
			}
			
			// Labels use whole numbers only if every level is whole and the source is not
			// distance; distance labels always use one decimal.
			boolean decimalsused = false;
			if (max % 1 != 0 || min % 1 != 0)
				decimalsused = true;
			for (Double t : middleValues)
			{
				if (t % 1 != 0)
				{
					decimalsused = true;
					break;
				}
			}
			
			if (!decimalsused && this.overviewDataManager.sourceType != OverviewDataManager.SourceType.DISTANCE)
			{
				deciFormatter = new DecimalFormatter("#");
			}
			else
			{
				deciFormatter = new DecimalFormatter("#.#");
			}
			
			// the top line sits at 1/4 of the view width
			float y0Line = (float) width*0.25f;
			
			// text size is a fraction of the view width
			float textSize = (float) (width*textSizeFactor);

			mMFTextPaint.setTextSize(textSize);
			mMFTextPaint.setTypeface(Typeface.DEFAULT);
			
			// Keeps about one text line free at the bottom for the bar labels.
			float bottomAxisTextY = (float) (height - (textSize*1.1f));
			
			// Width of the widest axis label, used to right-align the labels and to place the
			// chart start.
			float rightAxisTextX = mMFTextPaint.measureText(deciFormatter.format(max));
			
			for (Double t : middleValues)
			{
				float nextTextStartX = mMFTextPaint.measureText(deciFormatter.format(t));
				if (nextTextStartX > rightAxisTextX) rightAxisTextX = nextTextStartX;
			}

			ArrayList<Float> lineYCoordinates = new ArrayList<Float>();

			Rect bounds = new Rect();
			// Height of the digit glyph, used to centre each label on its grid line.
			mMFTextPaint.getTextBounds("1", 0, 1, bounds);
			float textHeight = bounds.bottom - bounds.top;
			
			// Ten line positions: the top line, then the inner lines from lowest to highest, then
			// the bottom line; with a top of 100 and a bottom of 370, entry 1 is 340 and entry 8
			// is 130.
			float minDashLineY = y0Line - textHeight/2;
			float maxDashLineY = bottomAxisTextY - textHeight/2;
			lineYCoordinates.add(minDashLineY);
			for (i = TICKMARK_COUNT-2;i>0;i--)
			{
				lineYCoordinates.add( ( (maxDashLineY-minDashLineY) * i/(TICKMARK_COUNT-1) ) + minDashLineY);
			}
			lineYCoordinates.add(maxDashLineY);
			

			// The top label is drawn from x 0 with its baseline on y0Line; the others are
			// right-aligned against rightAxisTextX.
			canvas.drawText(deciFormatter.format(max), 0, y0Line, mMFTextPaint);
			canvas.drawText(deciFormatter.format(min), rightAxisTextX - mMFTextPaint.measureText(deciFormatter.format(min)), bottomAxisTextY, mMFTextPaint);

			for (i=0;i<middleValues.size();i++)
			{
				// middleValues is read in reverse so that its lowest value pairs with entry 1, the
				// lowest inner line.
				canvas.drawText(deciFormatter.format(middleValues.get(middleValues.size()-1-i)), rightAxisTextX - mMFTextPaint.measureText(deciFormatter.format(middleValues.get( middleValues.size()-1-i ) ) ), lineYCoordinates.get(i+1) + textHeight/2, mMFTextPaint);
			}

			// Bars begin 20% past the label column width.
			float xZeroOffset = rightAxisTextX*1.2f;
			
			// getIndexes
			activeDayIndex = overviewDataManager.getActiveDayIndex();
			bestBarIndex = overviewDataManager.getBestValueIndex();
			
			drawTitleAndLegend(canvas, width, height, y0Line, textSize);
			
			// drawTouch must run before drawBars because it sets touchBarIndex, which drawBars
			// uses to colour the touched bar.
			drawTouch(canvas, y0Line, maxDashLineY);
			
			drawBars(canvas, width, xZeroOffset, weekValues, min, max, lineYCoordinates);
			
			// Grid lines are drawn last so the dashes lie over the bars.
			drawDashedLines(canvas, width, xZeroOffset, lineYCoordinates);
		}

		private void drawTouch(Canvas canvas, float y0Line, float maxDashLineY)
		{
			// Reset so no bar stays highlighted after the finger lifts.
			touchBarIndex = null;
			// On the first frame no bars have been laid out yet, so there is nothing to snap to.
			if ( barMiddleCoords == null || touchX == null) return;
			
			mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			mPaint.setColor(backgroundOverlay);
			mPaint.setPathEffect(null);
			
			// Covers the title and legend area with the overlay colour; for a 400 px wide view
			// y0Line is 100 and the overlay reaches y 76.
			canvas.drawRect(new Rect(0, 0, getWidth(), (int) (y0Line - (y0Line/4.2f))), mPaint);
			
			int minIndex = 0;
			float minDelta = Float.MAX_VALUE;
			
			// Snaps to the bar whose centre is nearest the finger; on equal distance the lower
			// index wins.
			for (int i=0;i<barMiddleCoords.length;i++)
			{
				float moveLength = Math.abs(touchX - barMiddleCoords[i]);
				if ( moveLength < minDelta)
				{
					minDelta = moveLength;
					minIndex = i;
					touchBarIndex = i;
				}
			}
			
			float titleMiddleY = (y0Line - (y0Line/4.2f))/2;

			// The source bitmap must be non-null, since its size sets the icon's aspect ratio.
			Bitmap bmp = this.overviewDataManager.getSourceBitmap();

		    
			float percentPadding = 0.04f;

			// The icon is 8% of the view width, centred on the bar; at 400 px wide a 64x48 bitmap
			// becomes 32x24 px.
			float bitmapX = barMiddleCoords[minIndex] - getWidth()*percentPadding;
			float bitmapRight = barMiddleCoords[minIndex] + getWidth()*percentPadding;
			float bitmapHeight = (float) (getWidth()*(percentPadding*2)*((float)bmp.getHeight()/(float)bmp.getWidth()));
			
			float bitmapY = titleMiddleY - bitmapHeight / 2;
			float bitmapBottom = titleMiddleY + bitmapHeight / 2;
			
			canvas.drawBitmap(bmp, null, new Rect((int)bitmapX, (int)bitmapY, (int)bitmapRight, (int)bitmapBottom), mPaint);
			
			mPaint.setStrokeWidth(0); 
			mPaint.setStyle(Paint.Style.STROKE);
			
			mPaint.setPathEffect(new DashPathEffect(new float[] {20,10,20,10}, 0));
			mPaint.setColor(dashedTouchLineColor);

			Path path = new Path();
			// Vertical dashed line from the bottom grid line up to the icon's lower edge.
			path.moveTo(barMiddleCoords[minIndex], maxDashLineY);
			path.lineTo(barMiddleCoords[minIndex], titleMiddleY+(bitmapHeight/2) );
			canvas.drawPath(path, mPaint);
			mPaint.setPathEffect(null);
			
			
			String dateString = this.overviewDataManager.getTimeString(minIndex);

			String valueString;
			
			// Distance values use the current frame's formatter; other sources are always shown as
			// whole numbers.
			if (this.overviewDataManager.sourceType == OverviewDataManager.SourceType.DISTANCE)
			{
				valueString =  deciFormatter.format(overviewDataManager.weekValues[minIndex]) + " " + overviewDataManager.getUnitString();
			}
			else
			{
				valueString =  deciNoDecimalsFormatter.format(overviewDataManager.weekValues[minIndex]) + " " + overviewDataManager.getUnitString();
			}
			
			Rect bounds = new Rect();
			mMFTextPaint.getTextBounds(dateString, 0, 1, bounds);
			float textHeight = bounds.bottom - bounds.top;
			
			float dateTextWidth = mMFTextPaint.measureText(dateString);

			float dateTextStartX = bitmapRight + textHeight;
			float dateTextOtherStartX = bitmapX - dateTextWidth - textHeight;
			
			boolean needToSwitch = false;
			
			// If either the date or the value would run past the right edge, both are moved to the
			// left of the icon so they stay together.
			if (bitmapRight + dateTextWidth + textHeight > getWidth())
			{
				needToSwitch = true;
			}

			// The value is measured and drawn 1.5 times larger in bold; the size is divided back
			// afterwards so later text keeps the axis size.
			mMFTextPaint.setTextSize(mMFTextPaint.getTextSize()*1.5f);
			mMFTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
			
			float valueTextWidth = mMFTextPaint.measureText(valueString);
			
			float valueTextStartX = bitmapRight + textHeight;
			float valueTextOtherStartX = bitmapX - valueTextWidth - textHeight;

			if (bitmapRight + valueTextWidth + textHeight > getWidth())
			{
				needToSwitch = true;
			}
			
			// The value's baseline sits at the icon's bottom edge, and the date just below the
			// icon's top edge.
			float valueTextStartY = (int) bitmapBottom;
			canvas.drawText(valueString, !needToSwitch ? valueTextStartX : valueTextOtherStartX, valueTextStartY, mMFTextPaint);
			
			mMFTextPaint.setTextSize(mMFTextPaint.getTextSize()/1.5f);
			mMFTextPaint.setTypeface(Typeface.DEFAULT);
			
			float dateTextStartY = bitmapY + textHeight;
			
			canvas.drawText(dateString, !needToSwitch ? dateTextStartX : dateTextOtherStartX, dateTextStartY, mMFTextPaint);

		}
		
		private void drawTitleAndLegend(Canvas canvas, int width, int height, float y0Line, float textSize)
		{
			// Title size derives from y0Line; with y0Line 100 it is about 23.8 px, its baseline is
			// near y 50 and the average line's near y 69.
			float titleTextSize = (float) (y0Line/4.2f);
			String title = overviewDataManager.getTitle();
			
			mMFTextPaint.setTextSize(titleTextSize);
			float titleWidth = mMFTextPaint.measureText(title);
			
			canvas.drawText(title, width/2f-titleWidth/2, y0Line - (2.1f*titleTextSize), mMFTextPaint);
			
			
			String titleSecond = overviewDataManager.getAverage();
			
			if (titleSecond != null)
			{
				titleSecond = this.getContext().getString(R.string.gns_) + titleSecond;
				float titleSecondTextSize = titleTextSize*0.5f;
				mMFTextPaint.setTextSize(titleSecondTextSize);
				float titleSecondWidth = mMFTextPaint.measureText(titleSecond);
				
				canvas.drawText(titleSecond, width/2f-titleSecondWidth/2, y0Line - (1.3f*titleTextSize), mMFTextPaint);
				
			}
			
			// Restores the axis text size for the legend after the title sizes.
			mMFTextPaint.setTextSize(textSize);

			DecimalFormatter usedFormatter;
			
			if (this.overviewDataManager.sourceType == OverviewDataManager.SourceType.DISTANCE)
			{
				usedFormatter = deciFormatter;
			}
			else
			{
				usedFormatter = deciNoDecimalsFormatter;
			}
			
			// Legend items are laid out right to left from the view's right edge; after each item
			// the margin moves left past its text, gap, colour box and one more box width.
			float legendRightMargin = width;
			
			float boxSize = (float) (textSize * 1.1);
			float betweenItems = textSize;
			
			if (activeDayIndex != null)
			{
				
				String todayLegend = overviewDataManager.getTodayLegend();

				Rect bounds = new Rect();
				mMFTextPaint.getTextBounds(todayLegend, 0, 1, bounds);
				float textHeight = bounds.bottom - bounds.top;
				
				float todayLegendWidth = mMFTextPaint.measureText(todayLegend);
				
				canvas.drawText(todayLegend, width - todayLegendWidth, boxSize/2 + textHeight/2, mMFTextPaint);
				
				mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				
				mPaint.setColor(barActiveColor);

				mPaint.setPathEffect(null);

				canvas.drawRect(new Rect((int)(width - todayLegendWidth - betweenItems - boxSize),0,(int)(width - todayLegendWidth - betweenItems),(int)boxSize), mPaint);
				
				legendRightMargin =  (int)(width - todayLegendWidth - betweenItems - boxSize) - boxSize;
			}
			
			if (bestBarIndex != null)
			{
				
				// The value in brackets is the one at localBestIndex, the largest value in the
				// data.
				String bestLegend = overviewDataManager.getRecordLegend() + " (" + usedFormatter.format(overviewDataManager.getWeeksValues()[localBestIndex]) + " " + overviewDataManager.getUnitString() + ")";

				Rect bounds = new Rect();
				mMFTextPaint.getTextBounds(bestLegend, 0, 1, bounds);
				float textHeight = bounds.bottom - bounds.top;
				
				float bestLegendWidth = mMFTextPaint.measureText(bestLegend);
				
				canvas.drawText(bestLegend, legendRightMargin - bestLegendWidth, boxSize/2 + textHeight/2, mMFTextPaint);
				
				mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				
				// The colour box uses the active colour when the record falls on the active day,
				// matching the bar colour.
				if (activeDayIndex != null && bestBarIndex == activeDayIndex)
				{
					mPaint.setColor(barActiveColor);
				}
				else
				{
					mPaint.setColor(barBestColor);
				}

				mPaint.setPathEffect(null);

				canvas.drawRect(new Rect((int)(legendRightMargin - bestLegendWidth - betweenItems - boxSize),0,(int)(legendRightMargin - bestLegendWidth - betweenItems),(int)boxSize), mPaint);
				
				legendRightMargin = (int)(legendRightMargin - bestLegendWidth - betweenItems - boxSize) - boxSize;
				
			}
			else if (localBestIndex != null && localBestIndex < overviewDataManager.getWeeksValues().length)
			{
				
				String bestLegend = overviewDataManager.getBestValueLegend() + " (" + usedFormatter.format(overviewDataManager.getWeeksValues()[localBestIndex]) + " " + overviewDataManager.getUnitString() + ")";

				Rect bounds = new Rect();
				mMFTextPaint.getTextBounds(bestLegend, 0, 1, bounds);
				float textHeight = bounds.bottom - bounds.top;
				
				float bestLegendWidth = mMFTextPaint.measureText(bestLegend);
				
				canvas.drawText(bestLegend, legendRightMargin - bestLegendWidth, boxSize/2 + textHeight/2, mMFTextPaint);
				
				mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				
				if (activeDayIndex != null && localBestIndex == activeDayIndex)
				{
					mPaint.setColor(barActiveColor);
				}
				else
				{
					mPaint.setColor(barLocalBestColor);
				}

				mPaint.setPathEffect(null);

				canvas.drawRect(new Rect((int)(legendRightMargin - bestLegendWidth - betweenItems - boxSize),0,(int)(legendRightMargin - bestLegendWidth - betweenItems),(int)boxSize), mPaint);
				
				legendRightMargin = (int)(legendRightMargin - bestLegendWidth - betweenItems - boxSize) - boxSize;
			}
			
			
			
		}
		
		private void drawBars(Canvas canvas, int width, float xZeroOffset, double[] weekValues, double min, double max, ArrayList<Float> lineYCoordinates)
		{
			
			// Bar width scales with the width of an "M"; months use narrower bars since there are
			// more of them.
			float caLetterWidth = mMFTextPaint.measureText("M");
			
			float barWidth = 1;
			
			switch (this.overviewDataManager.summaryType)
			{
				case WEEKS:
					barWidth = (float) (caLetterWidth*1.2f);
				break;
				case MONTHS:
					barWidth = (float) (caLetterWidth*0.81f);
				break;	
				case YEARS:
					barWidth = (float) (caLetterWidth*1.2f);
				break;	
			}
			
			mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

			// Reallocated each draw so its length matches the current number of values.
			barMiddleCoords = new float[weekValues.length];
			
			for (int i = 1;i<weekValues.length+1;i++)
			{
				// n bars split the space right of xZeroOffset into n+1 equal gaps; with offset 40,
				// width 400 and 7 bars the centres run from 85 to 355 in steps of 45.
				float middleX = xZeroOffset + ( (width-xZeroOffset) * i)/(weekValues.length+1);
				
				barMiddleCoords[i - 1] = middleX;
				
				double barValue = weekValues[i-1];
				
				if (barValue == 0)
				{
					barValue = min; // bar will then have height 0
				}

				// Fraction of the axis range; with min 0, max 90, a value of 45 and lines at 100
				// and 370, the bar top lands at y 235.
				double valuePercent = (barValue-min) / (max-min);
				
				double coordinateChunk = (lineYCoordinates.get(lineYCoordinates.size()-1) - lineYCoordinates.get(0)) * valuePercent;
				
				float barY = lineYCoordinates.get(lineYCoordinates.size()-1) - (float) coordinateChunk;
				
				Rect bar = new Rect((int)(middleX-(barWidth/2)),(int)barY,(int)(middleX+(barWidth/2)),lineYCoordinates.get(lineYCoordinates.size()-1).intValue());
				
				
				// Colour precedence: touched bar, then active day, then record, then local best,
				// else inactive.
				if (touchBarIndex != null && i-1 == touchBarIndex)
				{
					mPaint.setColor(barTouchColor);					
				}
				else
				{
					if (activeDayIndex != null && i-1 == activeDayIndex)
					{
						mPaint.setColor(barActiveColor);
					}
					else if (bestBarIndex != null && i-1 == bestBarIndex)
					{
						mPaint.setColor(barBestColor);
					}
					else if (localBestIndex != null && i-1 == localBestIndex)
					{
						mPaint.setColor(barLocalBestColor);
					}
					else
					{
						mPaint.setColor(barInactiveColor);
					}
				}
				
				canvas.drawRect(bar, mPaint);
				
				// draw x axis txt
				
				switch (this.overviewDataManager.summaryType)
				{
					// Label baselines sit on the view's bottom edge; months label only days 1, 10,
					// 20 and the last day, and year labels are raised slightly.
					case WEEKS:
						float textWidth = mMFTextPaint.measureText(weekdays[i-1]);
						canvas.drawText(weekdays[i-1], (int)(middleX - (textWidth/2)), getHeight(), mMFTextPaint);
					break;
					case MONTHS:
						
						if (i == 1 || i == 10 || i == 20 || i == weekValues.length)
						{
							textWidth = mMFTextPaint.measureText(i + "");
							canvas.drawText(i + "", (int)(middleX - (textWidth/2)), getHeight(), mMFTextPaint);
						}
						
					break;	
					case YEARS:
						textWidth = mMFTextPaint.measureText(monthInitials[i-1]);
						canvas.drawText(monthInitials[i-1], (int)(middleX - (textWidth/2)), getHeight() - (getHeight()*0.0065f), mMFTextPaint);
					break;	
				}
			}
		}
		
		/**
		 * Draws one hairline dashed line, 20 px on and 10 px off, at each grid position from the
		 * chart start to the right edge.
		 */
		private void drawDashedLines(Canvas canvas, int width, float xZeroOffset, ArrayList<Float> lineYCoordinates)
		{
			mPaint.setStrokeWidth(0); 
			mPaint.setStyle(Paint.Style.STROKE);
			
			mPaint.setPathEffect(new DashPathEffect(new float[] {20,10,20,10}, 0));
			mPaint.setColor(dashedLineColor);

			for (float lineYFloat: lineYCoordinates)
			{
				Path path = new Path();
				path.moveTo(xZeroOffset, lineYFloat);
				path.lineTo(width, lineYFloat);
				canvas.drawPath(path, mPaint);
			}
			
			
		}
		

}
