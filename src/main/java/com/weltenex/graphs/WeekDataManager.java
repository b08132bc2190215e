/*
 * Tracks a current day and chooses which week of activity values to load and how to summarise
 * them. Every change of source or summary type reloads, and moving to a day in another week also
 * reloads. Each reload cancels the previous LoadWeekValuesTask, clears weekValues and notifies the
 * listener before starting a new task with this manager. The first load starts only when a
 * listener is set. A static map from activity article ids to tracked ids is built once and shared
 * by all instances.
 */
package com.weltenex.graphs;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.weltenex.R;
import com.weltenex.database.tables.TableActivityArticles;
import com.weltenex.tools.BonusPointCalculator;

import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

public class WeekDataManager
{

    /**
     * Built by the first instance and reused by all later ones. It maps each activity article's
     * _id to its tracked_id, for rows whose tracked_id is -100, -200 or -300.
     */
    static HashMap<Long, Long> activityIdToTrackedIdentifyer;
    DateTime timePointer;
    /**
     * Null whenever a load has been started and not yet replaced, so readers of getWeeksValues
     * must handle null.
     */
    double[] weekValues = null;
    public SourceType sourceType = SourceType.CALORIES;
    public SummaryType summaryType = SummaryType.DAY;
    WeekDataLoadedListener weekDataLoadedListener;
    ContentResolver resolver;
    LoadWeekValuesTask loadWeekTask = null;
    /**
     * In the code shown here, this flag only chooses between the km and meter legend strings.
     */
    public boolean useKilometers = false;
    Context context;
    BonusPointCalculator bonusPointCalculator;

    public WeekDataManager(Context context, DateTime time, BonusPointCalculator bonusPointCalculator)
    {
        // A null time falls back to the current moment.
        if (time == null)
            timePointer = new DateTime(System.currentTimeMillis());
        else
            timePointer = time;

        if (bonusPointCalculator != null)
            this.bonusPointCalculator = bonusPointCalculator;

        this.context = context;
        resolver = context.getContentResolver();


        // Reads the content resolver, so it must run after resolver is assigned above.
        if (activityIdToTrackedIdentifyer == null)
            buildActivityTypeIdentifier();
    }

    private void buildActivityTypeIdentifier()
    {
        activityIdToTrackedIdentifyer = new HashMap<Long, Long>();
        Cursor cursor = resolver.query(TableActivityArticles._CONTENT_URI, null, "tracked_id = -100 OR tracked_id = -200 OR tracked_id = -300", null, null);

        // If the query returns no rows, the map stays empty.
        if (cursor.moveToFirst())
        {
            int identifyerPointer = cursor.getColumnIndex("_id");
            int activityPointer = cursor.getColumnIndex("tracked_id");
            do
            {
                activityIdToTrackedIdentifyer.put(cursor.getLong(identifyerPointer), cursor.getLong(activityPointer));
            }
            while (cursor.moveToNext());
        }
        cursor.close();
    }

    // Weekday index starting with Monday = 0 up to Sunday = 6
    public int getActiveWeekday()
    {
        // Joda's day-of-week values run from 1 for Monday to 7 for Sunday, so the default branch
        // is never taken.
        switch (timePointer.dayOfWeek().get())
        {
            case DateTimeConstants.MONDAY:
                return 0;
            case DateTimeConstants.TUESDAY:
                return 1;
            case DateTimeConstants.WEDNESDAY:
                return 2;
            case DateTimeConstants.THURSDAY:
                return 3;
            case DateTimeConstants.FRIDAY:
                return 4;
            case DateTimeConstants.SATURDAY:
                return 5;
            case DateTimeConstants.SUNDAY:
                return 6;
            default:
                return 0;
        }
    }


    public int getActiveWeek()
    {
        return timePointer.getWeekOfWeekyear();
    }

    /**
     * A null argument keeps the current value, so one type can change without the other. A reload
     * is started even when neither value changes.
     */
    public void setSourceType(SourceType sourceType, SummaryType summaryType)
    {
        if (sourceType != null)
            this.sourceType = sourceType;

        if (summaryType != null)
            this.summaryType = summaryType;


        try
        {
            // Any exception from cancelling is swallowed so the new load still starts.
            if (loadWeekTask != null)
                loadWeekTask.cancel(true);
        } catch (Exception e)
        {

        }

        weekValues = null;
        // The listener is told before the new task starts, so it sees weekValues as null and can
        // show an empty state.
        if (weekDataLoadedListener != null)
            weekDataLoadedListener.weekDataLoaded();
        loadWeekTask = new LoadWeekValuesTask(timePointer, this.sourceType, this.summaryType, activityIdToTrackedIdentifyer, resolver, this);
        loadWeekTask.execute();
    }

