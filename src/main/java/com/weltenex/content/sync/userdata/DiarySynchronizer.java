/*
 * Mirrors the signed-in user's diary entries between the local diary table and a remote web
 * service, and batches its calls through a BulkRequest. Push turns each locally changed row into
 * one "diaryUpdate" request and sends a PushData with it, so the push callback can find the row
 * again and then mark it synced, store its remote id, or remove it. Pull asks for the whole
 * "diaryList" when a pull is requested or the stored copy is more than a day old. Its callback
 * replaces the synced rows with the server's list and stores the server's last-update time for the
 * next staleness check.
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
import com.weltenex.analytics.Log;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableDiary;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DiarySynchronizer extends AbstractSynchronizer {

    private static final String CONTENT_ID = "diary";
    /**
     * 60*60*24 = 86400 seconds, so pull fetches the list again once the stored copy is older than
     * one day, even when no pull was asked for.
     */
    private static final int SECONDS_BEFORE_STALE = 60/*sec*/*60/*min*/*24/*hours*/;

    public DiarySynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount activeAccount, ContentProviderClient contentProviderClient, SyncResult syncResult) {
        super(context, extras, activeAccount, contentProviderClient, syncResult);
    }

    public DiarySynchronizer(WelteNexApplication application) {
        super(application);
    }

    @Override
    public void push(final SyncResult syncResult, BulkRequest bulkServices) throws RemoteException {
        // Only this user's rows with a dirty remote_state are read, oldest creation time first, so
        // requests for earlier entries are queued before requests for later ones.
        Cursor pushCursor = new QueryBuilder(TableDiary._CONTENT_URI)
                .select(TableDiary._ALL_FIELDS)
                .whereUserId(getUserAccount().id)
                .whereRemoteStateDirty()
                .orderBy(String.format("%s %s", "timestamp_created", "ASC"))
                .query(getProvider());
        while (pushCursor.moveToNext()) {
            String creationType  = null;
            PushData pushData = null;
            long timestamp_created = pushCursor.getLong(pushCursor.getColumnIndex("timestamp_created"));
            long localId = pushCursor.getLong(pushCursor.getColumnIndex("_id"));

            Map<String, Object> params = new HashMap<>();
            int colState = pushCursor.getInt(pushCursor.getColumnIndex("remote_state"));
            // remote_state picks the operation. A value of 1 sends the text and creation time, 2
            // sends the text with the server's remote_id, and 4 sends only the remote_id. Any
            // other value leaves creationType null, so that row is read but nothing is queued for
            // it.
            switch (colState) {
                case 1: // added locally
                    creationType = "create";
                    params.put("text", pushCursor.getString(pushCursor.getColumnIndex("text")));
                    params.put("timestamp_created", timestamp_created);
                    pushData = new PushData(localId, PushType.Create, timestamp_created);
                    break;
                case 2: // updated locally
                    creationType = "update";
                    params.put("text", pushCursor.getString(pushCursor.getColumnIndex("text")));
                    params.put("id", pushCursor.getLong(pushCursor.getColumnIndex("remote_id")));
                    pushData = new PushData(localId, PushType.Update, timestamp_created);
                    break;
                case 4: // removed locally
                    creationType = "delete";
                    params.put("id", pushCursor.getLong(pushCursor.getColumnIndex("remote_id")));
                    pushData = new PushData(localId, PushType.Delete, timestamp_created);
                    break;
            }
            if (null != creationType) {
                params.put("operation", creationType);
                // The map is flattened into alternating key and value slots. A create has three
                // keys (text, timestamp_created, operation), so its array has six slots. HashMap
                // order is not fixed, but each key is written just before its own value.
                Object[] array = new Object[params.size()*2];
                int count = 0;
                for (Map.Entry<String, Object> entry: params.entrySet()) {
                    array[count] = entry.getKey();
                    array[count+1] = entry.getValue();
                    count = count + 2;
                }
                Log.i("", "DIARY_SYNC: diaryUpdate: " + params.toString());
                // pushData travels with the request and comes back to pushBulkCallback as its
                // context object.
                bulkServices.addRequest(this, "diaryUpdate", array, pushBulkCallback, pushData);
            }
        }
        pushCursor.close();
    }

    @Override
    public void pushAfterBulk(SyncResult syncResult) throws RemoteException {
        super.pushAfterBulk(syncResult);
        return;
    }

    @Override
    public void pull(SyncResult syncResult, BulkRequest bulkServices) throws RemoteException {
        if (shouldPull() || getHelper().userContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
            bulkServices.addRequest(this, "diaryList", pullBulkCallback);
        }
    }

    @Override
    public SynchronizerType getType() {
        return SynchronizerType.Diary;
    }

    // region SYNC REQUESTS

    private static class DiaryListResult extends ContentHelper.WebserviceResult {
        public List<DiaryEntry> diary;
    }

    private static class DiaryEntry {
        public long id;
        public String text;
        public long timestamp_created;
        public long timestamp_modified;
        public Long timestamp_deleted = null;

        @Override
        public String toString() {
            return String.format("DiaryEntry #%d: %s (%d)", id, text, timestamp_created);
        }
    }
    // endregion

    // region Push
    private static class PushData {
        /**
         * type decides how the row is settled once the reply arrives, and localId selects the
         * local row. timestamp_created is the only link between a newly created row and its server
         * entry, because that row has no remote id yet.
         */
        public final PushType type;
        public final long timestamp_created;
        public final long localId;

        public PushData(long localId, PushType type, long timestamp_created) {
            this.localId = localId;
            this.type = type;
            this.timestamp_created = timestamp_created;
        }
    }

    private static enum PushType {
        Create,
        Update,
        Delete
    }

    private BulkRequest.BulkResultReceivedCallback pushBulkCallback  = new BulkRequest.BulkResultReceivedCallback() {
        @Override
        public void onResultReceived(JSONObject jsonObject, Object o, JsonReader jsonReader) throws RemoteException {
            // The reply is read as a diary list. When the reply or its list is null, nothing is
            // written and the row keeps its dirty state.
            DiaryListResult result = getHelper().getGsonObject(jsonReader, DiaryListResult.class);
            if (null != result && null != result.diary) {
                PushData pushData = (PushData) o;
                logDebug(
                        "pushBulkCallback diary: %s %d, result: %d",
                        pushData.type, pushData.localId, result.diary.size()
                );
                for (DiaryEntry de: result.diary) {
                    logDebug(
                            "pushBulkCallback diary entries: %d %s",
                            de.id, de.text
                    );
                    // A created entry is recognised by an equal creation time. Every returned
                    // entry with that time writes its id to the same local row, so when several
                    // match, the last one wins.
                    if (PushType.Create == pushData.type && de.timestamp_created == pushData.timestamp_created) {
                        ContentValues createdValues = new ContentValues(2);
                        createdValues.put("remote_id", de.id);
                        createdValues.put("remote_state", 0);
                        new QueryBuilder(TableDiary._CONTENT_URI)
                                .whereColumnEquals("_id", pushData.localId)
                                .update(getProvider(), createdValues);
                    }
                }
                // Update and delete are settled whenever the list is present, even when it is
                // empty. The returned entries are not checked for these two types.
                if (PushType.Update == pushData.type) {
                    ContentValues updatedValues = new ContentValues(1);
                    updatedValues.put("remote_state", 0);
                    new QueryBuilder(TableDiary._CONTENT_URI)
                            .whereColumnEquals("_id", pushData.localId)
                            .update(getProvider(), updatedValues);
                } else if (PushType.Delete == pushData.type) {
                    new QueryBuilder(TableDiary._CONTENT_URI)
                            .whereColumnEquals("_id", pushData.localId)
                            .delete(getProvider());
                }
            }
        }
    };
    // endregion

     // region Pull
    private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
        // The reply is the user's full diary list. It is applied in three stages: remove synced
        // rows, update or queue each server entry, then bulk insert the queued entries.
        @Override
        public void onResultReceived(JSONObject jsonObject, Object o, JsonReader jsonReader) throws RemoteException {
            DiaryListResult result = getHelper().getGsonObject(jsonReader, DiaryListResult.class);
            if (null != result && null != result.diary) {
                // All of this user's synced rows (remote_state 0) are dropped first. After that,
                // only rows with pending local changes are left for the server entries to match.
                new QueryBuilder(TableDiary._CONTENT_URI)
                        .whereUserId(getUserAccount().id)
                        .whereColumnEquals("remote_state", 0)
                        .ignoreNoIds().delete(getContext());
                List<ContentValues> inserts = new LinkedList<ContentValues>();
                for (DiaryEntry de: result.diary) {
                    // A server entry with a deletion time removes any local row with that
                    // remote_id, pending or not, and is never inserted.
                    if (null != de.timestamp_deleted) {
                        new QueryBuilder(TableDiary._CONTENT_URI)
                                .whereUserId(getUserAccount().id)
                                .whereColumnEquals("remote_id", de.id).delete(getProvider());
                        continue;
                    }
                    ContentValues contentValues = new ContentValues(6);

                    contentValues.put("user_id", getUserAccount().id);
                    contentValues.put("remote_id", de.id);
                    contentValues.put("timestamp_created", de.timestamp_created);
                    contentValues.put("text", de.text);
                    contentValues.put("timestamp_modified", de.timestamp_modified);
                    contentValues.put("remote_state", 0);

                    // check if the message with the id exists or not.
                    int cnt = new QueryBuilder(TableDiary._CONTENT_URI)
                            .whereUserId(getUserAccount().id)
                            .whereColumnEquals("remote_id", de.id)
                            .update(getProvider(), contentValues);

                    if (0 == cnt) {
                        Log.i("", "DIARY_SYNC: PULL ADD content:" + de.text + " remoteId: " + de.id);
                        inserts.add(contentValues);
                    }
                }

                if (inserts.size() > 0) {
                    getProvider().getContentResolver().bulkInsert(
                            TableDiary._CONTENT_URI, inserts.toArray(new ContentValues[0])
                    );
                }
                // The server's own timestamp_updated_last is stored, not the device clock. It goes
                // under the same content id that pull's staleness check reads.
                getHelper().setUserContentLastUpdated(CONTENT_ID, result.timestamp_updated_last);

            }
        }
    };
    // endregion
}
