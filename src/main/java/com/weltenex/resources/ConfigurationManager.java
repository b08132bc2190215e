/*
 * Holds app-wide feature flags in static booleans that reload copies from a JSON configuration
 * object. A key missing from the object leaves that flag at its current value, so flags carry over
 * from earlier reloads instead of going back to false.
 */
package com.weltenex.resources;

import com.weltenex.WelteNexApplication;

import org.json.JSONObject;

public class ConfigurationManager {

    private static final String CONFIGURATION_HIDE_ALCOHOL_AND_TOBACCO = "hide_alcohol_and_tobacco";
    /**
     * Static, so every ConfigurationManager instance and every reader share one value.
     */
    public static boolean hideAlcoholAndTobacco = false;

    public static final String CONFIGURATION_HAS_MENU_SLIDE_LOGO = "has_menu_slide_logo";
    public static boolean hasMenuSlideLogo = false;

    private static final String CONFIGURATION_HIDE_BODYAGE = "hide_bodyage";
    public static boolean hideBodyage = false;

    private static final String CONFIGURATION_USES_LEGACY_MENU_STRUCTURE = "uses_legacy_menu_structure";
    public static boolean usesLegacyMenuStrcture = false;

    private final WelteNexApplication app;

    public ConfigurationManager(WelteNexApplication application) {
        app = application;
    }

    public void reload(JSONObject config) {
        // optBoolean falls back to the current value when the key is absent or cannot be read as a
        // boolean, so a partial config changes only the flags it names.
        hideAlcoholAndTobacco = config.optBoolean(CONFIGURATION_HIDE_ALCOHOL_AND_TOBACCO, hideAlcoholAndTobacco);
        hasMenuSlideLogo = config.optBoolean(CONFIGURATION_HAS_MENU_SLIDE_LOGO, hasMenuSlideLogo);
        hideBodyage = config.optBoolean(CONFIGURATION_HIDE_BODYAGE, hideBodyage);
        usesLegacyMenuStrcture = config.optBoolean(CONFIGURATION_USES_LEGACY_MENU_STRUCTURE, usesLegacyMenuStrcture);
    }

}
