/*
 * Shows one week of motion activity as day bars, with the week number, the selected date and its
 * earned bonus blocks, and forwards day and add-activity events to the host activity through
 * Callbacks. The host must implement Callbacks, since onAttach casts it. A ContentObserver
 * registered in onCreate and removed in onDestroy refreshes the bars and bonus field whenever the
 * activities-taken-days table changes. onCreateView must bind the views before onResume or
 * setCurrentDate touch them. After a date is selected, updateUI runs again.
 */
package com.weltenex.modules.dindag.motion;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.HelpContent;
import com.weltenex.content.QueryBuilder;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.database.tables.TableActivitiesTakenDays;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.resources.ColorManager;
import com.weltenex.ui.BaseDayBarView;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.WeekDayBarsView;
import com.selrolor.tools.DateTools;

import java.math.RoundingMode;

import org.joda.time.DateMidnight;

public class WeekOverviewFragment extends MFFragment implements View.OnClickListener, WeekDayBarsView.Callbacks {
    public static final int VERTICAL_DAY_SUMMARY_WIDTH_DP = 75;
    public static final int VERTICAL_DAY_SUMMARY_MARGIN_DP = 1;
    /**
     * Configuration key read by hidePlannedActivities, which yields false when the key is unset.
     */
    public static final String CONFIG_HIDE_PLANNED_ACTIVITIES = "dindag.motion.hide_planned_activities";

    public static boolean hidePlannedActivities() {
        return ApplicationConfiguration.getBoolean(CONFIG_HIDE_PLANNED_ACTIVITIES, false);
    }


    /**
     * Set only by setCurrentDate; while it is null, the runnable posted in onResume leaves the
     * bars view's date unchanged.
     */
    DateMidnight mCurrentDate;

    private ContentObserver mActivitiesTakenDaysObserver;

    private MFTextView txtCurrentWeek;
    private ImageView btnPreviousWeek, btnNextWeek;
    private MFTextView txtOptjenteBonusfelter;
    private View legendBoxBonusBlocks, legendBoxPlannedActivities;
    private MFTextView legendLabelPlannedActivities;
    private WeekDayBarsView weekDayBarsView;
    private Callbacks mListener;
    private MFButton btnAddActivity;
    private MFButton btnAddRepActivity;
    private View buttonSpacing;
    private MFTextView txtCurrentDate;

    public static int getBonusBlocksColor(Context context) {
        return ColorManager.getColor(context, R.color.dindag_motion_bonus_blocks);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the host activity does not implement Callbacks.
        mListener = (Callbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Refresh the bars and earned blocks when the activities taken days change
        mActivitiesTakenDaysObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                // Ignores change notifications that arrive while the fragment has no activity.
                if (getActivity() != null) {
                    weekDayBarsView.refresh();
                    updateEarnedBlocksField();
                }
            }
        };
        ContentResolver cr = getActivity().getContentResolver();
        // Passing true also delivers changes to URIs below the table's content URI.
        cr.registerContentObserver(TableActivitiesTakenDays._CONTENT_URI, true, mActivitiesTakenDaysObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_din_dag_motion_week_overview, container, false);
        findViews(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        updateUI();

        // Queued on the bars view, so the date is applied later on the UI thread; the null checks
        // cover a date that was never set.
        weekDayBarsView.post(new Runnable() {
            @Override
            public void run() {
                if (weekDayBarsView != null && mCurrentDate != null) {
                    weekDayBarsView.setDate(mCurrentDate);
                    weekDayBarsView.refresh();
                }
            }
        });
    }

