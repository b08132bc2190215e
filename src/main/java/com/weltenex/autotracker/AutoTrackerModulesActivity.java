/*
 * Hosts the autotracker screens as four bottom bar tabs: day overview, history, guide and
 * settings, in that order. onCreate first clears the graph value caches, then builds each fragment
 * with a TabElement carrying its title and icons, and passes the list to addTabs. When the
 * launching intent carries goToSettings set to true, the settings tab is selected once the tabs
 * exist.
 */
package com.weltenex.autotracker;

import android.os.Bundle;

import com.weltenex.activities.base.MFBottomBarActivity;
import com.weltenex.graphs.LoadOverviewValuesTask;
import com.weltenex.graphs.LoadWeekValuesTask;
import com.weltenex.movementautotracker.R;
import com.weltenex.tools.BonusPointCalculator;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class AutoTrackerModulesActivity extends MFBottomBarActivity {
    AutoTrackerHistoryFragment historyFragment;
    DayOverviewFragment dayOverviewFragment;
    AutoTrackerSettingsFragment settingsFragment;
    AutoTrackerGuideFragment guideFragment;

    DateTime timePointer = new DateTime();
    BonusPointCalculator bonusPointCalculator;

    public final static String TRACKING_ENABLED = "autotracker_tracking_is_enabled";
    public final static String AUTOTRACKER_DAY_VIEW_DRAW_COOL_FIREBALL = "autotracker_day_view_draww_cool_fireball";
    public final static String AUTOTRACKER_TITLES_IN_CAPS = "AUTOTRACKER_TITLES_IN_CAPS";


    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        // Runs before any fragment is created, so the graphs on these tabs start from empty week
        // and overview caches.
        startCaching();


        historyFragment = new AutoTrackerHistoryFragment();
        dayOverviewFragment = new DayOverviewFragment();
        settingsFragment = new AutoTrackerSettingsFragment();
        guideFragment = new AutoTrackerGuideFragment();

        // The order of additions to this list sets the order of the tabs.
        ArrayList<TabElement> tabElements = new ArrayList<>();

        TabElement dayOverviewTab = new TabElement();
        dayOverviewTab.fragment = dayOverviewFragment;
        dayOverviewTab.titleRes = R.string.mine_dage;
        dayOverviewTab.iconResPassive = R.drawable.botnav_today_off;
        dayOverviewTab.iconResSelected = R.drawable.botnav_today_on;
        tabElements.add(dayOverviewTab);

        TabElement historyTab = new TabElement();
        historyTab.fragment = historyFragment;
        historyTab.titleRes = R.string.historik;
        historyTab.iconResPassive = R.drawable.botnav_progress_off;
        historyTab.iconResSelected = R.drawable.botnav_progress_on;
        tabElements.add(historyTab);

        TabElement guideTab = new TabElement();
        guideTab.fragment = guideFragment;
        guideTab.titleRes = R.string.vejledning;
        guideTab.iconResPassive = R.drawable.botnav_knowledge_off;
        guideTab.iconResSelected = R.drawable.botnav_knowledge_on;
        tabElements.add(guideTab);

        TabElement settingsTab = new TabElement();
        settingsTab.fragment = settingsFragment;
        settingsTab.titleRes = R.string.indstillinger;
        settingsTab.iconResPassive = R.drawable.botnav_settings_off;
        settingsTab.iconResSelected = R.drawable.botnav_settings_on;
        tabElements.add(settingsTab);


        addTabs(tabElements);

        // A missing extra reads as false, leaving the initial tab to addTabs; selectTab is called
        // only after addTabs so the settings tab is already present.
        if (getIntent().getBooleanExtra("goToSettings", false)) {
            selectTab(tabElements, settingsTab);
        }
    }

    /**
     * Clears the cached week and overview graph values.
     */
    private void startCaching() {
        LoadWeekValuesTask.resetCache();
        LoadOverviewValuesTask.resetCache();
    }


    @Override
    public String getNameForStatistics() {
        // A fixed literal, so the name reported for statistics stays the same even if the class is
        // renamed.
        return "AutoTrackerModulesActivity";
    }
}
