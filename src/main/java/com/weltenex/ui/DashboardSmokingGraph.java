/*
 * Draws a seven-column bar chart for the current Monday-to-Sunday week. The Y axis has three
 * labels from zero to a rounded maximum, and the X legend gives each day's short name and d/M
 * date, with today's in bold. setValues maps per-day values, keyed by midnight timestamps, onto
 * the week and triggers layout; onSizeChanged sets the outer rect and triggers the same layout.
 * recalculatePositions splits the view into legend areas and column slots, then recalculateValues
 * splits each slot into filled and unfilled parts with gradient paints. onDraw only paints what
 * was precomputed, and both layout and drawing are skipped while the view has no size.
 */
package com.weltenex.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.selrolor.tools.DateTools;
import com.selrolor.ui.UITools;

import org.joda.time.DateMidnight;

/**
 * Geometry and paints live in preallocated arrays of seven entries, index 0 = Monday through 6 =
 * Sunday, which later passes update in place.
 */
public class DashboardSmokingGraph extends View {

	/**
	 * Defaults apply when the matching XML attribute is absent; since both ends of each gradient
	 * default to one colour, filled parts default to solid white and unfilled parts to solid
	 * black.
	 */
	private static final int DEFAULT_TEXT_COLOR = Color.WHITE;
	private static final int DEFAULT_LINE_COLOR = Color.WHITE;
	private static final int DEFAULT_FILLED_GRADIENT_TOP_COLOR = Color.WHITE;
	private static final int DEFAULT_FILLED_GRADIENT_BOTTOM_COLOR = Color.WHITE;
	private static final int DEFAULT_UNFILLED_GRADIENT_TOP_COLOR = Color.BLACK;
	private static final int DEFAULT_UNFILLED_GRADIENT_BOTTOM_COLOR = Color.BLACK;

	/*==================================================================================
	Variables from xml
	==================================================================================*/
	private int mTextColor;
	private int mLineColor;
	/**
	 * Pixel gap left of each column, also subtracted from each column's width in
	 * recalculatePositions.
	 */
	private int mColumnPadding;
	private float mXLegendTextSize;
	private float mYLegendTextSize;
	/**
	 * Gap between the Y labels and their tick lines, between the ticks and the chart, and between
	 * the chart and the X legend.
	 */
	private int mLegendTextSpacing;
	private int mFilledGradientTopColor;
	private int mFilledGradientBottomColor;
	private int mUnfilledGradientTopColor;
	private int mUnfilledGradientBottomColor;

	/*==================================================================================
	Paints
	==================================================================================*/
	private Paint mXLegendTextPaint = new Paint();
	/**
	 * Replaced in init by a copy of mXLegendTextPaint with a bold typeface; used only for today's
	 * column labels.
	 */
	private Paint mXLegendTextTodayPaint = new Paint();
	private Paint mYLegendTextPaint;
	private Paint mLinePaint = new Paint();
	/**
	 * Empty until init sizes these to seven entries, one shader per column part.
	 */
	private Paint[] mFilledGradientPaints = new Paint[0];
	private Paint[] mUnfilledGradientPaints = new Paint[0];

	/*==================================================================================
	Values
	==================================================================================*/
	private int[] mValues = new int[7];
	/**
	 * Midnight of each day of the current week, Monday first; onDraw reads these for the day
	 * labels.
	 */
	private DateMidnight[] mTimestampsDay = new DateMidnight[7];
	/**
	 * Column index of today; it stays -1 only until the setValues call that init makes.
	 */
	private int mTodaysDate = -1;
	/**
	 * Top of the Y scale and the divisor in recalculateValues; setValues keeps it at 10 or more.
	 */
	private int mMaxValue = 0;

