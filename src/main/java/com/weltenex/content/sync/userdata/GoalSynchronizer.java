/*
 * Pulls the user's status goals from the server; push does nothing. Pull sends the last-update
 * time stored under the goals key. It sends the request only when a pull is forced or that record
 * is more than a day old. The callback deletes goals the server marks as deleted, writes the
 * others as synced rows and then stores the server's new last-update time.
 */
package com.weltenex.content.sync.userdata;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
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
import com.weltenex.database.tables.TableStatusGoals;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class GoalSynchronizer extends AbstractSynchronizer {
	/**
	 * Key for the goal freshness record, which also holds the server's last-update time used for
	 * incremental requests.
	 */
	private static final String CONTENT_ID = "goals";
	private static final int SECONDS_BEFORE_STALE = 86400;
	
	public GoalSynchronizer(WelteNexApplication app) {
		super(app);
	}
	public GoalSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, userAccount, provider, syncResult);
	}
	
	@Override
	public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// not implemented
	}
	
	@Override
	public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// determine if stale
		if (shouldPull() || getHelper().userContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
			// Sends the stored last-update time so the server can limit the answer to changed
			// goals; the callback replaces it with the time the server returns.
			bulkRequest.addRequest(this, "goalList", new Object[] {
				"timestamp_updated_last", getHelper().getUserContentLastUpdated(CONTENT_ID)
			}, pullBulkCallback);
		}
	}
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject requestObject, Object tag, JsonReader returnReader) throws RemoteException {
			GoalListResult result = getHelper().getGsonObject(returnReader, GoalListResult.class);
			if (result != null) {
				// An empty or missing list returns early, which also leaves the stored last-update
				// time unchanged, so the next pull sends the same timestamp.
				if (result.goals == null || result.goals.size() == 0)
					return;
				
				Set<Long> ids = new HashSet<Long>();
				List<ContentValues> goalValues = new LinkedList<ContentValues>();
				for (Goal goal : result.goals) {
					// delete if deleted remotely
					if (goal.timestamp_deleted != null) {
						// Deletion is limited to this user's row with that id, and the goal is
						// then skipped so it is not written back.
						new QueryBuilder(TableStatusGoals._CONTENT_URI)
							.whereUserId(getUserAccount().id)
							.whereId(goal.id)
							.delete(getProvider());
						continue;
					}
					
					ids.add(goal.id);
					// Capacity 10 matches the ten values put below.
					ContentValues v = new ContentValues(10);
					v.put("__sql_insert_or_replace", true);
					v.put("_id", goal.id);
					v.put("user_id", getUserAccount().id);
					v.put("text", goal.text);
					v.put("status", goal.status);
					// timestamp_completed is a nullable Long, so an unfinished goal stores null
					// here.
					v.put("timestamp_completed", goal.timestamp_completed);
					v.put("timestamp_created", goal.timestamp_created);
					v.put("timestamp_end", goal.timestamp_end);
					v.put("timestamp_modified", goal.timestamp_modified);
					v.put("remote_state", 0);
					goalValues.add(v);
				}
				getProvider().getContentResolver().bulkInsert(TableStatusGoals._CONTENT_URI, goalValues.toArray(new ContentValues[goalValues.size()]));
				
				// set data fetched age
				if (result.timestamp_updated_last != null)
					getHelper().setUserContentLastUpdated(CONTENT_ID, result.timestamp_updated_last);
			}
		}
	};
	
	@Override
	public SynchronizerType getType() {
		return SynchronizerType.Goals;
	}
	
	/**
	 * Gson fills this from goalList JSON. The two timestamps are boxed so an absent value stays
	 * null, and a non-null timestamp_deleted makes pull delete the goal.
	 */
	private static class Goal {
		public long id;
		public String text;
		public int status;
		public Long timestamp_completed = null;
		public long timestamp_created;
		public long timestamp_end;
		public long timestamp_modified;
		public Long timestamp_deleted = null;
	}
	private static class GoalListResult extends ContentHelper.WebserviceResult {
		public List<Goal> goals;
	}
}
