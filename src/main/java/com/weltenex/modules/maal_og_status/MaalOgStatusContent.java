/*
 * Serves the goals and reminders screens. It reads predefined goal categories, goal durations and
 * the user's goals from local content-provider tables, and sends goal and reminder create, update
 * and delete requests to the webservice. Goal requests are not written to local tables here. After
 * a successful goal request a sync task with a GoalSynchronizer runs, and the caller hears of
 * completion only when that sync ends. Reminder responses are parsed on the webservice background
 * thread into the local reminders table. Reminder categories and repetition options both come from
 * one cached "reminderDetails" object held by the content manager, and the statistics methods
 * count goals by end timestamp relative to today.
 */
package com.weltenex.modules.maal_og_status;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.content.ContentManager;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.competition.legacy.TaskContent;
import com.weltenex.content.sync.AsyncSyncTask;
import com.weltenex.content.sync.userdata.GoalSynchronizer;
import com.weltenex.database.tables.TableActivitiesTaken;
import com.weltenex.database.tables.TableFoodEaten;
import com.weltenex.database.tables.TableMeasurements;
import com.weltenex.database.tables.TableStatusGoals;
import com.weltenex.database.tables.TableStatusGoalsDurations;
import com.weltenex.database.tables.TableStatusGoalsPredefined;
import com.weltenex.database.tables.TableStatusGoalsPredefinedCategories;
import com.weltenex.database.tables.TableStatusReminders;
import com.weltenex.database.tables.TableWellbeings;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.WebserviceCallback;
import com.weltenex.webservice.json.JSONTask;
import com.selrolor.tools.DateTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Its only state is the application reference. Every method goes through it for the partner and
 * user ids, the content manager, the webservice and sync tasks, so one instance can be shared
 * across screens.
 */
@SuppressWarnings("unused")
public class MaalOgStatusContent {
    
    /**
     * These string values match the literal keys passed to addTimeStampToRequest below. For
     * reminders, the timestamp sent with a request and the last-updated timestamp saved from a
     * response therefore share one key.
     */
    public static final String CONTENT_ID_GOALS = "maal_og_status_goals";
    public static final String CONTENT_ID_REMINDERS = "maal_og_status_reminders";
    
    /**
     * Both reminder getters pass this same key, so a single cached "reminderDetails" response
     * provides both the categories and the repetition options.
     */
    public static final String OBJECT_ID_REMINDER_DETAILS = "maal_og_status_reminder_details";
    
    /**
     * Staleness limit passed to the content manager, in seconds: 60 * 60 * 24 = 86400, which is
     * one day.
     */
    public static final int SECONDS_BEFORE_REMINDER_DETAILS_STALE = 60 * 60 * 24;
    
    
    /**
     * Shared application object. It provides getPartnerId, getUserId_2, content, webservice and
     * startSyncTask, which all methods below depend on.
     */
    private final WelteNexApplication app;
    
    public MaalOgStatusContent(WelteNexApplication app) {
        this.app = app;
    }
    
    
    /**
     * Immutable snapshot of one row of the status goals table, built only through
     * getGoalFromCursor. status holds the raw integer code, which GoalStatus.fromStatusCode can
     * turn into an enum.
     */
    public static class Goal {
        
        public final int id;
        public final long userId;
        public final String text;
        public final int status;
        public final long timestampCompleted;
        public final long timestampCreated;
        public final long timestampEnd;
        public final long timestampModified;
        public final int remoteState;
        
        public Goal(int id, long userId, String text, int status, long timestampCompleted, long timestampCreated, long timestampEnd, long timestampModified, int remoteState) {

            this.id = id;
            this.userId = userId;
            this.text = text;
            this.status = status;
            this.timestampCompleted = timestampCompleted;
            this.timestampCreated = timestampCreated;
            this.timestampEnd = timestampEnd;
            this.timestampModified = timestampModified;
            this.remoteState = remoteState;
        }
    }
    
    /**
     * One choice from the goal durations table: durationDays is filled from that table's _id
     * column and name from its text column. toString returns the name, so any display that relies
     * on toString shows the label.
     */
    public static class GoalTimePeriod {
        
        public final int durationDays;
        public final String name;
        
        public GoalTimePeriod(int durationDays, String name) {
            
            this.durationDays = durationDays;
            this.name = name;
        }
        
        @Override
        public String toString() {
            
            return name;
        }
    }
    
    /**
     * A predefined goal category together with all of its goal texts, as assembled by
     * getGoalCategories.
     */
    public static class GoalArticleCategoryItem {
        
        public final int id;
        public final String title;
        public final GoalArticleItem[] articles;
        
        
        public GoalArticleCategoryItem(int id, String title, GoalArticleItem[] articles) {
            
            this.id = id;
            this.title = title;
            this.articles = articles;
        }
        
        
        @Override
        public String toString() {
            
            return title;
        }
        
        /**
         * Two categories count as equal when their ids match, whatever their titles or articles.
         * removeDuplicatesInArray relies on this through List.contains. An object of any other
         * type falls back to Object identity.
         */
        @Override
        public boolean equals(Object o) {
            
            if (o instanceof GoalArticleCategoryItem) {
                return ((GoalArticleCategoryItem) o).id == this.id;
            } else {
                return super.equals(o);
            }
        }
    }
    
    /**
     * One predefined goal text. categoryId repeats the id of the category it was loaded under, so
     * an item picked on its own still knows its category.
     */
    public static class GoalArticleItem {
        
        public final int id;
        public final String name;
        public final int categoryId;
        
        
        public GoalArticleItem(int id, String name, int categoryId) {
            
            this.id = id;
            this.name = name;
            this.categoryId = categoryId;
        }
        
        
        @Override
        public String toString() {
            
            return name;
        }
    }
    
