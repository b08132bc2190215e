/*
 * Shows a status screen where the user picks a graph type and a time period from two spinners, and
 * the chosen graph is drawn through GraphUpdateManager into a line chart and a bar chart. The list
 * of graph types is built once, when the class is initialized. It is either taken from
 * WelteNexApplication.GRAPH_TYPES or assembled from configuration flags and the front-page
 * modules. onCreate loads colours, binds views and spinners, picks the starting graph type
 * (optionally from an intent extra) and calls updateGraph once. After that, each user change in
 * either spinner stores the new type or period and redraws. TimePeriod turns a period id into
 * start and end dates counted from today's midnight in Copenhagen.
 */
package com.weltenex.modules.maal_og_status;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.analytics.Log;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.ui.MFTextView;
import com.selrolor.tools.DateTools;
import com.selrolor.ui.chart.BarChartView;
import com.selrolor.ui.chart.LineChartView;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateMidnight;
import org.joda.time.DateTimeConstants;
import org.joda.time.Days;

public class MinStatusActivity extends MFActivity {

 
    /**
     * Configuration keys are read through ApplicationConfiguration.getBoolean with a default of
     * false, so a missing key keeps the related graph types out of the default list.
     */
    public static final String CONFIG_ENABLE_SLEEP = "maal_og_status.status.CONFIG_ENABLE_SLEEP";
    public static final String CONFIG_ENABLE_KONDITAL_AND_FAT_PERCENT_GRAPHS = "maal_og_status.status.enable_kondital_fat_percent";

    /**
     * Extra med navnet på den graftype, der skal vises fra start.
     */
    public static final String EXTRA_GRAPH_TYPE = "graphType";
    /**
     * Enables the nine graph types added in the last configuration block of the default list.
     */
    public static final String CONFIG_ENABLE_NOVO_MEASUREMENTS = "maal_og_status.status.enable_novo_measurements"; 

    /**
     * These ids are the ones TimePeriod's switch statements understand; any other id makes
     * getStarttime and getEndtime return null.
     */
    public static final int TIME_PERIOD_1_WEEK = 1;
    public static final int TIME_PERIOD_1_MONTH = 2;
    public static final int TIME_PERIOD_3_MONTHS = 3;

    private Spinner spinnerFelter;
    private Spinner spinnerTidsperiode;

    private LineChartView lineChart;
    private BarChartView barChart;

    private MFTextView txtGraphType;
    private MFTextView txtTimePeriod;

    /**
     * Holds the selection passed to updateGraph; setInitialGraphType sets it first and the spinner
     * listeners change it afterwards.
     */
    private GraphType currentGraphType;
    private TimePeriod currentTimePeriod;

    private LoginProfile loginProfile;

    /**
     * This static list's order defines both the graph spinner's entries and the position-to-type
     * mapping its listener uses.
     */
    public static List<GraphType> GRAPH_TYPES;

    static {
        // Runs once per process, when the class is initialized, so configuration flags and
        // front-page modules are read only at that moment and later changes do not alter the list.
        // If the application supplies its own list, that list object is used directly and none of
        // the flag checks run.
        GRAPH_TYPES = new ArrayList<GraphType>();
        if (WelteNexApplication.GRAPH_TYPES != null) {
            GRAPH_TYPES = WelteNexApplication.GRAPH_TYPES;
        } else {
            // In this fallback branch DineFelter is added first, so setInitialGraphType picks it
            // as the default.
            GRAPH_TYPES.add(GraphType.DineFelter);
            GRAPH_TYPES.add(GraphType.BonusPoint);
            GRAPH_TYPES.add(GraphType.Wellbeing);
            if (isSleepEnabled()) {
                GRAPH_TYPES.add(GraphType.Sleep);
            }
            GRAPH_TYPES.add(GraphType.KvikTast);
            GRAPH_TYPES.add(GraphType.WaistAndHip);
            GRAPH_TYPES.add(GraphType.BMI);
            GRAPH_TYPES.add(GraphType.Weight);

            if (areKonditalAndFatPercentGraphsEnabled()) {
                GRAPH_TYPES.add(GraphType.Kondital);
                GRAPH_TYPES.add(GraphType.FatPercent);
            }
            if (areNovoMesurementsEnabled()) {
                GRAPH_TYPES.add(GraphType.systoliskBlodtryk);
                GRAPH_TYPES.add(GraphType.diastoliskBlodtryk);
                GRAPH_TYPES.add(GraphType.blodSukker);
                GRAPH_TYPES.add(GraphType.totalKolesterol);
                GRAPH_TYPES.add(GraphType.Kondital);
                GRAPH_TYPES.add(GraphType.FatPercent);
                GRAPH_TYPES.add(GraphType.hDLKolesterol);
                GRAPH_TYPES.add(GraphType.lDLKolesterol);
                GRAPH_TYPES.add(GraphType.triglycerid);
            }
            // Smoking is added last, and only when the front-page module list contains module 1.
            if (smokingIsAvailableAsModule()) {
                GRAPH_TYPES.add(GraphType.Smoking);
            }
        }
    }

