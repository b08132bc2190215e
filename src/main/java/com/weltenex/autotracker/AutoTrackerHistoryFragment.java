/*
 * Shows a history graph of tracked activities with three controls: a source choice (calories, time
 * or distance), a summary period choice (weeks, months or years), and a scrolling gallery of time
 * periods built from activity start timestamps. onCreateView binds the views, creates an
 * OverviewDataManager anchored at today's midnight, and then runs the source and summary setups
 * that wire the click handlers. Each click passes the new choice to the data manager and reruns
 * the matching setup, which repaints the selection from the manager's current state. A summary
 * change also rebuilds the gallery. Gallery selections hand the chosen period's start to the data
 * manager through a Handler, and the field first decides whether that hand-off is immediate or
 * delayed.
 */
package com.weltenex.autotracker;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltenex.WelteNexApplication;
import com.weltenex.database.tables.TableActivitiesTaken;
import com.weltenex.graphs.OverviewDataManager;
import com.weltenex.graphs.OverviewGraphView;
import com.weltenex.graphs.TimePeriodGalleryAdapter;
import com.weltenex.movementautotracker.R;
import com.weltenex.tools.BonusPointCalculator;
import com.selrolor.tools.DateTools;

import org.joda.time.DateTime;

public class AutoTrackerHistoryFragment extends Fragment {

    /**
     * Bound to the looper of the thread that constructs the fragment; keeping one instance lets a
     * pending time update be cancelled before a newer one is posted.
     */
    Handler handler = new Handler();
    OverviewDataManager overViewDataManager;
    /**
     * Replaced in onCreateView with midnight today, so the initial "now" value only lasts until
     * the view is created.
     */
    DateTime timePointer = new DateTime();
    Gallery timeChooserGallery;
    TimePeriodGalleryAdapter timePeriodGalleryAdapter;
    /**
     * Gallery position last reported as selected, or -1 before any selection; the update runnable
     * reads it when it runs, not when it is posted.
     */
    public int timeSelectedIndex = -1;
    BonusPointCalculator bonusPointCalculator;

    private LinearLayout summaryTypeBox;
    private RelativeLayout timeChooserBox;
    private LinearLayout overviewGraphButtonBox;
    private LinearLayout graphCalories;
    private ImageView graphRadioCalories;
    private LinearLayout graphTime;
    private ImageView graphRadioTime;
    private LinearLayout graphDistance;
    private ImageView graphRadioDistance;
    private OverviewGraphView overviewGraphView;
    private TextView summaryTypeWeek;
    private TextView summaryTypeMonth;
    private TextView summaryTypeYear;
    private ImageView spinner;

    public AutoTrackerHistoryFragment() {

    }