    /**
     * Reminder counterpart of the goal category type, built from the server's JSON rather than a
     * local table. It does not override equals, so equality is by identity.
     */
    public static class ReminderArticleCategoryItem {
        
        public final int id;
        public final String title;
        public final ReminderArticleItem[] articles;
        
        
        public ReminderArticleCategoryItem(int id, String title, ReminderArticleItem[] articles) {
            
            this.id = id;
            this.title = title;
            this.articles = articles;
        }
        
        
        @Override
        public String toString() {
            
            return title;
        }
    }
    
    /**
     * One predefined reminder message, tagged with the id of the category it appeared under in the
     * reminder details JSON.
     */
    public static class ReminderArticleItem {
        
        public final int id;
        public final String name;
        public final int categoryId;
        
        
        public ReminderArticleItem(int id, String name, int categoryId) {
            
            this.id = id;
            this.name = name;
            this.categoryId = categoryId;
        }
        
        
        @Override
        public String toString() {
            
            return name;
        }
    }
    
    /**
     * One repetition option from the "repetition_options" array. repetitionId is the option's "id"
     * value, which is what createReminder sends back as "repetition".
     */
    public static class ReminderRepetition {
        
        public final int repetitionId;
        public final String name;
        
        public ReminderRepetition(int repetitionId, String name) {
            
            this.repetitionId = repetitionId;
            this.name = name;
        }
        
        
        @Override
        public String toString() {
            
            return name;
        }
    }
    
    /**
     * Goal status codes as stored in the status column. The codes are not contiguous: 1 and 2 have
     * no constant here.
     */
    public static enum GoalStatus {
        AwaitingResponse(0),
        NotCompleted(3),
        PartiallyCompleted(4),
        Completed(5);
        
        public final int statusCode;
        
        private GoalStatus(int statusCode) {
            
            this.statusCode = statusCode;
        }
        
        /**
         * Maps a stored code to its constant, and any code without a case falls back to
         * AwaitingResponse. For example, fromStatusCode(5) gives Completed, while
         * fromStatusCode(2) or fromStatusCode(-1) gives AwaitingResponse.
         */
        public static GoalStatus fromStatusCode(int statusCode) {
            
            GoalStatus status;
            
            switch (statusCode) {
            case 0:
        	    status = GoalStatus.AwaitingResponse;
        	    break;
            case 3:
        	    status = GoalStatus.NotCompleted;
        	    break;
            case 4:
        	    status = GoalStatus.PartiallyCompleted;
        	    break;
            case 5:
        	    status = GoalStatus.Completed;
        	    break;
            default:
        	    status = GoalStatus.AwaitingResponse;
        	    break;
            }
            
            return status;
        }
    }
    
    
    /**
     * Builds the category tree synchronously on the calling thread. It runs one query for the
     * categories, then one further query per category for its goal texts, and filters both by the
     * current partner id. With no category rows it returns an empty array, and a category without
     * texts gets an empty articles array.
     */
    public GoalArticleCategoryItem[] getGoalCategories(Context context) {
        
        Cursor c = new QueryBuilder(TableStatusGoalsPredefinedCategories._CONTENT_URI)
                .select("_id",
                        "title")
                .wherePartnerId(app.getPartnerId())
                .query(context);
        
        // The array is sized from the row count, and the loop below visits each row once, so every
        // slot is filled in cursor order.
        GoalArticleCategoryItem[] result = new GoalArticleCategoryItem[c.getCount()];
        
        int categoryIndex = 0;
        while (c.moveToNext()) {
            int categoryId = c.getInt(0);
            String categoryTitle = c.getString(1);
            
            // A nested query per category, keyed on category_id. With N categories this method
            // runs N + 1 queries in total.
            Cursor articlesCursor = new QueryBuilder(TableStatusGoalsPredefined._CONTENT_URI)
                    .select("_id",
                            "text")
                    .wherePartnerId(app.getPartnerId())
                    .whereColumnEquals("category_id", categoryId)
                    .query(context);
            
            GoalArticleItem[] categoryArticles = new GoalArticleItem[articlesCursor.getCount()];
            
            int articleIndex = 0;
            while (articlesCursor.moveToNext()) {
                
                categoryArticles[articleIndex++] = new GoalArticleItem(articlesCursor.getInt(0), articlesCursor.getString(1), categoryId);
            }
            
            // Each inner cursor is closed before the next category is read, so only the outer
            // cursor and at most one inner cursor are open at a time.
            articlesCursor.close();
            
            result[categoryIndex++] = new GoalArticleCategoryItem(categoryId, categoryTitle, categoryArticles);
        }
        
        c.close();
        
        return result;
        
    }

    /**
     * Keeps the first occurrence of each category id and preserves order. For example, ids [2, 5,
     * 2, 7] give [2, 5, 7]. Precondition: the array must hold at least one element, because
     * list[0] is read before the loop. Each contains call scans the list built so far, so the cost
     * grows quadratically with length.
     */
    private GoalArticleCategoryItem[] removeDuplicatesInArray(GoalArticleCategoryItem[] list) {

        // Crawls through array and takes each object and checks if it is frequent more than one time.
        // If true -> remove one of them and move on.
        // Else just move on.

        List<GoalArticleCategoryItem> noDup = new ArrayList<>();

        noDup.add(list[0]);
        for (int c = 1; c < list.length; c++) {

            if(!noDup.contains(list[c]))
            {
                noDup.add(list[c]);
            }
        }

        GoalArticleCategoryItem[] noDupArray = new GoalArticleCategoryItem[noDup.size()];

        for (int i = 0; i < noDup.size(); i++)
        {
            noDupArray[i] = noDup.get(i);
        }



        // Arrays.toString calls each element's toString, so the log shows category titles rather
        // than ids.
        Log.i("NO DUPLICATES!!", "ARRAY: " + Arrays.toString(noDupArray));
        return noDupArray;


    }
    
