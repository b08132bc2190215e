/*
 * Builds the list of gallery entries for a scrollable time-period picker, one entry per day, week,
 * month or year. The constructor reads the first timestamp from the cursor, aligns it to the start
 * of its period, and steps forward one period at a time until it passes the current time. For each
 * period it stores the start and end, two display labels, and an identifier mapped to the entry's
 * index in quickTimePositionLookup. getView then binds those labels to recycled item views through
 * ViewHolder.
 */
package com.weltenex.graphs;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.analytics.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

public class TimePeriodGalleryAdapter extends BaseAdapter{
	
	/**
	 * These formatters are static and shared by every adapter instance. All of them use the
	 * application locale, so month and weekday names follow it.
	 */
	static final SimpleDateFormat dateFormatPartialMonth = new SimpleDateFormat("MMM", WelteNexApplication.getLocale());
	static final SimpleDateFormat dateFormatMonth = new SimpleDateFormat("MM", WelteNexApplication.getLocale());
	static final SimpleDateFormat dateFormatFullMonth = new SimpleDateFormat("MMMM", WelteNexApplication.getLocale());
	static final SimpleDateFormat dateFormatYear = new SimpleDateFormat("yy", WelteNexApplication.getLocale());
	static final SimpleDateFormat dateFormatFullYear = new SimpleDateFormat("yyyy", WelteNexApplication.getLocale());
	static final SimpleDateFormat dateWeekdayAndMonthday = new SimpleDateFormat("E, dd", WelteNexApplication.getLocale());
	LayoutInflater mInflater;
	/**
	 * Maps a period identifier from getIdentifier to its gallery index. A caller can then find a
	 * period's position by building the identifier with the same summary type.
	 */
	public HashMap<String, Integer> quickTimePositionLookup = new HashMap<String, Integer>();
	
	ArrayList<TimePeriod> timePeriods = new ArrayList<TimePeriod>();
	Context context;
	/**
	 * Placeholder until the constructor reads the real width. Only getView uses it, to size item
	 * views.
	 */
	int screenWidth = 100;
	OverviewDataManager.SummaryType summaryType;
	
