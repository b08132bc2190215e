/*
 * Hosts the food module as a bottom-bar activity with four tabs: a week overview, a single-day
 * food list, and two tabs that share one FindFoodFragment, one limited to favorites and one
 * showing everything. The shared state is mCurrentDate, which starts at
 * DateTools.midnightTodayCopenhagen(). Fragment callbacks and date-chooser listeners write it, and
 * each tab's click action passes it into that tab's fragment. Tapping a food item opens
 * EditFoodItemActivity with the item id and that date. A RESULT_OK return switches back to the
 * week overview tab.
 */
package com.weltenex.modules.dindag.kost;

import android.content.Intent;
import android.os.Bundle;

import com.weltenex.R;
import com.weltenex.activities.base.MFBottomBarActivity;
import com.weltenex.fragments.base.MFListFragment;
import com.selrolor.tools.DateTools;

import java.util.ArrayList;

import org.joda.time.DateMidnight;

/**
 * Food module
 */
public class KostActivityLegacy extends MFBottomBarActivity implements
        WeekOverviewFragment.Callbacks, FindFoodFragment.Callbacks,
        DayFoodListFragment.DateChangeCallbacks {

    WeekOverviewFragment weekOverviewFragment;
    FindFoodFragment findFoodFragment;
    DayFoodListFragment dayFoodListFragment;

    /**
     * The order of the adds below fixes the indices 0 week overview, 1 day list, 2 favorites and 3
     * search. dayInfoClicked, onActivityResult and addFoodOnDate select tabs by these indices, so
     * reordering the adds means updating those calls too.
     */
    ArrayList<TabElement> tabElements;

    /**
     * The one date the tabs share: callbacks and date-chooser listeners overwrite it, and the
     * click actions read it at the moment they run.
     */
    private DateMidnight mCurrentDate = DateTools.midnightTodayCopenhagen();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBarSetTitle(R.string.din_dag_kost);

        // Instantiate fragments
        weekOverviewFragment = new WeekOverviewFragment();
        findFoodFragment = new FindFoodFragment();
        dayFoodListFragment = new DayFoodListFragment();

        // Creating tabs
        tabElements = new ArrayList<TabElement>();

        TabElement t = new TabElement();
        t.fragment = weekOverviewFragment;
        t.titleRes = R.string.diet_week_overview;
        // Reads mCurrentDate when the action runs, not when it is created, so the overview gets
        // whatever date another tab stored last.
        t.clickAction = new Runnable() {
            @Override
            public void run() {
                weekOverviewFragment.setCurrentDate(mCurrentDate);
            }
        };
        t.iconResPassive = R.drawable.botnav_diet_off;
        t.iconResSelected = R.drawable.botnav_diet_on;
        tabElements.add(t);

        t = new TabElement();
        t.fragment = dayFoodListFragment;
        t.titleRes = R.string.dagens_mad;
        t.iconResPassive = R.drawable.botnav_calendar_off;
        t.iconResSelected = R.drawable.botnav_calendar_on;
        t.clickAction = new Runnable() {
            @Override
            public void run() {
                dayFoodListFragment.setDate(mCurrentDate);
            }
        };
        tabElements.add(t);

        // The favorites and search tabs hold the same findFoodFragment instance; only the flag
        // passed to enableOnlyFavorites differs between them.
        t = new TabElement();
        t.fragment = findFoodFragment;
        t.clickAction = new Runnable() {
            @Override
            public void run() {
                findFoodFragment.enableOnlyFavorites(true);
                // A date picked inside the list is written back to mCurrentDate, so the week and
                // day tabs later open on that day.
                findFoodFragment.setDayChoosing(mCurrentDate, new MFListFragment.ListDateChoosenListener() {
                    @Override
                    public void dateChosen(DateMidnight date) {
                        mCurrentDate = date;
                    }
                });
            }
        };
        t.titleRes = R.string.favoritter;
        t.iconResPassive = R.drawable.botnav_favorite_off;
        t.iconResSelected = R.drawable.botnav_favorite_on;
        tabElements.add(t);

        t = new TabElement();
        t.fragment = findFoodFragment;
        t.clickAction = new Runnable() {
            @Override
            public void run() {
                findFoodFragment.enableOnlyFavorites(false);
                findFoodFragment.setDayChoosing(mCurrentDate, new MFListFragment.ListDateChoosenListener() {
                    @Override
                    public void dateChosen(DateMidnight date) {
                        mCurrentDate = date;
                    }
                });
            }
        };
        t.titleRes = R.string.s_g;
        t.iconResPassive = R.drawable.botnav_search_off;
        t.iconResSelected = R.drawable.botnav_search_on;
        tabElements.add(t);

        addTabs(tabElements);
    }

    boolean isFirst = true;


	@Override
	public String getNameForStatistics() {
		return "Kost";
	}
	
	/**
	 * Only stores the date; fragments pick it up through the tab click actions rather than being
	 * updated here.
	 */
	private void prepareSingleDayFoodList(DateMidnight day) {
		mCurrentDate = day;
	}
	
	@Override
	public void onBackPressed() {
	    try {
	        // The two FindFood tabs are told apart by their title resources. On either of them the
	        // fragment handles back first, and the activity finishes only when the fragment
	        // returns false; on any other tab the activity finishes directly.
	        if (this.activeModuleTitleRes == R.string.s_g || this.activeModuleTitleRes == R.string.favoritter) {
                if (findFoodFragment.onBackPressed() == false) {
                    finish();
                }
            } else {
                finish();
            }
	    } catch (Exception ex) {
            // Any exception raised while delegating still ends in finish(), so a back press is
            // never swallowed by a failure.
            finish();
        }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

    /*****************************************************
     * CALLBACKS (Weekoverview + Find food)
     *************************************************/

    @Override
    public void dayInfoClicked(DateMidnight day) {
        prepareSingleDayFoodList(day);
        // Index 1 is the day food list tab; its click action passes the date just stored to
        // setDate.
        selectTab(tabElements, tabElements.get(1));
    }

    @Override
    public void daySelected(DateMidnight day) {
        prepareSingleDayFoodList(day);
    }

    @Override
    public void subtitleChanged(CharSequence newSubtitle) {
    }

    @Override
    public void foodItemClicked(long itemID) {
        Intent intent = new Intent(this, EditFoodItemActivity.class);
        intent.putExtra("food_id", itemID);
        // The date is sent as the epoch milliseconds of the chosen midnight.
        intent.putExtra("date", mCurrentDate
                .getMillis());
        startActivityForResult(intent, REQUEST_EDIT_FOOD);
    }

    private static final int REQUEST_EDIT_FOOD = 1;
    public static final int RESULT_OK_ADD_MORE = 2;
    public static final String EXTRA_FOOD_EATEN_ID = "food_eaten_id";

    public static boolean startingFoodActivity = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT_FOOD) {
            // Only RESULT_OK is acted on; RESULT_OK_ADD_MORE (2) and every other result leave the
            // current tab unchanged.
            if (resultCode == RESULT_OK) {
                // Returning with success (goes to week overview)
                selectTab(tabElements, tabElements.get(0));
            }
        }
    }

    /*****************************************************
     * CALLBACKS (DayFoodListFragment.DateChangeCallbacks)
     *************************************************/

    @Override
    public void dateChangedInDayList(DateMidnight day) {
        prepareSingleDayFoodList(day);
    }

    @Override
    public void addFoodOnDate(DateMidnight day) {
        // Stores the day before switching, so the search tab's click action hands it to
        // setDayChoosing.
        mCurrentDate = day;
        // Switch to the food search tab
        selectTab(tabElements, tabElements.get(3));
    }
}
