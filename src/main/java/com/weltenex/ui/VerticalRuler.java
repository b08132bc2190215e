/*
 * Draws a vertical scale along the right edge of the padded area: evenly spaced ticks with numeric
 * labels to their left, and shorter ticks halfway between them. Values are interpolated linearly
 * from minimum at the bottom to maximum at the top. calculateMeasurements caches tick positions
 * and values in stepsY and stepsValue. It runs on init, on size change, and when the maximum or
 * step count changes, and onDraw only reads those arrays.
 */
package com.weltenex.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.weltenex.R;
import com.selrolor.ui.UITools;

public class VerticalRuler extends View {

	public static final int MINIMUM_VALUE_DEFAULT = 0;
	public static final int MAXIMUM_VALUE_DEFAULT = 50;

	public static final int DEFAULT_STEP_COUNT = 6;

	public static final int STEP_LINE_COLOR = Color.GRAY;
	public static final int STEP_LABEL_COLOR = Color.BLACK;
	public static final int STEP_LABEL_TEXT_SIZE_SP = 11;
	public static final int STEP_LABEL_LINE_PADDING_DP = 5;
	public static final int STEP_LINE_WIDTH_DP = 8;
	public static final int STEP_MID_LINE_WIDTH_DP = 4;

	/**
	 * The font is static and read only in init, so it must be set before a ruler is constructed to
	 * take effect on that ruler.
	 */
	public static Typeface FONT_TYPEFACE = null;

	private int minimumValue = MINIMUM_VALUE_DEFAULT;
	private int maximumValue = MAXIMUM_VALUE_DEFAULT;

	private int mStepCount = DEFAULT_STEP_COUNT;
	/**
	 * stepsY and stepsValue are parallel arrays with one entry per step, and index 0 is the bottom
	 * tick.
	 */
	private int stepsY[];
	private int stepsValue[];
	private int stepLineWidth = 0;
	private int stepMidLineWidth = 0;
	private int stepLabelLinePadding = 0;

	private Rect mainArea;
	private Paint paintStepLabel = new Paint();
	private Paint paintStepLine = new Paint();

	private Rect mStepLabelBounds = new Rect();

	public VerticalRuler(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initAttrs(attrs, defStyle);
	}

	public VerticalRuler(Context context, AttributeSet attrs) {
		super(context, attrs);

		initAttrs(attrs, 0);
	}

	public VerticalRuler(Context context) {
		super(context);

		init();
	}

	private void initAttrs(AttributeSet attrs, int defStyle) {
		// init computes steps with the default range before the XML minimum and maximum are read.
		// The later onSizeChanged recalculation picks up the loaded values.
		init();

		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.VerticalRuler, defStyle, 0);

		minimumValue = a.getInteger(R.styleable.VerticalRuler_minimumValue,
				minimumValue);
		maximumValue = a.getInteger(R.styleable.VerticalRuler_maximumValue,
				maximumValue);

		a.recycle();
	}

	private void init() {
		stepLineWidth = (int) UITools.DpToPixelsScreenSize(getContext(),
				STEP_LINE_WIDTH_DP);
		stepMidLineWidth = (int) UITools.DpToPixelsScreenSize(getContext(),
				STEP_MID_LINE_WIDTH_DP);
		stepLabelLinePadding = (int) UITools.DpToPixelsScreenSize(getContext(),
				STEP_LABEL_LINE_PADDING_DP);

		paintStepLabel.setColor(STEP_LABEL_COLOR);
		paintStepLabel.setTextSize(UITools.SpToPixelsScreenSize(getContext(),
				STEP_LABEL_TEXT_SIZE_SP));
		paintStepLabel.setAntiAlias(true);
		
		paintStepLine.setColor(STEP_LINE_COLOR);

		if (FONT_TYPEFACE != null) {
			paintStepLabel.setTypeface(FONT_TYPEFACE);
		}
		initializeSteps();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		calculateMeasurements();
	}

	private void initializeSteps() {
		stepsY = new int[mStepCount];
		stepsValue = new int[mStepCount];
		calculateMeasurements();
	}

	private void calculateMeasurements() {
		// Before layout, width and height are 0, so this area is degenerate until onSizeChanged
		// supplies real sizes.
		mainArea = new Rect(getPaddingLeft(), getPaddingTop(), getWidth()
				- getPaddingRight(), getHeight() - getPaddingBottom());

		for (int i = 0; i < stepsY.length; i++) {
			// Steps divide the height into stepCount-1 equal gaps. With a 500 px area and 6 steps,
			// y is 500, 400, 300, 200, 100, 0, and a range of 0..50 gives values 0, 10, 20, 30,
			// 40, 50.
			stepsY[i] = (int) (mainArea.bottom - i
					* ((float) mainArea.height() / ((float) stepsY.length - 1f)));
			stepsValue[i] = (int) (minimumValue + i
					* ((float) (maximumValue - minimumValue) / ((float) stepsY.length - 1f)));
		}

		invalidate();
	}

	/**
	 * Only the maximum has a setter, and it recomputes positions and redraws immediately.
	 */
	public void setMaxValue(int maxValue) {
		this.maximumValue = maxValue;
		calculateMeasurements();
	}

	public void setStepCount(int stepCount) {
		// The arrays are reallocated only when the count actually changes.
		if (stepCount != mStepCount) {
			this.mStepCount = stepCount;
			initializeSteps();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		for (int i = 0; i < stepsY.length; i++) {
			canvas.drawLine(mainArea.right - stepLineWidth, stepsY[i],
					mainArea.right, stepsY[i], paintStepLine);

			String stepLabel = Integer.toString(stepsValue[i]);
			paintStepLabel.getTextBounds(stepLabel, 0, stepLabel.length(),
					mStepLabelBounds);
			// Adding half the text-bounds height to the tick's y centres the label's baseline
			// vertically on the tick.
			int stepLabelY = stepsY[i] + mStepLabelBounds.height() / 2;
			// The label is right-aligned so that it ends one padding width left of the tick.
			int stepLabelX = (int) (mainArea.right - stepLineWidth
					- stepLabelLinePadding - paintStepLabel
						.measureText(stepLabel));
			// A label is skipped if its baseline falls below the view or its top would rise above
			// 0. For example, a tick at y=0 with 10 px bounds gives a baseline of 5, which is
			// smaller than the text size, so the label is hidden.
			if (stepLabelY < getHeight() && stepLabelY - paintStepLabel.getTextSize() >= 0) {
				canvas.drawText(stepLabel, stepLabelX, stepLabelY,
						paintStepLabel);
			}

			if (i > 0) {
				// The mid tick sits halfway between neighbouring steps; for example, steps at 500
				// and 400 put it at 450.
				int midLineY = stepsY[i - 1]
						+ ((stepsY[i] - stepsY[i - 1]) / 2);
				canvas.drawLine(mainArea.right - stepMidLineWidth, midLineY,
						mainArea.right, midLineY, paintStepLine);
			}
		}
	}
}
