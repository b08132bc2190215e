/*
 * An older tab-based food screen: tab 0 holds a WeekOverviewFragment and tab 1 a
 * DayFoodListFragment, both created by the base tab activity. A day picked in the overview updates
 * mCurrentDate and is pushed into the day list once onFragmentInstantiated has reported it. The
 * same pick relabels tab 1 as today, tomorrow, yesterday or a formatted day. Pausing requests a
 * sync unless the static startingFoodActivity flag is set.
 */
package com.weltenex.modules.dindag.kost;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.weltenex.R;
import com.weltenex.activities.base.MFTabActivity;
import com.weltenex.fragments.base.MFFragment;
import com.selrolor.tools.DateTools;

import org.joda.time.DateMidnight;

/**
 * Older tab-based food activity.
 */
public class KostActivityOld extends MFTabActivity implements
		WeekOverviewFragment.Callbacks {

	/**
	 * Null until position 1 is reported; prepareSingleDayFoodList checks for that before calling
	 * it.
	 */
	private DayFoodListFragment mDayFoodListFragment = null;
	private DateMidnight mCurrentDate = DateTools.midnightTodayCopenhagen();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addTab(R.string.indtast, WeekOverviewFragment.class, null);
		addTab(R.string.today, DayFoodListFragment.class, null);

		actionBarSetTitle(R.string.din_dag_kost);
	}

	@Override
	public String getNameForStatistics() {
		return "Kost";
	}

	@Override
	public void onFragmentInstantiated(int position, MFFragment fragment) {
		if (position == 1) {
			mDayFoodListFragment = (DayFoodListFragment) fragment;
		}
	}

	private void prepareSingleDayFoodList(DateMidnight day) {
		mCurrentDate = day;
		if (mDayFoodListFragment != null)
			mDayFoodListFragment.setDate(day);

		DateMidnight today = DateTools.midnightTodayCopenhagen();
		ActionBar.Tab tab = getTab(1);
		// Compared against today's midnight; a day two or more days away gets getDayString(),
		// which reads mCurrentDate, already set above.
		if (day.equals(today))
			tab.setText(R.string.today);
		else if (day.equals(today.plusDays(1)))
			tab.setText(R.string.tomorrow);
		else if (day.equals(today.minusDays(1)))
			tab.setText(R.string.yesterday);
		else
			tab.setText(getDayString());
	}

	@Override
	public void onTabChange(int newTab) {
		if (newTab == 0)
			actionBarSetSubtitle(null);
		else
			actionBarSetSubtitle(getDayString());
	}

	/**
	 * Formats mCurrentDate as day name, day-of-month number followed by a dot, then month name.
	 */
	private String getDayString() {
		return String.format("%s, %d. %s",
				DateTools.getDayName(mCurrentDate),
				mCurrentDate.getDayOfMonth(), DateTools.getMonth(mCurrentDate));
	}

	// Request a sync when leaving, unless a food activity is being started
	@Override
	public void onPause() {
		super.onPause();
		// One-shot flag: it skips exactly one sync and is cleared, so the next pause syncs again.
		if (startingFoodActivity)
			startingFoodActivity = false;
		else
			app.content.requestSync();
	}

	@Override
	public void onBackPressed() {
		// Back from tab 1 returns to tab 0; only on tab 0 does default back handling run.
		if (actionBarGetSelectedTabPosition() != 0)
			selectTab(0, true);
		else
			super.onBackPressed();
	}

	public static boolean startingFoodActivity = false;

	/*****************************************************
	 * CALLBACKS (Weekoverview)
	 *************************************************/

	@Override
	public void dayInfoClicked(DateMidnight day) {
		prepareSingleDayFoodList(day);
		selectTab(1, true);
	}

	@Override
	public void daySelected(DateMidnight day) {
		prepareSingleDayFoodList(day);
	}

	@Override
	public void addFoodOnDate(DateMidnight day) {
	}
}
