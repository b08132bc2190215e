/*
 * Runs a two-tab motion screen: tab 0 holds WeekOverviewFragment and tab 1 a
 * DayActivityListFragment, and the activity answers the week fragment's Callbacks. When a day is
 * reported, the activity stores it, passes it to the day list once that fragment exists, and
 * relabels tab 1. An activated day also switches to tab 1, and the back key returns to tab 0.
 */
package com.weltenex.modules.dindag.motion;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.weltenex.R;
import com.weltenex.activities.base.MFTabActivity;
import com.weltenex.fragments.base.MFFragment;
import com.selrolor.tools.DateTools;

import org.joda.time.DateMidnight;

public class MotionActivityOld extends MFTabActivity implements WeekOverviewFragment.Callbacks {
    /**
     * Read in onPause: while true, the next pause clears it and skips the sync request.
     */
    public static boolean startingMotionEditOrAddActivity = false;

    private DayActivityListFragment mDayActivityListFragment = null;

    /**
     * Day shown by the second tab and formatted by getDayString; starts at today's midnight as
     * DateTools gives it.
     */
    private DateMidnight mCurrentDate = DateTools.midnightTodayCopenhagen();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addTab(R.string.indtast, WeekOverviewFragment.class, null);
        addTab(R.string.today, DayActivityListFragment.class, null);
        actionBarSetTitle(R.string.din_dag_motion);
    }

    @Override
    public void onFragmentInstantiated(int position, MFFragment fragment) {
        // Keeps the day list so later date changes reach it; before this runs, a chosen date is
        // only kept in mCurrentDate.
        if (position == 1) {
            mDayActivityListFragment = (DayActivityListFragment) fragment;
        }
    }

    @Override
    public void addFoodSelected(DateMidnight day, Integer typeId) {
    }

    private void prepareSingleDayActivityList(DateMidnight day) {
        mCurrentDate = day;

        if (mDayActivityListFragment != null) {
            mDayActivityListFragment.setDate(day);
        }


        DateMidnight today = DateTools.midnightTodayCopenhagen();

        ActionBar.Tab tab = getTab(1);

        // Labels tab 1 relative to today: one day ahead gives tomorrow, one day back gives
        // yesterday, any other day gets the formatted day string.
        if (day.equals(today)) {
            tab.setText(R.string.today);
        } else if (day.equals(today.plusDays(1))) {
            tab.setText(R.string.tomorrow);
        } else if (day.equals(today.minusDays(1))) {
            tab.setText(R.string.yesterday);
        } else {
            tab.setText(getDayString());
        }
    }

    @Override
    public void onTabChange(int newTab) {
        if (newTab == 0) {
            actionBarSetSubtitle(null);
        } else {
            actionBarSetSubtitle(getDayString());
        }
    }

    private String getDayString() {
        // On the 5th of a month this gives the day name, then "5.", then the month name.
        return String.format("%s, %d. %s", DateTools.getDayName(mCurrentDate), mCurrentDate.getDayOfMonth(), DateTools.getMonth(mCurrentDate));
    }

    @Override
    public void onBackPressed() {
        // From the day tab, back returns to the week tab; only on tab 0 does the activity close.
        if (actionBarGetSelectedTabPosition() != 0) {
            selectTab(0, true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void dayInfoClicked(DateMidnight day) {
        prepareSingleDayActivityList(day);
        selectTab(1, true);
    }

    @Override
    public void daySelected(DateMidnight day) {
        prepareSingleDayActivityList(day);
    }

    @Override
    public String getNameForStatistics() {
        return "Motion";
    }

    @Override
    public void onPause() {
        super.onPause();

        if (startingMotionEditOrAddActivity) {
            startingMotionEditOrAddActivity = false;
        } else {
            app.content.requestSync();
        }
    }

}
