/*
 * Abstract bar view that splits its area into a main rectangle for the bar and a fixed-height
 * strip below it for a two-line date label. Subclasses supply the values through refreshValue and
 * refreshView, and use getMainRect and getYCoordinate to place a value inside the main rectangle,
 * scaled against mMaxValue. Selecting the view swaps the background drawable and the label colour.
 * A long click passes the view's date to the listener. The rectangles only exist after
 * onSizeChanged, so code that runs before the first layout has to cope with them being null.
 */
package com.weltenex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.selrolor.tools.DateTools;
import com.selrolor.ui.UITools;

import org.joda.time.DateMidnight;

public abstract class BaseDayBarView extends View implements View.OnLongClickListener {
	public static final int DATE_TEXTS_HEIGHT_DP = 45;
	public static final int DATE_TEXTS_SIZE_DP = 13;

	public interface DayBarViewListener {
		public void onDayBarActivated(DateMidnight date);
	}

	private DateMidnight mDate;
	private Drawable mMainRectBackground;

	private Rect mMainRect;
	private Rect mDateRect;

	/**
	 * The value that maps to the top edge of the main rectangle in getYCoordinate.
	 */
	private int mMaxValue = 0;

	private int mDateTextsHeight = 0;
	private int mDateTextsSize = 0;

	private Paint mPaintDateLabel;

	private DayBarViewListener mListener;

	public BaseDayBarView(Context context) {
		super(context);
		init();
	}

	public BaseDayBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BaseDayBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public abstract double getMinimumValueToShow();

	public abstract void refreshValue();

	public abstract void refreshView();

	/**
	 * updateGraphics runs here before any size is known, so the background gets its bounds later,
	 * in onSizeChanged.
	 */
	private void init() {
		mDate = DateTools.midnightTodayCopenhagen();
		mDateTextsHeight = (int) UITools.DpToPixelsScreenSize(getContext(), DATE_TEXTS_HEIGHT_DP);
		mDateTextsSize = (int) UITools.DpToPixelsScreenSize(getContext(), DATE_TEXTS_SIZE_DP);
		mPaintDateLabel = new Paint();
		mPaintDateLabel.setTextSize(mDateTextsSize);
		mPaintDateLabel.setAntiAlias(true);
		mPaintDateLabel.setTypeface(WelteNexApplication.FONT_TYPEFACE_BOLD != null ? WelteNexApplication.FONT_TYPEFACE_BOLD : Typeface.DEFAULT_BOLD);
		setOnLongClickListener(this);
		updateGraphics();
	}

	public DateMidnight getDate() {
		return mDate;
	}

	/**
	 * A null date is ignored, which keeps the previous date and skips refreshValue.
	 */
	public void setDate(DateMidnight mDate) {
		if (mDate != null) {
			this.mDate = mDate;
			refreshValue();
		}
	}

	public DayBarViewListener getListener() {
		return mListener;
	}

	public void setListener(DayBarViewListener mListener) {
		this.mListener = mListener;
	}

	/**
	 * For example, a height of 300px with mDateTextsHeight of 90px gives a main rect from 0 to 210
	 * and a date rect from 210 to 300.
	 */
	private void calculateRects() {
		mMainRect = new Rect(0, 0, getWidth(), getHeight() - mDateTextsHeight);
		mDateRect = new Rect(mMainRect.left, mMainRect.bottom, mMainRect.right, getHeight());
	}

	protected Rect getMainRect() {
		return mMainRect;
	}

	public int getMaxValue() {
		return mMaxValue;
	}

	public void setMaxValue(int maxValue) {
		mMaxValue = maxValue;
		refreshView();
		invalidate();
	}

	/**
	 * Example: with main rect bottom 210 and height 210, mMaxValue 10 and value 5, the result is
	 * 210 - 105 = 105. Before the first layout it returns where the main rect's bottom would be.
	 */
	protected int getYCoordinate(double value) {
		if (mMainRect == null) {
			return getHeight() - mDateTextsHeight;
		}
		return (int) (mMainRect.bottom - mMainRect.height() * value / mMaxValue);
	}

	/**
	 * A new background drawable is fetched on every call, so its bounds must be set again here
	 * once the rects exist.
	 */
	private void updateGraphics() {
		if (isSelected()) {
			mMainRectBackground = new ColorDrawable(getResources().getColor(R.color.active_weekview_bar_color));
		}
		else {
			mMainRectBackground = getResources().getDrawable(R.drawable.day_bar_view_bg);
		}
		if (mMainRect != null) {
			mMainRectBackground.setBounds(mMainRect);
		}
		mPaintDateLabel.setColor(getTextColor());
		invalidate();
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		updateGraphics();
	}

	protected int getTextColor() {
		return getResources().getColor(isSelected() ? R.color.default_text_color : R.color.grey);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// calculateRects must run before setBounds and refreshView, because both depend on the new
		// mMainRect.
		calculateRects();
		mMainRectBackground.setBounds(mMainRect);
		refreshView();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mMainRectBackground.draw(canvas);
		drawDateText(canvas);
	}

	private void drawDateText(Canvas canvas) {
		float x, y;
		// Day name is drawn bold; the date line below switches to regular
		mPaintDateLabel.setTypeface(WelteNexApplication.FONT_TYPEFACE_BOLD != null ? WelteNexApplication.FONT_TYPEFACE_BOLD : Typeface.DEFAULT_BOLD);
		String dayname = DateTools.getDayName(mDate);
		x = mDateRect.centerX() - (mPaintDateLabel.measureText(dayname) / 2f);
		// The first baseline sits one text size below the top of the date strip, and the second
		// line adds another text size.
		y = mDateRect.top + mPaintDateLabel.getTextSize();
		canvas.drawText(dayname, x, y, mPaintDateLabel);

		mPaintDateLabel.setTypeface(WelteNexApplication.FONT_TYPEFACE_REGULAR != null ? WelteNexApplication.FONT_TYPEFACE_REGULAR : Typeface.DEFAULT);

		String dateString = String.format("%d. %s", mDate.getDayOfMonth(), DateTools.getMonthAbbrev(mDate));
		x = mDateRect.centerX() - (mPaintDateLabel.measureText(dateString) / 2f);
		y += mPaintDateLabel.getTextSize();
		canvas.drawText(dateString, x, y, mPaintDateLabel);
	}

	protected void notifyActivated() {
		if (mListener != null) {
			mListener.onDayBarActivated(mDate);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		notifyActivated();
		return true;
	}

}