    /**
     * Loads every goal duration option. Unlike the category queries, it adds no partner or user
     * condition and calls ignoreNoIds before selecting.
     */
    public GoalTimePeriod[] getGoalTimePeriods(Context context) {
        
        Cursor c = new QueryBuilder(TableStatusGoalsDurations._CONTENT_URI)
                .ignoreNoIds()
                .select("_id",
                        "text")
                .query(context);
        
        GoalTimePeriod[] result = new GoalTimePeriod[c.getCount()];
        
        int index = 0;
        while (c.moveToNext()) {
            result[index++] = new GoalTimePeriod(c.getInt(0), c.getString(1));
        }
        
        c.close();
        
        return result;
    }
    
    
    /**
     * Reads the current row of a cursor that the caller has already positioned. Columns are found
     * by name, so the cursor must include all nine columns, such as those selected in
     * getGoalFromId; column order does not matter.
     */
    public Goal getGoalFromCursor(Cursor c) {
        
        int id = c.getInt(c.getColumnIndex("_id"));
        long userId = c.getLong(c.getColumnIndex("user_id"));
        String text = c.getString(c.getColumnIndex("text"));
        int status = c.getInt(c.getColumnIndex("status"));
        long timestampCompleted = c.getLong(c.getColumnIndex("timestamp_completed"));
        long timestampCreated = c.getLong(c.getColumnIndex("timestamp_created"));
        long timestampEnd = c.getLong(c.getColumnIndex("timestamp_end"));
        long timestampModified = c.getLong(c.getColumnIndex("timestamp_modified"));
        int remoteState = c.getInt(c.getColumnIndex("remote_state"));
        
        return new Goal(id, userId, text, status, timestampCompleted, timestampCreated, timestampEnd, timestampModified, remoteState);
    }
    
    /**
     * Synchronous lookup on the application context, limited to the current user, so an id
     * belonging to another user yields null. Only the first matching row is used, and null is
     * returned when there is none.
     */
    public Goal getGoalFromId(int id) {
        
        Cursor c = new QueryBuilder(TableStatusGoals._CONTENT_URI)
                .select(TableStatusGoals._ALL_FIELDS)
                .whereUserId(app.getUserId_2())
                .whereId(id)
                .query(app);
        
        Goal result = null;
        if (c.moveToNext()) {
            result = getGoalFromCursor(c);
        }
        c.close();
        
        return result;
    }
    
    /**
     * Asks the server to create a goal. The request is built once, stamped with the goals
     * timestamp, and handed to the shared goal callback, which returns that same object from
     * getRequestObject. The string resource is passed as the message shown while the call runs.
     */
    public void createGoal(final Activity activity, int duration, String text, final GoalOperationCallback callback) {
        
        final JSONObject request = JSONTask.StandardRequest("goalUpdate", "operation", "create", "duration", duration, "text", text);
        
        app.content.addTimeStampToRequest("maal_og_status_goals", request);
        
        app.webservice.call(activity, 0, null,
                createGoalWebserviceCallback(activity, request, callback),
                activity.getString(R.string.vent_venligst));
    }
    
    /**
     * Sends a new status for an existing goal id. The local row is not changed here; it only
     * changes through the sync that the callback starts on success.
     */
    public void updateGoal(final Activity activity, int id, int newStatus, final GoalOperationCallback callback) {
        
        final JSONObject request = JSONTask.StandardRequest("goalUpdate", "operation", "update", "id", id, "status", newStatus);
        
        app.content.addTimeStampToRequest("maal_og_status_goals", request);
        
        app.webservice.call(activity, 0, null,
                createGoalWebserviceCallback(activity, request, callback),
                activity.getString(R.string.vent_venligst));
    }
    
    /**
     * Asks the server to delete a goal by id. As with create and update, the local table only
     * catches up through the GoalSynchronizer sync started after a response without "Alert".
     */
    public void deleteGoal(final Activity activity, int id, final GoalOperationCallback callback) {
        
        final JSONObject request = JSONTask.StandardRequest("goalUpdate", "operation", "delete", "id", id);
        
        app.content.addTimeStampToRequest("maal_og_status_goals", request);
        
        app.webservice.call(activity, 0, null,
                createGoalWebserviceCallback(activity, request, callback),
                activity.getString(R.string.vent_venligst));
    }
    