    /**
     * Runs on resume and after every date selection, so listeners and the bar factory are set
     * again each time; any exception is logged and skips the remaining steps.
     */
    private void updateUI() {
        try {
            // Render bonus felt legend
            legendBoxBonusBlocks.setBackgroundColor(getBonusBlocksColor(getActivity()));

            // Hide planned activities legend
            if (hidePlannedActivities()) {
                legendBoxPlannedActivities.setVisibility(View.GONE);
                legendLabelPlannedActivities.setVisibility(View.GONE);
            }

            // Add button
            btnAddActivity.setOnClickListener(this);

            // Add button for repetitions (REP) type if 3-adjusted
            if (app.profileManager.getCurrentLoginProfile().is_adjusted_to_3) {
                // The repetitions button appears only for profiles adjusted to 3, and the spacer
                // only when the minutes button is visible too, so the two buttons are separated.
                btnAddRepActivity.setVisibility(View.VISIBLE);
                if (btnAddActivity.getVisibility() == View.VISIBLE) {
                    buttonSpacing.setVisibility(View.VISIBLE);
                }
            }

            // Rep button (if exists, !null)
            if (btnAddRepActivity != null) {
                btnAddRepActivity.setOnClickListener(this);
            }

            // Previous, next week
            btnPreviousWeek.setOnClickListener(this);
            btnNextWeek.setOnClickListener(this);

            // Week day bars view
            weekDayBarsView.refresh();
            weekDayBarsView.setDayBarViewFactory(new WeekDayBarsView.DayBarViewFactory() {
                @Override
                public BaseDayBarView createDayBarView(Context context) {
                    return new DayBarMotionView(context);
                }
            });
            weekDayBarsView.setListener(this);

            updateWeekNumber();
        } catch (Exception e) {
            Log.e("", "", e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Compares view identity against the bound fields; clicks from any other view do nothing.
        if (v == btnAddRepActivity) {
            startAddActivityActivity(MotionActivity.ACTIVITY_TYPE.REPETITIONS.typeId);
        } else if (v == btnAddActivity) {
            startAddActivityActivity(MotionActivity.ACTIVITY_TYPE.MINUTES.typeId);
        } else if (v == btnPreviousWeek) {
            // Paging changes the week, so the label and the next-week button are recomputed.
            weekDayBarsView.goToPreviousWeek();
            updateWeekNumber();
        } else if (v == btnNextWeek) {
            weekDayBarsView.goToNextWeek();
            updateWeekNumber();
        }

    }

    //Callback for the weekDayBarsView.Callbacks
    @Override
    public void onDateSelected(DateMidnight date) {
        // Shows the date, reloads its bonus blocks, tells the host daySelected and then reruns
        // updateUI.
        this.txtCurrentDate.setText(DateTools.formatDateFullNodayShort(date));
        // When a day is selected, update "optjente bonusfelter"
        updateEarnedBlocksField();
        mListener.daySelected(date);
        updateUI();
    }

    //Callback for the weekDayBarsView.Callbacks
    @Override
    public void onDateActivated(DateMidnight date) {

        // Same steps as onDateSelected except that the host gets dayInfoClicked, which in
        // MotionActivityOld also switches to the day tab.
        this.txtCurrentDate.setText(DateTools.formatDateFullNodayShort(date));
        updateEarnedBlocksField();
        mListener.dayInfoClicked(date);
        updateUI();
    }

    private void updateWeekNumber() {
        // The week number comes from that week's Monday, so every day of the week shows the same
        // number.
        DateMidnight monday = weekDayBarsView.getMondayMidnight();
        CharSequence currentWeek = getString(R.string.time_week_no_format, monday.getWeekOfWeekyear());
        txtCurrentWeek.setText(currentWeek);
        // INVISIBLE rather than GONE keeps the button's space, so the week label does not shift
        // when advancing is not allowed.
        btnNextWeek.setVisibility(!weekDayBarsView.canAdvanceToNextWeek() ? View.INVISIBLE : View.VISIBLE);
    }

    private void startAddActivityActivity(Integer type) {


        // Raised before the host is notified, and stays set even when mListener is null.
        MotionActivity.startingMotionEditOrAddActivity = true;

        if (mListener != null) {
            // Passes the date currently chosen in the bars view together with the minutes or
            // repetitions type id.
            mListener.addFoodSelected(weekDayBarsView.getCurrentDate(), type);
        }

    }

    /**
     * Implemented by the hosting activity; onAttach fails for any host without it.
     */
    public interface Callbacks {

        public void dayInfoClicked(DateMidnight day);

        public void daySelected(DateMidnight day);

        public void addFoodSelected(DateMidnight day, Integer typeId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Balances the registration in onCreate so the observer stops receiving changes after the
        // fragment is gone.
        getActivity().getContentResolver().unregisterContentObserver(mActivitiesTakenDaysObserver);
    }


    private void updateEarnedBlocksField() {
        // Queries asynchronously for the bonus blocks row of the current user whose timestamp_day
        // equals the selected day's midnight in milliseconds.
        new QueryBuilder(TableActivitiesTakenDays._CONTENT_URI)
                .select("bonusblocks")
                .whereUserId(app.getUserId_2())
                .whereColumnEquals("timestamp_day", weekDayBarsView.getCurrentDate().getMillis())
                .queryAsync(app, new QueryBuilder.AsyncQueryCallback() {

                    @Override
                    public void queryCompleted(Cursor c) {
                        // Stays 0 when no row matches, and only the first row is read if several
                        // match.
                        double bonus = 0;
                        if (c.moveToNext()) {
                            bonus = c.getDouble(c.getColumnIndex("bonusblocks"));
                        }
                        // One optional decimal with half-up rounding, so 2.46 shows as 2.5 and 0
                        // shows as 0.
                        DecimalFormatter df = new DecimalFormatter("#.#");
                        df.setRoundingMode(RoundingMode.HALF_UP);
                        txtOptjenteBonusfelter.setText(df.format(bonus));
                    }

                });
    }

    /**
     * Binds every view field; later methods assume these are set, so onCreateView calls this
     * before the fragment is resumed.
     */
    private void findViews(View rootView) {
        btnPreviousWeek = (ImageView) rootView.findViewById(R.id.btnPreviousWeek);
        txtCurrentWeek = (MFTextView) rootView.findViewById(R.id.txtCurrentWeek);
        txtCurrentDate = (MFTextView) rootView.findViewById(R.id.txtCurrentDate);
        btnNextWeek = (ImageView) rootView.findViewById(R.id.btnNextWeek);
        txtOptjenteBonusfelter = (MFTextView) rootView.findViewById(R.id.txtOptjenteBonusfelter);
        legendBoxBonusBlocks = rootView.findViewById(R.id.legendBoxBonusBlocks);
        legendBoxPlannedActivities = rootView.findViewById(R.id.legendBoxPlannedActivities);
        legendLabelPlannedActivities = (MFTextView) rootView.findViewById(R.id.legendLabelPlannedActivities);
        btnAddActivity = (MFButton) rootView.findViewById(R.id.btnAddActivity);
        btnAddRepActivity = (MFButton) rootView.findViewById(R.id.btnAddRepActivity);
        buttonSpacing = rootView.findViewById(R.id.button_spacing);
        weekDayBarsView = (WeekDayBarsView) rootView.findViewById(R.id.weekDayBarsView);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the help item; onOptionsItemSelected handles it and passes every other item to the
        // superclass.
        inflater.inflate(R.menu.help, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.help) {
            app.content.help.ShowHelpText(getActivity(), HelpContent.HelpTextType.ChosenActivititesViewController);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Needs the views bound, since it moves the bars view at once; it also runs onDateSelected, so
     * the host receives daySelected for this date.
     */
    public void setCurrentDate(DateMidnight date) {
        mCurrentDate = date;
        weekDayBarsView.setDate(date);
        onDateSelected(date);
    }
}
