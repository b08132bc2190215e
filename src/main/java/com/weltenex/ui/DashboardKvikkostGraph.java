/*
 * A custom Android view that draws a bar chart with one column per MyDayDetails entry. Each column
 * has a gradient-filled lower part up to its current value, a differently coloured upper part, and
 * a dashed marker at its recommended value. Left and bottom axis lines, ticked Y-axis value labels
 * and a label under each column are drawn as well. init reads the styled attributes and builds the
 * Y labels once, setMyDayDetails allocates the per-column objects, and onSizeChanged records the
 * bounds. recalculatePositions then lays out the regions and columns, and recalculateValues turns
 * values into rectangles and shaders, so onDraw only paints geometry that is already computed.
 */
package com.weltenex.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.selrolor.ui.UITools;

import java.util.HashMap;
import java.util.Map;

public class DashboardKvikkostGraph extends View
{
    private static final int DEFAULT_TEXT_COLOR = Color.WHITE;
    private static final int DEFAULT_LINE_COLOR = Color.WHITE;
    private static final int DEFAULT_FILLED_GRADIENT_BOTTOM_COLOR = Color.WHITE;
    private static final int DEFAULT_FILLED_GRADIENT_TOP_COLOR = Color.WHITE;
    private static final int DEFAULT_UNFILLED_GRADIENT_BOTTOM_COLOR = Color.BLACK;
    private static final int DEFAULT_UNFILLED_GRADIENT_TOP_COLOR = Color.BLACK;
    /**
     * With the defaults the value axis runs from 0 to 900, and values are mapped linearly between
     * these two ends.
     */
    private static final int DEFAULT_MIN_VALUE = 0;
    private static final int DEFAULT_MAX_VALUE = 900;
    private static final int DEFAULT_COLUMN_PADDING_DP = 10;
    private static final int DEFAULT_X_LEGEND_TEXT_SIZE_SP = 10;
    private static final int DEFAULT_Y_LEGEND_TEXT_SIZE_SP = 12;
    private static final int LEGEND_TEXT_SPACING_DP = 4;
    private static final int DEFAULT_Y_LEGEND_STEP_COUNT = 4;
    private static final int DEFAULT_RECOMMENDED_LINE_WIDTH_DP = 1;
    

    /**
     * Colours, sizes and the value range below come from XML attributes, with the DEFAULT_
     * constants as fallbacks, and are fixed after init.
     */
    private int mTextColor;
    private int mLineColor;
    private int mColumnPadding;
    private float mXLegendTextSize;
    private float mYLegendTextSize;
    private int mYLegendStepCount;
    private int mMaxValue, mMinValue;
    private int mLegendTextSpacing;
    private int mRecommendedLineWidth;

    private Paint mXLegendTextPaint = new Paint();
    private Paint mYLegendTextPaint;
    private Paint mLinePaint = new Paint();
    private Paint[] mFilledGradientPaints = new Paint[0];
    private Paint[] mUnfilledGradientPaints = new Paint[0];
    private int mFilledGradientBottomColor, mUnfilledGradientBottomColor;
    private int mFilledGradientTopColor, mUnfilledGradientTopColor;
    
    /**
     * Every per-column array below is indexed in parallel with this one and is reallocated to the
     * same length in setMyDayDetails.
     */
    private LoginProfile.MyDayDetails[] mDetailsArray = new LoginProfile.MyDayDetails[0];
    private Rect mMainRect = new Rect();
    private Rect mYLegendRect = new Rect();
    private Rect mXLegendRect = new Rect();
    private Rect mChartRect = new Rect();
    /**
     * The layout rectangles stay empty until the view has a nonzero size, because
     * recalculatePositions returns early before then.
     */
    private Rect[] mChartRects = new Rect[0];
    private Rect[] mXLegendTextRects = new Rect[0];
    private Rect[] mYLegendTextRects = new Rect[0];
    private String[] mYLegendTexts = new String[0];
    private Drawable mRecommendedDashedLineDrawable;
    private Rect[] mRecommendedLineRects = new Rect[0];
    
