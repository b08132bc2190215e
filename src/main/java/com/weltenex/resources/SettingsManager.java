/*
 * Turns the dashboard section of the app settings JSON into a static array of module numbers in
 * display order. reload first clears the array, then fills it only when the settings are non-null
 * and have keys. Any read error is logged and swallowed rather than thrown to the caller.
 */
package com.weltenex.resources;

import com.weltenex.WelteNexApplication;
import com.weltenex.analytics.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsManager {

    private final WelteNexApplication app;
    /**
     * Null until a reload finds a dashboard ordering; each slot holds the module number shown at
     * that position.
     */
    public static int[] dashboardModuleOrdering = null;

    public final static String DASHBOARD_IMG_DIET = "DASHBOARD_IMG_DIET";
    public final static String DASHBOARD_IMG_OVERVIEW = "DASHBOARD_IMG_OVERVIEW";
    public final static String DASHBOARD_IMG_EXERCISE = "DASHBOARD_IMG_EXERCISE";
    public final static String DASHBOARD_IMG_COMPETITION = "DASHBOARD_IMG_COMPETITION";
    public final static String DASHBOARD_IMG_SMOKESTOP = "DASHBOARD_IMG_SMOKESTOP";
    public final static String DASHBOARD_IMG_WELLBEING = "DASHBOARD_IMG_WELLBEING";

    public SettingsManager(WelteNexApplication application) {
        app = application;
        dashboardModuleOrdering = null;
    }

    public void reload(JSONObject app_settings) {

        // Cleared first so an ordering from an earlier reload does not survive settings that lack
        // a dashboard section.
        dashboardModuleOrdering = null;

        // names() is null for an empty object, so {} is treated like null and skips extraction.
        if(app_settings != null && app_settings.names() != null) {
            Log.i("","SETTINGS_JSON RELOAD: " + app_settings.toString());
            extractDashBoardOrdering(app_settings);
        }

    }

    /* if the dashboard section is in <app_settings.json> extract dashboard modules order */
    private void extractDashBoardOrdering(JSONObject jsonSettings) {

        try {

            JSONObject jsonDashboard = jsonSettings.getJSONObject("dashboard"); // IF MISSING THROWS EXCEPTION

            JSONArray jsonsItems = jsonDashboard.getJSONArray("items_order_all"); // IF MISSING THROWS EXCEPTION

            // Sized to every item, so the slot of an unrecognized key stays 0.
            dashboardModuleOrdering = new int[jsonsItems.length()];

            String key;
            for (int i = 0; i < jsonsItems.length(); i++) {

                key = jsonsItems.getString(i);
                // Example: ["food","overview","smoking"] yields {6, 0, 1}.
                if(key.equals("competition")) { dashboardModuleOrdering[i] = 3; }
                if(key.equals("activities")) { dashboardModuleOrdering[i] = 2; }
                if(key.equals("overview")) { dashboardModuleOrdering[i] = 0;  }
                if(key.equals("food")) { dashboardModuleOrdering[i] = 6; }
                if(key.equals("wellbeing")) { dashboardModuleOrdering[i] = 4;  }
                if(key.equals("smoking")) { dashboardModuleOrdering[i] = 1; }

            }

        } catch (Exception ex) {
            // The array stays null if a section is missing, or keeps its earlier slots if a later
            // item cannot be read.
            Log.e("","",ex);
        }

    }

}