    private ArrayAdapter<String> adapterFelter;
    private ArrayAdapter<String> adapterTidsperiode;

    // Farver
    private int colorFieldsGood;
    private int colorFieldsAverage;
    private int colorFieldsBelow;
    private int colorFieldsAbove;
    private int colorExerciseGood;
    private int colorExerciseAverage;
    private int colorExerciseBelow; 
    private int colorCigarettes;

    /**
     * Four legend colours are loaded in initializeColors and passed unchanged to every updateGraph
     * call.
     */
    private int[] legendColors;

    /**
     * The order here is the order of the period spinner, so position 0 is the one-week period. The
     * array is static, so the text filled in by getText is shared by every instance of the
     * activity.
     */
    private static final TimePeriod[] timePeriods = new TimePeriod[]{new TimePeriod(TIME_PERIOD_1_WEEK, R.string.maal_og_status_min_status_time_period_1_week),
            new TimePeriod(TIME_PERIOD_1_MONTH, R.string.maal_og_status_min_status_time_period_1_month),
            new TimePeriod(TIME_PERIOD_3_MONTHS, R.string.maal_og_status_min_status_time_period_3_months)};

    /**
     * Each constant carries the string resource id used as its label in the graph spinner; the
     * constant's name is what EXTRA_GRAPH_TYPE must contain.
     */
    public enum GraphType {
        DineFelter(R.string.maal_og_status_min_status_graph_type_fields
                
                ),
        BonusPoint(R.string.maal_og_status_min_status_graph_type_bonus_fields
                
                ),
        Wellbeing(R.string.maal_og_status_min_status_graph_type_wellbeing),
        Sleep(R.string.maal_og_status_min_status_graph_type_sleep),
        KvikTast(R.string.maal_og_status_min_status_graph_type_kvik_tast
                
                ),
        WaistAndHip(R.string.maal_og_status_min_status_graph_type_waist_hip
                
                ),
        BMI(R.string.maal_og_status_min_status_graph_type_bmi),
        Weight(R.string.maal_og_status_min_status_graph_type_weight),
        Smoking(R.string.maal_og_status_min_status_graph_type_smoking), Kondital(R.string.maal_og_status_min_status_graph_type_kondital), FatPercent(R.string.maal_og_status_min_status_graph_type_fat_percent), systoliskBlodtryk(R.string.maal_og_status_min_status_graph_type_systolisk_blodtryk), diastoliskBlodtryk(R.string.maal_og_status_min_status_graph_type_diastolisk_blodtryk), blodSukker(R.string.maal_og_status_min_status_graph_type_blodSukker), totalKolesterol(R.string.maal_og_status_min_status_graph_type_totalKolesterol), hDLKolesterol(R.string.maal_og_status_min_status_graph_type_hDLKolesterol), lDLKolesterol(R.string.maal_og_status_min_status_graph_type_lDLKolesterol), triglycerid(R.string.maal_og_status_min_status_graph_type_triglycerid), sundhedspoint(R.string.maal_og_status_min_status_graph_type_sundhedspoint);
        

        public final int resId;

        private GraphType(int resId) {
            this.resId = resId;
        }
    }

    private static boolean areKonditalAndFatPercentGraphsEnabled() {
        return ApplicationConfiguration.getBoolean(CONFIG_ENABLE_KONDITAL_AND_FAT_PERCENT_GRAPHS, false);
    }

    private static boolean isSleepEnabled() {
        return ApplicationConfiguration.getBoolean(CONFIG_ENABLE_SLEEP, false);
    }

    private static boolean areNovoMesurementsEnabled() {
        return ApplicationConfiguration.getBoolean(CONFIG_ENABLE_NOVO_MEASUREMENTS, false);
    }
    

    /**
     * Pairs a period id with its label resource; text stays null until getText is called, which
     * initializeSpinners does before building the period spinner.
     */
    public static class TimePeriod {
        public final int id;
        public final int resId;
        public String text;

        public TimePeriod(int id, int resId) {
            this.id = id;
            this.resId = resId;
        }

