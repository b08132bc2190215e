/*
 * Shows a Monday-to-Sunday week as seven bars made by a pluggable factory, inside a horizontal
 * scroll view to the right of a vertical ruler. The bars exist only after setDayBarViewFactory
 * runs, because construction happens with no factory. Moving between weeks resets Monday midnight,
 * gives each bar its date, re-selects the same weekday index and then recomputes one shared
 * maximum for the ruler and all bars. Taps on a bar select it, scroll it toward the centre and
 * notify Callbacks; bar activation is forwarded unchanged.
 */
package com.weltenex.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.selrolor.tools.DateTools;
import com.selrolor.ui.UITools;

import jsc.util.Scale;

import org.joda.time.DateMidnight;
import org.joda.time.DateTimeConstants;
import org.joda.time.Days;
import org.joda.time.base.BaseDateTime;

/**
 * Used to show Bars for specific values, one per day of the week, next to a vertical ruler.
 */
public class WeekDayBarsView extends RelativeLayout
{
	public static final int DAY_BAR_VIEW_WIDTH_DP = 75;
	public static final int DAY_BAR_VIEW_MARGIN_DP = 1;

	/**
	 * Fixed ids let the scroll view's RIGHT_OF layout rule refer to the ruler.
	 */
	private static final int ID_RULER = 1193046;
	private static final int ID_SCROLLVIEW = 1193047;

	private static final int RULER_WIDTH_DP = 35;
	private static final int TOP_PADDING_DP = 8;
	
	/**
	 * Pixel sizes are filled in once by init from the dp constants, using the screen density.
	 */
	private int mRulerWidth = 0;
	private int mDayBarViewWidth = 0;
	private int mDayBarViewMargin = 0;
	private int mTopPadding = 0;
	
	private VerticalRuler mRuler;
	private HorizontalScrollView mScrollView;
	private LinearLayout mDayBarsLinearLayout;

	private BaseDayBarView[] mViews;

	private DayBarViewFactory mViewFactory;
	/**
	 * Index from Monday (0) to Sunday (6) of the selected bar; it is kept across week changes, so
	 * the same weekday stays selected.
	 */
	private int mSelectedView = 0;
	
	public interface Callbacks
	{
		void onDateSelected(DateMidnight dateSelected);
		void onDateActivated(DateMidnight dateActivated);
	}
	
	private Callbacks mListener;
	
	public Callbacks getListener() {
		return mListener;
	}

	public void setListener(Callbacks listener) {
		this.mListener = listener;
	}

	private DateMidnight mMondayMidnight;
	public DateMidnight getMondayMidnight() {
		return mMondayMidnight;
	}

	public void setMondayMidnight(BaseDateTime value) {
		// Get the date in the week selected, next set it to be the first day of the week
		this.mMondayMidnight = value.toDateTime().toDateMidnight().withDayOfWeek(DateTimeConstants.MONDAY);
		refreshDates();
	}
	
	public void goToNextWeek()
	{
		// Only weeks that start before the current week's Monday can be advanced from, so
		// navigation never goes past the current week; going back has no limit.
		if (canAdvanceToNextWeek())
		{
			// Set day one week forward
			setMondayMidnight(mMondayMidnight.plusWeeks(1));
		}
	}
	
	public void goToPreviousWeek()
	{
		// Set day one week back
		setMondayMidnight(mMondayMidnight.minusWeeks(1));
	}
	
	public boolean canAdvanceToNextWeek()
	{
		DateMidnight mondayCurrentWeek = DateTools.midnightTodayCopenhagen().withDayOfWeek(DateTimeConstants.MONDAY);
		return mMondayMidnight.isBefore(mondayCurrentWeek);
	}
	
	// =========================================================================

	public WeekDayBarsView(Context context) {
		super(context);
		init();
	}

	public WeekDayBarsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WeekDayBarsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	// =========================================================================
	