    /**
     * Each cast assumes the layout declares that view type; a mismatch throws ClassCastException,
     * and an id absent from the layout leaves its field null.
     */
    private void findViews(View rootView) {
        summaryTypeBox = (LinearLayout) rootView.findViewById(R.id.summaryTypeBox);
        timeChooserBox = (RelativeLayout) rootView.findViewById(R.id.timeChooserBox);
        overviewGraphButtonBox = (LinearLayout) rootView.findViewById(R.id.overviewGraphButtonBox);

        graphCalories = (LinearLayout) rootView.findViewById(R.id.graphCalories);
        graphRadioCalories = (ImageView) rootView.findViewById(R.id.graphRadioCalories);
        graphTime = (LinearLayout) rootView.findViewById(R.id.graphTime);
        graphRadioTime = (ImageView) rootView.findViewById(R.id.graphRadioTime);
        graphDistance = (LinearLayout) rootView.findViewById(R.id.graphDistance);
        graphRadioDistance = (ImageView) rootView.findViewById(R.id.graphRadioDistance);
        overviewGraphView = (OverviewGraphView) rootView.findViewById(R.id.overviewGraphView);

        summaryTypeWeek = (TextView) rootView.findViewById(R.id.summaryTypeWeek);
        summaryTypeMonth = (TextView) rootView.findViewById(R.id.summaryTypeMonth);
        summaryTypeYear = (TextView) rootView.findViewById(R.id.summaryTypeYear);
        timeChooserGallery = (Gallery) rootView.findViewById(R.id.timeChooserGallery);
        spinner = (ImageView) rootView.findViewById(R.id.autotracker_spinner);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_time_overviews_graph, container, false);
        findViews(rootView);
        timePointer = DateTools.midnightTodayCopenhagen().toDateTime();
        bonusPointCalculator = new BonusPointCalculator((WelteNexApplication) getActivity().getApplication());
        // The data manager must exist before the two setup calls below, since both read its
        // sourceType and summaryType to draw the current selection.
        overViewDataManager = new OverviewDataManager(getActivity(), timePointer, bonusPointCalculator);
        overviewGraphView.setOverviewGraphDataProvider(overViewDataManager);
        overViewDataManager.setLoadView(spinner, overviewGraphView);
        setupSourceType();
        setupSummaryType();
        return rootView;
    }

    /**
     * Called once from onCreateView and again after every source click, so the radio images always
     * follow the manager's sourceType; if sourceType matches none of the three, the images are
     * left as they were.
     */
    private void setupSourceType() {
        graphCalories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                overViewDataManager.setSourceType(OverviewDataManager.SourceType.CALORIES, null);
                setupSourceType();
            }
        });
        graphTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                overViewDataManager.setSourceType(OverviewDataManager.SourceType.TIME, null);
                setupSourceType();
            }
        });
        graphDistance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                overViewDataManager.setSourceType(OverviewDataManager.SourceType.DISTANCE, null);
                setupSourceType();
            }
        });
        if (overViewDataManager.sourceType == OverviewDataManager.SourceType.CALORIES) {
            graphRadioCalories.setImageResource(R.drawable.radio_button_at_on);
            graphRadioTime.setImageResource(R.drawable.radio_button_at_off);
            graphRadioDistance.setImageResource(R.drawable.radio_button_at_off);
        }
        if (overViewDataManager.sourceType == OverviewDataManager.SourceType.TIME) {
            graphRadioCalories.setImageResource(R.drawable.radio_button_at_off);
            graphRadioTime.setImageResource(R.drawable.radio_button_at_on);
            graphRadioDistance.setImageResource(R.drawable.radio_button_at_off);
        }
        if (overViewDataManager.sourceType == OverviewDataManager.SourceType.DISTANCE) {
            graphRadioCalories.setImageResource(R.drawable.radio_button_at_off);
            graphRadioTime.setImageResource(R.drawable.radio_button_at_off);
            graphRadioDistance.setImageResource(R.drawable.radio_button_at_on);
        }
    }

    /**
     * Called once from onCreateView and again after every period click; it repaints the three
     * buttons and then rebuilds the gallery so its items match the new period size.
     */
    private void setupSummaryType() {
        summaryTypeWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Makes the next gallery selection, which follows the rebuild below, apply at once
                // instead of waiting out the 300 ms delay.
                first = true;

                overViewDataManager.setSourceType(null, OverviewDataManager.SummaryType.WEEKS);
                setupSummaryType();
            }
        });
        summaryTypeMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                first = true;
                overViewDataManager.setSourceType(null, OverviewDataManager.SummaryType.MONTHS);
                setupSummaryType();
            }
        });
        summaryTypeYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                first = true;
                overViewDataManager.setSourceType(null, OverviewDataManager.SummaryType.YEARS);
                setupSummaryType();
            }
        });

        // All three buttons are reset to the unselected style first; otherwise the previously
        // chosen one would stay highlighted alongside the new one.
        summaryTypeWeek.setTextColor(getResources().getColorStateList(R.drawable.textcolor_white_to_dark));
        summaryTypeMonth.setTextColor(getResources().getColorStateList(R.drawable.textcolor_white_to_dark));
        summaryTypeYear.setTextColor(getResources().getColorStateList(R.drawable.textcolor_white_to_dark));
        summaryTypeWeek.setBackgroundResource(R.drawable.clickable_dark_to_white);
        summaryTypeMonth.setBackgroundResource(R.drawable.clickable_dark_to_white);
        summaryTypeYear.setBackgroundResource(R.drawable.clickable_dark_to_white);
        switch (overViewDataManager.summaryType) {
            case WEEKS:
                summaryTypeWeek.setTextColor(getResources().getColorStateList(R.drawable.textcolor_dark_to_white));
                summaryTypeWeek.setBackgroundResource(R.drawable.clickable_white_to_dark);
                break;
            case MONTHS:
                summaryTypeMonth.setTextColor(getResources().getColorStateList(R.drawable.textcolor_dark_to_white));
                summaryTypeMonth.setBackgroundResource(R.drawable.clickable_white_to_dark);
                break;
            case YEARS:
                summaryTypeYear.setTextColor(getResources().getColorStateList(R.drawable.textcolor_dark_to_white));
                summaryTypeYear.setBackgroundResource(R.drawable.clickable_white_to_dark);
                break;
            // Any other value leaves all three buttons in the unselected style.
            default:
                break;
        }
        setupTimeChooserBar();
    }


    /**
     * A new cursor and adapter are built on every call, so each summary type change regroups the
     * same activity timestamps into periods of the new size.
     */
    private void setupTimeChooserBar() {
        // Rows with a start timestamp of zero or less are excluded, and the rest are sorted oldest
        // first.
        Cursor itemsTimeindicatorCursor = getActivity().getContentResolver().query(TableActivitiesTaken._CONTENT_URI,
                new String[]{
                        "_id",
                        "timestamp_start_of_activity"
                }, "timestamp_start_of_activity > 0",
                null,
                "timestamp_start_of_activity ASC");
        timePeriodGalleryAdapter = new TimePeriodGalleryAdapter(getActivity(), itemsTimeindicatorCursor, "timestamp_start_of_activity", overViewDataManager.summaryType);

        // Reads timeSelectedIndex when it runs, so a delayed run uses the most recent position
        // rather than the one current when it was posted.
        final Runnable runUpdate = new Runnable() {
            @Override
            public void run() {
                overViewDataManager.setTime(new DateTime(timePeriodGalleryAdapter.getItem(timeSelectedIndex).timePeriodStart));
            }
        };

        // The first selection after a summary type change updates at once, later ones are debounced
        timeChooserGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                timeSelectedIndex = position;
                // Cancelling the pending update debounces scrolling: selections at 0, 100 and 200
                // ms each cancel the previous post, so only one update runs, at 500 ms.
                handler.removeCallbacks(runUpdate);
                if (first) {
                    handler.post(runUpdate);
                    first = false;
                } else {
                    handler.postDelayed(runUpdate, 300);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        timeChooserGallery.setAdapter(timePeriodGalleryAdapter);
        // Selects the last position without animation; with no matching activities the count is 0
        // and the position passed is -1.
        timeChooserGallery.setSelection(timePeriodGalleryAdapter.getCount() - 1, false);
    }

    /**
     * Starts true so the very first selection after the view is created is applied without delay;
     * as a field initialiser it is set at construction, before any listener can run.
     */
    boolean first = true;
}
