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
import com.weltenex.database.tables.TableMeasurements;
import com.selrolor.tools.DateTools;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeasurementsSynchronizer extends AbstractSynchronizer {

    private static class ListMeasurementsResult extends ContentHelper.WebserviceResult {
        public List<MeasurementDay> days;
    }

    private static class MeasurementDay {
        public long timestamp;
        public List<Measurement> measurements;
    }

    private static class Measurement {
        public Long list_id;
        public int value_id;
        public double value;
        public long timestamp_added;
        public Long timestamp_deleted = null;
    }

    public static final String CONTENT_ID = "measurements";
    /**
     * Number of seconds after which the data of this content type can be considered stale and will be refetched all at once.
     */
    private static final int SECONDS_BEFORE_STALE = 60 * 60 * 24 * 7; // 1 week

    private Set<Long> pushedIds;

    // Will be called after push, so that we can clear the push status of the local table.
    private BulkRequest.BulkResultReceivedCallback pushBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
        @Override
        public void onResultReceived(JSONObject requestObject, Object tag, JsonReader reader) throws RemoteException {

            getHelper().getGsonObject(reader, ListMeasurementsResult.class);

            ContentValues values = new ContentValues(1);
            values.put("remote_state", 0);

            new QueryBuilder(TableMeasurements._CONTENT_URI)
                    .whereUserId(getUserAccount().id)
                    .whereColumnValueInSet("_id", pushedIds.toArray(new Long[pushedIds.size()]))
                    .update(getProvider(), values);

        }
    };

    //Will be called after pull, so we can get the measurements we just downloaded.
    private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
        @Override
        public void onResultReceived(JSONObject requestObject, Object tag, JsonReader reader) throws RemoteException {

            ListMeasurementsResult result = getHelper().getGsonObject(reader, ListMeasurementsResult.class);

            if (result == null || result.days == null) return;

            //start by deleting the synced measurements that have no remote id
            new QueryBuilder(TableMeasurements._CONTENT_URI)
                    .whereUserId(getUserAccount().id)
                    .whereRemoteStateEquals(0)
                    .whereColumnNull("remote_id")
                    .delete(getProvider());

            /*
             * Start looping through the days
             * For each day of measurements, find all entries for that day by each type and 
             *     enter them into an update query matching the timestamp_day, and type. 
             * If no rows are affected, add them to a collection of entries to be inserted
             *     into the database later
             */
            List<ContentValues> valueList = new LinkedList<ContentValues>();
            ContentValues values;

            Set<Integer> typesDay = new HashSet<Integer>();
            for (MeasurementDay day : result.days) {
                long dayTimestamp = day.timestamp;

                typesDay.clear();
                for (Measurement measurement : day.measurements) {
                    if (measurement.list_id == null && typesDay.contains(measurement.value_id)) {
                        //  Sanitize: Don't allow several local measurements of the same type on the same day
                        continue;
                    }

                    if (measurement.list_id != null) {
                        typesDay.add(measurement.value_id);
                    }

                    int type = measurement.value_id;

                    //always set the user_id, remote_id and the ts_add
                    values = new ContentValues(5);
                    values.put("user_id", getUserAccount().id);
                    values.put("remote_id", measurement.list_id);
                    values.put("value", measurement.value);
                    values.put("timestamp_added", measurement.timestamp_added);
                    values.put("timestamp_deleted", measurement.timestamp_deleted);
                    values.put("remote_state", 0);

                    int rows = new QueryBuilder(TableMeasurements._CONTENT_URI)
                            .whereUserId(Long.valueOf(getUserAccount().id))
                            .whereColumnEquals("measurement_type", Integer.valueOf(type))
                            .whereColumnEquals("timestamp_day", Long.valueOf(dayTimestamp))
                            .update(getProvider(), values);

                    if (rows == 0) {
                        //add the fields needed to insert
                        values.put("measurement_type", type);
                        values.put("timestamp_day", dayTimestamp);

                        valueList.add(values);
                    }
                }
            }

            //insert all new entries into the database
            getProvider().getContentResolver().bulkInsert(TableMeasurements._CONTENT_URI, valueList.toArray(new ContentValues[0]));

            getHelper().setUserContentLastUpdatedNow(CONTENT_ID);
        }
    };

    public MeasurementsSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
        super(context, extras, userAccount, provider, syncResult);
    }

    public MeasurementsSynchronizer(WelteNexApplication application) {
        super(application);
    }

    @Override
    public void push(SyncResult result, BulkRequest bulkRequest) throws RemoteException {

        //Get measurements
        Cursor cur = new QueryBuilder(TableMeasurements._CONTENT_URI)
                .select("_id", "measurement_type", "value", "timestamp_added")
                .whereUserId(getUserAccount().id)
                .whereRemoteStateEquals(1)
                .query(getProvider());

        //if we got no measurements then exit
        if (cur.getCount() == 0) {
            cur.close();
            return;
        }

        JSONArray payloadDays = new JSONArray();

        JSONObject day = new JSONObject();
        JSONArray payloadMeasurements = new JSONArray();

        pushedIds = new HashSet<Long>();

        try {
            while (cur.moveToNext()) {
                pushedIds.add(cur.getLong(0));

                JSONObject measurement = new JSONObject();
                measurement.put("value_id", cur.getInt(1));
                measurement.put("value", cur.getDouble(2));
                measurement.put("timestamp_added", cur.getLong(3));
                payloadMeasurements.put(measurement);
            }
        } catch (JSONException e) {
            logError(e);
        }
        cur.close();

        try {
            day.put("measurements", payloadMeasurements);
            payloadDays.put(day);
        } catch (JSONException e) {
            logError(e);
        }

        bulkRequest.addRequest(this, "reportMeasurements", new Object[]{"days", payloadDays}, pushBulkCallback);

    }

    @Override
    public void pull(SyncResult result, BulkRequest bulkRequest) throws RemoteException {

        if (shouldPull() || getHelper().userContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
            long startTimestampDay = DateTools.midnightTodayCopenhagen().minusDays(150).getMillis();
            bulkRequest.addRequest(this, "listMeasurements", new Object[]{"start", startTimestampDay}, pullBulkCallback);

        }

    }

    @Override
    public SynchronizerType getType() {
        return SynchronizerType.Measurements;
    }
}