    /**
     * Values are keyed by MyDayDetails.valueId and collected across calls to setValues.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Integer, Integer> mValues = new HashMap<Integer, Integer>();
    private Rect[] mFilledChartRects = new Rect[0];
    private Rect[] mUnfilledChartRects = new Rect[0];
    

    /**
     * Each constructor runs super and then init, so the paints and Y labels are ready before any
     * data or size arrives.
     */
    public DashboardKvikkostGraph(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Constructor used when inflating the view from XML.
     */
    public DashboardKvikkostGraph(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * Simple constructor to use when creating a view from code.
     */
    public DashboardKvikkostGraph(Context context)
    {
        super(context);
        init(context, null, 0);
    }

    /**
     * Initialize the control.
     */
    @SuppressWarnings("deprecation")
	private void init(Context context, AttributeSet attrs, int defStyle)
    {
        // The screen density scales the axis line stroke below.
        float densityFactor = context.getResources().getDisplayMetrics().density;
        
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DashboardKvikkostGraph);

        mTextColor = typedArray.getColor(R.styleable.DashboardKvikkostGraph_textColor, DEFAULT_TEXT_COLOR);
        mLineColor = typedArray.getColor(R.styleable.DashboardKvikkostGraph_lineColor, DEFAULT_LINE_COLOR);
        // getDimension returns pixels, so the dp and sp defaults are passed through the UITools
        // converters first.
        mColumnPadding = (int) typedArray.getDimension(R.styleable.DashboardKvikkostGraph_columnPadding, UITools.DpToPixelsScreenSize(context, DEFAULT_COLUMN_PADDING_DP));
        mXLegendTextSize = typedArray.getDimension(R.styleable.DashboardKvikkostGraph_xLegendTextSize, UITools.SpToPixelsScreenSize(context, DEFAULT_X_LEGEND_TEXT_SIZE_SP));
        mYLegendTextSize = typedArray.getDimension(R.styleable.DashboardKvikkostGraph_yLegendTextSize, UITools.SpToPixelsScreenSize(context, DEFAULT_Y_LEGEND_TEXT_SIZE_SP));
        mYLegendStepCount = typedArray.getInt(R.styleable.DashboardKvikkostGraph_yLegendStepCount, DEFAULT_Y_LEGEND_STEP_COUNT);
        mMaxValue = typedArray.getInt(R.styleable.DashboardKvikkostGraph_maxValue, DEFAULT_MAX_VALUE);
        mMinValue = typedArray.getInt(R.styleable.DashboardKvikkostGraph_minValue, DEFAULT_MIN_VALUE);
        mFilledGradientBottomColor = typedArray.getColor(R.styleable.DashboardKvikkostGraph_filledGradientBottom, DEFAULT_FILLED_GRADIENT_BOTTOM_COLOR);
        mFilledGradientTopColor = typedArray.getColor(R.styleable.DashboardKvikkostGraph_filledGradientTop, DEFAULT_FILLED_GRADIENT_TOP_COLOR);
        mUnfilledGradientBottomColor = typedArray.getColor(R.styleable.DashboardKvikkostGraph_unfilledGradientBottom, DEFAULT_UNFILLED_GRADIENT_BOTTOM_COLOR);
        mUnfilledGradientTopColor = typedArray.getColor(R.styleable.DashboardKvikkostGraph_unfilledGradientTop, DEFAULT_UNFILLED_GRADIENT_TOP_COLOR);
        mRecommendedLineWidth = (int) UITools.DpToPixelsScreenSize(context, DEFAULT_RECOMMENDED_LINE_WIDTH_DP);
        mLegendTextSpacing = (int) UITools.DpToPixelsScreenSize(context, LEGEND_TEXT_SPACING_DP);

        // Set up a default Text Paint object
        mXLegendTextPaint.setColor(mTextColor);
        mXLegendTextPaint.setTextSize(mXLegendTextSize);
        mXLegendTextPaint.setTextAlign(Paint.Align.CENTER);
        mXLegendTextPaint.setAntiAlias(true);
        
        if (WelteNexApplication.FONT_TYPEFACE_REGULAR != null)
        {
            mXLegendTextPaint.setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR);
        }

        //SetUp a default Y Legend Text Paint object
        mYLegendTextPaint = new Paint(mXLegendTextPaint);
        mYLegendTextPaint.setTextSize(mYLegendTextSize);
        mYLegendTextPaint.setTextAlign(Paint.Align.RIGHT);
        
        mLinePaint.setColor(mLineColor);
        // The stroke is 1.5 dp expressed in pixels.
        mLinePaint.setStrokeWidth(1.5f * densityFactor);

        mYLegendTextRects = new Rect[mYLegendStepCount];
        mYLegendTexts = new String[mYLegendStepCount];

        // The step uses integer division of the range by the number of gaps. With 0..900 and 4
        // steps it is 300, giving labels 0, 300, 600 and 900; if the range does not divide evenly,
        // the top label falls below mMaxValue.
        int yLegendStep = (mMaxValue - mMinValue) / (mYLegendStepCount - 1);
        for (int i = 0; i < mYLegendStepCount; ++i)
        {
            mYLegendTextRects[i] = new Rect();
            mYLegendTexts[i] = Integer.toString(mMinValue + i * yLegendStep);
        }

        // getDrawable(int) is the deprecated overload, which is why init carries the deprecation
        // suppression.
        mRecommendedDashedLineDrawable = context.getResources().getDrawable(R.drawable.dashed_line_horizontal_bg);
    }
    
