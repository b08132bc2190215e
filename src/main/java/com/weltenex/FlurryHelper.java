package com.weltenex;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.weltenex.config.ApplicationConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * Klasse til logning af Flurry event data.
 */
public class FlurryHelper {
    // Event navne
    public static final String EVENT_ACTIVITY_STARTED_FORMAT = "Ã…ben %s";
    public static final String EVENT_DIN_DAG_KVIK_TAST_SAVE = "Kvik tast: 'Gem' knap";
    public static final String EVENT_HELP_SHOWN = "Vis hjælp";
    public static final String EVENT_LOGIN_ERROR = "Login Error";

    // Event parameter navne
    public static final String PARAM_ARTICLE_CATEGORY_NAME = "Kategori";
    public static final String PARAM_ARTICLE_NAME = "Artikel";
    public static final String PARAM_DEBAT_CATEGORY_NAME = "Kategori";
    public static final String PARAM_DEBAT_GROUP_NAME = "Gruppe";
    public static final String PARAM_DEBAT_THREAD_NAME = "Emne";
    public static final String PARAM_EXERCISE_GUIDE_CATEGORY_NAME = "Kategori";
    public static final String PARAM_QUIZ_CATEGORY_NAME = "Kategori";
    public static final String PARAM_QUIZ_NAME = "Quiz";
    public static final String PARAM_RECIPES_RECIPE_CATEGORY_NAME = "Kategori";
    public static final String PARAM_RECIPES_RECIPE_NAME = "Opskrift";
    public static final String PARAM_TEST_DIG_SELV_TEST_NAME = "Test";
    public static final String PARAM_VIDEOS_CATEGORY_NAME = "Kategori";
    public static final String PARAM_VIDEOS_GROUP_NAME = "Gruppe";
    public static final String PARAM_VIDEOS_TYPE_NAME = "Type";
    public static final String PARAM_VIDEOS_VIDEO_NAME = "Video";

    // Fejl event parameter navne
    public static final String EVENT_LOGIN_ERROR_PARAM_REASON = "Reason";

    private WelteNexApplication app;


    public FlurryHelper(WelteNexApplication app) {
        this.app = app;
    }


    /**
     * Flurry logning er koblet sammen med brugen af en Flurry API nøgle og om applikation koeres
     * i debug mode eller ej.
     *
     * @return hvis en Flurry API nøgle er angivet og applikationen ikke koeres i debug mode, er Flurry logning enabled.
     */
    public boolean isFlurryEnabled() {
        return ApplicationConfiguration.FLURRY_ANALYTICS_KEY != null
                && !WelteNexApplication.DEBUGGING;
    }


    public void logEvent(String eventName) {
        if (isFlurryEnabled()) {
            app.logVerbose("Log Flurry event [%s]", eventName);
            FlurryAgent.logEvent(eventName);
        }
    }

    public void logEvent(String eventName, Map<String, String> map) {
        if (map == null) {
            logEvent(eventName);
        } else {
            if (isFlurryEnabled()) {
                app.logVerbose("Log Flurry event [%s]: %s", eventName, map);
                FlurryAgent.logEvent(eventName, map);
            }
        }
    }

    /**
     * Logger et event til Flurry med det angivne event navn og parameter. Parameter skal bestaa af
     * parameter navn, efterfulgt af parameter vaerdi.
     *
     * @param eventName event navn
     * @param params    parametre der logges i event, hvor hvert parameter NAVN efterfulgt af VAERDI.
     */
    public void logEvent(String eventName, Object... params) {
        if (isFlurryEnabled()) {
            if (params.length % 2 != 0) {
                throw new IllegalArgumentException(String.format("Odd number of parameters in params (%d)", params.length));
            }

            Map<String, String> map = new HashMap<String, String>(params.length / 2);

            for (int i = 0; i < params.length; i += 2) {
                map.put(params[i].toString(), params[i + 1].toString());
            }

            app.logVerbose("Log Flurry event [%s]: %s", eventName, map);
            FlurryAgent.logEvent(eventName, map);
        }
    }

    /**
     * Logger en fejl/exception til Flurry for en given klasse.
     *
     * @param errorId  id
     * @param message  besked
     * @param errorSrc klassen hvor exceptionen er logget
     */
    public void logError(String errorId, String message, String errorSrc) {
        if (isFlurryEnabled()) {
            FlurryAgent.onError(errorId, message, errorSrc);
        }
    }


    /**
     * Starter session i Flurry.
     *
     * @param context konteksten
     */
    public void startSession(Context context) {
        if (isFlurryEnabled()) {
            FlurryAgent.onStartSession(context, ApplicationConfiguration.FLURRY_ANALYTICS_KEY);
        }
    }

    /**
     * Afslutter session i Flurry.
     *
     * @param context konteksten
     */
    public void endSession(Context context) {
        if (isFlurryEnabled()) {
            FlurryAgent.onEndSession(context);
        }
    }

    /**
     * Logger brugeroplysninger fra en LoginProfile vha. Flurry API kaldene setUserId, setAge og setGender.
     *
     * @param loginProfile login profil
     */
    public void userLogin(LoginProfile loginProfile) {
        if (isFlurryEnabled()) {
            FlurryAgent.setUserId(loginProfile.username);
            FlurryAgent.setAge(loginProfile.getAge());
            FlurryAgent.setGender((byte) (loginProfile.genderMale ? 1 : 0));
        }
    }
}
