/*
 * Finds the single best period of recorded activity in the background and hands it to
 * OverviewDataManager. doInBackground starts at the earliest activity and backs up to the start of
 * its week, month or year. It then walks forward one day (WEEKS, MONTHS) or one month (YEARS) up
 * to the present, summing minutes, calories or distance per window. The window with the highest
 * positive sum is kept as the only entry of bestValueMap, keyed by the identifier function the
 * merger uses for timeIdentifiers. onPostExecute then publishes the map and notifies the listener.
 */
package com.weltenex.graphs;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.format.Time;

import com.weltenex.analytics.Log;
import com.weltenex.database.tables.TableActivitiesTaken;
import com.weltenex.graphs.OverviewDataManager.SummaryType;
import com.selrolor.tools.DateTools;

import java.util.HashMap;
import java.util.Locale;

import org.joda.time.DateTime;

public class LoadBestValueTask extends AsyncTask<Void, Void, Void> {

	OverviewDataManager overviewDataManager;
	/**
	 * These are the columns read per activity; only minutes, level, geo_distance_taken and
	 * timestamp_start_of_activity take part in summing.
	 */
	final static String[] activityProjection = {
			"_id",
			"activity_id",
			"minutes",
			"geo_distance_taken",
			"level",
			"timestamp_start_of_activity" };

	DateTime time;
	OverviewDataManager.SourceType sourceType;
	OverviewDataManager.SummaryType summaryType;
	ContentResolver resolver;
	/**
	 * Built fresh in doInBackground and handed to overviewDataManager in onPostExecute; it holds
	 * at most one key, mapped to true.
	 */
	HashMap<String,Boolean> bestValueMap;

	/**
	 * The time given here is overwritten in doInBackground by the earliest activity timestamp.
	 */
	public LoadBestValueTask(final DateTime time,
			final OverviewDataManager.SourceType sourceType,
			final OverviewDataManager.SummaryType summaryType,
			final ContentResolver resolver,
			final OverviewDataManager overViewDataManager) {
		this.overviewDataManager = overViewDataManager;
		this.time = time;
		this.sourceType = sourceType;
		this.summaryType = summaryType;
		this.resolver = resolver;

	}