    public String getLegend()
    {
        String result;
        switch (sourceType)
        {
            case TIME:
                result = context.getString(R.string.tid_minutter_);
                break;
            case CALORIES:
                result = context.getString(R.string.kalorieforbr_nding_kcal_);
                break;
            case DISTANCE:
                if (useKilometers)
                {
                    result = context.getString(R.string.distance_km_);
                } else
                {
                    result = context.getString(R.string.distance_meter_);
                }
                break;
            default:
                result = "Unit";
                break;

        }

        return result;
    }


    /**
     * Only the week number is compared. If it stays the same, the pointer moves and the listener
     * is notified without a reload.
     */
    public void setTime(DateTime timeToSet)
    {
        if (timePointer.getWeekOfWeekyear() != timeToSet.getWeekOfWeekyear())
        {
            timePointer = timeToSet;


            try
            {
                if (loadWeekTask != null)
                    loadWeekTask.cancel(true);
            } catch (Exception e)
            {

            }

            weekValues = null;
            if (weekDataLoadedListener != null)
                weekDataLoadedListener.weekDataLoaded();

            loadWeekTask = new LoadWeekValuesTask(timeToSet, sourceType, summaryType, activityIdToTrackedIdentifyer, resolver, this);
            loadWeekTask.execute();
        } else
        {
            timePointer = timeToSet;
            if (weekDataLoadedListener != null)
                weekDataLoadedListener.weekDataLoaded();
        }
    }

    public void goBackOneDay()
    {
        timePointer = timePointer.minusDays(1);
        // Stepping back onto a Sunday means the pointer left a Monday and entered the previous
        // week, so that week must be loaded.
        if (timePointer.dayOfWeek().get() == DateTimeConstants.SUNDAY)
        {
            try
            {
                if (loadWeekTask != null)
                    loadWeekTask.cancel(true);
            } catch (Exception e)
            {

            }

            weekValues = null;
            if (weekDataLoadedListener != null)
                weekDataLoadedListener.weekDataLoaded();

            loadWeekTask = new LoadWeekValuesTask(timePointer, sourceType, summaryType, activityIdToTrackedIdentifyer, resolver, this);
            loadWeekTask.execute();
        } else
        {
            if (weekDataLoadedListener != null)
                weekDataLoadedListener.weekDataLoaded();
        }
    }

    public void goForwardOneDay()
    {
        timePointer = timePointer.plusDays(1);
        // Landing on a Monday means a new week began. There is no null check here: if no task
        // exists yet, the cancel call throws and the catch absorbs it.
        if (timePointer.dayOfWeek().get() == DateTimeConstants.MONDAY)
        {
            try
            {
                loadWeekTask.cancel(true);
            } catch (Exception e)
            {

            }

            weekValues = null;
            if (weekDataLoadedListener != null)
                weekDataLoadedListener.weekDataLoaded();
            loadWeekTask = new LoadWeekValuesTask(timePointer, sourceType, summaryType, activityIdToTrackedIdentifyer, resolver, this);
            loadWeekTask.execute();
        } else
        {
            if (weekDataLoadedListener != null)
                weekDataLoadedListener.weekDataLoaded();
        }
    }

    /**
     * Returns the array last stored in weekValues, or null while a load is pending.
     */
    public double[] getWeeksValues()
    {
        return weekValues;
    }

    /**
     * Setting the listener starts the first load. Later calls only swap the listener and leave any
     * running or finished task alone.
     */
    public void setWeekDataLoadedListener(WeekDataLoadedListener weekDataLoadedListener)
    {
        this.weekDataLoadedListener = weekDataLoadedListener;

        if (loadWeekTask == null)
        {
            loadWeekTask = new LoadWeekValuesTask(timePointer, sourceType, summaryType, activityIdToTrackedIdentifyer, resolver, this);
            loadWeekTask.execute();
        }
    }

    public enum SummaryType
    {
        DAY, WALKING, RUNNING, CYCKLING
    }

    public enum SourceType
    {
        /**
         * FIELDS has no legend string of its own and falls into getLegend's "Unit" default.
         */
        FIELDS, TIME, CALORIES, DISTANCE
    }

    public interface WeekDataLoadedListener
    {
        public void weekDataLoaded();
    }

}