	/*==================================================================================
	Rects
	==================================================================================*/
	private Rect mMainRect = new Rect();
	/**
	 * Its bottom extends half a text height below the chart, so the zero label centres on the X
	 * axis.
	 */
	private Rect mYLegendRect = new Rect();
	private Rect mXLegendRect = new Rect();
	private Rect mChartRect = new Rect();
	/**
	 * Full-height slot of each column; the filled and unfilled rects split it at the value's
	 * height.
	 */
	private Rect[] mChartRects = new Rect[0];
	private Rect[] mXLegendTextRects = new Rect[0];
	private Rect[] mYLegendTextRects = new Rect[0];
	private String[] mYLegendTexts = new String[0];
	private Rect[] mFilledChartRects = new Rect[0];
	private Rect[] mUnfilledChartRects = new Rect[0];

	/*==================================================================================
	Static variables
	==================================================================================*/
	private static final int DEFAULT_COLUMN_PADDING_DP = 10;
	private static final int DEFAULT_X_LEGEND_TEXT_SIZE_SP = 10;
	private static final int DEFAULT_Y_LEGEND_TEXT_SIZE_SP = 12;
	private static final int LEGEND_TEXT_SPACING_DP = 4;
	/**
	 * Number of Y labels including zero; value range and chart height are both divided by this
	 * minus one, and the label loops run exactly 3 times to match it.
	 */
	private static final int Y_LEGEND_STEP_COUNT = 3;

	/*==================================================================================
	Constructors
	==================================================================================*/
	public DashboardSmokingGraph(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Every constructor ends in init, so attributes, paints and arrays are set up once
		// whichever way the view is created.
		init(context, attrs, defStyle);
	}

	public DashboardSmokingGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public DashboardSmokingGraph(Context context) {
		super(context);
		// With null attrs every attribute falls back to its default.
		init(context, null, 0);
	}

	/*==================================================================================
	init()
	==================================================================================*/
	private void init(Context context, AttributeSet attrs, int defStyle) {

		// Used only to turn the 1.5 dp axis line width into pixels.
		final float densityFactor = context.getResources().getDisplayMetrics().density;
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DashboardSmokingGraph);

		/*- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		Variables from xml
		- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -*/
		mTextColor = a.getColor(R.styleable.DashboardSmokingGraph_textColor, DEFAULT_TEXT_COLOR);
		mLineColor = a.getColor(R.styleable.DashboardSmokingGraph_lineColor, DEFAULT_LINE_COLOR);
		// getDimension returns pixels, so the dp and sp defaults are converted to pixels to match.
		mColumnPadding = (int) a.getDimension(R.styleable.DashboardSmokingGraph_columnPadding,
			UITools.DpToPixelsScreenSize(context, DEFAULT_COLUMN_PADDING_DP));
		mXLegendTextSize = a.getDimension(R.styleable.DashboardSmokingGraph_xLegendTextSize,
			UITools.SpToPixelsScreenSize(context, DEFAULT_X_LEGEND_TEXT_SIZE_SP));
		mYLegendTextSize = a.getDimension(R.styleable.DashboardSmokingGraph_yLegendTextSize,
			UITools.SpToPixelsScreenSize(context, DEFAULT_Y_LEGEND_TEXT_SIZE_SP));

		mFilledGradientBottomColor = a.getColor(R.styleable.DashboardSmokingGraph_filledGradientBottom,
			DEFAULT_FILLED_GRADIENT_BOTTOM_COLOR);
		mFilledGradientTopColor = a.getColor(R.styleable.DashboardSmokingGraph_filledGradientTop,
			DEFAULT_FILLED_GRADIENT_TOP_COLOR);
		mUnfilledGradientBottomColor = a.getColor(R.styleable.DashboardSmokingGraph_unfilledGradientBottom,
			DEFAULT_UNFILLED_GRADIENT_BOTTOM_COLOR);
		mUnfilledGradientTopColor = a.getColor(R.styleable.DashboardSmokingGraph_unfilledGradientTop,
			DEFAULT_UNFILLED_GRADIENT_TOP_COLOR);

		mLegendTextSpacing = (int) UITools.DpToPixelsScreenSize(context, LEGEND_TEXT_SPACING_DP);

