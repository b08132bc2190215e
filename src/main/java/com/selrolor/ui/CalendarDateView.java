/*
 * A LinearLayout that uses a calendar bitmap as its background and stacks two centered TextViews
 * on it: the upper one shows the month abbreviation and the lower one the day of month. Each
 * constructor runs init(), which builds both views and fills them from the current date; setDate
 * later replaces that date and refreshes the text. Layout weights split the height between the two
 * views, and onMeasure scales each font to its share of the measured height.
 */
package com.selrolor.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrolor.common.R;
import com.selrolor.tools.DateTools;

import org.joda.time.DateTime;

/**
 * Shows the calendar icon with a small layer over it showing month and date
 * 
 */
public class CalendarDateView extends LinearLayout {
	/**
	 * Read only inside init(), so it must be assigned before a view is constructed to have any
	 * effect on it.
	 */
	public static Typeface FONT_TYPEFACE = null;
	private static final int IMAGE_PADDING = 3;
	private static final double MONTH_RATIO = 35.0 / 97; // size of layer with month relative to total height
	
	private TextView txtMonth;
	private TextView txtDate;
	private DateTime date;

	public CalendarDateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CalendarDateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CalendarDateView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		this.setOrientation(LinearLayout.VERTICAL);

		// initialize background image
		this.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.icon_calendar)));
		
		// initialize month textview
		txtMonth = new TextView(this.getContext());
		txtMonth.setGravity(Gravity.CENTER);
		
		// initialize date textview
		txtDate = new TextView(this.getContext());
		txtDate.setGravity(Gravity.CENTER);
		
		// set typefaces
        if (FONT_TYPEFACE != null) {
        	txtMonth.setTypeface(FONT_TYPEFACE);
        	txtDate.setTypeface(FONT_TYPEFACE);
        }
		
		// get color
        if (!isInEditMode()) {
			txtDate.setTextColor(this.getContext().getResources().getColor(R.color.CalendarDateView_dateColor));
			txtMonth.setTextColor(this.getContext().getResources().getColor(R.color.CalendarDateView_monthColor));
        }
		
		
        // initialize padding
        this.setPadding(IMAGE_PADDING, IMAGE_PADDING, IMAGE_PADDING, IMAGE_PADDING);
		
		// add textviews
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        // Zero heights with weights of 35/97 and 62/97 split the height left after padding in that
        // ratio.
        lp.weight = (float) MONTH_RATIO;
		this.addView(txtMonth, lp);
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        lp.weight = (float) (1-MONTH_RATIO);
		this.addView(txtDate, lp);
		
		// update textviews
		updateTextFromDate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // Super measures the children first. The height is then taken from the spec whatever its
	    // mode: 200 px gives a 72 px month band and a 128 px date band, with fonts at 70 percent
	    // of each, 50.4 px and 89.6 px.
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    
	    int h_tot = MeasureSpec.getSize(heightMeasureSpec);
	    int h_month = (int)(MONTH_RATIO * h_tot);
	    int h_date = (int)(h_tot - h_month);
		txtMonth.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(h_month*0.7));
		txtMonth.setGravity(Gravity.CENTER);
		
		txtDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(h_date*0.7));
		txtDate.setGravity(Gravity.CENTER);
	}
	
	private void updateTextFromDate() {
		// A null date, whether at start-up or after setDate(null), falls back to
		// DateTools.nowCopenhagen().
		if (date == null) date = DateTools.nowCopenhagen();
		txtMonth.setText(DateTools.getMonthAbbrev(date).toUpperCase() + "\n");
		txtDate.setText(Integer.toString(date.getDayOfMonth()) + "\n");
	}
	
	public void setDate(DateTime input) {
		date = input;
		updateTextFromDate();
	}
}
