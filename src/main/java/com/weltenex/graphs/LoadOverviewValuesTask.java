/*
 * Builds the bar values for one overview chart period in the background and hands them to an
 * OverviewDataManager. doInBackground first moves the start time back to the first day of its
 * week, month or year. It then fills one slot per day, or per month for a year, either by querying
 * the activities content provider or, for the diet-and-activity percent source, through
 * DietAndActivityValueMerger. Results are kept in static caches keyed by period start, summary
 * type and source, so a repeated request skips the queries. onPostExecute then copies the arrays,
 * identifiers and kilometre flag into the manager and notifies its listener.
 */
package com.weltenex.graphs;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.format.Time;

import com.weltenex.WelteNexApplication;
import com.weltenex.analytics.Log;
import com.weltenex.database.tables.TableActivitiesTaken;
import com.selrolor.tools.DateTools;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.joda.time.DateTime;

public class LoadOverviewValuesTask extends AsyncTask<Void, Void, Void> {

	static final String[] activityProjection = new String[] {
			"_id", "activity_id",
			"minutes","geo_distance_taken",
			"level",
			"timestamp_start_of_activity",
			"timestamp_day" };
	static final String[] dietProjection = new String[] {
			"timestamp_day", "daily",
			"dailyLeft" };

	OverviewDataManager.SummaryType summaryType;
	ContentResolver resolver;
	OverviewDataManager overviewDataManager;
	DateTime time;

	/**
	 * These three static maps are shared by every task instance and hold the results for a key
	 * built by OverviewTimeKey; entries stay until resetCache replaces the maps.
	 */
	static HashMap<String, double[]> valueCache = new HashMap<String, double[]>();
	static HashMap<String, double[]> secondaryValueCache = new HashMap<String, double[]>();
	static HashMap<String, String[]> timeIdentifiersCache= new HashMap<String, String[]>();
	
	static final SimpleDateFormat dateFormatter = new SimpleDateFormat("E, dd MMMM yyyy",WelteNexApplication.getLocale());

	HashMap<Long,Long> activityIdToTrackedIdentifyer;
	OverviewDataManager.SourceType sourceType;

	double[] overviewValues =new double[7]; // default size
	double[] secondaryValues =new double[7]; // default size
	String[] timeIdentifiers =new String[7]; // default size

	boolean turnIntoKm=false;
	 /**
	  * Formats a timestamp as a day id, for example 5 March 2021 gives "05032021"; the month
	  * formatter below gives "032021".
	  */
	 public static final SimpleDateFormat dateDayIdFormatter = new SimpleDateFormat(
			 "ddMMyyyy", WelteNexApplication.getLocale());
	 public static final SimpleDateFormat dateMonthIdFormatter = new SimpleDateFormat(
			 "MMyyyy", WelteNexApplication.getLocale());

	public LoadOverviewValuesTask(DateTime time,
			OverviewDataManager.SourceType sourcetype,
			OverviewDataManager.SummaryType summarytype,
			HashMap<Long,Long> activityIdToTrackedIdentifyer,
			ContentResolver resolver,
			OverviewDataManager weekDataManager) {
		super();
		overviewDataManager=weekDataManager;
		this.time = time;
		this.sourceType = sourcetype;
		this.summaryType = summarytype;
		this.resolver = resolver;
		this.activityIdToTrackedIdentifyer=activityIdToTrackedIdentifyer;
	}
	
	public static final class OverviewTimeKey{
		/**
		 * The key joins the period start millis with both enum names, so each pair of summary and
		 * source types for the same start has its own cache entry.
		 */
		public static String getKey(OverviewDataManager.SourceType sourceType, OverviewDataManager.SummaryType summaryType,Long timestamp){
			return timestamp+summaryType.name()+sourceType.name();
		}
	}