	private void init() {
		mMondayMidnight = DateTools.midnightTodayCopenhagen().withDayOfWeek(DateTimeConstants.MONDAY);
		
		// Today's offset from this week's Monday, e.g. a Wednesday gives 2, so today's bar is
		// selected at start.
		mSelectedView = Days.daysBetween(mMondayMidnight, DateTools.midnightTodayCopenhagen()).getDays();
		
		mRulerWidth = (int)UITools.DpToPixelsScreenSize(getContext(), RULER_WIDTH_DP);
		mDayBarViewWidth = (int)UITools.DpToPixelsScreenSize(getContext(), DAY_BAR_VIEW_WIDTH_DP);
		mDayBarViewMargin = (int)UITools.DpToPixelsScreenSize(getContext(), DAY_BAR_VIEW_MARGIN_DP);
		mTopPadding = (int)UITools.DpToPixelsScreenSize(getContext(), TOP_PADDING_DP);
		
		mRuler = new VerticalRuler(getContext());
		mRuler.setId(ID_RULER);
		// The top padding matches the scroll view's top margin so ruler and bars start at the same
		// height; the ruler also gets 45 dp of bottom padding.
		mRuler.setPadding(mRuler.getPaddingLeft(), mTopPadding, mRuler.getPaddingRight(), (int)UITools.DpToPixelsScreenSize(getContext(), 45));
		addView(mRuler, new LayoutParams(mRulerWidth, LayoutParams.FILL_PARENT));
		
		mScrollView = new HorizontalScrollView(getContext());
		mScrollView.setId(ID_SCROLLVIEW);
		mScrollView.setHorizontalScrollBarEnabled(false);
		mScrollView.setVerticalScrollBarEnabled(false);
		
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		lp.addRule(RIGHT_OF, ID_RULER);
		lp.topMargin = mTopPadding;
		addView(mScrollView, lp);
		
		mDayBarsLinearLayout = new LinearLayout(getContext());
		mDayBarsLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		mScrollView.addView(mDayBarsLinearLayout);
		
		// The factory is still null during construction, so this only clears the layout and leaves
		// mViews null.
		createDayBars();
	}
	
	private void updateScale()
	{
		double max = getMaximumValue();
		
		int tempMax = (int)Math.log10(max);
		double maxReal = Math.pow(10, tempMax);
		int base = (int)maxReal;
		
		int[] stepCounts = { 6, 5, 7, 9, 6, 7, 8, 9, 10, 6 };
		int[] candidates = { base, base * 2, base * 3, base * 4, base * 5, base * 6, base * 7, base * 8, base * 9, base * 10 };
		
		int iTemp = stepCounts[stepCounts.length - 1];
		int iPostscalar = candidates[candidates.length - 1];
		for (int i = 0; i < candidates.length; i++)
		{
			if (max <= candidates[i])
			{
				iTemp = stepCounts[i];
				iPostscalar = candidates[i];
				break;
			}
		}
		
		int steps = 5;
		// The rounded tick value at index 4 becomes the one maximum given to the ruler and every
		// bar, so bar heights and ruler labels use the same scale.
		Scale scale = new Scale(0, getMaximumValue(), steps, true);
		double result = scale.getTickValue(4);
		int maximumValue = (int)Math.round(result);
		
		mRuler.setMaxValue(maximumValue);
		mRuler.setStepCount(steps);
		
		for(BaseDayBarView bdbv : mViews)
		{
			bdbv.setMaxValue(maximumValue);
		}
	}
	
	private double getMaximumValue()
	{
		// Double.MIN_VALUE is the smallest positive double, so the result stays positive even when
		// every bar reports zero.
		double max = Double.MIN_VALUE;
		for (BaseDayBarView bdbv : mViews)
		{
			max = Math.max(max, bdbv.getMinimumValueToShow());
		}
	
		return max;
	}
	
	public void setDayBarViewFactory(DayBarViewFactory factory)
	{
		mViewFactory = factory;
		createDayBars();
	}
	
