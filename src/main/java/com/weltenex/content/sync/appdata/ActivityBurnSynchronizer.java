package com.weltenex.content.sync.appdata;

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
import com.weltenex.database.tables.TableActivityBurn;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * Synchronizes the activity burn choices, i.e. the activities which use METs as measurement of energy expenditure 
 *
 */
public class ActivityBurnSynchronizer extends AbstractSynchronizer {

	public static final String CONTENT_ID = "activity_burn";

	public static final long SECONDS_BEFORE_STALE = 7 * 24 * 60 * 60;

	/**
	 * Instantiates a new {@link ActivityBurnSynchronizer}.
	 * 
	 * @param context      {@link Context}
	 * @param extras       {@link Bundle} sync extras
	 * @param userAccount  {@link UserAccount}
	 * @param provider     {@link ContentProviderClient}
	 * @param syncResult   {@link SyncResult}
	 */
	public ActivityBurnSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, userAccount, provider, syncResult);
	}

	/**
	 * Instantiates a new {@link ActivityBurnSynchronizer}.
	 * 
	 * @param app          {@link WelteNexApplication}
	 */
	public ActivityBurnSynchronizer(WelteNexApplication app) {
		super(app);
	}

	@Override
	public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// This type is synced one-way from server 
	}

	@Override
	public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// Pulling static content: ask ContentHelper first
		if (getHelper().staticContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
			bulkRequest.addRequest(this, "burnChoices", pullBulkCallback);
		}
	}

	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {

		@Override
		public void onResultReceived(JSONObject requestObject, Object callbackObject, JsonReader reader) throws RemoteException {

			// Process result
			ActivityBurnResult result = getHelper().getGsonObject(reader, ActivityBurnResult.class);

			// Check result
			if (result == null || result.list == null) {
				return;
			}
			
			// Insert into database
			List<ContentValues> articlesValues = new LinkedList<ContentValues>();
			for (BurnChoice data : result.list) {
				ContentValues values = new ContentValues();
				values.put("_id", data.id);
				values.put("label", data.label);
				values.put("met", data.met);
				articlesValues.add(values);
			}
			if(!articlesValues.isEmpty()) {
				new QueryBuilder(TableActivityBurn._CONTENT_URI).ignoreNoIds().delete(getProvider());
				
				getProvider().getContentResolver().bulkInsert(
						TableActivityBurn._CONTENT_URI,
						articlesValues.toArray(new ContentValues[] {}));
			}

			// Mark static table sync successfully done
			getHelper().setStaticContentLastUpdatedNow(CONTENT_ID);
		}
	};

	/** Objects from parsing webservice call */

	private static class ActivityBurnResult extends ContentHelper.WebserviceResult {
		public List<BurnChoice> list;
	}

	private static class BurnChoice {
		public int id;
		public String label;
		public float met;
	}

	@Override
	public SynchronizerType getType() {
		return SynchronizerType.ActivityBurn;
	}
}
