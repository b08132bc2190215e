/*
 * Shows the days, hours and minutes from now until a set instant as six digit images inside a
 * layout inflated from resources. setTime stores the instant and redraws at once through
 * updateSign, which maps each digit to a drawable through getNumberRes. While the view is attached
 * to a window, a Handler runnable calls updateSign once a minute and reposts itself. After the
 * view is detached, the next run does neither.
 */
package com.weltenex.ui;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.selrolor.tools.DateTools;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.ReadableInstant;

public class AnalogCountdownSign2 extends FrameLayout {
	private ImageView analogNumberDays1;
	private ImageView analogNumberDays2;
	private ImageView analogNumberHours1;
	private ImageView analogNumberHours2;
	private ImageView analogNumberMinutes1;
	private ImageView analogNumberMinutes2;

	private Handler mHandler;
	/**
	 * Read by the update runnable; once false, the next run neither updates nor reposts, which
	 * ends the chain.
	 */
	private boolean mIsAttachedToWindow = false;
	private Runnable mUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			if (mIsAttachedToWindow) {
				updateSign();
				scheduleUpdate();
			}
		}
	};

	/**
	 * Target instant; null makes updateSign show all zeros.
	 */
	private ReadableInstant mTime = null;

	public AnalogCountdownSign2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AnalogCountdownSign2(android.content.Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AnalogCountdownSign2(android.content.Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Inflated without attaching, then added with centered wrap-content params so the sign
		// stays centered in a larger frame; findViews must run after addView because findViewById
		// searches this view's children.
		View rootView = inflater.inflate(R.layout.analog_countdown, this, false);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		addView(rootView, lp);

		findViews();
		mHandler = new Handler();
	}

	private void scheduleUpdate() {
		// Since the resolution is one minute, we don't have to update the time
		// text very often.
		mHandler.postDelayed(mUpdateRunnable, DateUtils.MINUTE_IN_MILLIS);
	}

	/**
	 * Starts the minute refresh; the first tick comes a minute after attach, so until then the
	 * digits show what setTime last drew.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mIsAttachedToWindow = true;
		scheduleUpdate();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mIsAttachedToWindow = false;
	}

	/**
	 * Runs on every setTime call and on every minute tick while attached.
	 */
	private void updateSign() {
		if (mTime == null) {
			// No time set: show zeros
			analogNumberDays1.setImageResource(R.drawable.analog_number_0);
			analogNumberDays2.setImageResource(R.drawable.analog_number_0);
			analogNumberHours1.setImageResource(R.drawable.analog_number_0);
			analogNumberHours2.setImageResource(R.drawable.analog_number_0);
			analogNumberMinutes1.setImageResource(R.drawable.analog_number_0);
			analogNumberMinutes2.setImageResource(R.drawable.analog_number_0);
		}
		else {
			// Calculate and show difference
			DateTime now = DateTools.nowCopenhagen();
			// Counts run from now to mTime, so a future instant gives positive values, and each
			// smaller unit is reduced by the larger ones. For 2 days, 5 hours and 7 minutes ahead,
			// hours is 53 minus 48 = 5 and minutes is 3187 minus 2880 minus 300 = 7.
			int days = Days.daysBetween(now, mTime).getDays();
			int hours = Hours.hoursBetween(now, mTime).getHours() - (days*24);
			int minutes = Minutes.minutesBetween(now, mTime).getMinutes() - (days*(60*24)) - (hours*60);
			WelteNexApplication.LogVerbose("updateSign() now: %s, mTime: %s", now.toString(), mTime.toString());
			
			// A digit outside 0..9 shows as 0. This happens with 100 or more days, or with
			// negative remainders when mTime is in the past.
			analogNumberDays1.setImageResource(getNumberRes((int)(days/10)));
			analogNumberDays2.setImageResource(getNumberRes(days%10));
			analogNumberHours1.setImageResource(getNumberRes((int)(hours/10)));
			analogNumberHours2.setImageResource(getNumberRes(hours%10));
			analogNumberMinutes1.setImageResource(getNumberRes((int)(minutes/10)));
			analogNumberMinutes2.setImageResource(getNumberRes(minutes%10));
		}
	}

	public void setTime(ReadableInstant time) {
		mTime = time;
		updateSign();
	}

	/**
	 * Converts the millis through DateTools before storing; no millis value clears the sign, so
	 * only setTime(null) shows zeros.
	 */
	public void setTime(long millis) {
		setTime(DateTools.millisCopenhagen(millis));
	}

	/**
	 * Maps 0..9 to that digit's drawable; any other value falls through to the zero image.
	 */
	private static final int getNumberRes(int number) {
		switch (number) {
			case 0:
				return R.drawable.analog_number_0;
			case 1:
				return R.drawable.analog_number_1;
			case 2:
				return R.drawable.analog_number_2;
			case 3:
				return R.drawable.analog_number_3;
			case 4:
				return R.drawable.analog_number_4;
			case 5:
				return R.drawable.analog_number_5;
			case 6:
				return R.drawable.analog_number_6;
			case 7:
				return R.drawable.analog_number_7;
			case 8:
				return R.drawable.analog_number_8;
			case 9:
				return R.drawable.analog_number_9;
				default:
					return R.drawable.analog_number_0;
		}
	}

	private void findViews() {
		analogNumberDays1 = (ImageView) findViewById(R.id.analogNumberDays1);
		analogNumberDays2 = (ImageView) findViewById(R.id.analogNumberDays2);
		analogNumberHours1 = (ImageView) findViewById(R.id.analogNumberHours1);
		analogNumberHours2 = (ImageView) findViewById(R.id.analogNumberHours2);
		analogNumberMinutes1 = (ImageView) findViewById(R.id.analogNumberMinutes1);
		analogNumberMinutes2 = (ImageView) findViewById(R.id.analogNumberMinutes2);
	}
}