	private void createDayBars()
	{
		mDayBarsLinearLayout.removeAllViews();

		mViews = null;

		if (mViewFactory != null)
		{
			mViews = new BaseDayBarView[7];
			
			for (int i = 0; i < 7; i++)
			{
				final int no = i;
				final BaseDayBarView bdbv = mViewFactory.createDayBarView(getContext());
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mDayBarViewWidth, LayoutParams.FILL_PARENT);
				
				// Only the first six bars get a right margin, so the content is 7 bar widths plus
				// 6 margins wide, with no gap after Sunday.
				if (i < 6)
					lp.rightMargin = mDayBarViewMargin;
				
				mDayBarsLinearLayout.addView(bdbv, lp);
				
				bdbv.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						setSelectedView(no, false);
					}
				});
				
				bdbv.setListener(new BaseDayBarView.DayBarViewListener()
				{
					@Override
					public void onDayBarActivated(DateMidnight date)
					{
						if (mListener != null)
						{
							mListener.onDateActivated(date);
						}
					}
				});
				
				mViews[i] = bdbv;
			}

			refreshDates();
			
			// Posted so it runs on a later turn of the message loop, after this call returns, when
			// layout may have given the view the width that scrollToView uses.
			new Handler().post(new Runnable()
			{
				@Override
				public void run()
				{
					setSelectedView(mSelectedView, true);
				}
			});
		}
	}
	
	private void refreshDates()
	{
		try
		{
			// The week number shows the year in brackets only when the week-based year differs
			// from today's.
			String weekNo = getContext().getString(R.string.time_week_no_format, mMondayMidnight.getWeekOfWeekyear());

			if (mMondayMidnight.getWeekyear() != DateTools.midnightTodayCopenhagen().getWeekyear())
				weekNo = String.format("%s (%d)", weekNo, mMondayMidnight.getWeekyear());

			DateMidnight tmp = mMondayMidnight;
			for(int i=0; i<7; i++)
			{
				BaseDayBarView bdbv = mViews[i];
				bdbv.setDate(tmp);
				
				tmp = tmp.plusDays(1);
			}

			setSelectedView(mSelectedView, true);
			refresh();
		}
		catch(Exception ex)
		{
			// Any exception is logged and swallowed, including a NullPointerException when no
			// factory has been set and mViews is null.
			Log.e("", "", ex);
		}
	}
	
	public void refresh()
	{
		if (mViews != null)
		{
			// Bar values are refreshed before updateScale because the maximum is read from the
			// bars.
			for (BaseDayBarView bdbv : mViews)
				bdbv.refreshValue();
			updateScale();
		}
	}
	
	public DateMidnight getCurrentDate()
	{
		return getDateMidnight(mSelectedView);
	}
	
	private DateMidnight getDateMidnight(int no)
	{
		return mMondayMidnight.plusDays(no);
	}
	
	private void setSelectedView(int no, boolean isInit)
	{
		int i = 0;
		for (BaseDayBarView v : mViews)
		{
			// Exactly one bar is marked selected: the one whose position equals no.
			v.setSelected(no == i++);
		}

		mSelectedView = no;
		scrollToView(no);
		
		DateMidnight date = getDateMidnight(no);
		
		// isInit keeps programmatic selection quiet; only taps, which pass false, report
		// onDateSelected.
		if (!isInit && mListener != null)
		{
			mListener.onDateSelected(date);
		}
	}

	public void setDate(BaseDateTime date)
	{
		setMondayMidnight(date);
		// The index is counted from the new Monday, e.g. a Thursday at 15:00 gives 3.
		setSelectedView(Days.daysBetween(mMondayMidnight, date).getDays(), true);
	}
	
	private void scrollToView(int no)
	{
		int leftEdgeX = no * (mDayBarViewWidth + mDayBarViewMargin);
		// Example at density 1 with a 300 px width: bar 3 starts at 3 × 76 = 228, the side space
		// is (300 − 75) / 2 = 112, so the target is 116; HorizontalScrollView clamps targets to
		// its scroll range.
		int idealSpaceOnEachSide = (getWidth() - mDayBarViewWidth) / 2;
		mScrollView.smoothScrollTo(leftEdgeX - idealSpaceOnEachSide, 0);
	}
	
	/**
	 * Called seven times per createDayBars, once for each weekday.
	 */
	public interface DayBarViewFactory
	{
		BaseDayBarView createDayBarView(Context context);
	}
}
