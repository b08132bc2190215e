/*
 * Shows the months, days, hours and minutes between a stored start instant and the current time as
 * eight digit bitmaps drawn over a background bitmap. setStartDateInMillis stores the instant and
 * starts a Handler chain that calls dateChanged about once a minute. dateChanged splits the gap
 * into digits in dateNumbers and invalidates, and onDraw paints each digit into a Rect that
 * initRects derives from the current size. onMeasure sets the height from the width, and
 * onSizeChanged rebuilds the Rects once the real size is known.
 */
package com.weltenex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.weltenex.R;
import com.selrolor.tools.DateTools;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;

/**
 * Custom view to display number as if displayed on an analog sign 
 *
 */
public class AnalogCountdownSign extends View {

	private Bitmap bitmapBackground;
	/**
	 * Indexed by digit value, so bitmapNumbers[7] holds the image drawn for a 7.
	 */
	private Bitmap bitmapNumbers[] = new Bitmap[10];
	private Rect mainArea;
	private Rect monthNumber1;
	private Rect monthNumber2;
	private Rect dayNumber1;
	private Rect dayNumber2;
	private Rect hourNumber1;
	private Rect hourNumber2;
	private Rect minuteNumber1;
	private Rect minuteNumber2;
	private Paint paintNumbers;
	
	/**
	 * Two digits each for months, days, hours and minutes, tens first; every entry must stay in
	 * 0..9 because onDraw uses it as an index into bitmapNumbers.
	 */
	private int dateNumbers[] = new int[8];

	private DateTime dt = null;
	/**
	 * Cleared by stopTimer; the refresh task reads it to decide whether to post itself again.
	 */
	private boolean update = true;

	/**
	 * Guards startTimer so repeated calls do not post a second concurrent refresh chain.
	 */
	private boolean timerRunning = false;
	private Runnable refreshUITask = new Runnable()
    {
        @Override
        public void run()
        {
            dateChanged();
            // Reposts one minute ahead only while updates are wanted and the instant's millis are
            // not negative; otherwise the chain ends and timerRunning is reset so a later
            // startTimer can begin a new one.
            if(update && dt.getMillis()>-1) {
            	handler.postDelayed(this,1000*60);
            }
            else {
            	timerRunning = false;
            }
        }
    };
	/**
	 * Built without a Looper argument, so it posts to the looper of the thread that constructs the
	 * view.
	 */
	private Handler handler = new Handler();

	public AnalogCountdownSign(Context context) {
		super(context);
		init();
	}