	public static void resetCache(){
		valueCache=new HashMap<String, double[]>();
		secondaryValueCache = new HashMap<String, double[]>();
		timeIdentifiersCache=new HashMap<String, String[]>();
	}
	@Override
	protected Void doInBackground(Void... params) {
		Log.i("", "OVERVIEW_VALUES: BEGIN");
		// isNotStartOfTimeperiod reads this same time field, so each step back one day is seen by
		// the next check; a Wednesday in WEEKS mode steps back twice to the Joda ISO Monday.
		while(isNotStartOfTimeperiod(time)){
			time=time.minusDays(1);
		}
		switch (summaryType) {
		case WEEKS:
			overviewValues = new double[7];
			secondaryValues=new double[7];
			timeIdentifiers=new String[7];
			break;
		case MONTHS:
			// A month view gets one slot per day of that month, for example 28 for February 2021
			// or 31 for March.
			overviewValues = new double[time.dayOfMonth().getMaximumValue()];
			secondaryValues = new double[time.dayOfMonth().getMaximumValue()];
			timeIdentifiers=new String[time.dayOfMonth().getMaximumValue()];
			break;
		case YEARS:
			overviewValues = new double[12];
			secondaryValues = new double[12];
			timeIdentifiers=new String[12];
			break;
		default:
			break;
		}
		// time reference point
		Time timeRefStart = new Time();
		timeRefStart.set(time.toCalendar(Locale.getDefault())
				.getTimeInMillis());
		// Resets the copied time to midnight of the same day, so the day windows start at 00:00
		// local time.
		timeRefStart.set(0, 0, 0, timeRefStart.monthDay, timeRefStart.month,
				timeRefStart.year);
		Time timeRefEnd = new Time();
		// The end is the next midnight; normalize rolls overflow, so the 31st plus one day becomes
		// the 1st of the next month.
		timeRefEnd.set(0, 0, 0, timeRefStart.monthDay + 1, timeRefStart.month,
				timeRefStart.year);
		timeRefEnd.normalize(true);
		
		// For YEARS the month window runs from this start, January 1st, to the same day one month
		// later.
		Time timeRefMonthStart  = new Time(timeRefStart);
		timeRefMonthStart.normalize(true);
		Time timeRefMonthEnd = new Time();
		timeRefMonthEnd.set(0, 0, 0, timeRefStart.monthDay,
				timeRefStart.month+1, timeRefStart.year);
		timeRefMonthEnd.normalize(true);
		
		double[] tempOverviewValues=valueCache.get(OverviewTimeKey.getKey(sourceType, summaryType, time.getMillis()));
		Log.i("CHACHE CHECK");
		
		// The cached array is copied because the kilometre conversion below divides overviewValues
		// in place and must not change the cached numbers; secondary values and identifiers are
		// shared references.
		if(tempOverviewValues!=null){
			double[] hardCopy=new double[tempOverviewValues.length];
			for(int i=0;i<hardCopy.length;i++){
				hardCopy[i]=Double.valueOf(tempOverviewValues[i]);
			}
			overviewValues=hardCopy;
			secondaryValues=secondaryValueCache.get(OverviewTimeKey.getKey(sourceType, summaryType, time.getMillis()));
			timeIdentifiers=timeIdentifiersCache.get(OverviewTimeKey.getKey(sourceType, summaryType, time.getMillis()));
			Log.i("CHACHE HIT");
		}else{
		
			if(sourceType==OverviewDataManager.SourceType.DIET_AND_ACTIVITY_DAILY_PERCENT){
				// The merger receives the same empty arrays and time windows and fills all three
				// arrays itself; for the other sources secondaryValues stays all zeros.
				DietAndActivityValueMerger.mergeValues(overviewDataManager, resolver, summaryType, timeIdentifiers, overviewValues, secondaryValues, timeRefStart, timeRefEnd, timeRefMonthStart, timeRefMonthEnd);
				
			}else{
			
				for (int i = 0; i < overviewValues.length; i++) {
					overviewValues[i] = 0;
					try {
						
												
						Cursor c =null;
						switch (summaryType) {
						case WEEKS:
								c = resolver.query(TableActivitiesTaken._CONTENT_URI,
										activityProjection,
										"timestamp_start_of_activity"
												+ ">= " + timeRefStart.toMillis(true) + " AND "
												+ "timestamp_start_of_activity"
												+ " < " + timeRefEnd.toMillis(true), null, null);
							timeIdentifiers[i]=getTimeIdentifier(timeRefStart.toMillis(true), summaryType);
							break;
						case MONTHS:
							c = resolver.query(TableActivitiesTaken._CONTENT_URI,
									activityProjection,
									"timestamp_start_of_activity"
											+ ">= " + timeRefStart.toMillis(true) + " AND "
											+ "timestamp_start_of_activity"
											+ " < " + timeRefEnd.toMillis(true), null, null);
							timeIdentifiers[i]=getTimeIdentifier(timeRefStart.toMillis(true), summaryType);
							break;
						case YEARS:
								c = resolver.query(TableActivitiesTaken._CONTENT_URI,
										activityProjection,
										"timestamp_start_of_activity"
												+ ">= " + timeRefMonthStart.toMillis(true) + " AND "
												+ "timestamp_start_of_activity"
												+ " < " + timeRefMonthEnd.toMillis(true), null, null);
							timeIdentifiers[i]=getTimeIdentifier(timeRefMonthStart.toMillis(true), summaryType);
							break;
						default:
							break;
						}
						// If the switch leaves c null or the query fails, the exception lands in
						// the catch below, is logged, and this slot keeps 0.
						Log.i("", "OVERVIEW_VALUES: CURSOR: " + c.getCount());
						if (c.moveToFirst()) {
							c.getColumnIndex("activity_id");
							int iTime = c.getColumnIndex("minutes");
							int iLevel = c.getColumnIndex("level");
							int iDist = c.getColumnIndex("geo_distance_taken");
							int startedAt=c.getColumnIndex("timestamp_start_of_activity");
							
							// The calorie calculator is set to the Copenhagen midnight of the
							// current day; in YEARS mode it is reset per row, since one slot spans
							// a whole month of different days.
							overviewDataManager.bonusPointCalculator.setDate(new DateTime(DateTools.midnightMillisCopenhagen(timeRefStart.toMillis(true))));
							
							do {
								if(summaryType==OverviewDataManager.SummaryType.YEARS){
									overviewDataManager.bonusPointCalculator.setDate(new DateTime(DateTools.midnightMillisCopenhagen(c.getLong(startedAt))));
								}
								Log.i("", "OVERVIEW_VALUES: "+ c.getInt(iTime));
								switch (sourceType) {
								case TIME:
									overviewValues[i] += c.getInt(iTime);
									break;
								case CALORIES:
									// Calories come from each activity's minutes and level via the
									// bonus point calculator, summed over every activity in the
									// window.
									overviewValues[i] += overviewDataManager.bonusPointCalculator.getCalories(c.getInt(iTime),c.getInt(iLevel));
									break;
								case DISTANCE:
									overviewValues[i] += c.getDouble(iDist);
									break;
								default:
									break;
								}

							} while (c.moveToNext());
						}
						
						c.close();
						Log.i("", "OVERVIEW_VALUES: date: " + dateFormatter.format(new Date(timeRefStart.toMillis(true))) + " value: "
								+ overviewValues[i]);

					} catch (Exception e) {
						Log.e("","",e);
						Log.i("", "OVERVIEW_VALUES: ERROR");
					}
					// All four time windows advance after the try block, even after an error, so
					// each slot keeps its own day or month; only the pair used by the current
					// summary type matters.
					timeRefStart.set(0, 0, 0, timeRefStart.monthDay + 1,
							timeRefStart.month, timeRefStart.year);
					timeRefStart.normalize(true);
					timeRefEnd.set(0, 0, 0, timeRefEnd.monthDay + 1, timeRefEnd.month,
							timeRefEnd.year);
					timeRefEnd.normalize(true);
					
					timeRefMonthStart.set(0, 0, 0, timeRefMonthStart.monthDay, timeRefMonthStart.month+1,timeRefMonthStart.year);
					timeRefMonthStart.normalize(true);
					timeRefMonthEnd.set(0, 0, 0, timeRefMonthEnd.monthDay, timeRefMonthEnd.month+1,timeRefMonthEnd.year);
					timeRefMonthEnd.normalize(true);
	
				}
			}
			String key=OverviewTimeKey.getKey(sourceType, summaryType, time.getMillis());
			// The cache gets its own copy for the same reason as on a cache hit: the in-place
			// kilometre division must not change the cached values.
			double[] hardCopy=new double[overviewValues.length];
			for(int i=0;i<hardCopy.length;i++){
				hardCopy[i]=Double.valueOf(overviewValues[i]);
			}
			valueCache.put(key, hardCopy);
			secondaryValueCache.put(key, secondaryValues);
			timeIdentifiersCache.put(key, timeIdentifiers);
		}
		if(sourceType==OverviewDataManager.SourceType.DISTANCE){
			turnIntoKm=false;
			for(double d:overviewValues){
				// One value above 1000 switches the whole series, for example [500, 1500] becomes
				// [0.5, 1.5], so all bars share one unit.
				if(d>1000){
					turnIntoKm=true;
					break;
				}
			}
			Log.i("TURN INTO KM VALUES: "+Arrays.toString(overviewValues));
			Log.i("TURN INTO KM: "+turnIntoKm);
			if(turnIntoKm){
				for (int i = 0; i < overviewValues.length; i++) {
					overviewValues[i]=overviewValues[i]/1000;
				}
			}
		}
		
		return null;
	}