    /**
     * Sets details for this graph.
     */
    public void setMyDayDetails(LoginProfile.MyDayDetails[] details)
    {
        // details must be non-null because its length sizes every per-column array, and the array
        // itself is stored by reference.
        mDetailsArray = details;
        
        mChartRects = new Rect[details.length];
        mXLegendTextRects = new Rect[details.length];
        mFilledGradientPaints = new Paint[details.length];
        mUnfilledGradientPaints = new Paint[details.length];
        mFilledChartRects = new Rect[details.length];
        mUnfilledChartRects = new Rect[details.length];
        mRecommendedLineRects = new Rect[details.length];
        
        for (int i = 0; i < details.length; i++)
        {
            mChartRects[i] = new Rect();
            mXLegendTextRects[i] = new Rect();
            mFilledGradientPaints[i] = new Paint();
            mUnfilledGradientPaints[i] = new Paint();
            mFilledChartRects[i] = new Rect();
            mUnfilledChartRects[i] = new Rect();
            mRecommendedLineRects[i] = new Rect();
        }
        
        // Layout runs now if the size is already known; otherwise onSizeChanged runs it later.
        recalculatePositions();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
    	// Coordinates are view-local, so the main rect always starts at 0,0.
    	mMainRect.set(0, 0, w, h);
    	
        recalculatePositions();
    }
    
