/*
 * Holds the state behind an overview bar graph: a time pointer, a source type (time, calories,
 * distance or daily percent) and a summary period, and starts background tasks that are handed
 * this manager to fill in values and best-value data. The constructor builds a static map of
 * activity ids to tracked ids once per process and starts a best-value load; the first overview
 * load starts in setOverviewDataLoadedListener. Changing source, summary or time cancels the
 * running task, clears the values, tells the listener to redraw empty, then starts new tasks. The
 * accessors turn the loaded timeIdentifiers and weekValues into labels, indices and an average.
 */
package com.weltenex.graphs;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.Time;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.database.tables.TableActivityArticles;
import com.weltenex.tools.BonusPointCalculator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.joda.time.DateTime;

public class OverviewDataManager {

    /**
     * Pattern gives the full weekday name, a literal "d." and the day of month, e.g. "Monday, d.
     * 5"; used for WEEKS and MONTHS labels in getTimeString.
     */
    public static final SimpleDateFormat dayFormatter = new SimpleDateFormat("EEEE, 'd.' d", WelteNexApplication.getLocale());
    public static final SimpleDateFormat monthFormatter = new SimpleDateFormat("MMMM yy", WelteNexApplication.getLocale());

    /**
     * One optional decimal digit; used for both the mean and the total in getAverage.
     */
    public static final DecimalFormatter deciFormatter = new DecimalFormatter("#.#");


    /**
     * timePointer is the date the loaded period is built around; nowPointer is fixed at
     * construction and only used to find the current period in getActiveDayIndex.
     */
    DateTime timePointer;
    DateTime nowPointer;
    /**
     * Parallel to timeIdentifiers: index i of both arrays describes the same bar, and
     * resetDataAndTimeValuesAndRedrawEmpty clears both together.
     */
    public double[] weekValues = null;
    public double[] secondaryWeekValues = null;
    /**
     * Digit strings parsed in getTimeString: DDMMYYYY for WEEKS and MONTHS, MMYYYY for YEARS.
     */
    String[] timeIdentifiers = null;
    public OverviewDataManager.SourceType sourceType = OverviewDataManager.SourceType.CALORIES;
    OverviewDataManager.OverviewDataLoadedListener overviewDataLoadedListener;
    LoadOverviewValuesTask loadOverviewTask = null;
    ContentResolver resolver;
    Context context;
    ImageView loadImageView;
    OverviewGraphView graphView;


    public SummaryType summaryType = SummaryType.MONTHS;

    /**
     * The constructor's task is kept in a local variable, so this field stays null until
     * setSourceType assigns it.
     */
    LoadBestValueTask loadBestValueTask;
    /**
     * Keyed by time identifier; any key present marks a best period. Null until loaded and set
     * back to null on every source change.
     */
    HashMap<String, Boolean> bestValueMap = null;
    /**
     * Static, so it is built once and shared by every instance.
     */
    static HashMap<Long, Long> activityIdToTrackedIdentifyer;
    public boolean useKilometers = false;
    BonusPointCalculator bonusPointCalculator;


    /**
     * Static icons decoded once; the caloriesBitmap null check guards all three plus the
     * animation.
     */
    static Bitmap caloriesBitmap;
    static Bitmap timeBitmap;
    static Bitmap distanceBitmap;

    static Animation spinLoadAnimation;

    /**
     * Enums that defines the source type of the data
     */
    public enum SourceType {
        TIME, CALORIES, DISTANCE, DIET_AND_ACTIVITY_DAILY_PERCENT
    }

    /**
     * Enums that defines whether the data should be summarized as days, weeks, months or years
     */
    public enum SummaryType {
        DAYS, WEEKS, MONTHS, YEARS
    }