	public TimePeriodGalleryAdapter(Activity activity, Cursor itemsCursor, String timeColumnName, OverviewDataManager.SummaryType summaryType)
	{
		screenWidth = WelteNexApplication.getScreenWidth(activity);
		mInflater = activity.getLayoutInflater();
		context = activity;
		this.summaryType = summaryType;
		// With fewer than two rows the adapter stays empty. Otherwise only the first row's time is
		// read, and it seeds the whole sequence.
		if(itemsCursor.getCount()>=2)
		{
			itemsCursor.moveToFirst();
			DateTime timeStartPointer = new DateTime(itemsCursor.getLong(itemsCursor.getColumnIndex(timeColumnName)));
			itemsCursor.close();
			DateTime timeNextPointer = null;
			// DAYS keeps the raw first timestamp as its start. The other types snap to the start
			// of their week, month or year so every later period begins on a boundary.
			switch (summaryType) {
                case DAYS:
                    timeNextPointer = timeStartPointer.plusDays(1);
                    break;
                case WEEKS:
                    timeStartPointer = calcMondayStart(timeStartPointer);
                    timeNextPointer = calcMondayStart(timeStartPointer.plusWeeks(1));
                    break;
                case MONTHS:
                    timeStartPointer = calcMonthStart(timeStartPointer);
                    timeNextPointer = calcMonthStart(timeStartPointer.plusMonths(1));
                    break;
                case YEARS:
                    timeStartPointer = calcYearStart(timeStartPointer);
                    timeNextPointer = calcYearStart(timeStartPointer.plusYears(1));
                    break;
            }
			boolean endReached = false;
			int index = 0;
			// This condition also covers a first start that already lies after now: the loop then
			// never runs and no periods are added.
			while(!endReached && timeStartPointer.getMillis()<=System.currentTimeMillis())
			{
				TimePeriod timePeriod = new TimePeriod();
				timePeriod.timePeriodStart = timeStartPointer.getMillis();
				// The end is inclusive, one millisecond before the next period starts, so
				// neighbouring periods never overlap.
				timePeriod.timePeriodEnd = timeNextPointer.getMillis()-1;
				String identifier = null;
				switch (summaryType) {
                    case DAYS: {
                        Date startDay = new Date(timePeriod.timePeriodStart);
                        Date endDay = new Date(timePeriod.timePeriodEnd);
                        timePeriod.line1 = dateFormatPartialMonth.format(startDay).toUpperCase();
                        timePeriod.line2 = dateWeekdayAndMonthday.format(startDay);
                        identifier = getIdentifier(timeStartPointer, summaryType);
                        quickTimePositionLookup.put(identifier, index);

                        timeStartPointer = timeStartPointer.plusDays(1);
                        timeNextPointer = timeStartPointer.plusDays(1);
                        break;
                    }
                    case WEEKS: {
                        Date startDate = new Date(timePeriod.timePeriodStart);
                        Date endDate = new Date(timePeriod.timePeriodEnd);

                        // If a week crosses a month boundary, line1 shows both abbreviated months,
                        // e.g. "APR-MAY" plus the start's two-digit year, instead of a single
                        // month.
                        if (startDate.getMonth() == endDate.getMonth()) {
                            timePeriod.line1 = dateFormatPartialMonth.format(startDate).toUpperCase() + " " + dateFormatYear.format(startDate);
                        } else {
                            timePeriod.line1 = dateFormatPartialMonth.format(startDate).toUpperCase() + "-" + dateFormatPartialMonth.format(endDate).toUpperCase() + " " + dateFormatYear.format(startDate);
                        }


                        // The ISO week number of the period's Monday is passed as the format
                        // argument of the string resource.
                        timePeriod.line2 = context.getString(R.string.uge_captial_s, timeStartPointer.getWeekOfWeekyear());

                        identifier = getIdentifier(timeStartPointer, summaryType);
                        quickTimePositionLookup.put(identifier, index);
                        timeStartPointer = timeStartPointer.plusWeeks(1);
                        timeNextPointer = timeStartPointer.plusWeeks(1);
                        break;
                    }
                    case MONTHS:
                        timePeriod.line1 = dateFormatFullYear.format(new Date(timePeriod.timePeriodStart));
                        timePeriod.line2 = dateFormatFullMonth.format(new Date(timePeriod.timePeriodStart)).toUpperCase();

                        identifier = getIdentifier(timeStartPointer, summaryType);
                        quickTimePositionLookup.put(identifier, index);

                        timeStartPointer = timeStartPointer.plusMonths(1);
                        timeNextPointer = timeStartPointer.plusMonths(1);
                        break;
                    // Only line2 is set for years. line1 stays null, and getView hides it.
                    case YEARS:
                        timePeriod.line2 = dateFormatFullYear.format(new Date(timePeriod.timePeriodStart));

                        identifier = getIdentifier(timeStartPointer, summaryType);
                        quickTimePositionLookup.put(identifier, index);

                        timeStartPointer = timeStartPointer.plusYears(1);
                        timeNextPointer = timeStartPointer.plusYears(1);
                        break;
                }
				Log.i("", "TIMEPERIOD: " + identifier);
				timePeriods.add(timePeriod);
				
				index++;
				
				// The pointer has already been advanced here, so the loop stops once the next
				// period would start in the future. The period containing now is therefore the
				// last entry.
				if(timeStartPointer.getMillis() > System.currentTimeMillis())
					endReached = true;
			}
			
		}
	}
	
	/**
	 * Builds the lookup key for the period at timePointer. Each summary type has a different
	 * shape, e.g. MONTHS for month 3 gives "03" followed by the four-digit year. Returns null only
	 * if the switch matches no case.
	 */
	public static String getIdentifier(DateTime timePointer, OverviewDataManager.SummaryType summaryType) {
		String identifier = null;
		switch (summaryType) {
		case DAYS:
			identifier = dateFormatMonth.format(new Date(timePointer.getMillis())).toUpperCase() + dateWeekdayAndMonthday.format(new Date(timePointer.getMillis()));
			break;
		case WEEKS:
			// The week number comes from Joda's week-year, while "yyyy" gives the calendar year of
			// the same instant.
			identifier = padInt(timePointer.getWeekOfWeekyear(), 2) + dateFormatFullYear.format(new Date(timePointer.getMillis()));
			break;
		case MONTHS:
			identifier = padInt(timePointer.getMonthOfYear(), 2) + dateFormatFullYear.format(new Date(timePointer.getMillis()));
			break;
		case YEARS:
			identifier = dateFormatFullYear.format(new Date(timePointer.getMillis()));
			break;
		}
		return identifier; 
	}
	