	public AnalogCountdownSign(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AnalogCountdownSign(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		initBitmaps();
		// Called before layout, when getWidth and getHeight are still 0, so the Rects are empty
		// until onSizeChanged rebuilds them.
		initRects();
		paintNumbers = new Paint();
		paintNumbers.setAntiAlias(true);
		paintNumbers.setFilterBitmap(true);
		paintNumbers.setDither(true);

		// dt is still null here, so this only zeroes the digits.
		dateChanged();
		
	}

	private void initBitmaps() {
		bitmapBackground = BitmapFactory.decodeResource(getResources(), R.drawable.analog_countdown_sign_background);
		bitmapNumbers[0] = BitmapFactory.decodeResource(getResources(), R.drawable.analog_sign_number_0);
		bitmapNumbers[1] = BitmapFactory.decodeResource(getResources(), R.drawable.analog_sign_number_1);
		bitmapNumbers[2] = BitmapFactory.decodeResource(getResources(), R.drawable.analog_sign_number_2);
		bitmapNumbers[3] = BitmapFactory.decodeResource(getResources(), R.drawable.analog_sign_number_3);
		bitmapNumbers[4] = BitmapFactory.decodeResource(getResources(), R.drawable.analog_sign_number_4);
		bitmapNumbers[5] = BitmapFactory.decodeResource(getResources(), R.drawable.analog_sign_number_5);
		bitmapNumbers[6] = BitmapFactory.decodeResource(getResources(), R.drawable.analog_sign_number_6);
		bitmapNumbers[7] = BitmapFactory.decodeResource(getResources(), R.drawable.analog_sign_number_7);
		bitmapNumbers[8] = BitmapFactory.decodeResource(getResources(), R.drawable.analog_sign_number_8);
		bitmapNumbers[9] = BitmapFactory.decodeResource(getResources(), R.drawable.analog_sign_number_9);
	}

	private void initRects() {
		int w = getWidth();
		int h = getHeight();
		mainArea = new Rect(0, 0, w, h);
		// Digit tops and bottoms are fractions of the height and are shared by all eight digits;
		// for a 638 by 200 view, nh is 28 and nt is 143.
		int nh = (int) (h * 0.142857141);
		int nt = (int) (h * 0.71978022);
		monthNumber1 = new Rect((int) (w * 0.05690), nh, (int) (w * 0.13965) - 1, nt);
		// Each pair's second digit starts one pixel right of the first digit's right edge, keeping
		// the two cells adjacent.
		monthNumber2 = new Rect(monthNumber1.right + 1, nh, (int) (w * 0.22241) - 1, nt);
		dayNumber1 = new Rect((int) (w * 0.29828), nh, (int) (w * 0.38103) - 1, nt);
		dayNumber2 = new Rect(dayNumber1.right + 1, nh, (int) (w * 0.46379) - 1, nt);
		hourNumber1 = new Rect((int) (w * 0.53621), nh, (int) (w * 0.61897) - 1, nt);
		hourNumber2 = new Rect(hourNumber1.right + 1, nh, (int) (w * 0.70172) - 1, nt);
		minuteNumber1 = new Rect((int) (w * 0.77586), nh, (int) (w * 0.85862) - 1, nt);
		minuteNumber2 = new Rect(minuteNumber1.right + 1, nh, (int) (w * 0.94138) - 1, nt);
	}
	
	private void dateChanged() {
		if(dt == null) {
			for(int i = 0;i<dateNumbers.length;i++) {
				dateNumbers[i] = 0;
			}
			return;
		}
		
		// Splits the gap largest unit first: whole months, then the days left after adding those
		// months to dt, then hours, then minutes, so each lower unit stays below its next unit.
		// Example: dt 3 months, 4 days, 5 hours and 6 minutes before now gives m=3, d=4, h=5, mi=6
		// and digits 0,3,0,4,0,5,0,6.
		DateTime now = DateTools.nowCopenhagen();
		int m = Months.monthsBetween(dt, now).getMonths();
		DateTime add = dt.plusMonths(m);
		int d = Days.daysBetween(add, now).getDays();
		add = add.plusDays(d);
		int h = Hours.hoursBetween(add, now).getHours();
		add = add.plusHours(h);
		int mi = Minutes.minutesBetween(add, now).getMinutes();
		// A dt after now gives negative counts; taking absolute values shows the distance either
		// way.
		m = Math.abs(m);
		d = Math.abs(d);
		h = Math.abs(h);
		mi = Math.abs(mi);
		// Months are the only unbounded unit and two digits cap at 99; without this clamp m/10
		// could exceed 9 and overrun bitmapNumbers.
		if(m>99) m = 99;
		dateNumbers[0] = m/10;
		dateNumbers[1] = m%10;
		dateNumbers[2] = d/10;
		dateNumbers[3] = d%10;
		dateNumbers[4] = h/10;
		dateNumbers[5] = h%10;
		dateNumbers[6] = mi/10;
		dateNumbers[7] = mi%10;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The background is stretched to the whole view, and the digits are drawn over it.
		canvas.drawBitmap(bitmapBackground, null, mainArea, paintNumbers);
		//Don't show 0 if it's the first character in the time
		if(dateNumbers[0]!=0)
			canvas.drawBitmap(bitmapNumbers[dateNumbers[0]], null, monthNumber1, paintNumbers);
		canvas.drawBitmap(bitmapNumbers[dateNumbers[1]], null, monthNumber2, paintNumbers);
		canvas.drawBitmap(bitmapNumbers[dateNumbers[2]], null, dayNumber1, paintNumbers);
		canvas.drawBitmap(bitmapNumbers[dateNumbers[3]], null, dayNumber2, paintNumbers);
		canvas.drawBitmap(bitmapNumbers[dateNumbers[4]], null, hourNumber1, paintNumbers);
		canvas.drawBitmap(bitmapNumbers[dateNumbers[5]], null, hourNumber2, paintNumbers);
		canvas.drawBitmap(bitmapNumbers[dateNumbers[6]], null, minuteNumber1, paintNumbers);
		canvas.drawBitmap(bitmapNumbers[dateNumbers[7]], null, minuteNumber2, paintNumbers);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Height follows width at a ratio of 3.187 and the height spec is ignored; width 638 gives
		// height 200.
		int newHeight = (int) (width / 3.187);
		setMeasuredDimension(width, newHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		initRects();
		invalidate();
	}

	/**
	 * -1 clears the start instant, stops rescheduling and zeroes the digits; any other value
	 * starts the minute refresh and redraws at once.
	 */
	public void setStartDateInMillis(long millis) {
		if (millis == -1) {
			dt = null;
			stopTimer();
		}
		else {
			dt = DateTools.millisCopenhagen(millis);
			startTimer();
		}
		dateChanged();
	}

	/**
	 * Setting update before the guard lets a chain that is still pending from earlier keep going
	 * instead of ending on its next run.
	 */
	private void startTimer() {
		update = true;
		if(!timerRunning) {
			timerRunning = true;
			handler.postDelayed(refreshUITask, 60 * 1000);
		}
	}

	/**
	 * Only clears the flag, which the refresh task checks before reposting; a run that is already
	 * posted is not removed from the handler.
	 */
	public void stopTimer() {
		update = false;

	}
}