    /**
     * Shared by create, update and delete of goals. A response carrying "Alert" becomes a
     * RemoteError with the alert's message. Any other response starts a goal sync, and
     * goalOperationCompleted is called only after that sync finishes. Everything in parseResult,
     * including starting the sync, happens only when a callback was supplied.
     */
    private WebserviceCallback createGoalWebserviceCallback(final Context context, final JSONObject request, final GoalOperationCallback callback) {
        
        return new WebserviceCallback() {
            
            @Override
            public JSONObject getRequestObject(int id, Object tag) {
                
                return request;
            }
            
            @Override
            public Object parseResultOnBackgroundThread(JSONObject resultObject, int id, Object tag) {
                
                if (resultObject.has("Alert")) {
                    
                } else {
                    
                }
                
                return null;
            }
            
            @Override
            public void parseResult(JSONObject resultObject, Object processedObject, int id, Object tag) {
                
                if (callback != null) {
                    
                    if (resultObject.has("Alert")) {
                        
                        // has("Alert") was checked just above, so optJSONObject finds the object.
                        // optString yields an empty string if the alert has no "message".
                        String message = resultObject.optJSONObject("Alert").optString("message");
                        callback.error(WebserviceCallError.RemoteError(message));
                        
                    } else {
                        
                        // The sync runs with a GoalSynchronizer so that the server-side change
                        // reaches the local goals table before the caller is told.
                        app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
                            
                            @Override
                            public void syncDoneOrErrorMessage(String optionalErrorMessage) {
                                
                                // The optional error message is not inspected, so the caller gets
                                // goalOperationCompleted whether the sync succeeded or reported an
                                // error.
                                callback.goalOperationCompleted();
                            }
                            
                        }, new GoalSynchronizer(app));
                        
                    }
                }
            }
            