	/**
	 * Left-pads with zeros up to length and never truncates: padInt(7, 2) gives "07", and
	 * padInt(123, 2) stays "123".
	 */
	public static String padInt(int number, int length) {
		String numString = number + "";
		while(numString.length()<length)
		{
			numString = 0 + numString;
		}
		return numString;
	}
	
	/**
	 * Zeroes the hour, minute and second, then moves to the Monday of the same ISO week. For
	 * example, a Thursday afternoon becomes that week's Monday at 00:00:00.
	 */
	private DateTime calcMondayStart(DateTime time)
	{
		time = time.withHourOfDay(0);
		time = time.withMinuteOfHour(0);
		time = time.withSecondOfMinute(0);
		time = time.withDayOfWeek(DateTimeConstants.MONDAY);
		
		return time;
	}

	/**
	 * Same zeroing as calcMondayStart, then moves to day 1 of the month.
	 */
	private DateTime calcMonthStart(DateTime time)
	{
		time = time.withHourOfDay(0);
		time = time.withMinuteOfHour(0);
		time = time.withSecondOfMinute(0);
		time = time.withDayOfMonth(1);
		
		return time;
	}
	
	/**
	 * Same zeroing, then moves to day 1 of the year.
	 */
	private DateTime calcYearStart(DateTime time)
	{
		time = time.withHourOfDay(0);
		time = time.withMinuteOfHour(0);
		time = time.withSecondOfMinute(0);
		time = time.withDayOfYear(1);
		
		return time;
	}

	@Override
	public int getCount() {
		return timePeriods.size();
	}

	@Override
	public TimePeriod getItem(int position) {
		return timePeriods.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public HashMap<Integer, ViewHolder> positionToViewholder = new HashMap<Integer, ViewHolder>();
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder vh;
		
		if(convertView == null)
		{
			convertView = mInflater.inflate(R.layout.gallery_item_timeperiod_weeks, parent, false);
			// Each item gets a fixed width relative to the screen. For example, 1080 pixels / 2.4
			// gives 450 pixels per item, so about 2.4 items fit across.
			convertView.getLayoutParams().width = (int) (screenWidth/2.4f);
			vh = ViewHolder.create((LinearLayout) convertView);
			convertView.setTag(vh);
		}
		else
		{
			vh = (ViewHolder) convertView.getTag();
		}
		// Records the holder last bound to each position so outside code can reach a position's
		// views.
		positionToViewholder.put(position, vh);
		TimePeriod item = getItem(position);
		// Only YEARS entries have no line1. The view is shown again on the else path because a
		// recycled view may have been hidden earlier.
		if(item.line1==null)
		{
			vh.line1.setVisibility(View.GONE);
		}
		else
		{
			vh.line1.setVisibility(View.VISIBLE);
			vh.line1.setText(item.line1);
		}
		vh.line2.setText(item.line2);
		
		
		return vh.rootView;
	}
	
	/**
	 * Caches the two label views of an item so recycled views skip findViewById. Holders are built
	 * only through create, which looks up R.id.line1 and R.id.line2.
	 */
	public static class ViewHolder
	{
		public final LinearLayout rootView;
		public final TextView line1, line2;
		
		private ViewHolder(LinearLayout rootView, TextView line1, TextView line2) {
			this.rootView = rootView;
			this.line1 = line1;
			this.line2 = line2;
		}
		
		public static ViewHolder create(LinearLayout rootView)
		{
			TextView line1 = (TextView) rootView.findViewById(R.id.line1);
			TextView line2 = (TextView) rootView.findViewById(R.id.line2);
			return new ViewHolder(rootView, line1, line2);
		}
		
	}
	
	/**
	 * A period covers timePeriodStart through timePeriodEnd in milliseconds, both inclusive. line1
	 * and line2 are the two display labels.
	 */
	public static class TimePeriod
	{
		public long timePeriodStart, timePeriodEnd;
		String line1, line2;
	}

}
