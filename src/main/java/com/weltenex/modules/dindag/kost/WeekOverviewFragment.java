/*
 * Shows one week of food days: a bar per day, a week-number header with previous and next buttons,
 * and a field summary for the selected date, read from the TableFoodEatenDays provider. Defaults
 * for the recommended amount, minimum blue and maximum red/purple come from the user's newest row
 * and apply when a date has no row. A content observer registered in onCreate and removed in
 * onDestroy refreshes the bars and the summary when that table changes. Bar selection flows
 * through setCurrentDate and on to the host activity through Callbacks, which onAttach requires
 * the host to implement.
 */
package com.weltenex.modules.dindag.kost;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.LoginProfile;
import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableFoodEatenDays;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.resources.ColorManager;
import com.weltenex.ui.BaseDayBarView;
import com.weltenex.ui.FoodFieldsView;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.WeekDayBarsView;
import com.weltenex.ui.dialogs.MFDialog;
import com.selrolor.tools.DateTools;

import org.joda.time.DateMidnight;

public class WeekOverviewFragment extends MFFragment implements
View.OnClickListener, WeekDayBarsView.Callbacks {

    private ImageView btnPreviousWeek;
    private MFTextView txtCurrentWeek;
    private MFTextView txtCurrentDate;
    private ImageView btnNextWeek;
    private RelativeLayout relativeLayoutFelter;
    private FoodFieldsView foodFieldsViewIndtast;
    private View legendBoxEatenFields;
    private View legendBoxOverconsumption;
    private MFButton btnAddFood;
    private WeekDayBarsView weekDayBarsView;
    private DateMidnight mCurrentDate = DateTools.midnightTodayCopenhagen();
    private ContentObserver mFoodEatenDaysObserver;

    /**
     * Fallbacks used when the user has no row at all; getDefaultValues overwrites all three from
     * the newest row during onCreate.
     */
    private int defaultRecommended = 30, defaultMinimumBlue = 5,
            defaultMaximumRedPurple = 10;

    private LoginProfile mLoginProfile;

    public static int getEatenColor(Context context) {
        return ColorManager.getColor(context, R.color.dindag_kost_eaten_fields);
    }

    public static int getOverconsumptionColor(Context context) {
        return ColorManager.getColor(context,
                R.color.dindag_kost_overconsumption);
    }

    private Callbacks mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement Callbacks.
        mListener = (Callbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getDefaultValues();

        mLoginProfile = app.profileManager.getCurrentLoginProfile();

        setHasOptionsMenu(true);

        // The Handler binds to the looper of the thread running onCreate, so onChange is delivered
        // there. The getActivity() check skips updates once the fragment is detached.
        mFoodEatenDaysObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                if (getActivity() != null) {
                    weekDayBarsView.refresh();
                    refresh();
                }
            }
        };

        // notifyForDescendants is true, so changes to any URI below the table URI also fire the
        // observer.
        getActivity().getContentResolver().registerContentObserver(
                TableFoodEatenDays._CONTENT_URI, true, mFoodEatenDaysObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View rootView = inflater.inflate(
                R.layout.fragment_din_dag_kost_week_overview, container, false);

        findViews(rootView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onClick(View v) {
        // One listener serves four views, dispatched by identity. After a week move the header is
        // rebuilt so the week number and the next button match the new week.
        if (v == relativeLayoutFelter)
            showRecommendedFieldsDialog();
        else if (v == btnAddFood)
            startAddFoodActivity();
        else if (v == btnPreviousWeek) {
            weekDayBarsView.goToPreviousWeek();
            updateWeekNumber();
        } else if (v == btnNextWeek) {
            weekDayBarsView.goToNextWeek();
            updateWeekNumber();
        }
    }

    /**
     * Package-private so the host activity can push its shared date in. The posted runnable runs
     * from the view's queue after pending messages, then refreshes the summary for the same date.
     */
    void setCurrentDate(DateMidnight date) {
        mCurrentDate = date;
        updateUI();

        // Post the date change to the bars view so it runs after the current event
        weekDayBarsView.post(new Runnable() {
            @Override
            public void run() {
                weekDayBarsView.setDate(mCurrentDate);
                refresh();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * Reapplies colors, listeners, the bar factory and the date on every call from onResume and
     * setCurrentDate. If the views were never found, the resulting exception is caught and logged
     * instead of thrown.
     */
    private void updateUI() {
        try {
            // Setting colors
            legendBoxEatenFields.setBackgroundColor(WeekOverviewFragment
                    .getEatenColor(getActivity()));
            legendBoxOverconsumption
                    .setBackgroundColor(WeekOverviewFragment
                            .getOverconsumptionColor(getActivity()));

            relativeLayoutFelter.setOnClickListener(this);
            btnAddFood.setOnClickListener(this);
            btnPreviousWeek.setOnClickListener(this);
            btnNextWeek.setOnClickListener(this);

            // Every bar is built with defaultRecommended, which is the newest row's daily value
            // when such a row exists.
            weekDayBarsView
                    .setDayBarViewFactory(new WeekDayBarsView.DayBarViewFactory() {
                        @Override
                        public BaseDayBarView createDayBarView(Context context) {
                            return new DayBarFoodView(context, app,
                                    defaultRecommended);
                        }
                    });
            weekDayBarsView.setListener(this);

            updateWeekNumber();

            weekDayBarsView.setDate(mCurrentDate);

            // Refresh again after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            }, 250);

        } catch (Exception e) {
            Log.e("", "", e);
        }
    }

    /**
     * The date label and the field view are null-checked, so observer and delayed calls are
     * harmless when no views exist.
     */
    public void refresh() {
        try {
            if (txtCurrentDate != null)
                txtCurrentDate.setText(DateTools
                        .formatDateFullNodayShort(mCurrentDate));

            updateFoodFieldsView(mCurrentDate);
        } catch (Exception e) {
            Log.e("", "", e);
        }

    }

    /**
     * Selecting only informs the host through daySelected.
     */
    @Override
    public void onDateSelected(DateMidnight date) {
        setCurrentDate(date);

        mListener.daySelected(date);
    }

    @Override
    public void onDateActivated(DateMidnight date) {
        // Activating also calls dayInfoClicked, which KostActivityLegacy uses to switch to its day
        // list tab.
        setCurrentDate(date);

        mListener.dayInfoClicked(date);
    }

    private void updateWeekNumber() {
        // The header uses Joda's getWeekOfWeekyear of the shown Monday. INVISIBLE keeps the next
        // button's space when the bars view cannot advance.
        final DateMidnight monday = weekDayBarsView.getMondayMidnight();
        final CharSequence currentWeek = getString(
                R.string.time_week_no_format, monday.getWeekOfWeekyear());
        txtCurrentWeek.setText(currentWeek);
        btnNextWeek.setVisibility(weekDayBarsView.canAdvanceToNextWeek() ? View.VISIBLE
                : View.INVISIBLE);
    }

    public interface Callbacks {
        public void dayInfoClicked(DateMidnight date);

        public void daySelected(DateMidnight date);

        public void addFoodOnDate(DateMidnight date);
    }

    private void startAddFoodActivity() {
        // Raises KostActivity's static flag before asking the host to add food on mCurrentDate;
        // the host decides what adding means.
        KostActivity.startingFoodActivity = true;
        if (mListener != null)
            mListener.addFoodOnDate(mCurrentDate);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().getContentResolver().unregisterContentObserver(
                mFoodEatenDaysObserver);
    }

    private void getDefaultValues() {
        // Sorted by timestamp_day descending, so the single moveToNext reads the newest row; with
        // no rows the field initializers stay.
        QueryBuilder qb = new QueryBuilder(TableFoodEatenDays._CONTENT_URI)
        .select("daily", "minimumBlue", "maximumRedPurple")
        .whereUserId(app.getUserId_2())
        .orderBy(String.format("%s DESC", "timestamp_day"));
        Cursor c = qb.query(app);
        if (c.moveToNext()) {
            defaultRecommended = c.getInt(0);
            defaultMinimumBlue = c.getInt(1);
            defaultMaximumRedPurple = c.getInt(2);
        }
        c.close();
    }

    private void updateFoodFieldsView(DateMidnight date) {
        if (foodFieldsViewIndtast != null) {
            double fieldBlue = 0, fieldRed = 0, fieldYellow = 0, fieldGreen = 0, fieldPurple = 0;
            // A row for the date overrides the defaults. With no row all five amounts stay 0, so
            // with a minimum of 5, blue blinks on an empty day.
            int minimumBlue = defaultMinimumBlue, maximumRedPurple = defaultMaximumRedPurple;
            QueryBuilder qb = new QueryBuilder(
                    TableFoodEatenDays._CONTENT_URI)
                    .select(TableFoodEatenDays._ALL_FIELDS)
                    .whereUserId(app.getUserId_2())
                    .whereColumnEquals("timestamp_day",
                            date.getMillis());
            Cursor cursor = qb.query(app);
            if (cursor.moveToFirst()) {
                fieldBlue = cursor.getDouble(cursor
                        .getColumnIndex("fieldBlue"));
                fieldRed = cursor.getDouble(cursor
                        .getColumnIndex("fieldRed"));
                fieldYellow = cursor.getDouble(cursor
                        .getColumnIndex("fieldYellow"));
                fieldGreen = cursor.getDouble(cursor
                        .getColumnIndex("fieldGreen"));
                fieldPurple = cursor.getDouble(cursor
                        .getColumnIndex("fieldPurple"));
                minimumBlue = cursor.getInt(cursor
                        .getColumnIndex("minimumBlue"));
                maximumRedPurple = cursor.getInt(cursor
                        .getColumnIndex("maximumRedPurple"));
            }
            cursor.close();

            // Blinks are cleared first so a field that is back in range stops. Example: red 12
            // against a maximum of 10 blinks Red. Blue 5 against a minimum of 5 does not blink,
            // because the check is strict.
            foodFieldsViewIndtast.stopBlinks();
            // Argument order is blue, green, red, purple, yellow, which differs from the order the
            // columns were read in.
            foodFieldsViewIndtast.setValues(fieldBlue, fieldGreen, fieldRed,
                    fieldPurple, fieldYellow, 1);

            if (fieldBlue < minimumBlue)
                foodFieldsViewIndtast.blink(FoodFieldsView.Field.Blue);

            if (fieldRed > maximumRedPurple)
                foodFieldsViewIndtast.blink(FoodFieldsView.Field.Red);
            if (fieldPurple > maximumRedPurple)
                foodFieldsViewIndtast.blink(FoodFieldsView.Field.Purple);
        }
    }

    private void showRecommendedFieldsDialog() {
        // Uses the bars view's current date, which can differ from mCurrentDate.
        QueryBuilder qb = new QueryBuilder(TableFoodEatenDays._CONTENT_URI)
            .select(TableFoodEatenDays._ALL_FIELDS)
            .whereUserId(app.getUserId_2())
            .whereColumnEquals("timestamp_day",
                weekDayBarsView.getCurrentDate().getMillis());
        Cursor cursor = qb.query(app);
        int col1 = defaultMinimumBlue, col2 = defaultMaximumRedPurple;
        if (cursor.moveToFirst()) {
            col1 = cursor.getInt(cursor
                .getColumnIndex("minimumBlue"));
            col2 = cursor.getInt(cursor
                    .getColumnIndex("maximumRedPurple"));
        }
        cursor.close();

        MFDialog dialog = new MFDialog(getActivity());
        dialog.setTitle(R.string.din_dag_kost_anbefalede_felter);

        View content = LayoutInflater.from(getActivity()).inflate(
            R.layout.dialog_din_dag_kost_felter, null);
        dialog.setView(content, 0);

        final MFTextView txtBlue = (MFTextView) content.findViewById(R.id.field_blue);
        final MFTextView txtRed = (MFTextView) content.findViewById(R.id.field_red);
        final MFTextView txtPurple = (MFTextView) content.findViewById(R.id.field_purple);
        final MFButton btnLuk = (MFButton) content.findViewById(R.id.btnLuk);

        txtBlue.setText(Integer.toString(col1));
        // Red and purple share a single maximum, so both rows show col2.
        txtRed.setText(Integer.toString(col2));
        txtPurple.setText(Integer.toString(col2));

        btnLuk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void showEnergyUnitDialog() {
        MFDialog.showSingleChoiceDialog(getActivity(),
            R.string.din_dag_kost_menu_energy_title, new String[] {
            getString(R.string.din_dag_kost_menu_energy_kj_full),
            getString(R.string.din_dag_kost_menu_energy_kcal_full)
        }, new DialogInterface.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is the kJ entry, following the array order above. Nothing changes unless
                // the choice differs from the profile; on a change the bars redraw and the menu is
                // invalidated so the unit title updates.
                boolean useKJ = which == 0 ? true : false;
                if (useKJ != mLoginProfile.energyUnitUseKJ) {
                    mLoginProfile.setEnergyUnit(app, getActivity(), useKJ);
                    weekDayBarsView.refresh();
                    activity.invalidateOptionsMenu();
                }
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.din_dag_kost, menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.energy) {
                MenuItem m = menu.getItem(i);
                // The condensed title shows the active unit and falls back to "kJ" when no profile
                // is loaded.
                m.setTitleCondensed(mLoginProfile != null ?
                    mLoginProfile.energyUnitUseKJ ? "kJ" : "kcal" : "kJ");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes the energy item; all other items are left to the superclass.
        boolean handled = true;
        if (item.getItemId() == R.id.energy) {
            showEnergyUnitDialog();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void findViews(View rootView) {
        btnPreviousWeek = (ImageView) rootView.findViewById(R.id.btnPreviousWeek);
        txtCurrentWeek = (MFTextView) rootView.findViewById(R.id.txtCurrentWeek);
        txtCurrentDate = (MFTextView) rootView.findViewById(R.id.txtCurrentDate);
        btnNextWeek = (ImageView) rootView.findViewById(R.id.btnNextWeek);
        relativeLayoutFelter = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutFelter);
        foodFieldsViewIndtast = (FoodFieldsView) rootView.findViewById(R.id.foodFieldsViewIndtast);
        legendBoxEatenFields = rootView.findViewById(R.id.legendBoxEatenFields);
        legendBoxOverconsumption = rootView.findViewById(R.id.legendBoxOverconsumption);
        btnAddFood = (MFButton) rootView.findViewById(R.id.btnAddFood);
        weekDayBarsView = (WeekDayBarsView) rootView.findViewById(R.id.weekDayBarsView);
    }
}
