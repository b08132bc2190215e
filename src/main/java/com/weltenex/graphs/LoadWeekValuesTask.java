/*
 * Loads seven daily totals for one Monday-to-Sunday week off the calling thread. The given date is
 * first rolled back to Monday. Each day's activities are then queried from the activities-taken
 * provider, filtered by summary type and summed according to the source type. Results are kept in
 * a static cache keyed by week, source and summary type, so repeat requests skip the queries.
 * onPostExecute hands the array and the kilometre flag to the WeekDataManager and notifies its
 * listener.
 */
package com.weltenex.graphs;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.format.Time;

import com.weltenex.WelteNexApplication;
import com.weltenex.analytics.Log;
import com.weltenex.database.tables.TableActivitiesTaken;
import com.weltenex.graphs.WeekDataManager.SourceType;
import com.weltenex.graphs.WeekDataManager.SummaryType;
import com.selrolor.tools.DateTools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

public class LoadWeekValuesTask extends AsyncTask<Void,Void,Void>  {

    WeekDataManager weekDataManager;

    /**
     * Shared by every task instance and keyed by WeekTimeKey; it holds raw sums taken before any
     * kilometre conversion.
     */
    static HashMap<String, double[]> valueCache = new HashMap<String, double[]>();
    
DateTime time;
SourceType sourceType;
SummaryType summaryType;
double[] weekValues;
ContentResolver resolver;
/**
 * Maps an activity_id from the table to its tracked identifier, which the summary-type filter
 * compares against.
 */
HashMap<Long,Long> activityIdToTrackedIdentifyer;
/**
 * Set only for DISTANCE weeks where some day exceeds 1000; onPostExecute copies it to
 * useKilometers.
 */
boolean turnIntoKm = false;

SimpleDateFormat dateFormatter = new SimpleDateFormat("E, dd MMMM yyyy", WelteNexApplication.getLocale());
static final String[] activityProjection = new String[] {
    "_id",
    "activity_id", 
    "minutes", 
    "geo_distance_taken",
    "level", 
    "timestamp_start_of_activity"
};

public LoadWeekValuesTask(DateTime  time, SourceType type, SummaryType summaryType, HashMap<Long,Long> activityIdToTrackedIdentifyer, ContentResolver resolver, WeekDataManager weekDataManager) {
   // One slot per day, where index 0 is Monday and index 6 is Sunday.
   this.weekValues = new double[7];
   this.weekDataManager = weekDataManager;
    this.time = time;
    this.sourceType = type;
    this.summaryType = summaryType;
    this.resolver = resolver;
    this.activityIdToTrackedIdentifyer = activityIdToTrackedIdentifyer;
   
}

/**
 * Replaces the map rather than clearing it, so every later lookup misses until new weeks are
 * stored.
 */
public static void resetCache() {
    valueCache = new HashMap<String, double[]>();
}

@Override
protected Void doInBackground(Void... params) {
    try {
    Log.i("" ,"WEEKVALUES: BEGIN");
    
    // Steps back one day at a time, so a Thursday takes three steps. The time of day is kept, and
    // it ends up in the cache key.
    while(time.dayOfWeek().get() != DateTimeConstants.MONDAY) {
        time = time.minusDays(1);
    }
    
         Log.i("" ,"WEEKVALUES: SUNDAY");

    Time timeRefStart = new Time();
        timeRefStart.set(time.toCalendar(Locale.getDefault()).getTimeInMillis());
        // Truncates to local midnight, so the query window starts at 00:00:00 of Monday.
        timeRefStart.set(0,0,0,timeRefStart.monthDay,timeRefStart.month,timeRefStart.year);
    
    Time timeRefEnd = new Time();
        // The end is the following midnight; normalize rolls overflow such as day 32 into the next
        // month.
        timeRefEnd.set(0,0,0,timeRefStart.monthDay + 1,timeRefStart.month,timeRefStart.year);
        timeRefEnd.normalize(true);
        
        double[] tempValues = valueCache.get(WeekTimeKey.getKey(sourceType, summaryType, time.getMillis()));
        Log.i("CHACHE CHECK");
        if (tempValues != null) {
            // Copies the cached array so the kilometre division below cannot alter the cached
            // metre values.
            double[] hardCopy = new double[tempValues.length];
            
            for (int i = 0; i < hardCopy.length; i++) {
                hardCopy[i] = Double.valueOf(tempValues[i]);
            }
            this.weekValues = hardCopy;
            Log.i("CHACHE HIT");
        }
        else {
        // Each pass queries the half-open window [start, end) for one day, then slides both bounds
        // forward a day.
        for (int i = 0; i <= 6; i++) {
            weekValues[i] = 0;
            try{
            Cursor dayCursor = resolver.query(TableActivitiesTaken._CONTENT_URI,
                    activityProjection, "timestamp_start_of_activity" + ">= "
                            + timeRefStart.toMillis(true) + " AND "
                            + "timestamp_start_of_activity" + " < "
                            + timeRefEnd.toMillis(true), null, null);
    
        Log.i("" ,"WEEKVALUES: CURSOR: " + dayCursor.getCount());
            if (dayCursor.moveToFirst()) {
                int activityIdIndex = dayCursor.getColumnIndex("activity_id");
                int minutes = dayCursor.getColumnIndex("minutes");
                int level = dayCursor.getColumnIndex("level");
                int distance = dayCursor.getColumnIndex("geo_distance_taken");
               // Points the bonus calculator at this day's midnight, as given by DateTools, before
               // any of its rows are scored.
               weekDataManager.bonusPointCalculator.setDate(new DateTime(DateTools.midnightMillisCopenhagen(timeRefStart.toMillis(true))));
                do {
                            // Tracked identifiers: -100 walking, -200 running, -300 cycling
                            switch (summaryType) {
                                // Inside the do-while, break leaves only the switch and the row is
                                // counted. continue jumps to moveToNext and skips the row. A
                                // summary type with no case here counts every row.
                                case WALKING : {
                                    if (activityIdToTrackedIdentifyer.get(dayCursor.getLong(activityIdIndex)) != null&&activityIdToTrackedIdentifyer.get(dayCursor.getLong(activityIdIndex)) == -100L) {
                                        break;
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                case RUNNING : {
                                    if (activityIdToTrackedIdentifyer.get(dayCursor.getLong(activityIdIndex)) != null&&activityIdToTrackedIdentifyer.get(dayCursor.getLong(activityIdIndex)) == -200L) {
                                        break;
                                    }
                                    else {
                                        continue;
                                    }   
                                }
                                case CYCKLING : {
                                    if (activityIdToTrackedIdentifyer.get(dayCursor.getLong(activityIdIndex)) != null&&activityIdToTrackedIdentifyer.get(dayCursor.getLong(activityIdIndex)) == -300L) {
                                        break;
                                    }
                                    else {
                                        continue;
                                    }
                                }    
                            }
                        Log.i("" ,"WEEKVALUES: " + dayCursor.getInt(minutes));
                        switch (sourceType) {
                            case FIELDS: {
                                    // Points come from the calculator using the row's minutes and
                                    // level; CALORIES below uses the same inputs.
                                    weekValues[i] += weekDataManager.bonusPointCalculator.getBonusPoints(dayCursor.getInt(minutes), dayCursor.getInt(level));
                                    break;
                                }
                            case TIME: {
                                   weekValues[i] += dayCursor.getInt(minutes);
                                    break;
                                }
                              
                            case CALORIES: { 
                                weekValues[i] += weekDataManager.bonusPointCalculator.getCalories(dayCursor.getInt(minutes), dayCursor.getInt(level));
                                break;
                                }
                            case DISTANCE: {
                                // As the last case it needs no break, and it adds the raw
                                // geo_distance_taken value.
                                weekValues[i] += dayCursor.getDouble(distance);
                            }
                        }
                    } while (dayCursor.moveToNext());
                }
            
                    dayCursor.close();
                   Log.i("" ,"WEEKVALUES: date: " + dateFormatter.format(new Date(timeRefStart.toMillis(true))) + " value: " + weekValues[i]);
    } catch (Exception e) {
        Log.e("", "", e);
        Log.i("" ,"WEEKVALUES: ERROR");
    }
            
                    // Advancing by monthDay + 1 and then normalizing handles month and year ends,
                    // for example Jan 31 becomes Feb 1.
                    timeRefStart.set(0, 0, 0,timeRefStart.monthDay + 1, timeRefStart.month,
                            timeRefStart.year);
                    timeRefStart.normalize(true);
                    
                    timeRefEnd.set(0, 0, 0,timeRefEnd.monthDay + 1, timeRefEnd.month,
                            timeRefEnd.year);
                    timeRefEnd.normalize(true);
            
        }
        double[] hardCopy = new double[this.weekValues.length];
        
        for (int i = 0; i < hardCopy.length; i++) {
            hardCopy[i] = Double.valueOf(this.weekValues[i]);
        }
        // Stores a copy of the sums under the Monday-based key before any kilometre scaling is
        // applied.
        valueCache.put(WeekTimeKey.getKey(sourceType, summaryType, time.getMillis()), hardCopy);
        }
        // Runs after both the cache hit and the miss path. With days {800, 1500}, 1500 exceeds
        // 1000, so every day is divided, giving {0.8, 1.5}. A week whose maximum is exactly 1000
        // stays in metres.
        if (sourceType == SourceType.DISTANCE) {
           turnIntoKm = false;
           for (double d : weekValues) {
                if (d > 1000) {
                    turnIntoKm = true;
                    break;
                }
            }
           if (turnIntoKm) {
                    for (int i = 0; i < weekValues.length; i++) {
                        this.weekValues[i] = weekValues[i] / 1000d;
                    }
        } 
        }
    } catch (Exception e) {
        // On any outer failure the method still returns normally, so onPostExecute publishes
        // whatever weekValues holds.
        Log.e("", "", e);
    }
   return null;
   
}

@Override
protected void onPostExecute(Void result) {
    Log.i("" ,"POST STOP");
    // Runs on the UI thread after doInBackground. It publishes the array and the flag before the
    // listener is called, so the listener reads the new values.
    weekDataManager.weekValues = this.weekValues;
    weekDataManager.useKilometers = this.turnIntoKm;
    if (weekDataManager.weekDataLoadedListener != null) {
        weekDataManager.weekDataLoadedListener.weekDataLoaded();
    }
}
public static final class WeekTimeKey {
    public static String getKey(SourceType sourceType, SummaryType summaryType, Long timestamp) {
        // Concatenates without separators, so timestamp 5, WALKING and TIME give "5WALKINGTIME".
        return timestamp + summaryType.name() + sourceType.name();
        
    }
}

}
