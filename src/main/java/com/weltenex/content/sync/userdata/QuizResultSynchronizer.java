/*
 * Uploads the current user's unsynced quiz results to a web service in a batch and marks each one
 * as synced once the server accepts it. push reads the rows whose remote state equals 1, parses
 * each row's stored answers JSON and queues one "quizResults" request per row on the shared
 * BulkRequest, tagged with the row id and remote state. When that request's response arrives,
 * pushBulkCallback reads a PushResult and, only on success, writes remote_state back with bit 1
 * cleared. Rows that fail to parse or are rejected keep their state, so a later push picks them up
 * again. Pulling does nothing.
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
import com.weltenex.database.tables.TableQuizUserResults;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizResultSynchronizer extends AbstractSynchronizer {

    public QuizResultSynchronizer(final Context context, final Bundle extras,
            final UserAccountContent.UserAccount userAccount, final ContentProviderClient provider, final SyncResult syncResult) {
        super(context, extras, userAccount, provider, syncResult);
    }

    public QuizResultSynchronizer(final WelteNexApplication application) {
        super(application);
    }

    @Override
    public void push(final SyncResult syncResult, final BulkRequest bulkRequest)
            throws RemoteException {

        // Rows are matched on remote_state being exactly 1, so a row with 1 combined with another
        // bit, such as 3, is not selected.
        Cursor c = new QueryBuilder(TableQuizUserResults._CONTENT_URI)
                .select(TableQuizUserResults._ALL_FIELDS)
                .whereUserId(getUserAccount().id)
                .whereRemoteStateEquals(1). // We only want results needing sync up.
                query(getProvider());

        List<Integer> resultsToDelete = new LinkedList<Integer>();
        // Look up column indices once, outside the loop.
        int columnIndexId = c.getColumnIndex("_id");
        int columnIndexAnswers = c.getColumnIndex("answers");
        int columnIndexQuizType = c.getColumnIndex("quiz_type");
        int columnIndexTimestampFinished = c.getColumnIndex("timestamp_finished");
        int columnIndexQuizId = c.getColumnIndex("quiz_id");
        int columnIndexRemoteState = c.getColumnIndex("remote_state");

        while (c.moveToNext()) {
            final int id = c.getInt(columnIndexId);
            final String type = c.getString(columnIndexQuizType);
            final long timestampFinished = c.getLong(columnIndexTimestampFinished);
            final String answersJson = c.getString(columnIndexAnswers);
            final int remoteState = c.getInt(columnIndexRemoteState);
            JSONArray answers;

            // The column holds a JSON object whose "answers" array is what gets sent. Malformed
            // text or a missing key throws, is counted in the sync stats and skips the row without
            // queuing anything.
            try {
                JSONObject json = new JSONObject(answersJson);
                answers = json.getJSONArray("answers");
            } catch (JSONException e) {
                syncResult.stats.numParseExceptions += 1;
                logError(e);
                continue;
            }

            Object[] params;

            // These two types are sent by type name. Every other type is sent by its quiz_id.
            // Params alternate key and value.
            if (("SUNDHEDSSCORE".equals(type)) ||
                    ("BODYAGE".equals(type))) {
                params = new Object[] {
                        "type", type,
                        "timestamp_finished", timestampFinished,
                        "answers", answers };
            } else {
                long quizId = c.getLong(columnIndexQuizId);
                params = new Object[] {
                        "id", quizId,
                        "timestamp_finished", timestampFinished,
                        "answers", answers };
            }

            // The tag records the row's id and remote state as read now. The callback works from
            // these values later instead of querying the row again.
            bulkRequest.addRequest(this, "quizResults", params, pushBulkCallback, new PushBulkData(remoteState, id));
            resultsToDelete.add(id);
        }
        c.close();
    }

    /**
     * Nothing is downloaded for quiz results, so the provider and syncResult are left untouched.
     */
    @Override
    public void pull(final SyncResult syncResult, final BulkRequest bulkRequest)
            throws RemoteException {
    }

    private BulkRequest.BulkResultReceivedCallback pushBulkCallback = new BulkRequest.BulkResultReceivedCallback() {

        @Override
        public void onResultReceived(final JSONObject requestObject, final Object tag, final JsonReader reader)
                throws RemoteException {
            // A null result, or one whose success flag is false, returns early and leaves the row
            // flagged for the next push.
            PushResult result = getHelper().getGsonObject(reader, PushResult.class);
            if (result == null || !result.success) {
                return;
            }
            PushBulkData data = (PushBulkData)tag;
            // The new state is derived from the value captured at push time. For example, 1 & ~1
            // gives 0, and 3 would become 2.
            ContentValues cv = new ContentValues(1);
            // Clear the sync-required flag now that the result is uploaded.
            cv.put("remote_state", data.remoteState & ~1);
            // Only the single row with the tagged id is updated.
            new QueryBuilder(TableQuizUserResults._CONTENT_URI).whereId(data.id).update(getProvider(), cv);
        };
    };

    /**
     * Carries the row identity and its state at push time from the request to its response
     * callback.
     */
    private static class PushBulkData {
        public final int remoteState;
        public final int id;

        public PushBulkData(int remoteState, int id) {
            this.remoteState = remoteState;
            this.id = id;
        }
    }

    private static class PushResult extends ContentHelper.WebserviceResult {
        /**
         * Defaults to false, so a response that lacks the field counts as a failure.
         */
        public boolean success = false;
    }

    @Override
    public SynchronizerType getType() {
        // Identifies this synchronizer as the quiz results type.
        return SynchronizerType.QuizResults;
    }

}