    public OverviewDataManager(Context context, DateTime timePointer, BonusPointCalculator bonusPointCalculator) {
        this.timePointer = timePointer;
        this.bonusPointCalculator = bonusPointCalculator;
        nowPointer = new DateTime();

        this.context = context;
        resolver = context.getContentResolver();

        //activitiIdToTypeIdentifiers
        if(activityIdToTrackedIdentifyer == null)
            buildActivityTypeIdentifier();

        // This local shadows the loadBestValueTask field.
        LoadBestValueTask loadBestValueTask = new LoadBestValueTask(timePointer, sourceType, summaryType, resolver, this);
        loadBestValueTask.execute();


        if(caloriesBitmap == null) {
            caloriesBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_autotracker_forbraending);
            timeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_time);
            distanceBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_autotracker_distance);

            spinLoadAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate);
        }
    }

    /**
     * Returns the first index whose identifier is a key in bestValueMap, e.g. identifiers
     * ["01032024","02032024"] with only the second key present gives 1. Returns null when either
     * structure is not loaded yet or nothing matches.
     */
    public Integer getBestValueIndex() {
        if(bestValueMap != null && timeIdentifiers != null) {
            for (int i = 0; i < timeIdentifiers.length; i++) {
                if(bestValueMap.get(timeIdentifiers[i]) != null) {
                    Log.i("OVERVIEW_VALUES", "OVERVIEW_VALUES - BEST: " + i);
                    return i;
                }
            }
        }
        return null;
    }

    /**
     * Builds a lookup map between 'activity ids' and 'trackedIds'.
     */
    private void buildActivityTypeIdentifier() {
        //Build Map between activity-id (in the logentries) to tracked id
        activityIdToTrackedIdentifyer = new HashMap<Long, Long>();
        // Keeps only rows whose tracked_id is one of the three listed values.
        Cursor c = resolver.query(TableActivityArticles._CONTENT_URI, null, "tracked_id = -100 OR tracked_id = -200 OR tracked_id = -300", null, null);
        // An empty cursor leaves the map empty but non-null, so later instances do not query
        // again.
        if (c.moveToFirst()) {
            int idindex = c.getColumnIndex("_id");
            int trackedIdindex = c.getColumnIndex("tracked_id");
            do {
                activityIdToTrackedIdentifyer.put(c.getLong(idindex), c.getLong(trackedIdindex));
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Builds the identifier for nowPointer with the same function the load task uses, so it
     * returns the current period's position in the loaded range, or null when nothing is loaded or
     * the viewed range does not contain now.
     */
    public Integer getActiveDayIndex() {
        if(timeIdentifiers != null) {
            String nowId = LoadOverviewValuesTask.getTimeIdentifier(nowPointer.getMillis(), summaryType);
            for (int i = 0; i < timeIdentifiers.length; i++) {
                if (timeIdentifiers[i].equals(nowId)) {
                    return i;
                }
            }
        }
        return null;
    }


    /**
     * Joda week-of-weekyear number of the pointer.
     */
    public int getActiveWeek() {
        return timePointer.getWeekOfWeekyear();
    }

    /**
     * Sets the source type of this manager. This cancels all running LoadTasks and forces a reload.
     */
    public void setSourceType(OverviewDataManager.SourceType sourceType, SummaryType summaryType) {
        // Spinner is shown before the old tasks are cancelled, so the graph is hidden while the
        // new data loads.
        startVisualLoading();
        // A null argument keeps the current setting, so a caller can change just the source or
        // just the summary.
        if(sourceType != null)
            this.sourceType = sourceType;
        if(summaryType != null)
            this.summaryType = summaryType;
        // Exceptions from cancel are swallowed so a failed cancel cannot stop the new load from
        // starting.
        try {
            if(loadOverviewTask != null)
                loadOverviewTask.cancel(true);
        } catch(Exception e) {}
        try {
            if(loadBestValueTask != null)
                loadBestValueTask.cancel(true);
        } catch(Exception e) {}
        // Clearing before the new tasks start means the listener draws an empty graph rather than
        // stale bars of the old source.
        resetDataAndTimeValuesAndRedrawEmpty();
        bestValueMap = null;

        // Uses the fields, not the parameters, so null arguments fall back to the kept settings.
        loadOverviewTask = new LoadOverviewValuesTask(timePointer, this.sourceType, this.summaryType, activityIdToTrackedIdentifyer, resolver, this);
        loadOverviewTask.execute();

        loadBestValueTask = new LoadBestValueTask(timePointer, this.sourceType, this.summaryType, resolver, this);
        loadBestValueTask.execute();
    }

    /**
     * Either view may be null; startVisualLoading and stopVisualLoading check each one.
     */
    public void setLoadView(ImageView loadImageView, OverviewGraphView graphView) {
        this.loadImageView = loadImageView;
        this.graphView = graphView;

    }

    private void startVisualLoading() {
        Log.i("", "VISUAL LOAD START");
        if(loadImageView != null) {
            loadImageView.setVisibility(View.VISIBLE);
            loadImageView.startAnimation(spinLoadAnimation);
        }
        if(graphView != null)
            graphView.setVisibility(View.GONE);
    }

    /**
     * Reverses startVisualLoading: stops the spin, hides the spinner and shows the graph.
     */
    public void stopVisualLoading() {
        Log.i("", "VISUAL LOAD STOP");
        if(loadImageView != null) {
            loadImageView.clearAnimation();
            loadImageView.setVisibility(View.GONE);
        }
        if(graphView != null)
            graphView.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves secondaryWeekValues and bestValueMap untouched; only the primary values and their
     * identifiers are cleared before the listener is told to redraw.
     */
    private void resetDataAndTimeValuesAndRedrawEmpty() {
        weekValues = null;
        timeIdentifiers = null;
        if(overviewDataLoadedListener != null)
            overviewDataLoadedListener.overviewDataLoaded();
    }
    public interface OverviewDataLoadedListener {
        public void overviewDataLoaded();
    }
    /**
     * The DISTANCE title follows useKilometers and the daily-percent title changes for YEARS, so
     * both flags must be set before this is read.
     */
    public String getTitle() {
        String title = "";
        switch(sourceType) {

            case TIME:
                title = context.getString(R.string.tid_minutter_);
                break;
            case CALORIES:
                title = context.getString(R.string.kalorieforbr_nding_kcal_);
                break;
            case DISTANCE:
                if(useKilometers) {
                    title = context.getString(R.string.distance_km_);
                }
                else {
                    title = context.getString(R.string.distance_meter_);
                }
                break;
            case DIET_AND_ACTIVITY_DAILY_PERCENT:
                if(summaryType == SummaryType.YEARS) {
                    title = context.getString(R.string.kalorieforbrug_year);
                }
                else {
                    title = context.getString(R.string.kalorieforbrug);
                }

                break;
            default:
                title = "Unit";
                break;
        }
        return title;
    }


    /**
     * Reloads only when the instant differs; an equal instant just stores the new object and
     * redraws with the data already loaded. The best-value task is not restarted here.
     */
    public void setTime(DateTime originalPointer) {

        if(this.timePointer.getMillis() != originalPointer.getMillis()) {
            startVisualLoading();
            this.timePointer = originalPointer;
            try {
                if (loadOverviewTask != null)
                    loadOverviewTask.cancel(true);
            } catch (Exception e) {

            }
            resetDataAndTimeValuesAndRedrawEmpty();
            loadOverviewTask = new LoadOverviewValuesTask(originalPointer, sourceType, summaryType, activityIdToTrackedIdentifyer, resolver, this);
            loadOverviewTask.execute();
        }
        else {
            this.timePointer = originalPointer;
            if(overviewDataLoadedListener != null)
                overviewDataLoadedListener.overviewDataLoaded();
        }
    }

    /**
     * Joda's dayOfWeek is ISO, 1 = Monday and 7 = Sunday, so stepping back onto a Sunday means
     * entering the previous week, e.g. Monday to Sunday reloads, while Wednesday to Tuesday only
     * redraws.
     */
    public void goBackOneDay() {
        timePointer = timePointer.minusDays(1);
        if(timePointer.dayOfWeek().get()==7) {
            try {
                if(loadOverviewTask!=null)
                    loadOverviewTask.cancel(true);
            } catch(Exception e) {

            }
            resetDataAndTimeValuesAndRedrawEmpty();
            loadOverviewTask = new LoadOverviewValuesTask(timePointer, sourceType, summaryType, activityIdToTrackedIdentifyer, resolver, this);
            loadOverviewTask.execute();
        }
        else {
            if(overviewDataLoadedListener != null)
                overviewDataLoadedListener.overviewDataLoaded();
        }
    }

    /**
     * Stepping forward onto a Monday (ISO day 1) means a new week and a reload; any other day only
     * redraws.
     */
    public void goForwardOneDay() {
        timePointer = timePointer.plusDays(1);
        if(timePointer.dayOfWeek().get()==1) {

            try {
                // A null task throws here and the catch absorbs it, so the first forward step
                // still reaches the reload.
                loadOverviewTask.cancel(true);
            } catch(Exception e) {

            }

            resetDataAndTimeValuesAndRedrawEmpty();
            loadOverviewTask = new LoadOverviewValuesTask(timePointer, sourceType, summaryType, activityIdToTrackedIdentifyer, resolver, this);
            loadOverviewTask.execute();
        }
        else {
            if(overviewDataLoadedListener != null)

                overviewDataLoadedListener.overviewDataLoaded();
        }
    }

    public double[] getWeeksValues() {
        return weekValues;
    }
    public double[] getSecondaryWeeksValues() {
        return secondaryWeekValues;
    }

    /**
     * The first overview load starts here, once a listener exists to be told when data changes;
     * later calls only swap the listener.
     */
    public void setOverviewDataLoadedListener(OverviewDataManager.OverviewDataLoadedListener overviewDataLoadedListener) {
        this.overviewDataLoadedListener = overviewDataLoadedListener;

        if(loadOverviewTask == null) {
            loadOverviewTask = new LoadOverviewValuesTask(timePointer, sourceType, summaryType, activityIdToTrackedIdentifyer, resolver, this);
            loadOverviewTask.execute();
        }
    }

    public String getRecordLegend() {
        return context.getString(R.string.personlig_rekord);
    }

    public String getBonusLegend() {
        return context.getString(R.string.diet_graph_bonus);
    }

    public String getBonusUsedLegend() {
        return context.getString(R.string.brugt_bonus);
    }

    public String getKcalsLegend() {
        return context.getString(R.string.kalorieforbrug_legend);
    }

    /**
     * DAYS has no best-value legend and returns null.
     */
    public String getBestValueLegend() {
        switch(summaryType) {
            case WEEKS:
                return context.getString(R.string.ugens_bedste);
            case MONTHS:
                return context.getString(R.string.m_nedens_bedste);
            case YEARS:
                return context.getString(R.string._rets_bedste);
            default:
                return null;
        }
    }
    /**
     * In YEARS each bar is a month, so the current bar is labelled as this month.
     */
    public String getTodayLegend() {
        switch(summaryType) {
            case WEEKS:
                return context.getString(R.string.i_dag);
            case MONTHS:
                return context.getString(R.string.i_dag);
            case YEARS:
                return context.getString(R.string.denne_m_ned);
            default:
                return null;
        }
    }

    /**
     * The daily-percent source reuses the calorie icon.
     */
    public Bitmap getSourceBitmap() {

        switch(sourceType) {

            case TIME:

                return (timeBitmap);
            case CALORIES:
                return (caloriesBitmap);
            case DISTANCE:
                return (distanceBitmap);
            case DIET_AND_ACTIVITY_DAILY_PERCENT:
                return (caloriesBitmap);
            default:
                return null;
        }
    }

    /**
     * Throws if identifiers are not loaded or the index is out of range.
     */
    public String getTimeString(int measurementsIndex) {

        String timeIdentifier = timeIdentifiers[measurementsIndex];
        Time t = new Time();
        switch(summaryType) {
            case WEEKS:

                // E.g. "05032024" gives day 5, month 3 and year 2024; Time months are zero-based,
                // hence month - 1.
                int day = Integer.parseInt(timeIdentifier.substring(0, 2));
                int month = (Integer.parseInt(timeIdentifier.substring(2,4)));
                int year = Integer.parseInt(timeIdentifier.substring(4, 8));
                t.set(day, month - 1, year);
                return dayFormatter.format(new Date(t.toMillis(true)));
            case MONTHS:
                int day1 = Integer.parseInt(timeIdentifier.substring(0, 2));
                int month1 = (Integer.parseInt(timeIdentifier.substring(2,4)));
                int year1 = Integer.parseInt(timeIdentifier.substring(4, 8));
                t.set(day1, month1 - 1, year1);
                return dayFormatter.format(new Date(t.toMillis(true)));
            case YEARS:

                // E.g. "032024" gives March 2024, set to its first day and formatted as month name
                // and two-digit year.
                int month2 = (Integer.parseInt(timeIdentifier.substring(0, 2)));
                int year2 = Integer.parseInt(timeIdentifier.substring(2, 6));
                t.set(01, month2 - 1, year2);
                return monthFormatter.format(new Date(t.toMillis(true)));
            default:
                return null;
        }
    }

    public String getUnitString() {
        switch (sourceType) {
            case TIME:
                return "min";
            case CALORIES:
                return "kcal";
            case DIET_AND_ACTIVITY_DAILY_PERCENT:
                return "%";
            case DISTANCE:
                if (useKilometers)
                    return "km";
                else
                    return "m";
            default:
                return "unit";
        }
    }

    /**
     * Averages only the bars before the current period when it is in range, so an incomplete today
     * or this month is left out of both mean and total. E.g. values [2, 4, 6, 8] with today at
     * index 2 gives sum 6 and mean 3; otherwise all bars are used.
     */
    public String getAverage() {
        try {
            Integer indexDayFromWhereToCountToo = getActiveDayIndex();
            double valuesSum = 0;
            int divider = weekValues.length;
            if(indexDayFromWhereToCountToo!=null)
                divider = indexDayFromWhereToCountToo;
            for(int i = 0;i<divider;i++) {
                valuesSum += weekValues[i];
            }
            // Today at index 0, or an empty array, gives a zero divider and so no average.
            if(divider == 0) {
                return null;
            }
            else {
                // Text is mean, unit, per day or per month, an "excluding today/this month" part
                // only when the current period was cut off, then the total in brackets.
                return deciFormatter.format(valuesSum / (double)(divider)) + " " + getUnitString()+ context.getString(R.string._pr_) + (summaryType==SummaryType.YEARS?context.getString(R.string.at_md):context.getString(R.string.at_dag)) + (indexDayFromWhereToCountToo!=null?context.getString(R.string._ekskl_)+(summaryType==SummaryType.YEARS?context.getString(R.string.denne_md_):context.getString(R.string.at_i_dag)):"") + " (" + deciFormatter.format(valuesSum) + context.getString(R.string._i_alt)+")";
            }
        } catch(Exception ex) {
            // Any failure, including weekValues still being null before loading, yields null
            // instead of a text.
            return null;
        }
    }

}