        /**
         * Resolves resId through the given Context and stores the result in text for later reads.
         */
        public void getText(Context context) {
            this.text = context.getString(resId);
        }

 
        /**
         * Finder den kommende søndag for timePeriod 1, og dags dato for
         * timePeriod 2 eller 3.
         */
        public DateMidnight getEndtime() {
            // For one week this walks forward a day at a time until Sunday, so on a Sunday it
            // returns today itself; on a Wednesday it adds four days.
            DateMidnight endTime = DateTools.midnightTodayCopenhagen();
            switch (id) {
                case TIME_PERIOD_1_WEEK:
                    while (endTime.getDayOfWeek() != DateTimeConstants.SUNDAY) {
                        endTime = endTime.plusDays(1);
                    }
                    return endTime;
                case TIME_PERIOD_1_MONTH:
                case TIME_PERIOD_3_MONTHS:
                    endTime.plusDays(1);
                    return endTime;
                default:
                    return null;
            }
        }

        /**
         * Finder mandag for timePeriod 1, 30 dage tilbage for timePeriod 2
         * og 90 dage tilbage for timePeriod 3.
         */
        public DateMidnight getStarttime() {
            // For one week this walks back to Monday, or stays on today if today is a Monday, so
            // with getEndtime the week runs Monday to Sunday around today. Each call recomputes
            // from the current date, so results can change across midnight.
            DateMidnight starttime = DateTools.midnightTodayCopenhagen();
            switch (id) {
                case TIME_PERIOD_1_WEEK:
                    while (starttime.getDayOfWeek() != DateTimeConstants.MONDAY) {
                        starttime = starttime.minusDays(1);
                    }
                    return starttime;
                case TIME_PERIOD_1_MONTH:
                    starttime = starttime.minusDays(30);
                    return starttime;
                case TIME_PERIOD_3_MONTHS:
                    starttime = starttime.minusDays(90);
                    return starttime;
                default:
                    return null;
            }

        }

        public int getDays() {
            // Counts both ends inclusively. For example, on a Wednesday the week period starts
            // Monday and ends Sunday: daysBetween gives 6, and adding one gives 7 days.
            return Days.daysBetween(getStarttime(), getEndtime()).getDays() + 1;
        }

        /**
         * Returnerer antal dage fra periodens start til dt.
         */
        public int getXCoordinateForTimestamp(DateMidnight dt) {
            // Dates before the period start give negative values; for a week starting Monday, a dt
            // on the following Thursday gives 3.
            int result = Days.daysBetween(getStarttime(), dt).getDays();
            return result;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maal_og_status_min_status);

        actionBarSetTitle(R.string.maal_og_status_min_status);

        // Fetched once and passed to every updateGraph call.
        loginProfile = app.profileManager.getCurrentLoginProfile();

        // Order matters: initializeViews must run before setInitialGraphType, which selects in
        // spinnerFelter, and colours, views and loginProfile must all be set before updateGraph
        // hands them on.
        initializeColors();
        initializeViews();
        setInitialGraphType();
        updateGraph();
    }

    private void initializeColors() {
        Resources res = getResources();

        this.legendColors = new int[] {
                res.getColor(R.color.graph_legend_color_1), res.getColor(R.color.graph_legend_color_2),
                res.getColor(R.color.graph_legend_color_3), res.getColor(R.color.graph_legend_color_4) };

        this.colorFieldsGood = res.getColor(R.color.graph_legend_fields_color_good);
        this.colorFieldsAverage = res.getColor(R.color.graph_legend_fields_color_average);
        this.colorFieldsBelow = res.getColor(R.color.graph_legend_fields_color_below);
        this.colorFieldsAbove = res.getColor(R.color.graph_legend_fields_color_above);
        this.colorExerciseGood = res.getColor(R.color.graph_legend_exercise_color_good);
        this.colorExerciseAverage = res.getColor(R.color.graph_legend_exercise_color_average);
        this.colorExerciseBelow = res.getColor(R.color.graph_legend_exercise_color_below);
        this.colorCigarettes = res.getColor(R.color.graph_legend_color_cigarettes);
    }

    private void setInitialGraphType() {
        // Starts on the one-week period, which matches the period spinner's default position 0.
        currentTimePeriod = timePeriods[0];
 
        // DineFelter is the choice only when GRAPH_TYPES is null or empty; otherwise the list's
        // first entry wins.
        currentGraphType = GraphType.DineFelter;
        if (GRAPH_TYPES != null && GRAPH_TYPES.size() > 0) {
            currentGraphType = GRAPH_TYPES.get(0);
        }

        if (getIntent().hasExtra(EXTRA_GRAPH_TYPE)) {
            // The extra must be the exact name of a GraphType constant, because Enum.valueOf
            // throws IllegalArgumentException for any other string.
            currentGraphType = GraphType.valueOf(getIntent().getStringExtra(EXTRA_GRAPH_TYPE));
        }
        spinnerFelter.setSelection(GRAPH_TYPES.indexOf(currentGraphType));
    }

