/*
 * Pulls the predefined goal categories, the goals nested under them and the duration options
 * through the "goalDetails" bulk request, and mirrors them into three tables. pull() only queues
 * the request, and only when the stored copy has gone stale. The callback parses the response and
 * clears every category row. It then queues insert-or-replace rows for categories, goals and
 * durations, and deletes any goal or duration whose id the response no longer lists. It ends by
 * recording the update time, which pull() checks on the next sync. push() sends nothing.
 */
package com.weltenex.content.sync.appdata;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.gson.stream.JsonReader;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableStatusGoalsDurations;
import com.weltenex.database.tables.TableStatusGoalsPredefined;
import com.weltenex.database.tables.TableStatusGoalsPredefinedCategories;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Fetches and saves the predefined goal options for the current user account's brand.
 */
public class GoalsPredefinedSynchronizer extends AbstractSynchronizer {
    /**
     * 604800 is 7 × 24 × 60 × 60 seconds, which is one week; until the stored copy is this old,
     * pull() queues no request.
     */
    public static final long SECONDS_BEFORE_STALE = 604800;

    /**
     * Key under which the helper records when this static content was last written; pull() reads
     * it and the callback resets it.
     */
    public static final String CONTENT_ID = "goals_predefined_data";

    public GoalsPredefinedSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
        super(context, extras, userAccount, provider, syncResult);
    }

    @Override
    public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
    }

    @Override
    public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
        // When the content is still fresh, nothing is queued and the callback does not run during
        // this sync.
        if(getHelper().staticContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
            bulkRequest.addRequest(this, "goalDetails", pullBulkCallback);
        }
    }

    @Override
    public SynchronizerType getType() {
        return SynchronizerType.GoalsPredefined;
    }

    /**
     * Runs when the "goalDetails" result arrives, reading the response straight from the streaming
     * reader.
     */
    private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
        @Override
        public void onResultReceived(JSONObject jsonArgs, Object userData, JsonReader reader) throws RemoteException {
            GoalsPredefinedResult goalsPredefinedResult = getHelper().getGsonObject(reader, GoalsPredefinedResult.class);
            // An unparsable response leaves the tables and the timestamp unchanged, so the content
            // stays stale and the next sync asks again.
            if(goalsPredefinedResult == null) return;

            //remove all category rows first
            getProvider().getContentResolver().delete(TableStatusGoalsPredefinedCategories._CONTENT_URI, null, null);

            // Ids collected while the rows are built; after the inserts they decide which existing
            // rows no longer appear in the response and must be deleted.
            Set<Integer> categoryIds = new HashSet<Integer>();
            Set<Integer> goalIds = new HashSet<Integer>();
            Set<Integer> durationIds = new HashSet<Integer>();

            List<ContentValues> categoryValues = new ArrayList<ContentValues>();
            List<ContentValues> goalValues = new ArrayList<ContentValues>();
            List<ContentValues> durationValues = new ArrayList<ContentValues>();

            // The response must contain categories and, for each category, predefined_goals,
            // because the loops read these lists without checking for null.
            for(Category category : goalsPredefinedResult.categories) {
                categoryIds.add(category.id);
                ContentValues categoryValues2 = new ContentValues(4);
                categoryValues2.put("__sql_insert_or_replace", true);
                categoryValues2.put("_id", category.id);
                categoryValues2.put("partner_id", getUserAccount().partnerId);
                categoryValues2.put("title", category.title);
                categoryValues.add(categoryValues2);

                for(PredefinedGoal goal : category.predefined_goals) {
                    goalIds.add(goal.id);
                    ContentValues goalValues2 = new ContentValues(5);
                    goalValues2.put("__sql_insert_or_replace", true);
                    goalValues2.put("_id", goal.id);
                    goalValues2.put("partner_id", getUserAccount().partnerId);
                    // Each goal row records the category it was nested under, and the goal cleanup
                    // below uses this column to limit its scope.
                    goalValues2.put("category_id", category.id);
                    goalValues2.put("text", goal.text);
                    goalValues.add(goalValues2);
                }
            }

            for(DurationOption durationOption : goalsPredefinedResult.duration_options) {
                durationIds.add(durationOption.id);

                // Duration rows carry no partner_id, unlike category and goal rows.
                ContentValues durationOptionValues = new ContentValues(3);
                durationOptionValues.put("__sql_insert_or_replace", true);
                durationOptionValues.put("_id", durationOption.id);
                durationOptionValues.put("text", durationOption.text);
                durationValues.add(durationOptionValues);
            }

            // All rows are written after parsing finishes, categories first, then goals, then
            // durations.
            getProvider().getContentResolver().bulkInsert(TableStatusGoalsPredefinedCategories._CONTENT_URI, categoryValues.toArray(new ContentValues[0]));
            getProvider().getContentResolver().bulkInsert(TableStatusGoalsPredefined._CONTENT_URI, goalValues.toArray(new ContentValues[0]));
            getProvider().getContentResolver().bulkInsert(TableStatusGoalsDurations._CONTENT_URI, durationValues.toArray(new ContentValues[0]));

            Integer[] catIds = categoryIds.toArray(new Integer[categoryIds.size()]);

            // Cleanup is skipped when the response lists no categories. Example: with categories
            // {3, 5} received, this partner's category 4 is deleted.
            if(categoryIds.size() > 0) {
                new QueryBuilder(TableStatusGoalsPredefinedCategories._CONTENT_URI).wherePartnerId(getUserAccount().partnerId).whereColumnValueNotInSet("_id", catIds).delete(getProvider());
            }

            if(goalIds.size() > 0) {
                // Only goals under categories present in this response are considered. With
                // categories {3, 5} and goals {10, 11}, goal 12 in category 3 is deleted, but goal
                // 20 in category 9 is left alone here.
                new QueryBuilder(TableStatusGoalsPredefined._CONTENT_URI).wherePartnerId(getUserAccount().partnerId).whereColumnValueInSet("category_id", catIds).whereColumnValueNotInSet("_id", goalIds.toArray(new Integer[0])).delete(getProvider());
            }

            if(durationIds.size() > 0) {
                // This delete has no partner filter, so any duration id missing from this response
                // is removed.
                new QueryBuilder(TableStatusGoalsDurations._CONTENT_URI).ignoreNoIds().whereColumnValueNotInSet("_id", durationIds.toArray(new Integer[0])).delete(getProvider());
            }

            // The time is stamped only after every write, which starts a new one-week window.
            getHelper().setStaticContentLastUpdatedNow(CONTENT_ID);
        }
    };

    /**
     * Gson targets whose field names must match the JSON keys exactly, hence the snake_case names.
     */
    private static class GoalsPredefinedResult extends ContentHelper.WebserviceResult {
        public List<Category> categories;
        public List<DurationOption> duration_options;
    }

    private static class Category {
        public int id;
        public String title;
        public List<PredefinedGoal> predefined_goals;
    }

    private static class PredefinedGoal {
        public int id;
        public String text;
    }

    private static class DurationOption {
        public int id;
        public String text;
    }
}
