package com.weltenex.resources;

import android.content.Context;
import android.graphics.Color;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;

import org.json.JSONObject;

/**
 * Used for managing the colors that the application should use.
 * The loaded theme colors are kept statically so that they can be shared between different activities.
 */
public class ColorManager {
    /**
     * Static, so every activity sees the last reload from any instance. Until reload first runs
     * these stay 0, which is fully transparent.
     */
    private static int colorTheme;
    private static int colorThemeGradientTop;
    private static int colorThemeGradientBottom;

    private final WelteNexApplication app;

    public ColorManager(
            WelteNexApplication application) {
        app = application;
    }

    /**
     * Used for reloading the color JSON.
     * If the JSON does not contain a specific color, it will fetch to the default loaded in from the resources XML
     * @param colors a JSON object that contains the colors from the configuration
     */
    public void reload(JSONObject colors) {
        colorTheme = getColorFromJson(colors, "theme_color", R.color.theme_color);
        colorThemeGradientTop = getColorFromJson(colors, "theme_color_gradient_top", R.color.theme_color_gradient_top);
        colorThemeGradientBottom = getColorFromJson(colors, "theme_color_gradient_bottom", R.color.theme_color_gradient_bottom);

        // %6H prints the hash code in upper-case hex, which for an Integer is the value itself, so
        // alpha shows too: 0xFF336699 gives "#FF336699". colors must not be null here or above.
        app.logDebug("ColorManager.Refresh: theme: #%6H, theme_top: #%6H, theme_bottom: #%6H (JSON: %s)", colorTheme, colorThemeGradientTop, colorThemeGradientBottom, colors.toString());
    }

    private int getColorFromJson(JSONObject colors, String colorName, int defaultRes) {
        // If a key is present but Color.parseColor rejects its value, an IllegalArgumentException
        // ends reload. Fields set before that key keep their new values and the rest keep their
        // old ones.
        return colors.has(colorName) ? Color.parseColor(colors.optString(colorName)) : app.getResources().getColor(defaultRes);
    }

    /**
     * Used for fetching color resource from the context.
     * If there is some issue with fetching a color, it falls back to the theme colors loaded by reload
     *
     *
     * @param ctx the context in which to search for the colors
     * @param resId the resource id we want the color from
     * @return the color of the resource or one of the three theme colors set up in the color manager
     */
    public static int getColor(Context ctx, int resId) {
        int res = 0;
        try {
            res = ctx.getResources().getColor(resId, null);
        } catch (Exception e) {
            WelteNexApplication.LogVerbose("ColorManager.getColor(%s)", ctx.getResources().getResourceEntryName(resId));
            // This is reached only when the themed lookup throws.
            if (resId == R.color.theme_color) {
                return colorTheme;
            }

            if (resId == R.color.theme_color_gradient_top ||
                    resId == R.color.DefaultQuizProgressBar_fillColorTop ||
                    resId == R.color.HorizontalPercentGauge_fillColorRight ||
                    resId == R.color.VerticalStepSelector_fillColorTop) {
                return colorThemeGradientTop;
            }

            if (resId == R.color.theme_color_gradient_bottom ||
                    resId == R.color.DefaultQuizProgressBar_fillColorBottom ||
                    resId == R.color.HorizontalPercentGauge_fillColorLeft ||
                    resId == R.color.VerticalStepSelector_fillColorBottom) {
                return colorThemeGradientBottom;
            }

            // Any other id is retried without a theme, and a second failure propagates to the
            // caller.
            return ctx.getResources().getColor(resId);
        }
        return res;
    }
}