    /**
     * Recalculates positions of all components that depend on the size of this view.
     */
    private void recalculatePositions()
    {
        // A zero width or height means layout has not happened yet, and computing rectangles now
        // would produce meaningless geometry.
        if (mMainRect.right == 0 || mMainRect.bottom == 0)
        {
            return;
        }
        
        // The Y legend is as wide as the text of mMaxValue plus spacing on both sides.
        int yLegendWidth = (int) (mYLegendTextPaint.measureText(Integer.toString(mMaxValue)) + 2 * mLegendTextSpacing);
        int xLegendHeight = (int) (mYLegendTextSize + mLegendTextSpacing);
        // The Y legend extends half a text height below the chart bottom. Each label rect spans
        // one text height ending at centerY, so its centre sits at chart bottom minus i times the
        // spacing, and the lowest label lines up with the bottom axis.
        mYLegendRect.set(mMainRect.left, 
                         mMainRect.top, 
                         mMainRect.left + yLegendWidth, 
                         (int) (mMainRect.bottom - xLegendHeight + 0.5 * mYLegendTextSize));
        mXLegendRect.set(mMainRect.left + yLegendWidth, 
                         mMainRect.bottom - xLegendHeight + mLegendTextSpacing, 
                         mMainRect.right, 
                         mMainRect.bottom);      
        
        // The chart top is inset by half a text height so the top Y label, centred on the top of
        // the chart, is not clipped at the view edge.
        mChartRect.set(mMainRect.left + yLegendWidth, 
                (int) (mMainRect.top + 0.5 * mYLegendTextSize), 
                mMainRect.right, 
                mMainRect.bottom - xLegendHeight);
        // Each column's share is the chart width divided by the column count, minus the padding.
        // For width 300, 3 columns and padding 10 this gives 90, placing the columns at 10–100,
        // 110–200 and 210–300 from the chart's left edge, so padding comes before each column and
        // none after the last. An empty array gives 0 and avoids dividing by zero.
        int chartColumnWidth = mDetailsArray.length == 0 ? 0 : mChartRect.width() / mDetailsArray.length - mColumnPadding;
        
        for (int i = 0; i < mDetailsArray.length; ++i)
        {
     
            mChartRects[i].set(mChartRect.left + i * chartColumnWidth + (i + 1) * mColumnPadding, 
                               mChartRect.top, 
                               mChartRect.left + (i + 1) * (mColumnPadding + chartColumnWidth), 
                               mChartRect.bottom);
            // The label area widens the column by half the padding on each side, so the label
            // stays centred under its column.
            mXLegendTextRects[i].set((int) (mChartRects[i].left - 0.5 * mColumnPadding), 
                                     mXLegendRect.top, 
                                     (int) (mChartRects[i].right + 0.5 * mColumnPadding), 
                                     mXLegendRect.bottom);
            
            // Values map linearly from the range to the column height. For a recommended value of
            // 450 on 0..900 with a height of 200, fraction is 0.5 and the marker sits 100 px above
            // the bottom. Values outside the range are not clamped and land outside the column.
            float fraction = (float) (mDetailsArray[i].valueRecommended - mMinValue) / (mMaxValue - mMinValue);
            int yValue = (int) (mChartRects[i].bottom - mChartRects[i].height() * fraction);
            mRecommendedLineRects[i].set(mChartRects[i].left, 
                                         yValue, 
                                         mChartRects[i].right, 
                                         yValue + mRecommendedLineWidth);
        }
        
        // Integer spacing can leave the top label a few pixels below the chart top when the height
        // does not divide evenly.
        int yLegendSpacing = mChartRect.height() / (mYLegendStepCount - 1);
        for (int i = 0; i < mYLegendStepCount; ++i)
        {
            int centerY = mYLegendRect.bottom - i * yLegendSpacing;
            // The text rect stops two spacings short of the legend's right edge, leaving room for
            // the tick drawn in the last spacing.
            mYLegendTextRects[i].set(mYLegendRect.left, (int)(centerY - mYLegendTextSize), mYLegendRect.right - 2 * mLegendTextSpacing, centerY);
        }
        
        // The value rectangles depend on the new column rects, so they must be rebuilt after every
        // layout change.
        recalculateValues();
    }
    
    /**
     * Set values for all the data in graph
     * 
     * @param values map of values where key is the value ID as defined in MyDayDetails and value is the data value
     */
    public void setValues(Map<Integer, Integer> values)
    {
        // putAll merges the new map into the stored one. Ids missing from it keep their earlier
        // values, and repeated ids take the new value.
        mValues.putAll(values);
        recalculateValues();
    }
    