            // Errors from the call itself, as opposed to "Alert" responses, are forwarded
            // unchanged.
            @Override
            public void onError(WebserviceCallError error, int id, Object tag) {
                
                if (callback != null) {
                    
                    callback.error(error);
                }
            }
        };
    }
    
    
    /**
     * Fetches the reminder list. The request is built inside getRequestObject, so its timestamp is
     * read when the webservice asks for the request. No progress message is passed, unlike the
     * create and delete calls.
     */
    public void refreshReminders(final Activity activity, final RefreshRemindersCallback callback) {
        
        app.webservice.call(activity, 0, null, new WebserviceCallback() {
            
            @Override
            public JSONObject getRequestObject(int id, Object tag) {
                
                JSONObject request = JSONTask.StandardRequest("reminderList");
                
                app.content.addTimeStampToRequest("maal_og_status_reminders", request);
                
                return request;
            }
            
            @Override
            public Object parseResultOnBackgroundThread(JSONObject resultObject, int id, Object tag) {
                
                // Stores any returned reminders in the local table before parseResult runs, so
                // remindersRefreshed is called after the rows are written.
                parseReminderResultOnBackgroundThread(activity, resultObject);
                
                return null;
            }
            
            @Override
            public void parseResult(JSONObject resultObject, Object processedObject, int id, Object tag) {
                
                // Every response that reaches parseResult is reported as refreshed; an "Alert"
                // response is not turned into an error here.
                if (callback != null) {
                    callback.remindersRefreshed();
                }
            }
            
            @Override
            public void onError(WebserviceCallError error, int id, Object tag) {
                
                if (callback != null) {
                    callback.error(error);
                }
            }
        });
    }
    
    /**
     * Returns the cached categories straight away, or null when the content manager returns no
     * cached object. The refresh callback later delivers a freshly parsed array to the caller.
     * Refresh errors are not passed on to the caller, so callback only ever receives successful
     * refreshes.
     */
    public ReminderArticleCategoryItem[] getReminderCategoriesAndRefresh(Activity activity, final GetReminderCategoriesAndRefreshCallback callback) {
        
        JSONObject resultObject = app.content.getArbitraryObjectAndRefreshIfNotStale(
                activity,
                JSONTask.StandardRequest("reminderDetails"),
                OBJECT_ID_REMINDER_DETAILS,
                new ContentManager.GetArbitraryObjectAndRefreshCallback() {
                    
                    @Override
                    public void arbitraryObjectRefreshed(JSONObject object) {
                        
                        if (callback != null) {
                            callback.reminderCategoriesRefreshed(parseReminderDetailsForCategories(object));
                        }
                    }
                    
                    @Override
                    public void errorRefreshingArbitraryObject(WebserviceCallError errorType) {
                        
                    }
                },
                SECONDS_BEFORE_REMINDER_DETAILS_STALE);
        
        // Logs the raw cached object, which may be null, in verbose mode.
        app.logVerbose("GRCAR: %s", resultObject);
        
        return (resultObject != null ?
                parseReminderDetailsForCategories(resultObject) :
                null);
    }
    
    /**
     * Converts the "categories" array into category items, each holding its "predefined_messages"
     * as reminder items tagged with the category id. Missing ids read as 0 and missing texts as
     * empty strings through optInt and optString. For example,
     * {"categories":[{"id":3,"title":"T","predefined_messages":[{"id":9,"text":"x"}]}]} gives one
     * category with id 3 holding one item with id 9 and categoryId 3.
     */
    private ReminderArticleCategoryItem[] parseReminderDetailsForCategories(JSONObject resultObject) {
        
        JSONArray categories = resultObject.optJSONArray("categories");
        ReminderArticleCategoryItem[] categoryItems = new ReminderArticleCategoryItem[categories.length()];
        
        for (int i = 0; i < categories.length(); i++) {
            
            JSONObject categoriesItem = categories.optJSONObject(i);
            int categoryId = categoriesItem.optInt("id");
            String title = categoriesItem.optString("title");
            
            // Each category object must carry a "predefined_messages" array, because its length
            // sizes the item array.
            JSONArray predefined_messages = categoriesItem.optJSONArray("predefined_messages");
            ReminderArticleItem[] articleItems = new ReminderArticleItem[predefined_messages.length()];
            
            for (int j = 0; j < predefined_messages.length(); j++) {
                
                JSONObject predefinedMessage = predefined_messages.optJSONObject(j);
                int reminderId = predefinedMessage.optInt("id");
                String text = predefinedMessage.optString("text");
                
                articleItems[j] = new ReminderArticleItem(reminderId, text, categoryId);
            }
            
            categoryItems[i] = new ReminderArticleCategoryItem(categoryId, title, articleItems);
        }
        
        return categoryItems;
    }
    
    /**
     * Same pattern as getReminderCategoriesAndRefresh, on the same cached object and staleness
     * limit. It returns cached repetition options now, or null, and passes freshly parsed options
     * to the callback after a refresh. Refresh errors go nowhere.
     */
    public ReminderRepetition[] getReminderRepetitionsAndRefresh(Activity activity, final GetReminderRepetitionsAndRefreshCallback callback) {
        
        JSONObject resultObject = app.content.getArbitraryObjectAndRefreshIfNotStale(
                activity,
                JSONTask.StandardRequest("reminderDetails"),
                OBJECT_ID_REMINDER_DETAILS,
                new ContentManager.GetArbitraryObjectAndRefreshCallback() {
                    
                    @Override
                    public void arbitraryObjectRefreshed(JSONObject object) {
                        
                        if (callback != null) {
                            callback.reminderRepetitionsRefreshed(parseReminderDetailsForTimePeriods(object));
                        }
                    }
                    
                    @Override
                    public void errorRefreshingArbitraryObject(WebserviceCallError errorType) {
                        
                    }
                },
                SECONDS_BEFORE_REMINDER_DETAILS_STALE);
        
        return (resultObject != null ?
                parseReminderDetailsForTimePeriods(resultObject) :
                null);
    }
    
    /**
     * Turns each "repetition_options" entry into a ReminderRepetition, keeping array order. For
     * example, [{"id":2,"text":"Daily"}] gives one option with repetitionId 2 and name "Daily".
     */
    private ReminderRepetition[] parseReminderDetailsForTimePeriods(JSONObject resultObject) {
        
        JSONArray repetition_options = resultObject.optJSONArray("repetition_options");
        
        ReminderRepetition[] periods = new ReminderRepetition[repetition_options.length()];
        
        for (int i = 0; i < repetition_options.length(); i++) {
            
            JSONObject repetition_optionsItem = repetition_options.optJSONObject(i);
            // The option's "id" becomes the repetition id sent back by createReminder.
            int duration = repetition_optionsItem.optInt("id");
            String text = repetition_optionsItem.optString("text");
            
            periods[i] = new ReminderRepetition(duration, text);
        }
        
        return periods;
    }
    
    
    /**
     * Sends a new reminder with its repetition id, category id, timestamp and text. The timestamp
     * is passed through unchanged, so its unit is whatever the caller supplies.
     */
    public void createReminder(final Activity activity, int repetitionId, int categoryId, long timestamp, String text, final ReminderOperationCallback callback) {
        
        final JSONObject request = JSONTask.StandardRequest("reminderUpdate",
                "operation", "create",
                "repetition", repetitionId,
                "timestamp", timestamp,
                "category_id", categoryId,
                "text", text);
        
        app.content.addTimeStampToRequest("maal_og_status_reminders", request);
        
        app.webservice.call(activity, 0, null,
                createReminderWebserviceCallback(activity, request, callback),
                activity.getString(R.string.vent_venligst));
    }
    
    /**
     * Asks the server to delete a reminder by id. Any reminders in the response are stored by the
     * shared reminder callback.
     */
    public void deleteReminder(final Activity activity, int id, final ReminderOperationCallback callback) {
        
        final JSONObject request = JSONTask.StandardRequest("reminderUpdate", "operation", "delete", "id", id);
        
        app.content.addTimeStampToRequest("maal_og_status_reminders", request);
        
        app.webservice.call(activity, 0, null,
                createReminderWebserviceCallback(activity, request, callback),
                activity.getString(R.string.vent_venligst));
    }
    
    /**
     * Reminder counterpart of the goal callback. Instead of starting a sync, it stores any
     * "reminders" array from the response on the background thread, then reports completion
     * directly. The background step runs even for "Alert" responses, but it writes nothing unless
     * a "reminders" key is present.
     */
    private WebserviceCallback createReminderWebserviceCallback(final Context context, final JSONObject request, final ReminderOperationCallback callback) {
        
        return new WebserviceCallback() {
            
            @Override
            public JSONObject getRequestObject(int id, Object tag) {
                
                return request;
            }
            
            @Override
            public Object parseResultOnBackgroundThread(JSONObject resultObject, int id, Object tag) {
                
                parseReminderResultOnBackgroundThread(context, resultObject);
                
                return null;
            }
            
            @Override
            public void parseResult(JSONObject resultObject, Object processedObject, int id, Object tag) {
                
                if (callback != null) {
                    
                    // An "Alert" response becomes a RemoteError carrying the alert's message, or
                    // an empty string when none is given.
                    if (resultObject.has("Alert")) {
                        
                        String message = resultObject.optJSONObject("Alert").optString("message");
                        callback.error(WebserviceCallError.RemoteError(message));
                        
                    } else {
                        
                        callback.reminderOperationCompleted();
                    }
                }
            }
            
            @Override
            public void onError(WebserviceCallError error, int id, Object tag) {
                
                if (callback != null) {
                    
                    callback.error(error);
                }
            }
        };
    }
    
    /**
     * Replaces local reminder rows with those returned by the server. Each reminder's existing row
     * is deleted by _id, and then the whole batch is inserted in one bulkInsert, so a reminder
     * sent again overwrites its old row instead of duplicating it. Reminders absent from the
     * response are left untouched. An empty array deletes nothing, inserts nothing, and still
     * updates the last-updated timestamp when one is given.
     */
    private void parseReminderResultOnBackgroundThread(Context context, JSONObject resultObject) {
        
        if (resultObject.has("reminders")) {
            
            JSONArray reminders = resultObject.optJSONArray("reminders");
            
            ContentValues[] reminderValues = new ContentValues[reminders.length()];
            for (int i = 0; i < reminders.length(); i++) {
                
                JSONObject remindersItem = reminders.optJSONObject(i);
                int reminderId = remindersItem.optInt("id");
                String text = remindersItem.optString("text");
                int category_id = remindersItem.optInt("category_id");
                int repetition = remindersItem.optInt("repetition");
                String repetition_string = remindersItem.optString("repetition_string");
                long timestamp = remindersItem.optLong("timestamp");
                long timestamp_created = remindersItem.optLong("timestamp_created");
                long timestamp_modified = remindersItem.optLong("timestamp_modified");
                // Kept as a boxed Long so that a reminder without "timestamp_deleted" stores a
                // null column value instead of 0. Reminders with that key are still inserted, with
                // the value set.
                Long timestamp_deleted = null;
                if (remindersItem.has("timestamp_deleted")) {
                    timestamp_deleted = remindersItem.optLong("timestamp_deleted");
                }
                
                reminderValues[i] = new ContentValues();
                reminderValues[i].put("_id", reminderId);
                // The owner is always the currently signed-in user, taken from the application
                // rather than from the JSON.
                reminderValues[i].put("user_id", app.getUserId_2());
                reminderValues[i].put("text", text);
                reminderValues[i].put("category_id", category_id);
                reminderValues[i].put("repetition", repetition);
                reminderValues[i].put("repetition_string", repetition_string);
                reminderValues[i].put("timestamp", timestamp);
                reminderValues[i].put("timestamp_created", timestamp_created);
                reminderValues[i].put("timestamp_modified", timestamp_modified);
                reminderValues[i].put("timestamp_deleted", timestamp_deleted);
                
                // The old row is removed by _id alone, before the batch insert below adds the new
                // version back.
                new QueryBuilder(TableStatusReminders._CONTENT_URI)
                        .whereId(reminderId)
                        .delete(context);
            }
            // Runs once after the loop, so all rows are prepared before any insert happens.
            context.getContentResolver().bulkInsert(TableStatusReminders._CONTENT_URI, reminderValues);
            
            if (resultObject.has("timestamp_updated_last")) {
                // The last-updated timestamp is only saved when the response carried a "reminders"
                // array, because this check sits inside that branch.
                app.content.setUserLastUpdatedTimestamp(CONTENT_ID_REMINDERS, resultObject.optLong("timestamp_updated_last"));
            }
            
        }
    }
    
    
    /**
     * Counts the user's goals by end timestamp in an async query. total counts every goal,
     * including past ones. The other three counts include only goals ending from startDate
     * onwards, and they overlap: a goal ending in three days counts in all three. The callback
     * runs from queryCompleted after the cursor is closed.
     */
    public void getGoalStatistics(Context context, final GetGoalStatisticsCallback callback) {
        
        new QueryBuilder(TableStatusGoals._CONTENT_URI)
                .select("timestamp_end")
                .whereUserId(app.getUserId_2())
                .queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
                    
                    @Override
                    public void queryCompleted(Cursor c) {
                        
                        int totalGoals = 0;
                        int thisWeek = 0;
                        int inTwoWeeks = 0;
                        int thisMonth = 0;
                        
                        // The start of today as given by the midnightTodayCopenhagen helper. Every
                        // window below is measured from this value.
                        long startDate = DateTools.midnightTodayCopenhagen().getMillis();
                        
                        DateTime endDateCal;
                        
                        // Starting one day ahead guarantees a strictly later Monday. If today is
                        // Wednesday, the loop stops at next Monday, five days on. If today is
                        // Monday, it stops at the Monday seven days on.
                        endDateCal = DateTools.millisCopenhagen(startDate).plusDays(1);
                        while (endDateCal.getDayOfWeek() != DateTimeConstants.MONDAY) {
                            endDateCal = endDateCal.plusDays(1);
                        }
                        
                        long nextMonday = endDateCal.getMillis();
                        
                        // Fourteen days after startDate. Goals ending exactly at this instant are
                        // excluded, because the test below uses <.
                        long inTwoWeeksTimestamp = DateTools.millisCopenhagen(startDate).plusWeeks(2).getMillis();
                        
                        // Start of the next calendar month. For example, from January 31
                        // plusMonths(1) lands on February 28 or 29, and withDayOfMonth(1) then
                        // gives February 1.
                        long next1st = DateTools.millisCopenhagen(startDate).plusMonths(1).withDayOfMonth(1).getMillis();
                        
                        while (c.moveToNext()) {
                            long timestampEnd = c.getLong(0);
                            
                            totalGoals = totalGoals + 1;
                            
                            if (timestampEnd >= startDate) {
                                
                                // This window's upper bound uses <=, so a goal ending exactly at
                                // next Monday's start counts in thisWeek. The two-week and month
                                // windows exclude their boundary instants.
                                if (timestampEnd >= startDate && timestampEnd <= nextMonday) {
                                    thisWeek = thisWeek + 1;
                                }
                                
                                if (timestampEnd >= startDate && timestampEnd < inTwoWeeksTimestamp) {
                                    inTwoWeeks = inTwoWeeks + 1;
                                }
                                
                                if (timestampEnd >= startDate && timestampEnd < next1st) {
                                    thisMonth = thisMonth + 1;
                                    
                                }
                            }
                            
                        }
                        
                        c.close();
                        
                        callback.goalStatisticsRetrieved(totalGoals, thisWeek, inTwoWeeks, thisMonth);
                        
                    }
                });
        
    }
    
    /**
     * Counts goals whose end falls in the current calendar month, from the first of this month up
     * to but not including the first of next month. Statuses are read through
     * TaskContent.TaskStatus, not GoalStatus. Only PartiallyCompleted and Completed get their own
     * counts; every other status appears only in totalGoals. For example, four goals ending this
     * month, two Completed and one PartiallyCompleted, report (4, 2, 1).
     */
    public void GetGoalPercents(Context context, final GetGoalPercentsCallback callback) {
        
        new QueryBuilder(TableStatusGoals._CONTENT_URI)
                .select("timestamp_end", "status")
                .whereUserId(app.getUserId_2())
                .queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
                    
                    @Override
                    public void queryCompleted(Cursor c) {
                        
                        int totalGoals = 0;
                        int totalComplete = 0;
                        int totalpartiallyComplete = 0;
                        
                        long startDate = DateTools.midnightTodayCopenhagen().getMillis();
                        
                        DateTime startDateCal;
                        
                        DateTime endDateCal;
                        
                        // Uses the date taken from midnight today, so the month start keeps that
                        // time of day.
                        startDateCal = DateTools.millisCopenhagen(startDate).withDayOfMonth(1);
                        
                        endDateCal = DateTools.millisCopenhagen(startDate).plusMonths(1).withDayOfMonth(1);
                        
                        long next1st = endDateCal.getMillis();
                        
                        // startDate is reused here and from now on means the first of this month,
                        // not today. Goals ending earlier this month are therefore included.
                        startDate = startDateCal.getMillis();
                        
                        while (c.moveToNext()) {
                            long timestampEnd = c.getLong(0);
                            
                            int status = c.getInt(1);
                            
                            if (timestampEnd >= startDate
                                    && timestampEnd >= startDate
                                    && timestampEnd < next1st) {
                                
                                totalGoals = totalGoals + 1;
                                
                                switch (TaskContent.TaskStatus.fromStatusCode(status)) {
                                case PartiallyCompleted:
                                    totalpartiallyComplete = totalpartiallyComplete + 1;
                                    break;
                                case Completed:
                                    totalComplete = totalComplete + 1;
                                    break;
                                }
                                
                            }
                        }
                        
                        c.close();
                        
                        callback.goalStatusesRetrieved(totalGoals, totalComplete, totalpartiallyComplete);
                    }
                });
        
    }
    
    /**
     * Counts goals ending from startDate up to but not including the first of next month, grouped
     * by TaskContent.TaskStatus. The nextMonday and inTwoWeeks values are computed here, but the
     * filter below tests only startDate and next1st.
     */
    public void getGoalStatuses(Context context, final GetGoalStatusesCallback callback) {
        
        new QueryBuilder(TableStatusGoals._CONTENT_URI)
                .select("timestamp_end", "status")
                .whereUserId(app.getUserId_2())
                .queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
                    
                    @Override
                    public void queryCompleted(Cursor c) {
                        
                        int openGoalsThisWeek = 0;
                        int completedThisWeek = 0;
                        int rejectedThisWeek = 0;
                        int partialCompletedThisWeek = 0;
                        
                        long startDate = DateTools.midnightTodayCopenhagen().getMillis();
                        
                        DateTime endDateCal;
                        
                        endDateCal = DateTools.millisCopenhagen(startDate).plusDays(1);
                        while (endDateCal.getDayOfWeek() != DateTimeConstants.MONDAY) {
                            endDateCal = endDateCal.plusDays(1);
                        }
                        
                        long nextMonday = endDateCal.getMillis();
                        
                        long inTwoWeeks = DateTools.millisCopenhagen(startDate).plusWeeks(2).getMillis();
                        
                        long next1st = DateTools.millisCopenhagen(startDate).plusMonths(1).withDayOfMonth(1).getMillis();
                        
                        while (c.moveToNext()) {
                            long timestampEnd = c.getLong(0);
                            
                            int status = c.getInt(1);
                            
                            if (timestampEnd >= startDate
                                    && timestampEnd >= startDate
                                    && timestampEnd < next1st) {
                                
                                // NoTask, Accepted and NotCompleted all count as open, and so does
                                // any status without a case here, through the default branch. For
                                // example, statuses Accepted, Rejected and Completed among this
                                // month's goals report (1, 1, 1, 0).
                                switch (TaskContent.TaskStatus.fromStatusCode(status)) {
                                case NoTask:
                                case Accepted:
                                case NotCompleted:
                                    openGoalsThisWeek = openGoalsThisWeek + 1;
                                    break;
                                case Rejected:
                                    rejectedThisWeek = rejectedThisWeek + 1;
                                    break;
                                case PartiallyCompleted:
                                    partialCompletedThisWeek = partialCompletedThisWeek + 1;
                                    break;
                                case Completed:
                                    completedThisWeek = completedThisWeek + 1;
                                    break;
                                default:
                                    openGoalsThisWeek = openGoalsThisWeek + 1;
                                }
                            }
                        }
                        
                        c.close();
                        
                        callback.goalStatusesRetrieved(openGoalsThisWeek, completedThisWeek, rejectedThisWeek, partialCompletedThisWeek);
                    }
                });
    }
    
    /**
     * Finds the newest timestamp across four local tables, all limited to the current user. Food
     * and activities are read by timestamp_modified, and wellbeings and measurements by
     * timestamp_added. Despite the callback parameter, all four queries run synchronously, and the
     * callback is called before the method returns. For example, maxima of 1000, none, 1500 and
     * 1200 report 1500, and 0 is reported when no table yields a row.
     */
    public void getLatestRegisteredValueTimestamp(Context context, GetLatestRegisteredValueTimestampCallback callback) {
        
        long timestamp = 0;
        
        Cursor c = new QueryBuilder(TableFoodEaten._CONTENT_URI)
                .select(String.format("MAX(%s) as max", "timestamp_modified"))
                .whereUserId(app.getUserId_2())
                .query(context);
        
        if (c.moveToNext()) {
            // Math.max against the running value means a table with a lower or zero maximum never
            // lowers the result.
            timestamp = Math.max(timestamp, c.getLong(0));
        }
        
        c.close();
        
        c = new QueryBuilder(TableActivitiesTaken._CONTENT_URI)
                .select(String.format("MAX(%s) as max", "timestamp_modified"))
                .whereUserId(app.getUserId_2())
                .query(context);
        
        if (c.moveToNext()) {
            timestamp = Math.max(timestamp, c.getLong(0));
        }
        
        c.close();
        
        c = new QueryBuilder(TableWellbeings._CONTENT_URI)
                .select(String.format("MAX(%s) as max", "timestamp_added"))
                .whereUserId(app.getUserId_2())
                .query(context);
        
        if (c.moveToNext()) {
            timestamp = Math.max(timestamp, c.getLong(0));
        }
        
        c.close();
        
        c = new QueryBuilder(TableMeasurements._CONTENT_URI)
                .select(String.format("MAX(%s) as max", "timestamp_added"))
                .whereUserId(app.getUserId_2())
                .query(context);
        
        if (c.moveToNext()) {
            timestamp = Math.max(timestamp, c.getLong(0));
        }
        
        c.close();
        
        callback.latestRegisteredValueTimestamp(timestamp);
    }
    
    /**
     * Async variant limited to the measurements table and its timestamp_added column. It reports 0
     * when the cursor has no row.
     */
    public void getLatestMeasurementTimestamp(Context context, final GetLatestRegisteredValueTimestampCallback callback) {
        
        new QueryBuilder(TableMeasurements._CONTENT_URI)
                .select(String.format("MAX(%s) as max", "timestamp_added"))
                .whereUserId(app.getUserId_2())
                .queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
                    
                    @Override
                    public void queryCompleted(Cursor cursor) {
                        
                        long timestamp = 0;
                        
                        if (cursor.moveToNext()) {
                            timestamp = cursor.getLong(0);
                        }
                        
                        cursor.close();
                        
                        callback.latestRegisteredValueTimestamp(timestamp);
                    }
                });
    }
    
    
    /**
     * Receiver for GetGoalPercents, which calls it once from its async query.
     */
    public static interface GetGoalPercentsCallback {
        
        /**
         * @param totalGoals          The number of goals ending this month.
         * @param completed           The number of those goals that are completed.
         * @param partiallyCompleted  The number of those goals that are partially completed.
         */
        public void goalStatusesRetrieved(int totalGoals, int completed, int partiallyCompleted);
    }
    
    /**
     * Filled by getGoalStatistics. total includes goals of any end date. thisWeek runs through
     * next Monday's start inclusive, inTwoWeeks covers fourteen days, and thisMonth runs to the
     * first of next month, all measured from the start of today.
     */
    public static interface GetGoalStatisticsCallback {
        
        public void goalStatisticsRetrieved(int total, int thisWeek, int inTwoWeeks, int thisMonth);
    }
    
    /**
     * Filled by getGoalStatuses. The open count also takes in any status outside the named cases.
     */
    public static interface GetGoalStatusesCallback {
        
        /**
         * Counts goals ending from today until the first day of next month.
         *
         * @param openGoalsThisWeek         The number of open goals.
         * @param completedThisWeek         The number of completed goals.
         * @param rejectedThisWeek          The number of rejected goals.
         * @param partiallyCompletedThisWeek The number of partially completed goals.
         */
        public void goalStatusesRetrieved(
                int openGoalsThisWeek,
                int completedThisWeek,
                int rejectedThisWeek, 
                int partiallyCompletedThisWeek
        );
    }
    
    /**
     * Used by both timestamp methods. A timestamp of 0 means no matching row was read.
     */
    public static interface GetLatestRegisteredValueTimestampCallback {
        
        public void latestRegisteredValueTimestamp(long timestamp);
    }
    
    /**
     * Receives the category array parsed from a fresh "reminderDetails" response. It is not called
     * when that refresh fails.
     */
    public static interface GetReminderCategoriesAndRefreshCallback {
        
        public void reminderCategoriesRefreshed(ReminderArticleCategoryItem[] categories);
    }
    
    /**
     * Receives the repetition options parsed from a fresh "reminderDetails" response. Failed
     * refreshes never reach it.
     */
    public static interface GetReminderRepetitionsAndRefreshCallback {
        
        public void reminderRepetitionsRefreshed(ReminderRepetition[] repetitions);
    }
    
    /**
     * goalOperationCompleted comes only after the follow-up goal sync ends. error covers both
     * "Alert" responses and failed calls.
     */
    public static interface GoalOperationCallback {
        
        public void goalOperationCompleted();
        
        public void error(WebserviceCallError error);
    }
    
    /**
     * remindersRefreshed is called after any returned reminders have been stored locally. error is
     * called only for failed calls, not for "Alert" responses.
     */
    public static interface RefreshRemindersCallback {
        
        public void remindersRefreshed();
        
        public void error(WebserviceCallError error);
    }
    
    /**
     * reminderOperationCompleted is called without any sync, once the response has been stored.
     * error carries either the alert's message or the call failure.
     */
    public static interface ReminderOperationCallback {
        
        public void reminderOperationCompleted();
        
        public void error(WebserviceCallError error);
    }
    
}
