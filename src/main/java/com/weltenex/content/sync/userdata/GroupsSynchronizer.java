/*
 * Pulls the user's social groups from a webservice through a bulk request and mirrors them into
 * the local groups and group-members tables. pull queues a "userStatusGroups" call only when a
 * pull is requested or the stored content is stale, and push does nothing. The callback parses the
 * JSON into Group objects, deletes groups marked deleted, and bulk-inserts the rest. It then
 * replaces the member rows of every group id in the response and finally records the server's
 * update timestamp.
 */
package com.weltenex.content.sync.userdata;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.weltenex.WelteNexApplication;
import com.weltenex.analytics.Log;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableSocialGroupMembers;
import com.weltenex.database.tables.TableSocialGroups;
import com.weltenex.providers.WelteNexContentProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Handles syncing of the social groups and their members.
 * 
 */
public class GroupsSynchronizer extends AbstractSynchronizer {

	public final static String CONTENT_ID = "social_groups";
	/**
	 * 86400 seconds is 24 hours; content older than this is pulled again even when no pull was
	 * requested.
	 */
	private static final int SECONDS_BEFORE_STALE = 86400;
	
	
	private static class Group {
		public long id; // groupid
		public String title; // groupname
		public int type_id;
		public long creator_id;
		public int rank = -1;
		public String description;
		public long timestamp_added;
		public long timestamp_modified;
		public Long teamid = null;
		@SerializedName("private")
		public boolean isPrivate = false;
		public Long timestamp_deleted = null;
		public List<Long> users; 
		public String image_url;
	}
	
	private static class UserStatusGroupsResult extends ContentHelper.WebserviceResult {
		public long teamgroupid;
		public List<Group> groups;
	}
	
	@Override
	public SynchronizerType getType() {
		return SynchronizerType.Groups;
	}

	public GroupsSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider,
			SyncResult syncResult) {
		super(context, extras, userAccount, provider, syncResult);
	}

	public GroupsSynchronizer(WelteNexApplication application) {
		super(application);
	}
	
	@Override
	public void push(SyncResult syncResult, BulkRequest request) throws RemoteException {

	}

	@Override
	public void pull(SyncResult syncResult, BulkRequest request) throws RemoteException {
		// Either condition is enough, so a forced pull also skips the staleness check.
		if (shouldPull() || getHelper().userContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
			// The stored last-updated timestamp is sent as timestamp_updated_last, and the
			// response is handled by pullBulkCallback.
			request.addRequest(this, "userStatusGroups", new Object[] {"timestamp_updated_last", getHelper().getUserContentLastUpdated(CONTENT_ID)}, pullBulkCallback);
		}
	}
	
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject request, Object userObject, JsonReader r) throws RemoteException {
			UserStatusGroupsResult result = getHelper().getGsonObject(r, UserStatusGroupsResult.class);
			// With no result or no groups, nothing is written and the timestamp is not advanced,
			// so the next pull sends the same timestamp.
			if (result == null || result.groups == null)
				return;

			ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>();
			Set<Long> groupIds = new HashSet<Long>(); 
			ArrayList<ContentValues> values = new ArrayList<ContentValues>();
			ArrayList<ContentValues> userValues = new ArrayList<ContentValues>();
			for (Group g : result.groups) {
				// Ids of deleted groups are collected too, so their member rows are cleared
				// further down.
				groupIds.add(g.id);
				
				if (g.timestamp_deleted != null) {
					// Deleted groups are removed right away through the provider and are not part
					// of the bulk insert.
					new QueryBuilder(TableSocialGroups._CONTENT_URI).whereId(g.id).delete(getProvider());
				} else {
					ContentValues cv = new ContentValues();
					cv.put("__sql_insert_or_replace", true);
					cv.put("_id", g.id);
					cv.put("title", g.title);
					// The single teamgroupid of the response is written into every group row.
					cv.put("team_group_id", result.teamgroupid);
					cv.put("creator_id", g.creator_id);
					// A missing description is stored as an empty string, while a missing
					// image_url or teamid is stored as null.
					cv.put("description", g.description == null ? "" : g.description);
					// When the JSON has no rank, the field initializer leaves it at -1.
					cv.put("rank", g.rank);
					cv.put("type_id", g.type_id);
					cv.put("private", g.isPrivate);
					cv.put("image_url", g.image_url);
					cv.put("timestamp_added", g.timestamp_added);
					cv.put("timestamp_modified", g.timestamp_modified);
					cv.put("team_id", g.teamid);

					values.add(cv);
					
					if (g.users != null) {
						for (Long userId : g.users) {
							ContentValues uv = new ContentValues();
							uv.put("group_id", g.id);
							uv.put("user_id", userId);
							// Each member gets its own row; for example, group 7 with users [3, 5]
							// yields the rows (7, 3) and (7, 5).
							userValues.add(new ContentValues(uv));
						}
					}
				}
			}

			try {
				// A failure here is only logged, so the member rows and the timestamp are still
				// updated.
				getContext().getContentResolver().bulkInsert(TableSocialGroups._CONTENT_URI, values.toArray(new ContentValues[values.size()]));
			} catch (Exception e) {
				Log.e("", "", e);
			}

			if (groupIds.size() > 0) {
				// Old member rows of the returned groups are deleted before the fresh lists are
				// inserted, so removed members disappear. Groups absent from the response keep
				// their members. Inserting first would wipe the new rows.
				new QueryBuilder(TableSocialGroupMembers._CONTENT_URI).ignoreNoIds().whereColumnValueInSet("group_id", groupIds.toArray(new Long[groupIds.size()])).delete(getContext());
			}
			
			try {
				int insertCount = getContext().getContentResolver().bulkInsert(TableSocialGroupMembers._CONTENT_URI, userValues.toArray(new ContentValues[userValues.size()]));
				Log.i("GROUP MEMEBER INSERTS: " + insertCount);
			} catch (Exception e) {
				Log.e("", "", e);
			}

			if (cpos.size() > 0) {
				try {
					getProvider().getContentResolver().applyBatch(WelteNexContentProvider.AUTHORITY, cpos);
				} catch (OperationApplicationException e) {
					WelteNexApplication.LogError(e);
				}
			}
			// The timestamp is saved even if an insert above failed.
			getHelper().setUserContentLastUpdated(CONTENT_ID, result.timestamp_updated_last);
		}
	};
}
