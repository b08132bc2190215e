/*
 * Keeps the app's local content layer together. It creates the per-module content objects and
 * reads and writes timestamps that record when per-user and per-partner content was last updated.
 * It also handles key/value settings, named JSON objects backed by an in-memory cache, and
 * per-user JSON objects, and it relays sync-complete broadcasts to registered observers. All
 * persistence goes through the content resolver or QueryBuilder against table URIs, except
 * asyncRawQuery, which reads the SQLite database directly. init must run before the public content
 * fields, gson or the sync receiver are used.
 */
package com.weltenex.content;

import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.weltenex.WelteNexApplication;
import com.weltenex.actionbar.NotificationsContent;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.competition.CompetitionContent;
import com.weltenex.content.entities.EntityContent;
import com.weltenex.content.sync.SyncAdapter;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableActivitiesTaken;
import com.weltenex.database.tables.TableActivitiesTakenDays;
import com.weltenex.database.tables.TableActivityArticles;
import com.weltenex.database.tables.TableActivityBurn;
import com.weltenex.database.tables.TableComments;
import com.weltenex.database.tables.TableCompetitionEntries;
import com.weltenex.database.tables.TableCompetitionTeamMembers;
import com.weltenex.database.tables.TableCompetitionTeams;
import com.weltenex.database.tables.TableCompetitionTypes;
import com.weltenex.database.tables.TableCompetitions;
import com.weltenex.database.tables.TableDiary;
import com.weltenex.database.tables.TableDidYouKnow;
import com.weltenex.database.tables.TableExerciseGuideArticles;
import com.weltenex.database.tables.TableExerciseGuideCategories;
import com.weltenex.database.tables.TableFavorites;
import com.weltenex.database.tables.TableFoodArticles;
import com.weltenex.database.tables.TableFoodCategories;
import com.weltenex.database.tables.TableFoodEaten;
import com.weltenex.database.tables.TableGalleryImages;
import com.weltenex.database.tables.TableHelpTexts;
import com.weltenex.database.tables.TableMailboxMessages;
import com.weltenex.database.tables.TableMailboxSupervisors;
import com.weltenex.database.tables.TableMeasurements;
import com.weltenex.database.tables.TableNews;
import com.weltenex.database.tables.TableNotifications;
import com.weltenex.database.tables.TableObjects;
import com.weltenex.database.tables.TableProfileGoalPossibilities;
import com.weltenex.database.tables.TableProfileMotivationAnswers;
import com.weltenex.database.tables.TableQuizCategories;
import com.weltenex.database.tables.TableQuizQuestionAnswers;
import com.weltenex.database.tables.TableQuizQuestions;
import com.weltenex.database.tables.TableQuizResults;
import com.weltenex.database.tables.TableQuizUserResults;
import com.weltenex.database.tables.TableQuizzes;
import com.weltenex.database.tables.TableRecipeArticles;
import com.weltenex.database.tables.TableRecipeCategories;
import com.weltenex.database.tables.TableRoutes;
import com.weltenex.database.tables.TableSettings;
import com.weltenex.database.tables.TableSmokingPattern;
import com.weltenex.database.tables.TableSmokingStatus;
import com.weltenex.database.tables.TableSocialChallenges;
import com.weltenex.database.tables.TableSocialDebatTopicItems;
import com.weltenex.database.tables.TableSocialGroupMembers;
import com.weltenex.database.tables.TableSocialGroups;
import com.weltenex.database.tables.TableStaticContentTimestamps;
import com.weltenex.database.tables.TableStatusGoals;
import com.weltenex.database.tables.TableStatusGoalsDurations;
import com.weltenex.database.tables.TableStatusGoalsPredefined;
import com.weltenex.database.tables.TableStatusGoalsPredefinedCategories;
import com.weltenex.database.tables.TableStatusReminders;
import com.weltenex.database.tables.TableTeams;
import com.weltenex.database.tables.TableTestsTests;
import com.weltenex.database.tables.TableUserContentTimestamps;
import com.weltenex.database.tables.TableUserObjects;
import com.weltenex.database.tables.TableUsers;
import com.weltenex.database.tables.TableVidenOmArticleCategories;
import com.weltenex.database.tables.TableVidenOmArticles;
import com.weltenex.database.tables.TableVideoCategories;
import com.weltenex.database.tables.TableVideoGroups;
import com.weltenex.database.tables.TableVideoTypes;
import com.weltenex.database.tables.TableVideos;
import com.weltenex.database.tables.TableWellbeings;
import com.weltenex.modules.dashboard.old.OldDashboardContent;
import com.weltenex.modules.dindag.DinDagContent;
import com.weltenex.content.dindag.ExerciseContent;
import com.weltenex.modules.maal_og_status.MaalOgStatusContent;
import com.weltenex.modules.mailbox.MailboxContent;
import com.weltenex.modules.recipes.RecipeContent;
import com.weltenex.modules.route.RouteContent;
import com.weltenex.modules.rygestop.RygestopContent;
import com.weltenex.modules.social.SocialContent;
import com.weltenex.modules.tests.TestsContent;
import com.weltenex.modules.videnom.VidenOmContent;
import com.weltenex.modules.videos.VideosContent;
import com.weltenex.providers.WelteNexContentProvider;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.WebserviceCallback;
import com.selrolor.tools.DateTools;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentManager {

    /**
     * Pairs an observer with the synchronizer type it wants and the user id current at
     * registration. The observer is held through a WeakReference, so registering does not keep it
     * alive, and the broadcast receiver drops entries whose referent has been collected. The
     * stored userId is not what the receiver compares against; it checks the app's current user id
     * instead.
     */
    public class SynchronizerObserverData {

        public SynchronizerObserverData(SynchronizerObserver observer, SynchronizerType type, long userId) {
            this.observerRef = new WeakReference<>(observer);
            this.type = type;
            this.userId = userId;
        }

        public final WeakReference<SynchronizerObserver> observerRef;
        public final SynchronizerType type;
        public final long userId;

        @Override
        public String toString() {
            // Once the observer has been collected, the observer part prints as null.
            return String.format("{observer:%s,type:%s,userId:%d}", observerRef.get(), type.toString(), userId);
        }
    }

    public static final int DATA_AGE_LIMIT_DAYS = 150;

    /**
     * Name of the user object that maps activity class names to true once visited; read by
     * hasUserVisitedActivity and written by setActivityVisited.
     */
    private final static String OBJECT_ID_ACTIVITIES_VISITED = "activities_visited";
    /**
     * Request key that addTimeStampToRequest fills with the per-user last-updated time.
     */
    private final static String JSON_TIMESTAMP_UPDATED_LAST = "timestamp_updated_last";
    private final WelteNexApplication app;
    /**
     * Keyed by object name alone. getArbitraryObject, getArbitraryObjectAgeInSeconds and
     * putArbitraryObject fill it. After the first load, reads are served from here without another
     * database query.
     */
    private Map<String, ArbitraryObject> arbitraryObjectCache = new HashMap<>();
    /**
     * Holds sync observers in registration order. The broadcast receiver walks it on each sync
     * broadcast and prunes entries whose observer has been collected.
     */
    private ArrayList<SynchronizerObserverData> observerList = new ArrayList<>();

    public ContentManager(WelteNexApplication app) {
        this.app = app;
    }

    /**
     * Builds every content object with the application object, then gson, then the sync receiver.
     * Each call registers another receiver, so calling it twice would notify observers twice per
     * broadcast.
     */
    public void init() {
        users = new UsersContent(app);
        profile = new ProfileContent(app);
        signup = new SignupContent(app);
        userAccount = new UserAccountContent(app);
        help = new HelpContent(app);
        measurements = new MeasurementsContent(app);
        comments = new CommentsContent(app);
        entities = new EntityContent(app);
        favorites = new FavoriteContent(app);
        notifications = new NotificationsContent(app);
        competition = new CompetitionContent(app);
        dashboard = new OldDashboardContent(app);
        din_dag = new DinDagContent(app);
        exercise = new ExerciseContent(app);
        maal_og_status = new MaalOgStatusContent(app);
        mailbox = new MailboxContent(app);
        recipes = new RecipeContent(app);
        social = new SocialContent(app);
        tests = new TestsContent(app);
        viden_om = new VidenOmContent(app);
        route = new RouteContent(app);
        rygestop = new RygestopContent(app);
        videos = new VideosContent(app);

        // getGsonObject depends on this instance, so it stays null until init has run.
        gson = new GsonBuilder().create();
        registerReceiver();
    }

    public Gson gson;

    public UsersContent users;
    public ProfileContent profile;
    public SignupContent signup;
    public UserAccountContent userAccount;
    public HelpContent help;
    public MeasurementsContent measurements;
    public CommentsContent comments;
    public EntityContent entities;
    public FavoriteContent favorites;
    public NotificationsContent notifications;
    public CompetitionContent competition;
    public OldDashboardContent dashboard;
    public DinDagContent din_dag;
    public ExerciseContent exercise;
    public MaalOgStatusContent maal_og_status;
    public MailboxContent mailbox;
    public RecipeContent recipes;
    public SocialContent social;
    public TestsContent tests;
    public VidenOmContent viden_om;
    public RouteContent route;
    public RygestopContent rygestop;
    public VideosContent videos;

    public interface StoreContentCallback {
        void storeContentFinished();
    }

    /**
     * Reads the stored per-user timestamp for contentType. A value of 0 means no row exists for
     * this user and content type, and in that case the request is left untouched. For example, a
     * stored value of 5000 produces "timestamp_updated_last":5000 in jsonRequest and a return of
     * true. The method returns false when nothing was added, including when put fails.
     */
    public boolean addTimeStampToRequest(String contentType, JSONObject jsonRequest) {
        long timestamp_updated_last = getUserLastUpdatedTimestamp(contentType);


        if (timestamp_updated_last != 0) {
            // Add timestamp to request object
            try {
                jsonRequest.put(JSON_TIMESTAMP_UPDATED_LAST, timestamp_updated_last);
                return true;
            } catch (JSONException e) {
                // The failure is only logged, and control falls through to return false.
                WelteNexApplication.LogError(e);
            }
        }

        return false;
    }

    /**
     * Deletes and then inserts, so the key keeps a single row. The delete filters by
     * app.getUserId_2(), while the inserted user_id comes from profileManager.getCurrentUserId().
     * One row per user and content id therefore depends on both returning the same id.
     */
    public void setUserLastUpdatedTimestamp(String contentType, long updatedTimestamp) {
        // Remove old values
        new QueryBuilder(TableUserContentTimestamps._CONTENT_URI)
                .whereUserId(app.getUserId_2())

                .whereColumnEquals("content_id", contentType)

                .delete(app);

        // Set new value
        ContentValues values = new ContentValues(2);
        values.put("content_id", contentType);
        values.put("user_id", app.profileManager.getCurrentUserId());
        values.put("timestamp_last_updated", updatedTimestamp);

        // The insert runs synchronously on the calling thread, right after the delete.
        app.getContentResolver().insert(TableUserContentTimestamps._CONTENT_URI, values);
    }

    /**
     * Stores the current time in milliseconds, taken from DateTools.nowCopenhagen().
     */
    public void setUserLastUpdatedNow(String contentType) {
        setUserLastUpdatedTimestamp(contentType, DateTools.nowCopenhagen().getMillis());
    }

    /**
     * Runs a synchronous query on the calling thread. Only the first matching row is read, and 0
     * comes back when there is no row. The finally block closes the cursor even if reading it
     * throws.
     */
    public long getUserLastUpdatedTimestamp(String contentType) {
        long timestamp = 0;
        Cursor cursor = null;
        try {
            cursor = new QueryBuilder(TableUserContentTimestamps._CONTENT_URI)
                    .select("timestamp_last_updated")

                    .whereUserId(app.getUserId_2())
                    .whereColumnEquals("content_id", contentType)

                    .query(app);

            if (cursor.moveToFirst()) {
                timestamp = cursor.getLong(cursor.getColumnIndex("timestamp_last_updated"));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return timestamp;
    }

    /**
     * Works like getUserLastUpdatedTimestamp but is scoped to the partner id rather than the user.
     * It returns 0 when the partner has no row for contentId.
     */
    public long getStaticContentLastUpdated(String contentId) {
        long timestamp = 0;
        Cursor cursor = new QueryBuilder(TableStaticContentTimestamps._CONTENT_URI)
                .select("timestamp_last_updated")

                .wherePartnerId(app.getPartnerId())
                .whereColumnEquals("content_id", contentId)

                .query(app);

        if (cursor.moveToFirst()) {
            timestamp = cursor.getLong(cursor.getColumnIndex("timestamp_last_updated"));
        }
        cursor.close();
        return timestamp;
    }

    /**
     * Subtracts the stored time from now in milliseconds, then integer-divides by 1000, so partial
     * seconds are dropped. For example, 90500 ms becomes 90 s. With no stored row the timestamp is
     * 0, so the age equals the current epoch time in seconds and the content counts as very old.
     */
    public long getStaticContentAgeInSeconds(String contentId) {
        long ageMillisec = DateTools.nowCopenhagen().getMillis() - getStaticContentLastUpdated(contentId);
        long ageSec = ageMillisec / 1000;
        return ageSec;
    }

    /**
     * An upsert keyed by partner id and content id. It tries an update first and inserts only when
     * no row matched, so it never deletes.
     */
    public void setStaticContentLastUpdated(String contentId, long updatedTimestamp) {
        // Set new value
        ContentValues values = new ContentValues(2);
        values.put("content_id", contentId);
        values.put("partner_id", app.getPartnerId());
        values.put("timestamp_last_updated", updatedTimestamp);

        // The update writes content_id and partner_id to the same values they are matched on, so
        // only timestamp_last_updated actually changes.
        int rowsChanged = new QueryBuilder(TableStaticContentTimestamps._CONTENT_URI)
                .wherePartnerId(app.getPartnerId())
                .whereColumnEquals("content_id", contentId)

                .update(app, values);

        //In case this key isn't defined, insert it
        if (rowsChanged == 0) {
            app.getContentResolver().insert(TableStaticContentTimestamps._CONTENT_URI, values);
        }
    }

    public void setStaticContentLastUpdatedNow(String contentId) {
        setStaticContentLastUpdated(contentId, DateTools.nowCopenhagen().getMillis());
    }

    /**
     * The comparison is strict. With a limit of 3600, an age of 3600 gives false and an age of
     * 3601 gives true. Content that was never stored always counts as older.
     */
    public boolean staticContentIsOlderThan(String contentID, long ageInSeconds) {
        long staticContentAge = getStaticContentAgeInSeconds(contentID);
        return staticContentAge > ageInSeconds;
    }

    /**
     * Runs the optional configured callback first, then deletes every row from each listed table
     * using a null selection. The two timestamp tables are emptied as well, so afterwards
     * addTimeStampToRequest returns false and static content reads as stale.
     */
    public void clearDatabase() {
        if (ApplicationConfiguration.SETTINGS_CLEAR_CONTENT_CALLBACK != null) {
            ApplicationConfiguration.SETTINGS_CLEAR_CONTENT_CALLBACK.run();
        }

        app.getContentResolver().delete(TableSettings._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableActivitiesTaken._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableActivitiesTakenDays._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableActivityArticles._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableActivityBurn._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableComments._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableCompetitionTeamMembers._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableCompetitionEntries._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableCompetitionTeams._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableCompetitions._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableCompetitionTypes._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableDiary._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableDidYouKnow._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableExerciseGuideArticles._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableExerciseGuideCategories._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableFavorites._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableFoodEaten._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableFoodArticles._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableFoodCategories._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableGalleryImages._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableHelpTexts._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableMailboxMessages._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableMailboxSupervisors._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableMeasurements._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableNews._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableObjects._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableProfileGoalPossibilities._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableProfileMotivationAnswers._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableQuizUserResults._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableQuizQuestionAnswers._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableQuizQuestions._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableQuizResults._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableQuizzes._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableQuizCategories._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableRecipeArticles._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableRecipeCategories._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableRoutes._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableSmokingPattern._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableSmokingStatus._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableSocialChallenges._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableSocialDebatTopicItems._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableSocialGroupMembers._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableSocialGroups._CONTENT_URI, null, null);
        // With this table emptied, getStaticContentAgeInSeconds reports the maximum age for every
        // content id.
        app.getContentResolver().delete(TableStaticContentTimestamps._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableStatusGoals._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableStatusGoalsDurations._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableStatusGoalsPredefined._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableStatusGoalsPredefinedCategories._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableStatusReminders._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableTeams._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableTestsTests._CONTENT_URI, null, null);
        // With this table emptied, the next request for each content type goes out without
        // timestamp_updated_last.
        app.getContentResolver().delete(TableUserContentTimestamps._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableUserObjects._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableUsers._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableVidenOmArticles._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableVidenOmArticleCategories._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableVideos._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableVideoCategories._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableVideoGroups._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableVideoTypes._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableWellbeings._CONTENT_URI, null, null);
        app.getContentResolver().delete(TableNotifications._CONTENT_URI, null, null);
    }

    /**
     * An upsert on the key column only, with no user or partner scoping. The timestamp uses
     * System.currentTimeMillis rather than DateTools.
     */
    public void putSetting(String settingKey, String value) {
        ContentValues values = new ContentValues(3);
        values.put("key", settingKey);
        values.put("value", value);
        values.put("timestamp", System.currentTimeMillis());

        //In case this key isn't defined, insert it
        int updates = app.getContentResolver().update(TableSettings._CONTENT_URI, values, "key = ?", new String[]{settingKey});
        if (updates == 0) {
            app.getContentResolver().insert(TableSettings._CONTENT_URI, values);
        }
    }

    /**
     * Returns the first matching row's value, or defaultValue when there is no row. If the row
     * exists but stores null, the cursor returns null rather than the default.
     */
    public String getSetting(String settingKey, String defaultValue) {
        Cursor c = new QueryBuilder(TableSettings._CONTENT_URI)
                .ignoreNoIds()
                .select("value")

                .whereColumnEquals("key", settingKey)

                .query(app);

        String result = defaultValue;

        if (c.getCount() > 0) {
            c.moveToFirst();
            result = c.getString(0);
        }

        c.close();

        return result;
    }

    /**
     * Same upsert as putSetting, but the value is stored as an integer. Both methods write the
     * same table and key space, so one key can be read through either getter.
     */
    public void putSettingInt(String settingKey, Integer value) {
        ContentValues values = new ContentValues(3);
        values.put("key", settingKey);
        values.put("value", value);
        values.put("timestamp", System.currentTimeMillis());

        int updates = app.getContentResolver().update(TableSettings._CONTENT_URI, values, "key = ?", new String[]{settingKey});
        //In case this key isn't defined, insert it
        if (updates == 0) {
            app.getContentResolver().insert(TableSettings._CONTENT_URI, values);
        }
    }

    /**
     * Reads the first row's value through getInt, so a stored null comes back as 0, not
     * defaultValue. defaultValue is used only when no row matches.
     */
    public int getSettingInt(String settingKey, int defaultValue) {
        Cursor c = new QueryBuilder(TableSettings._CONTENT_URI)
                .ignoreNoIds()
                .select("value")

                .whereColumnEquals("key", settingKey)

                .query(app);

        int result = defaultValue;

        if (c.getCount() > 0) {
            c.moveToFirst();
            result = c.getInt(0);
        }

        c.close();

        return result;
    }

    /**
     * Holds one named object together with its download time, with every field final. object can
     * be null when getArbitraryObjectAgeInSeconds cached a row whose text failed to parse.
     */
    public class ArbitraryObject {
        public ArbitraryObject(String objectName, JSONObject object, long timestampDownloaded) {
            name = objectName;
            this.object = object;
            this.timestampDownloaded = timestampDownloaded;
        }

        public final String name;
        public final JSONObject object;
        public final long timestampDownloaded;
    }

    /**
     * Serves hits straight from the cache, even when the cached object is null. On a miss it
     * queries TableObjects by partner id and name, parses the object column, caches the result and
     * returns it. It returns null when no row exists or parsing fails, and nothing is cached in
     * that case.
     */
    public JSONObject getArbitraryObject(String objectName) {

        if (arbitraryObjectCache.containsKey(objectName)) {
            ArbitraryObject ao = arbitraryObjectCache.get(objectName);
            return ao.object;
        } else {
            Cursor c = null;
            JSONObject resultObject = null;
            try {
                c = new QueryBuilder(TableObjects._CONTENT_URI)
                        .select(TableObjects._ALL_FIELDS)

                        .wherePartnerId(app.getPartnerId())
                        .whereColumnEquals("name", objectName)

                        .query(app);
                if (c.moveToFirst()) {
                    long timestampDownloaded = c.getLong(c.getColumnIndex("timestamp_downloaded"));

                    resultObject = new JSONObject(c.getString(c.getColumnIndex("object")));

                    //Add to cache
                    arbitraryObjectCache.put(objectName, new ArbitraryObject(objectName, resultObject, timestampDownloaded));
                    // Returning from inside try still runs the finally block, which closes the
                    // cursor.
                    return resultObject;
                }
            } catch (JSONException e) {
                WelteNexApplication.LogError(e);
            } finally {
                if (c != null) c.close();
            }

            return resultObject;
        }
    }

    /**
     * Takes the download time from the cache, or else from the database. A database hit fills the
     * cache even when the JSON fails to parse, storing a null object that later getArbitraryObject
     * calls return without re-querying. When no row exists the time stays 0, so the age is huge
     * and any staleness check triggers a refresh.
     */
    public long getArbitraryObjectAgeInSeconds(String arbitraryObjectName) {
        long timestamp_downloaded = 0;

        if (arbitraryObjectCache.containsKey(arbitraryObjectName)) {
            ArbitraryObject ao = arbitraryObjectCache.get(arbitraryObjectName);
            timestamp_downloaded = ao.timestampDownloaded;
        } else {
            Cursor c = null;
            try {
                c = new QueryBuilder(TableObjects._CONTENT_URI)
                        .select(TableObjects._ALL_FIELDS)

                        .wherePartnerId(app.getPartnerId())
                        .whereColumnEquals("name", arbitraryObjectName)

                        .query(app);

                if (c.moveToFirst()) {

                    timestamp_downloaded = c.getLong(c.getColumnIndex("timestamp_downloaded"));

                    JSONObject resultObject = null;

                    try {
                        resultObject = new JSONObject(c.getString(c.getColumnIndex("object")));
                    } catch (JSONException e) {
                        app.logError(e);
                    }

                    arbitraryObjectCache.put(arbitraryObjectName, new ArbitraryObject(arbitraryObjectName, resultObject, timestamp_downloaded));
                }
            } finally {
                if (c != null) c.close();
            }
        }

        // For example, if the object was downloaded 7,200,400 ms ago, the age is 7200 s.
        long contentAgeMillisec = DateTools.nowCopenhagen().getMillis() - timestamp_downloaded;
        long contentAgeSec = contentAgeMillisec / 1000;

        return contentAgeSec;
    }

    /**
     * Deletes any row for this partner and name, inserts the new one, and then replaces the cache
     * entry. This runs on whatever thread calls it; refreshArbitraryObject calls it from its
     * background parsing callback.
     */
    public void putArbitraryObject(final String objectName, JSONObject object, long timestampDownloaded) {
        //Remove previous
        new QueryBuilder(TableObjects._CONTENT_URI)

                .wherePartnerId(app.getPartnerId())
                .whereColumnEquals("name", objectName)

                .delete(app);

        ContentValues values = new ContentValues(3);
        values.put("name", objectName);
        values.put("partner_id", app.getPartnerId());
        values.put("object", object.toString());
        values.put("timestamp_downloaded", timestampDownloaded);
        app.getContentResolver().insert(TableObjects._CONTENT_URI, values);

        // Updating the cache keeps later getArbitraryObject calls from returning the object loaded
        // before this write.
        arbitraryObjectCache.put(objectName, new ArbitraryObject(objectName, object, timestampDownloaded));
    }

    public interface GetArbitraryObjectAndRefreshCallback {
        /**
         * Despite the parameter name, refreshArbitraryObject passes the server's result object
         * here, not the request.
         */
        public void arbitraryObjectRefreshed(JSONObject jsonRequest);

        public void errorRefreshingArbitraryObject(WebserviceCallError error);
    }

    /**
     * Retrieves an object from the database and refreshes it from the server.
     * The refreshed object is delivered through the callback; the return value
     * is the object currently stored in the database.
     *
     * @param context       Context used for the webservice call
     * @param jsonRequest   JSON that will be used when downloading the object
     * @param arbitraryObjectName   The name of the object
     * @param callback      Callback that will be called after the object has been downloaded. Can be null
     * @return The object in the database, if it exists. Can be null
     */
    public JSONObject getArbitraryObjectAndRefresh(final Context context, final JSONObject jsonRequest, final String arbitraryObjectName, final GetArbitraryObjectAndRefreshCallback callback) {
        // A staleness limit of 0 means any non-negative age triggers a refresh, so a refresh is
        // started on every call.
        return getArbitraryObjectAndRefreshIfNotStale(context, jsonRequest, arbitraryObjectName, callback, 0);
    }

    /**
     * Retrieves an object from the database and refreshes it from the server
     * if its age is at least the given number of seconds. The refreshed object is
     * delivered through the callback; the return value is the object currently
     * stored in the database.
     *
     * @param context           Context used for the webservice call
     * @param jsonRequest       JSON that will be used when downloading the object
     * @param arbitraryObjectName       The name of the object
     * @param callback          Callback that will be called after the object has been downloaded. Can be null
     * @param secondsBeforeStale The age in seconds from which the object is reloaded
     * @return The object in the database, if it exists. Can be null
     */
    public JSONObject getArbitraryObjectAndRefreshIfNotStale(final Context context, final JSONObject jsonRequest, final String arbitraryObjectName, final GetArbitraryObjectAndRefreshCallback callback, int secondsBeforeStale) {
        // Loading the age also fills the cache, so the getArbitraryObject call below normally
        // returns without a second query. For example, with a limit of 3600 and an age of 4000 a
        // refresh starts. The value returned is whatever is stored now, because the refresh
        // completes asynchronously.
        long staticContentAge = getArbitraryObjectAgeInSeconds(arbitraryObjectName);
        if (staticContentAge >= secondsBeforeStale) {
            refreshArbitraryObject(context, jsonRequest, arbitraryObjectName, callback);
        }
        return getArbitraryObject(arbitraryObjectName);
    }

    /**
     * Sends jsonRequest through the webservice with request id 0 and no extra data. The background
     * step stores the raw result, stamped with the current time, as the named object. parseResult
     * then hands the same result to the callback, and errors go to errorRefreshingArbitraryObject.
     * Either callback is skipped when callback is null.
     */
    public void refreshArbitraryObject(final Context context, final JSONObject jsonRequest, final String arbitraryObjectName, final GetArbitraryObjectAndRefreshCallback callback){
        app.webservice.call(context, 0, null, new WebserviceCallback() {
            @Override
            public JSONObject getRequestObject(int requestId, Object extraData) {
                return jsonRequest;
            }

            @Override
            public Object parseResultOnBackgroundThread(JSONObject resultObject, int resultId, Object extraData) {
                putArbitraryObject(arbitraryObjectName, resultObject, DateTools.nowCopenhagen().getMillis());
                // No background result is needed, because parseResult uses resultObject directly.
                return null;
            }

            @Override
            public void parseResult(JSONObject resultObject, Object backgroundParsingResultObject, int resultId, Object extraData) {
                if (callback != null) {
                    callback.arbitraryObjectRefreshed(resultObject);
                }
            }

            @Override
            public void onError(WebserviceCallError error, int resultId, Object extraData) {
                if(callback != null){
                    callback.errorRefreshingArbitraryObject(error);
                }
            }

        });
    }

    /**
     * Runs raw SQL directly on the provider's readable database from the background of an
     * AsyncTask, bypassing the content resolver. The callback runs in onPostExecute and must
     * finish with the cursor before it returns, since the cursor is closed right afterwards. The
     * callback may close the cursor itself.
     */
    public void asyncRawQuery(final String query, final String[] args, final QueryBuilder.AsyncQueryCallback callback){
        new AsyncTask<Void, Void, Cursor>() {
            private SQLiteDatabase db;

            @Override
            protected Cursor doInBackground(Void... voids) {
                db = WelteNexContentProvider.DatabaseHelper.getInstance().getReadableDatabase();
                return db.rawQuery(query, args);
            }

            @Override
            protected void onPostExecute(Cursor cursor) {
                callback.queryCompleted(cursor);
                if(!cursor.isClosed()){
                    cursor.close();
                }
            }
        }.execute();
    }

    public interface AsyncInsertCallback {
        public void insertCompleted();
    }

    /**
     * AsyncQueryHandler performs the insert on a worker thread and calls onInsertComplete on the
     * thread that created the handler. That thread therefore needs a Looper. Token 0 and a null
     * cookie are used, the inserted row's URI is ignored, and a null callback is allowed.
     */
    public void asyncInsert(Uri uri, ContentValues values, final AsyncInsertCallback callback) {
        //noinspection deprecation
        new AsyncQueryHandler(app.getContentResolver()) {
            @Override
            protected void onInsertComplete(int token, Object cookie, Uri uri) {
                if (callback != null) {
                    callback.insertCompleted();
                }
            }
        }.startInsert(0, null, uri, values);
    }

    public void requestSync(SynchronizerType synchronizerType){
        // Sync requests are ignored
    }

    public void requestSync(Bundle extras){
        // Sync requests are ignored
    }

    /**
     * Passes an empty Bundle to requestSync(Bundle), whose body does nothing.
     */
    public void requestSync(){
        requestSync(new Bundle());
    }

    /**
     * Builds extras with upload set to true, but requestSync(Bundle) does nothing with them.
     */
    public void requestPush(){
        Bundle extras = new Bundle();
        extras.putBoolean("upload", true);
        requestSync(extras);
    }

    /**
     * Adds the synchronizer type's string form under only_sync_type. As with requestPush(),
     * requestSync(Bundle) does nothing with it.
     */
    public void requestPush(SynchronizerType synchronizerType){
        Bundle extras = new Bundle();
        extras.putBoolean("upload", true);
        extras.putString("only_sync_type", synchronizerType.toString());
        requestSync(extras);
    }

    /**
     * Queries synchronously on the calling thread and parses the object column of the first row
     * for the current user id and name. It returns null when no row exists or the text is not
     * valid JSON. moveToNext on a fresh cursor behaves the same as moveToFirst.
     */
    public JSONObject getUserObjectBlocking(String name) {
        Cursor c = new QueryBuilder(TableUserObjects._CONTENT_URI)
                .select("object")

                .whereUserId(app.getUserId_2())
                .whereColumnEquals("name", name)

                .query(app);
        JSONObject result = null;

        if (c.moveToNext()) {
            try {
                result = new JSONObject(c.getString(0));
            } catch (JSONException e) {
                app.logError(e);
            }
        }

        c.close();

        return result;
    }

    public interface GetUserObjectCallback {
        public void userObjectRetrieved(String name, JSONObject object);
    }

    /**
     * The asynchronous counterpart of getUserObjectBlocking. The cursor is closed before the
     * callback runs, and the callback receives the requested name with the parsed object, or null
     * when the row is missing or unparsable.
     */
    public void getUserObject(final String name, final GetUserObjectCallback callback) {
        new QueryBuilder(TableUserObjects._CONTENT_URI)
                .select("object")

                .whereUserId(app.getUserId_2())
                .whereColumnEquals("name", name)

                .queryAsync(app, new QueryBuilder.AsyncQueryCallback() {
                    @Override
                    public void queryCompleted(Cursor cursor) {
                        JSONObject object = null;

                        if (cursor.moveToNext()) {
                            try {
                                object = new JSONObject(cursor.getString(0));
                            } catch (JSONException e) {
                                app.logError(e);
                            }
                        }

                        cursor.close();

                        if (callback != null) {
                            callback.userObjectRetrieved(name, object);
                        }
                    }
                });
    }

    /**
     * An asynchronous upsert. It first updates the row matching the current user id and name with
     * the object text, the current time and remote_state. Only when that update changes no rows
     * does it add user_id and name to the same values and insert them through asyncInsert. values
     * is final because the update callback captures it and changes it.
     */
    public void putUserObject(final String name, final JSONObject object, int remote_state) {

        final ContentValues values = new ContentValues();
        values.put("object", object.toString());
        values.put("timestamp_downloaded", DateTools.nowCopenhagen().getMillis());
        values.put("remote_state", remote_state);

        new QueryBuilder(TableUserObjects._CONTENT_URI)

                .whereUserId(app.getUserId_2())
                .whereColumnEquals("name", name)

                .updateAsync(app, values, new QueryBuilder.AsyncUpdateCallback() {
                    @Override
                    public void updateCompleted(int rowsChanged) {
                        // Zero rows changed means no row exists yet for this user and name.
                        // user_id and name were left out of the update because they serve as its
                        // selection.
                        if (rowsChanged <= 0) {
                            values.put("user_id", app.getUserId_2());
                            values.put("name", name);
                            asyncInsert(TableUserObjects._CONTENT_URI, values, null);
                        }
                    }
                });

    }

    /**
     * Uses remote_state 0.
     */
    public void putUserObject(final String name, final JSONObject object) {
        putUserObject(name, object, 0);
    }

    /**
     * Reads TableObjects by name only, with no partner filter and no cache, using the given
     * context. The first row's text is deserialized into classObject with gson, and the method
     * returns null when no row matches.
     */
    public <T> T getGsonObject(Context context, String name, Class<T> classObject) {
        Cursor c = new QueryBuilder(TableObjects._CONTENT_URI)
                .select("object")

                .whereColumnEquals("name", name)

                .query(context);

        T object = null;

        if (c.moveToFirst()) {
            String jsonString = c.getString(0);
            object = gson.fromJson(jsonString, classObject);
        }

        c.close();
        return object;
    }

    /**
     * A read-modify-write on the visited-activities user object. The asynchronous read loads the
     * map, the class name is set to true, and putUserObject writes it back asynchronously. Two
     * calls close together can each read the map before either write lands.
     */
    public void setActivityVisited(final Class<? extends MFActivity> activityClass) {
        getUserObject(OBJECT_ID_ACTIVITIES_VISITED, new GetUserObjectCallback() {
            @Override
            public void userObjectRetrieved(String name, JSONObject object) {
                // On the first visit for this user no object is stored yet, so an empty map is
                // started.
                if (object == null) {
                    object = new JSONObject();
                }

                try {
                    object.put(activityClass.getName(), true);
                } catch (JSONException e) {
                    app.logError(e);
                }

                app.logDebug("setAc %s", object.toString());

                putUserObject(OBJECT_ID_ACTIVITIES_VISITED, object);
            }
        });
    }

    /**
     * Reads synchronously and returns false when no object exists or the class name is absent.
     * Because setActivityVisited writes asynchronously, a check right after it can still return
     * false.
     */
    public boolean hasUserVisitedActivity(Class<? extends MFActivity> activityClass) {
        JSONObject object = getUserObjectBlocking(OBJECT_ID_ACTIVITIES_VISITED);
        boolean result = false;
        if (object != null) {
            result = object.optBoolean(activityClass.getName(), false);
        }
        return result;
    }


    /**
     * Registers an anonymous receiver on the application object for sync broadcasts. A broadcast
     * is dropped unless it carries both content_type_synced and userId extras.
     */
    private void registerReceiver() {
        app.registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(SyncAdapter.SyncBroadcast.ACTION)) {

                    String synchronizerTypeName = intent.getStringExtra("content_type_synced");
                    if (synchronizerTypeName == null) {
                        return;
                    }
                    // A missing userId extra yields -1, which is treated as absent.
                    long userId = intent.getLongExtra("userId", -1);

                    if (userId == -1) {
                        return;
                    }

                    // Pruning goes through ListIterator.remove so collected observers can be
                    // dropped in the same pass. Observers must not register or unregister inside
                    // synchronizerComplete, since that would change observerList during this loop.
                    ListIterator<SynchronizerObserverData> it = observerList.listIterator();
                    while (it.hasNext()) {
                        SynchronizerObserverData observerData = it.next();

                        SynchronizerObserver observer = observerData.observerRef.get();
                        if (observer == null) {
                            // Remove this observer
                            it.remove();
                            continue;
                        }

                        // An observer registered with a null type accepts every synchronizer.
                        // Otherwise its type's toString must equal the broadcast name; for
                        // example, a type whose string is FOO matches only content_type_synced
                        // FOO.
                        boolean observerAcceptsThisSynchronizer = observerData.type == null || observerData.type.toString().equals(synchronizerTypeName);
                        if (observerAcceptsThisSynchronizer) {
                            // The broadcast user is compared with the app's current user, not the
                            // user id stored at registration. An observer registered under an
                            // earlier user is therefore still notified for the current one.
                            boolean observerAcceptsThisUser = userId == app.getUserId_2();
                            if (observerAcceptsThisUser) {
                                app.logVerbose("Calling SynchronizerObserver with type %s (userID: %d): %s", observerData.type, userId, observer.getClass().getSimpleName());
                                // Passes the observer's registered type rather than the broadcast
                                // name, so catch-all observers receive null.
                                observer.synchronizerComplete(observerData.type);
                            }
                        }
                    }
                }
            }

        }, new IntentFilter(SyncAdapter.SyncBroadcast.ACTION));
    }


    public interface SynchronizerObserver {
        public void synchronizerComplete(SynchronizerType typeSynched);
    }

    /**
     * Each call adds a separate entry, so one observer registered for two types is notified for
     * each. A null type registers for all synchronizers.
     */
    public void registerSynchronizerObserver(SynchronizerType type, ContentManager.SynchronizerObserver observer) {
        observerList.add(new SynchronizerObserverData(observer, type, app.getUserId_2()));
    }

    /**
     * Removes every entry whose observer is this same instance, compared by identity, across all
     * types. Entries whose observer has already been collected are left for the receiver to prune.
     */
    public void unregisterSynchronizerObserver(ContentManager.SynchronizerObserver observer) {
        ListIterator<SynchronizerObserverData> it = observerList.listIterator();
        while (it.hasNext()) {
            if (it.next().observerRef.get() == observer)
                it.remove();
        }
    }

    public long convertServerTimestampToLocal(long serverTimestampMillisUTC) {
        // Server timestamps are used unchanged
        return serverTimestampMillisUTC;
    }

    /**
     * The timestamp goes through convertServerTimestampToLocal before DateTools formats it, so any
     * change to that conversion applies here too.
     */
    public CharSequence getRelativeServerTimestampString(long serverTimestampMillisUTC) {
        return DateTools.getRelativeTimespanString(convertServerTimestampToLocal(serverTimestampMillisUTC));
    }
}
