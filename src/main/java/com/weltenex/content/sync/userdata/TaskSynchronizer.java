/*
 * Syncs the user's current competition task, held as the JSON user object "competition_task". push
 * looks for that object with remote_state 2, turns it into a task item and reports its id and
 * status code. The push callback then requests a forced pull. pull asks for the task when forced
 * or older than a day, and its callback stores the response when its status is -1 or higher.
 */
package com.weltenex.content.sync.userdata;

import android.content.ContentProviderClient;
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
import com.weltenex.content.competition.legacy.TaskContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableUserObjects;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskSynchronizer extends AbstractSynchronizer {
	private static final String CONTENT_ID = "task";
	/**
	 * 60 * 60 * 24 = 86400 seconds.
	 */
	private static final int SECONDS_BEFORE_STALE = 60 * 60 * 24;
	private BulkRequest.BulkResultReceivedCallback pushBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject request, Object requestTag, JsonReader value) throws RemoteException {
			// The response body is ignored; any result leads to a forced pull, so the stored task
			// is refreshed from the server.
			requestForcePullAfterPush();
		}
	};
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject request, Object requestTag, JsonReader value) throws RemoteException {
			try {
				GetTaskResult result = getHelper().getGsonObject(value, GetTaskResult.class);

				if (result != null) {

					// status defaults to -10, so a response without a status is not stored; for
					// example -1 is stored and -10 is not.
					if (result.status >= -1) {
						getHelper().getUserObject("competition_task");
						JSONObject o;
						try {
							// The parsed result is serialized back to JSON and parsed into a
							// JSONObject, replacing the stored task object.
							o = new JSONObject(getHelper().getJsonString(result));
							getHelper().putUserObject("competition_task", o);
						} catch (JSONException e) {
							logError(e);
						}
					}
				}
			} catch (Exception e) {
				// Any exception during parsing or storing is logged here and not passed on to the
				// bulk request.
				Log.e("", "", e);
			}
		}
	};

	public TaskSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount user,
			ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, user, provider, syncResult);
	}

	public TaskSynchronizer(WelteNexApplication app) {
		super(app);
	}

	@Override
	public void push(SyncResult result, BulkRequest bulkRequest) throws RemoteException {

		Cursor query = new QueryBuilder(TableUserObjects._CONTENT_URI) //
				.select("object") //
				.whereUserId(getUserAccount().id) //
				.whereColumnEquals("name", "competition_task") //
				.whereRemoteStateEquals(2) //
				.query(getProvider());
		// Only the first matching row is reported.
		if (query.moveToNext()) {
			String jsonEntry = query.getString(0);
			try {
				JSONObject jsonTask = new JSONObject(jsonEntry);
				TaskContent.TaskItem task = TaskContent.getTaskItemFromJSONObject(jsonTask);
				// TaskContent converts the stored JSON, and the request sends only the task id and
				// the status code.
				bulkRequest.addRequest(this, "reportTask", new Object[] { "id", task.id, //
						"status", task.status.statusCode }, pushBulkCallback);
			} catch (JSONException e) {
				logError(e);
			}
			// The cursor is closed on both branches.
			query.close();
		} else
			query.close();
	}

	@Override
	public void pull(SyncResult result, BulkRequest bulkRequest) throws RemoteException {
		if (shouldPull() || getHelper().userContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
			bulkRequest.addRequest(this, "getTask", pullBulkCallback);
		}
	}

	protected static class GetTaskResult extends ContentHelper.WebserviceResult {
		public long userid;
		public long timestamp_modified;
		/**
		 * -1 stays when the response has no id.
		 */
		public int id = -1;
		public String title;
		public String intro;
		public String question;
		public String input_type;
		public String input_label;
		public List<Choice> choices;
		/**
		 * -10 is below the -1 threshold in the pull callback, so an absent status blocks the
		 * store.
		 */
		public int status = -10;
	}

	protected static class Choice {
		public int id;
		public String text;
	}

	@Override
	public SynchronizerType getType() {
		return SynchronizerType.Task;
	}
}