	@Override
	protected Void doInBackground(Void... params) {
		// Runs at the lowest thread priority, since the scan may step through the whole recorded
		// history.
		android.os.Process
				.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

		bestValueMap = new HashMap<String,Boolean>();
		time = findFirstTimeOfValueEntry();
		Cursor dayCursor = null;
		Log.i("", "OVERVIEW_VALUES: BEGIN");

		// Steps back one day at a time to the period start: Monday (Joda day 1) for WEEKS, the 1st
		// for MONTHS, 1 January for YEARS.
		while (isNotStartOfTimeperiod(time)) {
			time = time.minusDays(1);
		}
		Time timeRefStart = new Time();
		// Takes the same instant as a Time, then resets hour, minute and second to 0 to get that
		// day's midnight.
		timeRefStart.set(time.toCalendar(Locale.getDefault())
				.getTimeInMillis());
		timeRefStart.set(0, 0, 0, timeRefStart.monthDay, timeRefStart.month,
				timeRefStart.year);

		Time timeRefEnd = new Time();
		timeRefEnd.set(0, 0, 0, timeRefStart.monthDay + 1, timeRefStart.month,
				timeRefStart.year);
		timeRefEnd.normalize(true);

		// The month window starts on the same day as the day window and ends one month later, e.g.
		// 1 March to 1 April.
		Time timeRefMonthStart = new Time(timeRefStart);
		timeRefMonthStart.normalize(true);

		Time timeRefMonthEnd = new Time();
		timeRefMonthEnd.set(0, 0, 0, timeRefStart.monthDay,
				timeRefStart.month + 1, timeRefStart.year);
		timeRefMonthEnd.normalize(true);

		// Starts at 0 and is replaced only by a strictly larger sum. A history with no positive
		// window therefore leaves bestValueMap empty, and ties keep the earliest window.
		double maxValue = 0;
		// The loop runs while the window start is not after the current time, so the window that
		// contains now is still scanned.
		while ((summaryType == SummaryType.MONTHS || summaryType == SummaryType.WEEKS)
				&& timeRefStart.toMillis(true) <= System.currentTimeMillis()
				|| (summaryType == SummaryType.YEARS && timeRefMonthStart
						.toMillis(true) <= System.currentTimeMillis())) {
			try {

				switch (summaryType) {
				case WEEKS:

					dayCursor = resolver.query(
							TableActivitiesTaken._CONTENT_URI,
							activityProjection,
							"timestamp_start_of_activity>= "
									+ timeRefStart.toMillis(true)
									+ " AND timestamp_start_of_activity < "
									+ timeRefEnd.toMillis(true), null, null);
					break;
				case MONTHS:
					dayCursor = resolver.query(
							TableActivitiesTaken._CONTENT_URI,
							activityProjection,
							"timestamp_start_of_activity>= "
									+ timeRefStart.toMillis(true)
									+ " AND timestamp_start_of_activity < "
									+ timeRefEnd.toMillis(true), null, null);
					break;
				case YEARS:

					dayCursor = resolver.query(
							TableActivitiesTaken._CONTENT_URI,
							activityProjection,
							"timestamp_start_of_activity>= "
									+ timeRefMonthStart.toMillis(true)
									+ " AND timestamp_start_of_activity < "
									+ timeRefMonthEnd.toMillis(true), null,
							null);

					break;
				}
				 Log.i("", "OVERVIEW_VALUES: CURSOR: " +
				 dayCursor.getCount());
				double tempValue = 0;
				if (dayCursor.moveToFirst()) {
					int activityIdIndex = dayCursor
							.getColumnIndex("activity_id");
					int timeIndex;

					timeIndex = dayCursor
							.getColumnIndex("minutes");

					int levelIndex = dayCursor
							.getColumnIndex("level");
					int distanceIndex = dayCursor
							.getColumnIndex("geo_distance_taken");

					int timeStamp = dayCursor
							.getColumnIndex("timestamp_start_of_activity");
					// The calculator's date is set to the window's midnight before getCalories;
					// for YEARS it is reset per row from the midnight of that activity's start.
					overviewDataManager.bonusPointCalculator
							.setDate(new DateTime(
									DateTools	
											.midnightMillisCopenhagen(timeRefStart
													.toMillis(true))));
					do {
						if (summaryType == SummaryType.YEARS) {
							overviewDataManager.bonusPointCalculator
									.setDate(new DateTime(
											DateTools	
													.midnightMillisCopenhagen(dayCursor
															.getLong(timeStamp))));
						}
						Log.i("", "OVERVIEW_VALUES: "
								+ dayCursor.getInt(timeIndex));
						// sourceType picks the measure: TIME adds minutes, CALORIES adds the
						// calculator's result for minutes and level, DISTANCE adds
						// geo_distance_taken.
						switch (sourceType) {
						case TIME:
							tempValue += dayCursor.getInt(timeIndex);
							break;
						case CALORIES:
							double calories = overviewDataManager.bonusPointCalculator
									.getCalories(
											dayCursor.getInt(timeIndex),
											dayCursor.getInt(levelIndex));
							tempValue += calories;
							break;
						case DISTANCE:
							tempValue += dayCursor.getDouble(distanceIndex);
							break;
						}

					} while (dayCursor.moveToNext());
				}
				dayCursor.close();
				// A new maximum replaces any earlier entry. It is keyed by the month start for
				// YEARS and by the day start otherwise.
				if (tempValue > maxValue) {
					maxValue = tempValue;
					bestValueMap.clear();
					String timeId = LoadOverviewValuesTask.getTimeIdentifier(
							summaryType == SummaryType.YEARS ? timeRefMonthStart
									.toMillis(true) : timeRefStart.toMillis(true),
							summaryType);
					bestValueMap.put(timeId,true);
					Log.i("OVERVIEW_VALUES", "OVERVIEW_VALUES - BEST: " + timeId);
				}

			} catch (Exception e) {
				// A failed window is logged and skipped; the windows still advance below.
				Log.e("", "", e);
				Log.i("", "OVERVIEW_VALUES: ERROR");
			}
			// Both pairs move every pass, one by a day and one by a month, with normalize rolling
			// overflowing days and months into the next unit.
			timeRefStart.set(0, 0, 0, timeRefStart.monthDay + 1,
					timeRefStart.month, timeRefStart.year);
			timeRefStart.normalize(true);
			timeRefEnd.set(0, 0, 0, timeRefEnd.monthDay + 1,
					timeRefEnd.month, timeRefEnd.year);
			timeRefEnd.normalize(true);
			timeRefMonthStart.set(0, 0, 0, timeRefMonthStart.monthDay,
					timeRefMonthStart.month + 1, timeRefMonthStart.year);
			timeRefMonthStart.normalize(true);
			timeRefMonthEnd.set(0, 0, 0, timeRefMonthEnd.monthDay,
					timeRefMonthEnd.month + 1, timeRefMonthEnd.year);
			timeRefMonthEnd.normalize(true);
		}

		return null;
	}

	private DateTime findFirstTimeOfValueEntry() {

		// Finds the earliest activity with a positive start time; if there is none, the scan
		// starts at the current time.
		Cursor itemsTimeindicatorCursor = resolver
				.query(TableActivitiesTaken._CONTENT_URI,
						new String[] {
								"_id",
								"timestamp_start_of_activity" },
						"timestamp_start_of_activity"
								+ " > 0",
						null,
						"timestamp_start_of_activity"
								+ " ASC");

		long timeStart = System.currentTimeMillis();
		if (itemsTimeindicatorCursor.moveToFirst()) {
			timeStart = itemsTimeindicatorCursor
					.getLong(itemsTimeindicatorCursor
							.getColumnIndex("timestamp_start_of_activity"));
		}
		itemsTimeindicatorCursor.close();

		return new DateTime(timeStart);
	}

	/**
	 * Tests the field time rather than timePointer; the only caller passes that same field, so the
	 * two agree.
	 */
	private boolean isNotStartOfTimeperiod(DateTime timePointer) {
		boolean doesNotMatch = true;
		switch (summaryType) {
		case WEEKS:
			doesNotMatch = time.dayOfWeek().get() == 1 ? false : true;
			break;
		case MONTHS:
			doesNotMatch = time.getDayOfMonth() == 1 ? false : true;
			break;
		case YEARS:
			doesNotMatch = time.getDayOfYear() == 1 ? false : true;
			break;
		}
		return doesNotMatch;
	}

	@Override
	protected void onPostExecute(Void v) {
		Log.i("", "POST STOP");
		// Runs on the UI thread after doInBackground: it replaces the manager's map, then notifies
		// the listener if one is set.
		overviewDataManager.bestValueMap = bestValueMap;
		if(overviewDataManager.overviewDataLoadedListener != null)
			overviewDataManager.overviewDataLoadedListener.overviewDataLoaded();
	}

}
