/*
 * Turns stored food and activity records into per-period percentage values for an overview graph.
 * mergeValues fills one slot of the caller's arrays per pass. Each pass queries a time window
 * through the ContentResolver, adds eaten calories into overviewValues and burned calories into
 * secondaryValues, and scales both against a daily calorie budget read from the diet rows. It also
 * stores a label in timeIdentifiers. The four Time arguments are the shared cursor state: they are
 * moved forward in place after every slot, so the caller's objects end up past the last window.
 */
package com.weltenex.graphs;

import android.content.ContentResolver;
import android.database.Cursor;
import android.text.format.Time;

import com.weltenex.WelteNexApplication;
import com.weltenex.analytics.Log;
import com.weltenex.database.tables.TableActivitiesTaken;
import com.weltenex.database.tables.TableFoodEatenDays;
import com.weltenex.graphs.OverviewDataManager.SummaryType;
import com.weltenex.tools.BonusPointCalculator;
import com.selrolor.tools.DateTools;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;

public class DietAndActivityValueMerger {

	/**
	 * Formats a date in the app locale as short weekday, two-digit day, full month name and
	 * four-digit year; it is used only in the log lines below.
	 */
	final static SimpleDateFormat dateFormatter = new SimpleDateFormat(
			"E, dd MMMM yyyy", WelteNexApplication.getLocale());

