/*
 * Manages social challenges for the current user. It counts rows in the local challenge table,
 * creates challenges through a web service call, and changes or removes challenges by updating
 * local rows and then running the challenge synchronizer. Every query and update is scoped to the
 * current user id. Local changes use an asynchronous update whose completion starts the sync, and
 * callers are told only once the sync reports done or an error.
 */
package com.weltenex.content.social;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.sync.AsyncSyncTask;
import com.weltenex.content.sync.userdata.ChallengeSynchronizer;
import com.weltenex.database.tables.TableSocialChallenges;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.WebserviceCallback;
import com.weltenex.webservice.json.JSONTask;
import com.selrolor.tools.DateTools;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class ChallengesContent {
    /**
     * Status codes as stored in the "status" column.
     */
    public enum ChallengeStatus {
        AwaitingResponse(0),
        Accepted(1),
        Rejected(2),
        NotCompleted(3),
        PartiallyCompleted(4),
        Completed(5);

        public final int statusCode;
        ChallengeStatus(int statusCode) {
            this.statusCode = statusCode;
        }

        /**
         * Codes 1 to 5 map to their statuses. 0 and any other value, including negative or
         * out-of-range codes, fall back to AwaitingResponse.
         */
        public static ChallengeStatus fromStatusCode(int statusCode) {
            switch (statusCode) {
                case 1:
                    return Accepted;
                case 2:
                    return Rejected;
                case 3:
                    return NotCompleted;
                case 4:
                    return PartiallyCompleted;
                case 5:
                    return Completed;
            }
            return AwaitingResponse;
        }
    }

    private final WelteNexApplication app;

    public ChallengesContent(WelteNexApplication app) {
        this.app = app;
    }

    public interface GetStatisticsCallback {
        void statisticsRetrieved(int received, int sent, int awaitingCompletion);
    }

    /**
     * Runs three separate count queries synchronously on the calling thread: rows where the user
     * is the receiver, rows where the user is the sender, and received rows still at status 0
     * (AwaitingResponse). The third count is therefore a subset of the first. The callback must
     * not be null.
     */
    public void getStatistics(Context context, final GetStatisticsCallback callback) {
        final long userId = app.getUserId_2();
        final int received = new QueryBuilder(TableSocialChallenges._CONTENT_URI).whereUserId(userId).whereColumnEquals("receiver_id", userId).queryCount(context);
        final int sent = new QueryBuilder(TableSocialChallenges._CONTENT_URI).whereUserId(userId).whereColumnEquals("sender_id", userId).queryCount(context);
        final int awaitingCompletion = new QueryBuilder(TableSocialChallenges._CONTENT_URI).whereUserId(userId).whereColumnEquals("receiver_id", userId).whereColumnEquals("status", ChallengeStatus.AwaitingResponse.statusCode).queryCount(context);
        callback.statisticsRetrieved(received, sent, awaitingCompletion);
    }

    public interface GetMonthStatisticsCallback {
        void statisticsRetrieved(int received, int sent, int completed);
    }

    /**
     * Counts from the first day of the previous month: midnight today is moved back one month and
     * set to day 1, so 15 March gives 1 February at midnight, and so does 31 March. Rows with
     * timestamp_created at or after that instant are counted, so the window also covers the
     * current month up to now. "completed" counts received challenges with status 5.
     */
    public void getMonthStatistics(Context context, final GetMonthStatisticsCallback callback) {
        final long userId = app.getUserId_2();
        final long sysDate = DateTools.midnightTodayCopenhagen().getMillis();
        final DateTime cal = DateTools.millisCopenhagen(sysDate).minusMonths(1).withDayOfMonth(1);
        final long last1stOfMonth = cal.getMillis();
        final int received = new QueryBuilder(TableSocialChallenges._CONTENT_URI).whereUserId(userId).whereColumnEquals("receiver_id", userId).whereColumnGreaterThanEquals("timestamp_created", last1stOfMonth).queryCount(context);
        final int sent = new QueryBuilder(TableSocialChallenges._CONTENT_URI).whereUserId(userId).whereColumnEquals("sender_id", userId).whereColumnGreaterThanEquals("timestamp_created", last1stOfMonth).queryCount(context);
        final int completed = new QueryBuilder(TableSocialChallenges._CONTENT_URI).whereUserId(userId).whereColumnEquals("receiver_id", userId).whereColumnEquals("status", ChallengeStatus.Completed.statusCode).whereColumnGreaterThanEquals("timestamp_created", last1stOfMonth).queryCount(context);
        callback.statisticsRetrieved(received, sent, completed);

    }

    public interface CreateChallengeCallback {
        void challengeOperationCompleted();
        void error(WebserviceCallError error);
    }

    /**
     * Sends a "cChallengeUpdate" request with operation "create", the receiver id and the text.
     * Nothing is parsed on the background thread. In parseResult, a response with an "Alert" entry
     * is reported through error with its message; otherwise a challenge sync runs, and completion
     * is reported after it. Transport errors go straight to error, and every callback use allows a
     * null callback.
     */
    public void createChallenge(Activity activity, final long receiverId, final String text, final CreateChallengeCallback callback) {
        app.webservice.call(activity, new WebserviceCallback() {
            @Override
            public JSONObject getRequestObject(int taskId, Object params) {
                return JSONTask.StandardRequest("cChallengeUpdate", "operation", "create", "receiverid", receiverId, "text", text);
            }

            @Override
            public Object parseResultOnBackgroundThread(JSONObject result, int taskId, Object params) {
                return null;
            }

            @Override
            public void parseResult(JSONObject result, Object processedParams, int taskId, Object params) {
                if (result.has("Alert")) {
                    final JSONObject alert = result.optJSONObject("Alert");
                    final String alertMessage = alert.optString("message");
                    if (callback != null) {
                        callback.error(WebserviceCallError.RemoteError(alertMessage));
                    }
                } else {
                    // Completion is reported only after the challenge sync reports done or an
                    // error, and that errorMessage is dropped.
                    app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
                        @Override
                        public void syncDoneOrErrorMessage(String errorMessage) {
                            if (callback != null) {
                                callback.challengeOperationCompleted();
                            }
                        }
                    }, new ChallengeSynchronizer(app));
                }
            }

            @Override
            public void onError(WebserviceCallError error, int taskId, Object params) {
                if (callback != null) {
                    callback.error(error);
                }
            }
        });
    }

    public interface ChallengeOperationCallback {
        void challengeOperationCompleted();
    }

    /**
     * Sets remote_state to 4 on the row matching remote_id instead of removing the row. The sync
     * starts only after the async update completes and does not look at rowsAffected, so a
     * remoteId that matches no row still triggers a sync and a completion callback.
     */
    public void deleteChallenge(Context context, final int remoteId, final ChallengeOperationCallback callback) {
        final ContentValues values = new ContentValues(1);
        values.put("remote_state", 4);
        new QueryBuilder(TableSocialChallenges._CONTENT_URI)
                .whereUserId(app.getUserId_2())
                .whereColumnEquals("remote_id", remoteId)
                .updateAsync(context, values, new QueryBuilder.AsyncUpdateCallback() {
                    @Override
                    public void updateCompleted(int rowsAffected) {
                        app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
                            @Override
                            public void syncDoneOrErrorMessage(String errorMessage) {
                                if (callback != null) { callback.challengeOperationCompleted(); }
                            }
                        }, new ChallengeSynchronizer(app));
                    }
                });
    }

    /**
     * Writes the new status code (see ChallengeStatus) and remote_state 2 to the matching row,
     * then syncs in the same order as deleteChallenge. newStatus is stored as given, without a
     * check that it is a known code.
     */
    public void updateChallenge(Context context, final int remoteId, final int newStatus, final ChallengeOperationCallback callback) {
        final ContentValues values = new ContentValues(2);
        values.put("status", newStatus);
        values.put("remote_state", 2);
        new QueryBuilder(TableSocialChallenges._CONTENT_URI)
                .whereUserId(app.getUserId_2())
                .whereColumnEquals("remote_id", remoteId)
                .updateAsync(context, values, new QueryBuilder.AsyncUpdateCallback() {
                    @Override
                    public void updateCompleted(int rowsAffected) {
                        app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
                            @Override
                            public void syncDoneOrErrorMessage(String errorMessage) {
                                if (callback != null) { callback.challengeOperationCompleted(); }
                            }
                        }, new ChallengeSynchronizer(app));
                    }
                });
    }
}