    private void initializeViews() {
        this.spinnerFelter = (Spinner) findViewById(R.id.spinnerFelter);
        this.spinnerTidsperiode = (Spinner) findViewById(R.id.spinnerTidsperiode);
        this.txtGraphType = (MFTextView) findViewById(R.id.txtGraphType);
        this.txtTimePeriod = (MFTextView) findViewById(R.id.txtTimePeriod);

        initializeSpinners();

        lineChart = (LineChartView) findViewById(R.id.lineChart);
        barChart = (BarChartView) findViewById(R.id.barChart);
    }

    /**
     * Scans WelteNexApplication.frontpageModules and returns on the first match; an empty array
     * gives false. The static initializer also calls this, so it must not depend on instance
     * state.
     */
    public static boolean smokingIsAvailableAsModule() {
        int[] frontpageModules = WelteNexApplication.frontpageModules;
        for (int module : frontpageModules) {
            // Modul 1 er rygning
            if (module == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * String.format runs before Log.v is called, so a pattern that does not match params throws
     * instead of logging.
     */
    private void logVerbose(String message, Object... params) {
        String s = String.format(message, params);
        Log.v("MinStatusActivity", s);
    }

    private void initializeSpinners() {
        // Labels are built in GRAPH_TYPES order, so spinner position i always refers to
        // GRAPH_TYPES.get(i).
        String[] felter = new String[GRAPH_TYPES.size()];
        for (int i = 0; i < felter.length; i++) {
            GraphType type = GRAPH_TYPES.get(i);
            felter[i] = getString(type.resId);
        }
        adapterFelter = new ArrayAdapter<String>(this, R.layout.spinneritem_simple, R.id.txt, felter);
        adapterFelter.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
        spinnerFelter.setAdapter(adapterFelter);
        spinnerFelter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Each listener has its own flag, so each spinner skips only its own first callback.
            private boolean firstRun = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The Spinner reports its initial selection once after the adapter is set, and
                // that first call is ignored because onCreate has already called updateGraph for
                // the type chosen in setInitialGraphType. Later calls store the new type, leave it
                // unchanged for out-of-range positions, and redraw.
                if (firstRun) {
                    firstRun = false;
                } else {
                    if (position >= 0 && position < GRAPH_TYPES.size()) {
                        currentGraphType = GRAPH_TYPES.get(position);
                    }
                    updateGraph();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        felter = new String[timePeriods.length];
        for (int i = 0; i < timePeriods.length; i++) {
            TimePeriod period = timePeriods[i];

            // hent den rette streng ud fra den valgte ID.
            period.getText(this);

            felter[i] = period.text;
        }
        adapterTidsperiode = new ArrayAdapter<String>(this, R.layout.spinneritem_simple, R.id.txt, felter);
        adapterTidsperiode.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
        spinnerTidsperiode.setAdapter(adapterTidsperiode);
        spinnerTidsperiode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private boolean firstRun = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Unlike the graph spinner, this one refreshes the date-range label even on the
                // first callback; only the redraw is skipped. For example, on a Wednesday with one
                // week selected, the label shows that week's Monday to Sunday in dd/MM-yyyy form.
                if (position >= 0 && position < timePeriods.length) {
                    currentTimePeriod = timePeriods[position];
                }

                txtTimePeriod.setText(String.format("%s - %s",
                        currentTimePeriod.getStarttime().toString("dd/MM-yyyy"),
                        currentTimePeriod.getEndtime().toString("dd/MM-yyyy")));
                if (firstRun) {
                    firstRun = false;
                } else {
                    updateGraph();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @SuppressLint("UseSparseArrays")
    public void updateGraph() {
        Resources res = getResources();
        GraphUpdateManager.updateGraphFromMeasurementType(res, txtGraphType, currentGraphType, lineChart, barChart,
                app, currentTimePeriod, colorFieldsAbove, colorFieldsBelow, colorFieldsAverage,
                colorFieldsGood, colorCigarettes, colorExerciseAverage, colorExerciseBelow,
                    colorExerciseGood, loginProfile, legendColors, this);
    }

    @Override
    public String getNameForStatistics() {
        // Fixed label for this screen, whatever graph or period is selected.
        return "Min status";
    }

}
