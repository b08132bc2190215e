/*
 * Hosts the diet module as four bottom-bar tabs: a day overview, the food finder in favorites
 * mode, knowledge articles, and history. The activity owns mCurrentDate, which the fragments read
 * and change through their callbacks, and it switches the food finder between favorites and full
 * add-food mode. A chosen food item opens EditFoodItemActivity with that date, and a RESULT_OK
 * answer returns to the first tab. inAddFoodMode and the food finder's own back handling decide
 * what the back key does.
 */
package com.weltenex.modules.dindag.kost;

import android.content.Intent;
import android.os.Bundle;

import com.weltenex.R;
import com.weltenex.activities.base.MFBottomBarActivity;
import com.weltenex.dashboard_swipe_list.KostSwipableListFragment;
import com.weltenex.fragments.base.MFListFragment;
import com.selrolor.tools.DateTools;

import java.util.ArrayList;

import org.joda.time.DateMidnight;

public class KostActivity extends MFBottomBarActivity
        implements
        WeekOverviewFragment.Callbacks,
        FindFoodFragment.Callbacks,
        DayFoodListFragment.DateChangeCallbacks,
        DietOnDaysOverviewFragment.DietModuleMessageListener
        {

    boolean isFirst = true;

    DietOnDaysOverviewFragment dietOnDaysFragment;

    FindFoodFragment findFoodFragment;
    DietHistoryFragment historyFragment;
    KostSwipableListFragment kostArticleListFragment;

    ArrayList<TabElement> tabElements;



    /**
     * Shared date for every tab and for the edit screen; it starts from
     * DateTools.midnightTodayCopenhagen and is replaced by the date callbacks below.
     */
    private DateMidnight mCurrentDate = DateTools.midnightTodayCopenhagen();

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        dietOnDaysFragment = new DietOnDaysOverviewFragment();
        dietOnDaysFragment.setModuleMessageListener(this);

        kostArticleListFragment = new KostSwipableListFragment();

        findFoodFragment = new FindFoodFragment();

        historyFragment = new DietHistoryFragment();


        tabElements = new ArrayList<MFBottomBarActivity.TabElement>();

        TabElement firstElement = new TabElement();
        firstElement.fragment = dietOnDaysFragment;
        firstElement.titleRes = R.string.mine_dage;
        firstElement.iconResPassive = R.drawable.botnav_today_off;
        firstElement.iconResSelected = R.drawable.botnav_today_on;
        // Re-shows the day overview at the shared date and leaves add-food mode.
        firstElement.clickAction = new Runnable (){
            @Override
            public void run() {

                dietOnDaysFragment.setCurrentDate(mCurrentDate);
                inAddFoodMode = false;

            }

        };
        tabElements.add(firstElement);


        TabElement findFavElement = new TabElement();
        findFavElement.fragment = findFoodFragment;

        // Turns the food finder to favorites only and hooks its date chooser so a chosen date
        // updates the shared date.
        findFavElement.clickAction = new Runnable (){
            @Override
            public void run() {
                findFoodFragment.enableOnlyFavorites(true);
                findFoodFragment.setDayChoosing(mCurrentDate, new MFListFragment.ListDateChoosenListener() {
                    @Override
                    public void dateChosen(DateMidnight date) {
                        mCurrentDate = date;
                    }
                });
            }

        };
        findFavElement.titleRes = R.string.favoritter;
        findFavElement.iconResPassive = R.drawable.botnav_favorite_off;
        findFavElement.iconResSelected = R.drawable.botnav_favorite_on;
        tabElements.add(findFavElement);

        TabElement secondElement = new TabElement();
        secondElement.fragment = kostArticleListFragment;
        secondElement.titleRes = R.string.viden_tips;
        secondElement.iconResPassive = R.drawable.botnav_knowledge_off;
        secondElement.iconResSelected = R.drawable.botnav_knowledge_on;

        secondElement.clickAction = new Runnable (){
            @Override
            public void run() {
                kostArticleListFragment.setCategory(R.string.menu_kost);
            }

        };

        tabElements.add(secondElement);

        TabElement findFoodElement = new TabElement();
        findFoodElement.fragment = historyFragment;
        findFoodElement.clickAction = new Runnable (){
            @Override
            public void run() {


            }

        };
        findFoodElement.titleRes = R.string.historik;
        findFoodElement.iconResPassive = R.drawable.botnav_progress_off;
        findFoodElement.iconResSelected = R.drawable.botnav_progress_on;
        tabElements.add(findFoodElement);

        // Tab order sets the indexes used below: 0 day overview, 1 favorites, 2 knowledge, 3
        // history.
        addTabs(tabElements);
    }

    public static final int REQUEST_EDIT_FOOD = 1;
    public static final int RESULT_OK_ADD_MORE = 2;
    public static final String EXTRA_FOOD_EATEN_ID = "food_eaten_id";

    public static boolean startingFoodActivity = false;

    private void prepareSingleDayFoodList(DateMidnight day) {
        mCurrentDate = day;
    }

    boolean inAddFoodMode = false;

    @Override
    public void onBackPressed() {
        // When the active tab is neither s_g nor favoritter, add-food mode first lets the food
        // finder undo its state and then returns to tab 0; outside that mode the activity
        // finishes. On those two tabs the finder undoes its state first and the activity finishes
        // when nothing is left.
        if(activeModuleTitleRes != R.string.s_g && activeModuleTitleRes != R.string.favoritter){
            if(inAddFoodMode){
                if(!findFoodFragment.onBackPressed()){
                    selectTab(tabElements, tabElements.get(0));
                    inAddFoodMode = false;
                }
            }
            else{
                finish();
            }
        }
        else{
            if(!findFoodFragment.onBackPressed()){
                finish();
            }
        }
    }

    @Override