		/*- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		Paints
		- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -*/
		mXLegendTextPaint.setColor(mTextColor);
		mXLegendTextPaint.setTextSize(mXLegendTextSize);
		mXLegendTextPaint.setTextAlign(Paint.Align.CENTER);
		mXLegendTextPaint.setAntiAlias(true);

		// The platform default typeface stays in place when the application font was not loaded.
		if (WelteNexApplication.FONT_TYPEFACE_REGULAR != null) {
			mXLegendTextPaint.setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR);
		}

		// Copied after the regular typeface is set, so today's paint keeps colour, size and
		// centring and differs only by its bold face, falling back to the platform bold.
		mXLegendTextTodayPaint = new Paint(mXLegendTextPaint);
		mXLegendTextTodayPaint.setTypeface((WelteNexApplication.FONT_TYPEFACE_BOLD != null) ? WelteNexApplication.FONT_TYPEFACE_BOLD
			: Typeface.DEFAULT_BOLD);

		mYLegendTextPaint = new Paint(mXLegendTextPaint);
		mYLegendTextPaint.setTextSize(mYLegendTextSize);
		mYLegendTextPaint.setTextAlign(Paint.Align.RIGHT);

		mLinePaint.setColor(mLineColor);
		mLinePaint.setStrokeWidth(1.5f * densityFactor);

		/*- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		Init arrays
		- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -*/
		mYLegendTextRects = new Rect[Y_LEGEND_STEP_COUNT];
		mYLegendTexts = new String[Y_LEGEND_STEP_COUNT];

		mChartRects = new Rect[7];
		mXLegendTextRects = new Rect[7];

		mFilledGradientPaints = new Paint[7];
		mUnfilledGradientPaints = new Paint[7];
		mFilledChartRects = new Rect[7];
		mUnfilledChartRects = new Rect[7];

		for (int i = 0; i < 7; i++) {
			mChartRects[i] = new Rect();
			mXLegendTextRects[i] = new Rect();

			mFilledGradientPaints[i] = new Paint();
			mUnfilledGradientPaints[i] = new Paint();
			mFilledChartRects[i] = new Rect();
			mUnfilledChartRects[i] = new Rect();
		}

		// An empty call fills in the week's dates, today's index and all-zero values, so onDraw
		// never reads a null day even if the caller supplies no data.
		setValues(new int[0], new long[0]);
	}

	/*==================================================================================
	setValues()
	==================================================================================*/
	public void setValues(int[] values, long[] timestampsDay) {

		// values[j] belongs to the day whose midnight in milliseconds is timestampsDay[j].
		if (values.length != timestampsDay.length) {
			throw new IllegalArgumentException("values and timestampsDay must be arrays of equal length");
		}

		DateMidnight dm, today, monday;
		// DateMidnight is immutable and minusDays returns a new object, so stepping monday back
		// leaves today unchanged; day 1 is Monday, so on a Wednesday the loop runs twice.
		today = monday = DateTools.midnightTodayCopenhagen();
		while (monday.getDayOfWeek() != 1) {
			monday = monday.minusDays(1);
		}
		// Since monday was reached by stepping back from today, exactly one of the seven days
		// equals today.
		for (int i = 0; i < 7; i++) {
			dm = monday.plusDays(i);
			if (dm.equals(today)) {
				mTodaysDate = i;
			}
			long dmLong = dm.getMillis();

			int value = 0;
			// A timestamp counts only if it equals the computed midnight exactly; among duplicates
			// the first match wins, and a day with no entry gets 0.
			for (int j = 0; j < timestampsDay.length; j++) {
				if (timestampsDay[j] == dmLong) {
					value = values[j];
					break;
				}
			}

			mValues[i] = value;
			mTimestampsDay[i] = dm;
		}

		mMaxValue = 0;
		for (int i = 0; i < mValues.length; i++) {
			mMaxValue = Math.max(mValues[i], mMaxValue);
		}

		// Rounds up to a multiple of ten with a floor of 10: a maximum of 23 gives (32 / 10) * 10
		// = 30, and an empty week gives 10. The result is even, so the halved Y step ends exactly
		// at the maximum.
		mMaxValue = Math.max(10, ((mMaxValue + 9) / 10) * 10);

		recalculatePositions();
	}

	/*==================================================================================
	onSizeChanged()
	==================================================================================*/
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The padding values are fixed at zero, so the layout spans the full w by h.
		int paddingLeft = 0;
		int paddingRight = 0;
		int paddingTop = 0;
		int paddingBottom = 0;

		mMainRect.set(paddingLeft, paddingTop, w - paddingRight, h - paddingBottom);

		recalculatePositions();
	}

	/*==================================================================================
	recalculatePositions()
	==================================================================================*/
	private void recalculatePositions() {

		// Size not known yet
		if (mMainRect.right == 0 || mMainRect.bottom == 0) {
			return;
		}

		// Labels come first because the widest one sets the Y legend width; then the areas, the
		// column slots and the label positions, with recalculateValues last since it reads the
		// slots. A maximum of 30 gives a step of 15 and labels 0, 15 and 30.
		final int yLegendStep = (int) (mMaxValue / (Y_LEGEND_STEP_COUNT - 1));

		for (int i = 0; i < mYLegendTextRects.length; i++) {
			mYLegendTextRects[i] = new Rect();
			mYLegendTexts[i] = Integer.toString(i * yLegendStep);
		}

		final int yLegendWidth = (int) (mYLegendTextPaint.measureText(Integer.toString(mMaxValue)) + mLegendTextSpacing * 2);
		// Room for the X legend's two text lines plus a gap, sized from the Y text size.
		final int xLegendHeight = (int) ((float) mYLegendTextSize * 2f + mLegendTextSpacing);

		// ylegend rect
		mYLegendRect.set(
			mMainRect.left,
			mMainRect.top,
			mMainRect.left + yLegendWidth,
			(int) (mMainRect.bottom - xLegendHeight + 0.5 * (float) mYLegendTextSize));

		// xlegend rect
		mXLegendRect.set(
			mMainRect.left + yLegendWidth,
			mMainRect.bottom - xLegendHeight + mLegendTextSpacing,
			mMainRect.right,
			mMainRect.bottom);

		// chart rect
		mChartRect.set(
			mMainRect.left + yLegendWidth,
			(int) (mMainRect.top + 0.5 * (float) mYLegendTextSize),
			mMainRect.right,
			mMainRect.bottom - xLegendHeight);

		// Each slot is one seventh of the chart width, padding on its left: a 700 px chart with 10
		// px padding gives width 90, column 0 spanning left+10 to left+100 and column 6 left+610
		// to left+700.
		int chartColumnWidth = (mChartRect.width() / 7) - mColumnPadding;

		for (int i = 0; i < 7; i++) {

			mChartRects[i].set(
				mChartRect.left + i * chartColumnWidth + (i + 1) * mColumnPadding,
				mChartRect.top,
				mChartRect.left + (i + 1) * (mColumnPadding + chartColumnWidth),
				mChartRect.bottom);

			// Label cells reach half the padding past the column on each side.
			mXLegendTextRects[i].set(
				(int) (mChartRects[i].left - 0.5 * (float) mColumnPadding),
				mXLegendRect.top,
				(int) (mChartRects[i].right + 0.5 * (float) mColumnPadding),
				mXLegendRect.bottom);
		}

		final int yLegendSpacing = mChartRect.height() / (Y_LEGEND_STEP_COUNT - 1);

		for (int i = 0; i < 3; i++) {

			// Each label rect ends at centerY and is one text height tall, so its centre sits half
			// a text height higher; with the strip's bottom offset, label i centres on the chart
			// bottom minus i spacings.
			final int centerY = mYLegendRect.bottom - i * yLegendSpacing;

			mYLegendTextRects[i].set(
				mYLegendRect.left,
				(int) (centerY - mYLegendTextSize),
				mYLegendRect.right - mLegendTextSpacing * 2,
				centerY);
		}

		recalculateValues();
	}

	/*==================================================================================
	recalculateValues()
	==================================================================================*/
	private void recalculateValues() {

		// Division here is by mMaxValue, which setValues keeps at 10 or more.
		for (int i = 0; i < mTimestampsDay.length; i++) {
			final float multiplier = ((float) mValues[i] / (float) mMaxValue);
			// In a 200 px column, a value of 15 against a maximum of 30 puts the split 100 px
			// above the bottom.
			int yValue = (int) (mChartRects[i].bottom - mChartRects[i].height() * multiplier);

			mFilledChartRects[i].set(
				mChartRects[i].left,
				yValue,
				mChartRects[i].right,
				mChartRects[i].bottom);

			mUnfilledChartRects[i].set(
				mChartRects[i].left,
				mChartRects[i].top,
				mChartRects[i].right,
				yValue);

			// Each gradient spans only its own part in view coordinates, so every bar runs the
			// full colour range whatever its height.
			mFilledGradientPaints[i].setShader(new LinearGradient(
				0, mFilledChartRects[i].top,
				0, mFilledChartRects[i].bottom,
				mFilledGradientTopColor,
				mFilledGradientBottomColor,
				Shader.TileMode.CLAMP));

			mUnfilledGradientPaints[i].setShader(new LinearGradient(
				0, mUnfilledChartRects[i].top,
				0, mUnfilledChartRects[i].bottom,
				mUnfilledGradientTopColor,
				mUnfilledGradientBottomColor,
				Shader.TileMode.CLAMP));
		}

		// Requests a redraw once all rects and shaders are current.
		invalidate();
	}

	/*==================================================================================
	onDraw()
	==================================================================================*/
	@Override
	protected void onDraw(Canvas canvas) {

		// Before the first size change nothing has been laid out.
		if (mMainRect.right == 0 || mMainRect.bottom == 0) {
			return;
		}

		// Bars come before the axes so the lines lie on top.
		for (int i = 0; i < mFilledChartRects.length; i++) {
			canvas.drawRect(mFilledChartRects[i], mFilledGradientPaints[i]);
			canvas.drawRect(mUnfilledChartRects[i], mUnfilledGradientPaints[i]);
		}

		// Vertical line (Y axis)
		canvas.drawLine(mChartRect.left, mChartRect.top, mChartRect.left, mChartRect.bottom, mLinePaint);

		// Horizontal line (X axis)
		canvas.drawLine(mChartRect.left, mChartRect.bottom, mChartRect.right, mChartRect.bottom, mLinePaint);

		for (int i = 0; i < 3; i++) {
			final int centerY = mYLegendTextRects[i].centerY();

			// Right-aligned at the rect's edge; a baseline a third of the text size below the tick
			// makes the digits look centred on it.
			canvas.drawText(
				mYLegendTexts[i],
				mYLegendTextRects[i].right,
				centerY + (0.33f * (float) mYLegendTextSize),
				mYLegendTextPaint);

			// Line
			canvas.drawLine(
				mYLegendRect.right - mLegendTextSpacing,
				centerY,
				mYLegendRect.right,
				centerY,
				mLinePaint);
		}

		for (int i = 0; i < mTimestampsDay.length; i++) {
			// Only today's column uses the bold paint.
			Paint paint = (mTodaysDate == i) ? mXLegendTextTodayPaint : mXLegendTextPaint;

			// Two lines per day, with baselines at 0.83 and 1.83 text sizes below the cell top:
			// the day name's first three characters, then the date as day/month.
			canvas.drawText(
				DateTools.getDayName(mTimestampsDay[i]).substring(0, 3),
				mXLegendTextRects[i].centerX(),
				mXLegendTextRects[i].top + (0.83f * (float) mXLegendTextSize),
				paint);

			canvas.drawText(
				mTimestampsDay[i].toString("d/M"),
				mXLegendTextRects[i].centerX(),
				mXLegendTextRects[i].top + (1.83f * (float) mXLegendTextSize),
				paint);
		}
	}
}