    private void recalculateValues()
    {
        for (int i = 0; i < mDetailsArray.length; ++i)
        {
            LoginProfile.MyDayDetails d = mDetailsArray[i];
            
            int value;
            // A missing id counts as mMinValue, giving a zero-height filled part and a fully
            // unfilled column.
            if (!mValues.containsKey(d.valueId))
            {
                value = mMinValue;
            }
            else
            {
                value = mValues.get(d.valueId);
            }
            // This is the same linear mapping as the recommended marker, and it splits the column
            // at yValue into filled and unfilled rectangles.
            float fraction = (float) (value - mMinValue) / (mMaxValue - mMinValue);
            int yValue = (int) (mChartRects[i].bottom - mChartRects[i].height() * fraction);
            mFilledChartRects[i].set(mChartRects[i].left, 
                                     yValue, 
                                     mChartRects[i].right, 
                                     mChartRects[i].bottom);
            mUnfilledChartRects[i].set(mChartRects[i].left, 
                                       mChartRects[i].top, 
                                       mChartRects[i].right, 
                                       yValue);
      
            // Each gradient is vertical, with x fixed at 0, and spans only its own rectangle, so
            // the full colour range always fits the current filled or unfilled height. It is
            // therefore rebuilt whenever the value or the layout changes.
            mFilledGradientPaints[i].setShader(new LinearGradient(0, 
                                                                  mFilledChartRects[i].top, 
                                                                  0, 
                                                                  mFilledChartRects[i].bottom, 
                                                                  mFilledGradientTopColor, 
                                                                  mFilledGradientBottomColor, 
                                                                  Shader.TileMode.CLAMP));
            mUnfilledGradientPaints[i].setShader(new LinearGradient(0, 
                                                                    mUnfilledChartRects[i].top, 
                                                                    0, 
                                                                    mUnfilledChartRects[i].bottom, 
                                                                    mUnfilledGradientTopColor, 
                                                                    mUnfilledGradientBottomColor, 
                                                                    Shader.TileMode.CLAMP));
        }
        
        // Requests a redraw so onDraw paints the new rectangles.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Nothing is drawn before the first size change, matching the early return in
        // recalculatePositions.
        if (mMainRect.right == 0 || mMainRect.bottom == 0)
        {
            return;
        }
        
        //Draw each current value
        for (int i = 0; i < mDetailsArray.length; ++i)
        {
            // The filled and unfilled parts together cover the whole column, so no background fill
            // is needed.
            canvas.drawRect(mFilledChartRects[i], mFilledGradientPaints[i]);
            canvas.drawRect(mUnfilledChartRects[i], mUnfilledGradientPaints[i]);
        }
        
        //Draw left border
        canvas.drawLine(mChartRect.left, mChartRect.top, mChartRect.left, mChartRect.bottom, mLinePaint);
        //Draw bottom border
        canvas.drawLine(mChartRect.left, mChartRect.bottom, mChartRect.right, mChartRect.bottom, mLinePaint);
        
        //Draw Y Axis text and lines
        for (int i = 0; i < mYLegendStepCount; ++i)
        {
            int centerY = mYLegendTextRects[i].centerY();
            // Shifting the baseline down by a third of the text size roughly centres the
            // right-aligned text on the tick at centerY.
            canvas.drawText(mYLegendTexts[i], mYLegendTextRects[i].right, centerY + 0.33f * mYLegendTextSize, mYLegendTextPaint);
            // The tick occupies the last spacing of the Y legend and ends at the chart's left
            // border.
            canvas.drawLine(mYLegendRect.right - mLegendTextSpacing, centerY, mYLegendRect.right, centerY, mLinePaint);
        }
        
        for (int i = 0; i < mDetailsArray.length; ++i)
        {
            // Centre alignment on this paint lets the label be drawn at the horizontal centre of
            // its widened rect.
            canvas.drawText(mDetailsArray[i].label, mXLegendTextRects[i].centerX(), mXLegendTextRects[i].centerY() + 0.33f * mXLegendTextSize, mXLegendTextPaint);
        }
        
        for (int i = 0; i < mDetailsArray.length; ++i)
        {
            // A single drawable is shared by all columns, so its bounds must be set immediately
            // before each draw call.
            mRecommendedDashedLineDrawable.setBounds(mRecommendedLineRects[i]);
            mRecommendedDashedLineDrawable.draw(canvas);
        }
    }
}
