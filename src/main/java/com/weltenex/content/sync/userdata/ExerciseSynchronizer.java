/*
 * Keeps the user's recorded activities and per-day summaries in step with a remote web service
 * through a shared BulkRequest. Push makes three passes over the activity table, for remote_state
 * 1, 2 and 4. Each pass queues one "activitiesTakenUpdate" add, update or delete per row, with the
 * local _id as the callback context. The push callback writes the server's reply back into that
 * row or deletes it, links geo points guessed to belong to the row to its server id, and asks for
 * a forced pull. Pull requests the days changed since the stored last-update time. Its callback
 * rebuilds the activity rows and the summary row of every day the server returns.
 */
package com.weltenex.content.sync.userdata;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.gson.stream.JsonReader;
import com.weltenex.WelteNexApplication;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableActivitiesTaken;
import com.weltenex.database.tables.TableActivitiesTakenDays;
import com.weltenex.database.tables.TableGeoActivityPoints;
import com.selrolor.tools.DateTools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class ExerciseSynchronizer extends AbstractSynchronizer {

    private static final String CONTENT_ID = "activities_taken";
    private static final int SYNCHRONIZE_DAYS_BACK = Integer.MAX_VALUE;
    /**
     * 60*60*24 = 86400 seconds, one day. Pull runs without an explicit request only once the
     * stored last-update time is older than this.
     */
    private static final int SECONDS_BEFORE_STALE = 60/*sec*/*60/*min*/*24/*hours*/;

    public ExerciseSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount activeAccount, ContentProviderClient contentProviderClient, SyncResult syncResult) {
        super(context, extras, activeAccount, contentProviderClient, syncResult);
    }

    public ExerciseSynchronizer(WelteNexApplication application) {
        super(application);
    }

    @Override
    public SynchronizerType getType() {
        return SynchronizerType.Exercise;
    }

    @Override
    public void push(final SyncResult syncResult, BulkRequest bulkServices) throws RemoteException {
        //Build acts
        Cursor pushCursor = new QueryBuilder(TableActivitiesTaken._CONTENT_URI)
                .select("_id", "activity_id", "minutes", "timestamp_added", "timestamp_day",
                        "steps", "speed_km_pr_hours_from_geo", "timestamp_start_of_activity","timestamp_end_of_activity",
                        "geo_distance_taken","confidence_level", "repetitions")
                .whereUserId(getUserAccount().id)
                .whereRemoteStateEquals(1)
                .query(getProvider());
        // The positional getters follow the select list above: index 0 is _id, 1 activity_id, 2
        // minutes, 3 timestamp_added and 4 timestamp_day. The local timestamp_added is sent as
        // timestamp_created and the local timestamp_day as timestamp_added. The push callback
        // reverses this pairing when it stores the reply.
        while (pushCursor.moveToNext()) {
            bulkServices.addRequest(this, "activitiesTakenUpdate",
                    new Object[] {
                            "operation", "add",
                            "activity_id", pushCursor.getLong(1),
                            "minutes", pushCursor.getDouble(2),
                            "timestamp_created", pushCursor.getLong(3),
                            "timestamp_added", pushCursor.getLong(4),
                            "probability", pushCursor.getDouble(pushCursor.getColumnIndex("confidence_level")),
                            "speed_average", pushCursor.getDouble(pushCursor.getColumnIndex("speed_km_pr_hours_from_geo")),
                            "steps", pushCursor.getInt(pushCursor.getColumnIndex("steps")),
                            "distance", pushCursor.getDouble(pushCursor.getColumnIndex("geo_distance_taken")),
                            "timestamp_start", pushCursor.getLong(pushCursor.getColumnIndex("timestamp_start_of_activity")),
                            "timestamp_end", pushCursor.getLong(pushCursor.getColumnIndex("timestamp_end_of_activity")),
                            "repetitions", pushCursor.getInt(pushCursor.getColumnIndex("repetitions"))
                    },
                    pushBulkCallback, pushCursor.getLong(0));
        }
        pushCursor.close();


        pushCursor = new QueryBuilder(TableActivitiesTaken._CONTENT_URI)
                .select("_id", "list_id", "minutes", "activity_id", "timestamp_added",
                        "timestamp_day", "steps","speed_km_pr_hours_from_geo",
                        "timestamp_start_of_activity","timestamp_end_of_activity","geo_distance_taken","confidence_level",
                        "repetitions")
                .whereUserId(getUserAccount().id)
                .whereRemoteStateEquals(2)
                .query(getProvider());
        // This select order differs from the add pass. Index 1 is list_id, sent as the server
        // "id"; 2 is minutes; 4 is timestamp_added, sent as timestamp_created; and 5 is
        // timestamp_day, sent as timestamp_added. Reordering either select list changes what these
        // indexes read.
        while (pushCursor.moveToNext()) {
            bulkServices.addRequest(this, "activitiesTakenUpdate",
                    new Object[] {
                            "operation", "update",
                            "id", pushCursor.getLong(1),
                            "minutes", pushCursor.getDouble(2),
                            "timestamp_created", pushCursor.getLong(4),
                            "timestamp_added", pushCursor.getLong(5),
                            "activity_id", pushCursor.getDouble(pushCursor.getColumnIndex("activity_id")),
                            "probability", pushCursor.getDouble(pushCursor.getColumnIndex("confidence_level")),
                            "speed_average", pushCursor.getDouble(pushCursor.getColumnIndex("speed_km_pr_hours_from_geo")),
                            "steps", pushCursor.getInt(pushCursor.getColumnIndex("steps")),
                            "distance", pushCursor.getDouble(pushCursor.getColumnIndex("geo_distance_taken")),
                            "timestamp_start", pushCursor.getLong(pushCursor.getColumnIndex("timestamp_start_of_activity")),
                            "timestamp_end", pushCursor.getLong(pushCursor.getColumnIndex("timestamp_end_of_activity")),
                            "repetitions", pushCursor.getInt(pushCursor.getColumnIndex("repetitions"))
                    },
                    pushBulkCallback, pushCursor.getLong(0));
        }
        pushCursor.close();


        pushCursor = new QueryBuilder(TableActivitiesTaken._CONTENT_URI)
                .select("_id", "list_id")
                .whereUserId(getUserAccount().id)
                .whereRemoteStateEquals(4)
                .query(getProvider());
        // A delete only needs the server id held in list_id. The local row is removed only in the
        // callback, when the reply carries timestamp_deleted.
        while (pushCursor.moveToNext()) {
            bulkServices.addRequest(this, "activitiesTakenUpdate",
                    new Object[] {
                            "operation", "delete",
                            "id", pushCursor.getLong(1)
                    },
                    pushBulkCallback, pushCursor.getLong(0));
        }
        pushCursor.close();
    }

    @Override
    public void pull(SyncResult syncResult, BulkRequest bulkServices) throws RemoteException {
        // Both conditions feed the same request: an explicit pull, or content older than one day.
        if (shouldPull() || getHelper().userContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
            long cutoffTimestamp = DateTools.midnightTodayCopenhagen().minusDays(SYNCHRONIZE_DAYS_BACK).getMillis();
            if (cutoffTimestamp < 0) {
                cutoffTimestamp = 0;
            }
            long cutoffTimestamp2 = DateTools.midnightTodayCopenhagen().plusWeeks(1).withDayOfWeek(1).getMillis();

            // The only parameter is the stored last-update time for this content id. The days in
            // the reply decide which local days the pull callback replaces.
            bulkServices.addRequest(this, "activitiesTakenList2",
                    new Object[] {
                            "timestamp_updated_last", getHelper().getUserContentLastUpdated(CONTENT_ID)
                    },
                    pullBulkCallback);
        }
    }

    // region SYNC REQUESTS
    private static class ActivitiesTakenListResult extends ContentHelper.WebserviceResult {
        /**
         * Read only by the pull callback. Each day carries its activities and the summary values
         * stored in the days table.
         */
        public List<ActivityTakenDay> days;
    }

    private static class ActivitiesTakenResult extends ContentHelper.WebserviceResult {
        public List<ActivityTaken> activitiesTaken;
    }

    private static class ActivitiesTakenUpdateResult extends ContentHelper.WebserviceResult {
        /**
         * success defaults to false, so a reply without it counts as failure and the row keeps its
         * remote_state for a later push. The boxed fields tell an absent value from zero, and the
         * callback copies them only when present.
         */
        public boolean success = false;
        public Long timestamp_deleted;
        public Long timestamp_created;
        public long list_id;
        public double minutes;
        public long timestamp_added;
        public long timestamp_modified;

        public Double probability;

        public Double speed_average;
        public Integer steps;
        public Double distance;
        public Long timestamp_start;
        public Long timestamp_end;
        public Integer repetitions;

    }

    private static class ActivityTakenDay {
        /**
         * The day key. The pull callback matches it against timestamp_day in both the activity
         * table and the days table. Null Doubles below are stored as 0.0, and a null
         * daily_label_suffix is stored as an empty string.
         */
        public long timestamp;
        public Double daily;
        public String daily_label_suffix;
        public boolean daily_label_show = false;
        public Double daily_planned;
        public Double bonusblocks;
        public Double weightj;

        public List<ActivityTaken> activitiesTaken;
    }

    private static class ActivityTaken {
        public int id;
        public double minutes;
        public int level;
        public int day_nr;
        /**
         * Stored locally as list_id. It is the id that push later sends for update and delete,
         * while id is stored as activity_id.
         */
        public long list_id;
        /**
         * A non-null value keeps the activity out of the inserts and out of its day's total
         * minutes.
         */
        public Long timestamp_deleted;
        /**
         * When null, the pull callback stores the current device time as timestamp_added instead.
         */
        public Long timestamp_created;
        public long timestamp_added; // The unix timestamp for the day this activity was recorded for
        public long timestamp_modified;

        public Double probability;

        public Double speed_average;
        public Integer steps;
        public Double distance;
        public Long timestamp_start;
        public Long timestamp_end;
        public Integer repetitions;
    }
    // endregion

    // region Push
    private BulkRequest.BulkResultReceivedCallback pushBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
        @Override
        public void onResultReceived(JSONObject jsonObject, Object o, JsonReader jsonReader) throws RemoteException {
            ActivitiesTakenUpdateResult result = getHelper().getGsonObject(jsonReader, ActivitiesTakenUpdateResult.class);
            if (null != result && result.success) {
                // The context object is the local _id that push passed in, autoboxed to a Long.
                long recordId = (Long) o;
                // A deletion time in the reply removes the local row. This applies to a delete
                // request and to any other request the server reports as deleted.
                if (null != result.timestamp_deleted) {
                    new QueryBuilder(TableActivitiesTaken._CONTENT_URI)
                            .whereId(recordId)
                            .whereUserId(getUserAccount().id)
                            .delete(getProvider());
                } else {
                    ContentValues values = new ContentValues();
                    values.put("list_id", result.list_id);
                    values.put("minutes", result.minutes);
                    // The reply's timestamp_added goes back into timestamp_day, and its
                    // timestamp_created goes into timestamp_added, falling back to the current
                    // time when null.
                    values.put("timestamp_day", result.timestamp_added);
                    values.put("timestamp_added", result.timestamp_created == null ? System.currentTimeMillis() : result.timestamp_created);
                    values.put("timestamp_modified", result.timestamp_modified);
                    values.put("remote_state", 0);

                    // Optional fields overwrite the local columns only when the reply carries
                    // them. Missing ones keep the values that were pushed.
                    if (null != result.timestamp_start) values.put("timestamp_start_of_activity", result.timestamp_start);
                    if (null != result.timestamp_end) values.put("timestamp_end_of_activity", result.timestamp_end);
                    if (null != result.probability) values.put("confidence_level", result.probability);
                    if (null != result.distance) values.put("geo_distance_taken", result.distance);
                    if (null != result.steps) values.put("steps", result.steps);
                    if (null != result.speed_average) values.put("speed_km_pr_hours_from_geo", result.speed_average);
                    if (null != result.repetitions) values.put("repetitions", result.repetitions);

                    // The row is settled with remote_state 0. Then every geo point whose
                    // activity_parent_guess equals this local _id gets the server's list_id as its
                    // activity_parents_remote_id.
                    new QueryBuilder(TableActivitiesTaken._CONTENT_URI)
                            .whereId(recordId)
                            .whereUserId(getUserAccount().id)
                            .update(getProvider(), values);

                    // This is the tricky part, here we need to update connected geolocation activities
                    ContentValues geoUpdateValues = new ContentValues();
                    // result.list_id is the proper parent id
                    geoUpdateValues.put("activity_parents_remote_id", result.list_id);

                    // all geo location point with the same PARENT_GUESS should be updated now
                    new QueryBuilder(TableGeoActivityPoints._CONTENT_URI)
                            .whereColumnEquals("activity_parent_guess", recordId)
                            .ignoreNoIds()
                            .update(getProvider(), geoUpdateValues);
                }

                // Runs after every successful reply, deletions included, so each confirmed push
                // asks for a forced pull.
                requestForcePullAfterPush();
            }
        }
    };
    // endregion

    // region Pull
    private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
        @Override
        public void onResultReceived(JSONObject jsonObject, Object o, JsonReader jsonReader) throws RemoteException {
            ActivitiesTakenListResult result = getHelper().getGsonObject(jsonReader, ActivitiesTakenListResult.class);
            if (null != result && null != result.days) {
                long oldUpdate = getHelper().getUserContentLastUpdated(CONTENT_ID);
                if (0 == oldUpdate) {
                }

                List<ContentValues> inserts = new LinkedList<ContentValues>();
                List<ContentValues> diaryDayValues = new ArrayList<ContentValues>();
                Set<Long> insertsActivityIds = new HashSet<Long>();
                Set<Long> daysTimestamps = new HashSet<Long>();
                for (ActivityTakenDay day: result.days) {
                    long timestampDay = day.timestamp;
                    // Sums minutes only for activities without a deletion time. For example, kept
                    // entries of 30 and 15 minutes plus a deleted one of 20 give 45, with two rows
                    // queued.
                    double totalMinutes = 0;

                    if (null != day.activitiesTaken) {
                        for (ActivityTaken activity: day.activitiesTaken) {
                            double minutes = activity.minutes;
                            long activityId = activity.list_id;
                            insertsActivityIds.add(activityId);

                            ContentValues contentValues = new ContentValues();
                            // user_id is stored as a string here, in both the activity rows and
                            // the day rows.
                            contentValues.put("user_id", String.valueOf(getUserAccount().id));
                            contentValues.put("activity_id", activity.id);
                            contentValues.put("minutes", activity.minutes);
                            contentValues.put("level", activity.level);
                            contentValues.put("list_id", activityId);
                            contentValues.put("timestamp_day", timestampDay);
                            contentValues.put("timestamp_added", activity.timestamp_created == null ? System.currentTimeMillis() : activity.timestamp_created);
                            contentValues.put("timestamp_modified", activity.timestamp_modified);
                            contentValues.put("remote_state", 0);
                            if(null != activity.timestamp_start) {
                                contentValues.put("timestamp_start_of_activity", activity.timestamp_start);
                            }
                            if(null != activity.timestamp_end) {
                                contentValues.put("timestamp_end_of_activity", activity.timestamp_end);
                            }
                            if(null != activity.probability) {
                                contentValues.put("confidence_level", activity.probability);
                            }
                            if(null != activity.distance) {
                                contentValues.put("geo_distance_taken", activity.distance);
                            }
                            if(null != activity.steps) {
                                contentValues.put("steps", activity.steps);
                            }
                            if(null != activity.speed_average) {
                                contentValues.put("speed_km_pr_hours_from_geo", activity.speed_average);
                            }
                            if(null != activity.repetitions) {
                                contentValues.put("repetitions", activity.repetitions);
                            }
                            if(null == activity.timestamp_deleted) {
                                inserts.add(contentValues);
                                totalMinutes += minutes;
                            }
                        }
                    }

                    // One summary row is built for every returned day, even when activitiesTaken
                    // is null; such a day gets a total of 0.
                    ContentValues contentValues1 = new ContentValues();
                    contentValues1.put("user_id", String.valueOf(getUserAccount().id));
                    contentValues1.put("timestamp_day", timestampDay);
                    contentValues1.put("total_minutes", totalMinutes);
                    contentValues1.put("daily_label_suffix", null == day.daily_label_suffix ? "" : day.daily_label_suffix);
                    contentValues1.put("daily_label_show", day.daily_label_show ? 1 : 0);
                    contentValues1.put("daily", null == day.daily ? 0.0 : day.daily);
                    contentValues1.put("daily_planned", null == day.daily_planned ? 0.0 : day.daily_planned);
                    contentValues1.put("bonusblocks", null == day.bonusblocks ? 0.0 : day.bonusblocks);
                    contentValues1.put("weightj", null == day.weightj ? 0.0 : day.weightj);

                    daysTimestamps.add(timestampDay);

                    diaryDayValues.add(contentValues1);
                }

                // Every activity row and day row of this user whose timestamp_day is among the
                // returned days is deleted, whatever its remote_state. Those days are then
                // replaced whole by the inserts below, and rows still waiting to be pushed on
                // those days are removed too. Days not returned are left as they are.
                new QueryBuilder(TableActivitiesTaken._CONTENT_URI)
                        .whereUserId(getUserAccount().id)
                        .whereColumnValueInSet("timestamp_day", daysTimestamps.toArray(new Long[0])).ignoreNoIds().delete(getProvider());
                new QueryBuilder(TableActivitiesTakenDays._CONTENT_URI)
                        .whereUserId(getUserAccount().id)
                        .ignoreNoIds().whereColumnValueInSet("timestamp_day", daysTimestamps.toArray(new Long[0])).delete(getProvider());

                // Day summaries are inserted before the activity rows, both after the deletes
                // above.
                getProvider().getContentResolver().bulkInsert(
                        TableActivitiesTakenDays._CONTENT_URI, diaryDayValues.toArray(new ContentValues[0]));

                getProvider().getContentResolver().bulkInsert(
                        TableActivitiesTaken._CONTENT_URI, inserts.toArray(new ContentValues[0]));
                // The device's current time is stored, not a value from the server. Pull sends it
                // as timestamp_updated_last on the next request.
                getHelper().setUserContentLastUpdatedNow(CONTENT_ID);
            }
        }
    };
    // endregion

    public static class TempActIdentifier {
        /**
         * Holds a nullable start and end timestamp pair. Both are set only through the
         * constructor.
         */
        Long startTimestamp;
        Long endTimestamp;

        public TempActIdentifier(Long startTimestamp, Long endTimestamp) {
            this.startTimestamp = startTimestamp;
            this.endTimestamp = endTimestamp;
        }
    }
}