	/**
	 * All four arrays are indexed by the same i, so timeIdentifiers and secondaryValues must be at
	 * least as long as overviewValues. WEEKS and MONTHS read the day window [timeRefStart,
	 * timeRefEnd); YEARS reads the month window [timeRefMonthStart, timeRefMonthEnd).
	 */
	static public void mergeValues(OverviewDataManager overviewDataManager,
			ContentResolver resolver, SummaryType summaryType,
			String[] timeIdentifiers, double[] overviewValues,
			double[] secondaryValues, Time timeRefStart, Time timeRefEnd,
			Time timeRefMonthStart, Time timeRefMonthEnd) {

		for (int i = 0; i < overviewValues.length; i++) {
			// Each slot starts from zero, so a slot whose queries throw before any summing stays
			// at 0.
			overviewValues[i] = 0;
			secondaryValues[i] = 0;
			try {
				Cursor dayActivityCursor = null;
				Cursor dayDietCursor = null;
				switch (summaryType) {
				case WEEKS:
					// An activity counts if either its day stamp or its start time falls inside
					// the half-open window, compared as epoch milliseconds.
					dayActivityCursor = resolver
							.query(TableActivitiesTaken._CONTENT_URI,
									LoadOverviewValuesTask.activityProjection,
									"(timestamp_day>= "
											+ timeRefStart.toMillis(true)
											+ " AND timestamp_day < "
											+ timeRefEnd.toMillis(true) + ")"
											+ " OR "
											+ "(timestamp_start_of_activity>= "
											+ timeRefStart.toMillis(true)
											+ " AND timestamp_start_of_activity < "
											+ timeRefEnd.toMillis(true) + ")",
									null, null);

					dayDietCursor = resolver.query(
							TableFoodEatenDays._CONTENT_URI,
							LoadOverviewValuesTask.dietProjection,
							"timestamp_day>= " + timeRefStart.toMillis(true)
									+ " AND timestamp_day < "
									+ timeRefEnd.toMillis(true), null, null);

					timeIdentifiers[i] = LoadOverviewValuesTask.getTimeIdentifier(
							timeRefStart.toMillis(true), summaryType);
					break;
				case MONTHS:
					dayActivityCursor = resolver
							.query(TableActivitiesTaken._CONTENT_URI,
									LoadOverviewValuesTask.activityProjection,
									"(timestamp_day>= "
											+ timeRefStart.toMillis(true)
											+ " AND timestamp_day < "
											+ timeRefEnd.toMillis(true) + ")"
											+ " OR "
											+ "(timestamp_start_of_activity>= "
											+ timeRefStart.toMillis(true)
											+ " AND timestamp_start_of_activity < "
											+ timeRefEnd.toMillis(true) + ")",
									null, null);

					dayDietCursor = resolver.query(
							TableFoodEatenDays._CONTENT_URI,
							LoadOverviewValuesTask.dietProjection,
							"timestamp_day>= " + timeRefStart.toMillis(true)
									+ " AND timestamp_day < "
									+ timeRefEnd.toMillis(true), null, null);

					timeIdentifiers[i] = LoadOverviewValuesTask.getTimeIdentifier(
							timeRefStart.toMillis(true), summaryType);
					break;
				case YEARS:

					// YEARS sorts by day ascending, so rows of the same day are adjacent; the
					// consecutive-day counting below relies on that order.
					dayActivityCursor = resolver
							.query(TableActivitiesTaken._CONTENT_URI,
									LoadOverviewValuesTask.activityProjection,
									"(timestamp_day>= "
											+ timeRefMonthStart
													.toMillis(true)
											+ " AND timestamp_day < "
											+ timeRefMonthEnd.toMillis(true)
											+ ")"
											+ " OR "
											+ "(timestamp_start_of_activity>= "
											+ timeRefMonthStart
													.toMillis(true)
											+ " AND timestamp_start_of_activity < "
											+ timeRefMonthEnd.toMillis(true)
											+ ")", null,
									"timestamp_day ASC");

					dayDietCursor = resolver.query(
							TableFoodEatenDays._CONTENT_URI,
							LoadOverviewValuesTask.dietProjection,
							"timestamp_day>= "
									+ timeRefMonthStart.toMillis(true)
									+ " AND timestamp_day < "
									+ timeRefMonthEnd.toMillis(true), null,
							"timestamp_day ASC");

					timeIdentifiers[i] = LoadOverviewValuesTask.getTimeIdentifier(
							timeRefMonthStart.toMillis(true), summaryType);
					break;
				}

				// The value 1 marks that no diet row has set a budget yet; it is tested below to
				// substitute a default budget.
				float totalCalories = 1;
				int numOfDays = 0;
				int numOfDaysActivity = 0;
				if (dayDietCursor.moveToFirst()) {
					int totalFieldsIndex = dayDietCursor
							.getColumnIndex("daily");
					int forDayIndex = dayDietCursor
							.getColumnIndex("timestamp_day");
					int fieldsLeftIndex = dayDietCursor
							.getColumnIndex("dailyLeft");
					// The budget comes from the daily value of the first returned row only; it is
					// not averaged over the window.
					totalCalories = BonusPointCalculator.translateFieldsToCalories(dayDietCursor
							.getDouble(totalFieldsIndex));
					long curDay = 0l;
					do {
						// The eaten amount is daily minus dailyLeft, converted to calories; e.g.
						// daily 30 and dailyLeft 10 converts 20 fields.
						int calories = BonusPointCalculator.translateFieldsToCalories(dayDietCursor
								.getDouble(totalFieldsIndex)
								- dayDietCursor
										.getDouble(fieldsLeftIndex));
						overviewValues[i] += calories;
						// A day is counted when a nonzero row has a different timestamp_day from
						// the last counted row, which counts distinct days only when equal days
						// are adjacent.
						if (calories != 0) {
							if (curDay != dayDietCursor
									.getLong(forDayIndex)) {
								numOfDays++;
								curDay = dayDietCursor
										.getLong(forDayIndex);
							}
						}
					} while (dayDietCursor.moveToNext());
				}
				dayDietCursor.close();
				Log.i("", "OVERVIEW_VALUES: TOTAL FIELDS: " + totalCalories);
				if (dayActivityCursor.moveToFirst()) {
					int activityIdIndex = dayActivityCursor
							.getColumnIndex("activity_id");
					int timeIndex;

					timeIndex = dayActivityCursor
							.getColumnIndex("minutes");

					int levelIndex = dayActivityCursor
							.getColumnIndex("level");
					int distanceIndex = dayActivityCursor
							.getColumnIndex("geo_distance_taken");

					int dayIndex = dayActivityCursor
							.getColumnIndex("timestamp_day");
					int timeStamp = dayActivityCursor
							.getColumnIndex("timestamp_start_of_activity");
					// getCalories depends on the date set here, so for WEEKS and MONTHS every row
					// is priced at midnight of the window start.
					overviewDataManager.bonusPointCalculator
							.setDate(new DateTime(
									DateTools	
											.midnightMillisCopenhagen(timeRefStart
													.toMillis(true))));
					long curDay = 0l;
					do {
						// For YEARS each row may belong to a different day of the month, so the
						// date is reset per row from its timestamp_day.
						if (summaryType == SummaryType.YEARS) {
							overviewDataManager.bonusPointCalculator
									.setDate(new DateTime(dayActivityCursor.getLong(dayIndex)));
						}
						double calories = overviewDataManager.bonusPointCalculator
								.getCalories(
										dayActivityCursor.getInt(timeIndex),
										dayActivityCursor.getInt(levelIndex));
						secondaryValues[i] += (calories);
						if (calories != 0) {

							// Active days are counted only for YEARS, the only branch that divides
							// by numOfDaysActivity.
							if (summaryType == SummaryType.YEARS) {
								if (curDay != dayActivityCursor
										.getLong(dayIndex)) {
									numOfDaysActivity++;
									curDay = dayActivityCursor.getLong(dayIndex);
								}
							}
						}
						Log.i("",
								"OVERVIEW_VALUES: "
										+ dayActivityCursor.getInt(timeIndex));
					} while (dayActivityCursor.moveToNext());

				}
				dayActivityCursor.close();
				// YEARS turns the month sums into daily averages. For example, 45000 kcal eaten
				// over 30 counted days against a 2000 kcal budget gives 45000/30/2000*100 = 75.
				// With no diet rows, the sum and the day count are both 0, 0/0 is NaN, and the
				// slot becomes 0.
				if (summaryType == SummaryType.YEARS) {
					overviewValues[i] = overviewValues[i] / numOfDays
							/ totalCalories * 100d;
					if (Double.isNaN(overviewValues[i]))
						overviewValues[i] = 0;

					// The default budget replaces the marker 1 only after overviewValues has been
					// computed, so in this branch it affects only secondaryValues.
					if(totalCalories 
							== 1) totalCalories = BonusPointCalculator.translateFieldsToCalories(40d);
					// Burned calories are added on top of a baseline of 100. For example, 6000
					// kcal over 20 active days against 2000 gives 100 + 6000/20/2000*100 = 115.
					// With no activity the result is 0/0, NaN, which resets to 100.
					secondaryValues[i] = 100
							+ secondaryValues[i] / numOfDaysActivity
							/ totalCalories * 100d;
					if (Double.isNaN(secondaryValues[i]))
						secondaryValues[i] = 100;
				} else {
					// A WEEKS or MONTHS window spans one day, so the sums are divided by the
					// budget directly; e.g. 1500 eaten and 300 burned against 2000 give 75 and
					// 115.
					if(totalCalories 
							== 1) totalCalories = BonusPointCalculator.translateFieldsToCalories(40d);
					overviewValues[i] = overviewValues[i] / totalCalories
							* 100d;
					secondaryValues[i] = 100 + secondaryValues[i]
							/ totalCalories * 100d;
					
				}

				if (summaryType == SummaryType.YEARS)
					Log.i("", "OVERVIEW_VALUE: date: "
							+ dateFormatter.format(new Date(timeRefMonthStart
									.toMillis(true))) + " value: "
							+ overviewValues[i] + " totalCalories: "
							+ totalCalories + " (" + numOfDays + ","
							+ numOfDaysActivity + ")");
				else
					Log.i("",
							"OVERVIEW_VALUE: date: "
									+ dateFormatter.format(new Date(timeRefStart
											.toMillis(true))) + " value: "
									+ overviewValues[i] + " totalCalories: "
									+ totalCalories);
			} catch (Exception e) {
				// A failure in one slot is logged and the loop goes on; the windows below still
				// advance, so later slots stay aligned with their dates.
				Log.e("", "", e);
				Log.i("", "OVERVIEW_VALUES: ERROR");
			}
			// Both window pairs move every pass: the day window by one day and the month window by
			// one month. Time.set with an overflowing day or month, followed by normalize, rolls
			// over, e.g. day 32 of January becomes 1 February. Only the pair that matches
			// summaryType is read.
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

	}
}