	/**
	 * WEEKS and MONTHS label slots by day, YEARS by month; any other type returns null.
	 */
	public static String getTimeIdentifier(long timestamp,OverviewDataManager.SummaryType type){
		String timeIdentifier=null;
		switch (type) {
		case WEEKS:
			timeIdentifier=dateDayIdFormatter.format(new Date(timestamp));
			break;
		case MONTHS:
			timeIdentifier=dateDayIdFormatter.format(new Date(timestamp));
			break;
		case YEARS:
			timeIdentifier=dateMonthIdFormatter.format(new Date(timestamp));
			break;
		default:
			break;
		}
		return timeIdentifier;
	}
	/**
	 * The argument is not read; the check uses the time field, which is the same object the loop
	 * in doInBackground passes. If summaryType matches no case, true is returned.
	 */
	private boolean isNotStartOfTimeperiod(DateTime timePointer ) {
		boolean isNotBeginningOfTime=true;
		switch (summaryType) {
			case WEEKS:
				isNotBeginningOfTime= (time.dayOfWeek().get()!=1);
				break;
			case MONTHS:
				isNotBeginningOfTime= (time.getDayOfMonth()!=1);
				break;
			case YEARS:
				// Day of year 1 is January 1st, so a year view always starts on that day.
				isNotBeginningOfTime= (time.getDayOfYear()!=1);
				break;
		}
		return isNotBeginningOfTime;
	}

	@Override
	protected void onPostExecute(Void result) {
		Log.i("", "POST STOP");
		overviewDataManager.weekValues=overviewValues;
		overviewDataManager.secondaryWeekValues=secondaryValues;
		overviewDataManager.timeIdentifiers=timeIdentifiers;
		overviewDataManager.useKilometers=turnIntoKm;
		if(overviewDataManager.overviewDataLoadedListener!=null)
			overviewDataManager.overviewDataLoadedListener.overviewDataLoaded();
	};

}
