/*
 * Keeps a local copy of the user's mailbox supervisors, which are never pushed. pull requests the
 * list only when the stored copy is older than a week. The callback replaces all of the user's
 * supervisor rows with the returned contacts and records the current time.
 */
package com.weltenex.content.sync.userdata;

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
import com.weltenex.database.tables.TableMailboxSupervisors;

import java.util.List;

import org.json.JSONObject;

public class SupervisorSynchronizer extends AbstractSynchronizer {
	public static final String CONTENT_ID = "mailbox_supervisors";
	/**
	 * 60 * 60 * 24 * 7 = 604800 seconds.
	 */
	public static final long SECONDS_BEFORE_STALE = 60 * 60 * 24 * 7;
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject request, Object requestTag, JsonReader value) throws RemoteException {
			ListSupervisorsResult result = getHelper()
					.getGsonObject(value, ListSupervisorsResult.class);
			if (result != null) {
				// The array is sized to the contacts count and every slot is filled by the loop
				// below, so bulkInsert gets no null entries.
				ContentValues[] dataList = new ContentValues[result.contacts.size()];
				int idx = 0;
				for (Supervisor s : result.contacts) {
					ContentValues entry = new ContentValues(3);
					// The service id is used directly as the local primary key.
					entry.put("_id", s.id);
					entry.put("user_id", getUserAccount().id);
					entry.put("name", s.name);
					// The boolean is stored as 1 or 0.
					entry.put("hidden", s.hidden ? 1 : 0);
					dataList[idx++] = entry;
				}

				// Replace all stored supervisors of the user
				new QueryBuilder(TableMailboxSupervisors._CONTENT_URI) //
						.whereUserId(getUserAccount().id) //
						.delete(getProvider());

				// Runs after the delete, so an empty contacts list leaves the user with no
				// supervisor rows.
				getProvider().getContentResolver().bulkInsert(TableMailboxSupervisors._CONTENT_URI, dataList);

				// Saved only after the rows are replaced; a result that is null leaves the old
				// time, so the next pull requests the list again.
				getHelper().setUserContentLastUpdatedNow(CONTENT_ID);
			}
		}
	};

	public SupervisorSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount user,
			ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, user, provider, syncResult);
	}

	@Override
	public void push(SyncResult result, BulkRequest bulkRequest) throws RemoteException {
		// Supervisors are read-only
	}

	@Override
	public void pull(SyncResult result, BulkRequest bulkRequest) throws RemoteException {
		// Unlike the other synchronizers, this does not check shouldPull, so only staleness
		// triggers the request.
		if (getHelper().userContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
			bulkRequest.addRequest(this, "listSupervisors", pullBulkCallback);
		}
	}

	private static class ListSupervisorsResult extends ContentHelper.WebserviceResult {
		public List<Supervisor> contacts;
	}

	private static class Supervisor {
		public int id;
		public String name;
		public boolean hidden;
	}

	@Override
	public SynchronizerType getType() {
		return SynchronizerType.MailboxSupervisors;
	}
}