public void onStop() {
        super.onStop();
}

    @Override
public void dayInfoClicked(final DateMidnight day) {
    prepareSingleDayFoodList(day);
    // Stores the day and then selects tab 1, the favorites tab.
    selectTab(tabElements, tabElements.get(1));
}

    @Override
public void daySelected(final DateMidnight day) {
    prepareSingleDayFoodList(day);
}

    @Override
public String getNameForStatistics() {
        return "Kost";
}

    @Override
public void subtitleChanged(CharSequence newSubtitle) {
}

    @Override
public void foodItemClicked(long articleId) {
    // Sends the article id and the shared date in milliseconds to the edit screen.
    Intent intent = new Intent(this, EditFoodItemActivity.class);
    intent.putExtra("food_id", articleId);
    intent.putExtra("date", mCurrentDate.getMillis());
    startActivityForResult(intent, REQUEST_EDIT_FOOD);
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only RESULT_OK for the edit request returns to the day overview; other results leave the
    // current screen.
    if(requestCode == REQUEST_EDIT_FOOD) {
        if(resultCode == RESULT_OK){
            selectTab(tabElements, tabElements.get(0));
            inAddFoodMode=false;
        }
    }
}

    @Override
    public void dateChangedInDayList(DateMidnight day) {
        prepareSingleDayFoodList(day);
    }

    @Override
    public void addFoodOnDate(DateMidnight day) {
        mCurrentDate=day;
        addButtonClicked();
    }

    @Override
    public void addButtonClicked() {
        // Switches the finder back to the full category list and hooks its date chooser to the
        // shared date before showing it.
        findFoodFragment.enableOnlyFavorites(false);
        findFoodFragment.setDayChoosing(mCurrentDate,new MFListFragment.ListDateChoosenListener() {
            @Override
            public void dateChosen(DateMidnight date) {
                mCurrentDate = date;
            }
        });

        dropInFragment(findFoodFragment);
        inAddFoodMode=true;
    }

    @Override
    public void changeDate(DateMidnight date) {
        mCurrentDate = date;
    }

    @Override
    public DateMidnight getCurrentDate() {
        return mCurrentDate;
    }
}
