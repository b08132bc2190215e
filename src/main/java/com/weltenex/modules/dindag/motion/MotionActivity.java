/*
 * Hosts a bottom-bar screen whose four tabs sit over three fragments and share one selected day
 * held in mCurrentDate. Each tab's click action pushes that day into its fragment. Fragment
 * callbacks and date-choosing listeners write the chosen day back, so the next tab shows the same
 * date. The favorites and search tabs reuse one FindActivityFragment and differ only in the
 * favorites flag and type filter each action sets. Tapping an item opens an edit screen, and a
 * successful edit returns to the first tab.
 */
package com.weltenex.modules.dindag.motion;

import android.content.Intent;
import android.os.Bundle;

import com.weltenex.R;
import com.weltenex.activities.base.MFBottomBarActivity;
import com.weltenex.analytics.Log;
import com.weltenex.fragments.base.MFListFragment;
import com.selrolor.tools.DateTools;

import java.util.ArrayList;

import org.joda.time.DateMidnight;

public class MotionActivity extends MFBottomBarActivity implements
		WeekOverviewFragment.Callbacks, FindActivityFragment.Callbacks, DayActivityListFragment.DateChangeCallbacks  {

	/**
	 * Each typeId is passed to FindActivityFragment.enableOnlyFavorites as a type filter;
	 * REPETITIONS (1) is the one used when the screen is opened with the go_straight_to_reps
	 * extra.
	 */
	public enum ACTIVITY_TYPE
	{
		MINUTES(0),
		REPETITIONS(1);
		final int typeId;
		ACTIVITY_TYPE(int id)
		{
			typeId = id;
		}
	}
	WeekOverviewFragment weekOverviewFragment;
	DayActivityListFragment dayActivityListFragment;
	FindActivityFragment findActivityFragment;

	/**
	 * Shared selected day: it starts at the value DateTools returns when the activity is built,
	 * and it is read by every tab action and overwritten by the day callbacks and the
	 * date-choosing listeners.
	 */
	private DateMidnight mCurrentDate = DateTools.midnightTodayCopenhagen();
	ArrayList<TabElement> tabElements;

	public static boolean startingMotionEditOrAddActivity = false;

	/**
	 * Matched in onActivityResult to recognise results from the edit screen.
	 */
	private static final int REQUEST_EDIT_ACTIVITY = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		actionBarSetTitle(R.string.din_dag_motion);

		weekOverviewFragment = new WeekOverviewFragment();
		dayActivityListFragment = new DayActivityListFragment();
		findActivityFragment = new FindActivityFragment();

		tabElements = new ArrayList<TabElement>();

		TabElement historyTab = new TabElement();
		historyTab.fragment = weekOverviewFragment;
		historyTab.titleRes = R.string.aktivitet;
		historyTab.clickAction = new Runnable() {
			@Override
			public void run() {

				// Any exception from the week overview is logged here instead of propagating out
				// of the tab action.
				try {
					weekOverviewFragment.setCurrentDate(mCurrentDate);
				} catch (Exception e) {
					Log.e("", "", e);
				}

			}

		};

		historyTab.iconResPassive = R.drawable.botnav_progress_off;
		historyTab.iconResSelected = R.drawable.botnav_progress_on;

		tabElements.add(historyTab);

		TabElement dayOverviewTab = new TabElement();
		dayOverviewTab.fragment = dayActivityListFragment;
		dayOverviewTab.titleRes = R.string.dagens_aktivitet;
		dayOverviewTab.iconResPassive = R.drawable.botnav_today_off;
		dayOverviewTab.iconResSelected = R.drawable.botnav_today_on;
		dayOverviewTab.clickAction = new Runnable() {
			@Override
			public void run() {
				dayActivityListFragment.setDate(mCurrentDate);
			}
		};
		tabElements.add(dayOverviewTab);

		TabElement findFavTab = new TabElement();
		findFavTab.fragment = findActivityFragment;
		findFavTab.titleRes = R.string.favoritter;
		findFavTab.iconResPassive = R.drawable.botnav_favorite_off;
		findFavTab.iconResSelected = R.drawable.botnav_favorite_on;
		findFavTab.clickAction = new Runnable() {
			@Override
			public void run() {

				// Because this fragment also backs the search tab, each action must set the
				// favorites flag and date listener again, or the mode left by the other tab would
				// carry over.
				findActivityFragment.enableOnlyFavorites(true, null);
				findActivityFragment.setDayChoosing(mCurrentDate,
						new MFListFragment.ListDateChoosenListener() {

							@Override
							public void dateChosen(DateMidnight date) {
								mCurrentDate = date;
							}
						});

			}
		};
		tabElements.add(findFavTab);

		TabElement findFoodTab = new TabElement();
		// Same fragment instance as the favorites tab; only the flag set in the action differs.
		findFoodTab.fragment = findActivityFragment;
		findFoodTab.clickAction = new Runnable() {
			@Override
			public void run() {

				findActivityFragment.enableOnlyFavorites(false, null);
				findActivityFragment.setDayChoosing(mCurrentDate,
						new MFListFragment.ListDateChoosenListener() {

							@Override
							public void dateChosen(DateMidnight date) {
								mCurrentDate = date;
							}
						});
			}
		};
		findFoodTab.titleRes = R.string.s_g;
		findFoodTab.iconResPassive = R.drawable.botnav_search_off;
		findFoodTab.iconResSelected = R.drawable.botnav_search_on;
		tabElements.add(findFoodTab);

		// Tabs are added in the order history (0), day (1), favorites (2), search (3); the
		// selectTab calls below fetch tabs by these indexes.
		addTabs(tabElements);

		// With the extra set, the screen opens directly on the search tab filtered to REPETITIONS
		// (typeId 1).
		if(getIntent().getBooleanExtra("go_straight_to_reps",false))
		{
			addFoodSelected(mCurrentDate,ACTIVITY_TYPE.REPETITIONS.typeId);
		}
	}

	/**
	 * Only records the day; fragments pick it up the next time a tab action pushes mCurrentDate to
	 * them.
	 */
	private void prepareSingleDayActivityList(final DateMidnight day) {

		mCurrentDate = day;

	}

	@Override
	public void dayInfoClicked(DateMidnight day) {
		prepareSingleDayActivityList(day);
		// Index 1 is the day tab, so tapping a day in the week overview switches to that day's
		// list.
		selectTab(tabElements, tabElements.get(1));
	}

	@Override
	public void daySelected(DateMidnight day) {
		prepareSingleDayActivityList(day);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

	}

	@Override
	public void subtitleChanged(CharSequence newSubtitle) {
	}

	@Override
	public void activityItemClicked(long id) {

		Intent i = new Intent(this, EditActivityItemActivity.class);
		i.putExtra("activity_id", id);
		// The day is sent as epoch milliseconds, because an Intent extra cannot hold a
		// DateMidnight directly.
		i.putExtra("date", mCurrentDate.getMillis());
		startActivityForResult(i, REQUEST_EDIT_ACTIVITY);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from the edit screen jumps back to the week overview at index 0; a
		// cancelled edit leaves the current tab showing.
		if (requestCode == REQUEST_EDIT_ACTIVITY && resultCode == RESULT_OK) {
			selectTab(tabElements, tabElements.get(0));
		}

	}

	@Override
	public void dateChangedInDayList(DateMidnight day) {
		prepareSingleDayActivityList(day);
	}

	@Override
	public String getNameForStatistics() {
		return "Motion";
	}

	@Override
	public void addFoodSelected(DateMidnight day, final Integer typeId) {
		// Selects the search tab (index 3) with a Runnable that sets the type filter from typeId
		// rather than the plain search setup.
		selectTab(tabElements,tabElements.get(3), new Runnable() {
			@Override
			public void run() {
				findActivityFragment.enableOnlyFavorites(false,typeId);
				findActivityFragment.setDayChoosing(mCurrentDate,
						new MFListFragment.ListDateChoosenListener() {

							@Override
							public void dateChosen(DateMidnight date) {
								mCurrentDate = date;
							}
						});
			}
		});
	}
}
