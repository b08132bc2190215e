package com.weltenex.content.sync.appdata;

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
import com.weltenex.database.tables.TableDidYouKnow;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Synchronizes the did you know list
 *
 */
public class DidYouKnowSynchronizer extends AbstractSynchronizer {

	public static final String CONTENT_ID = "did_you_know";

	public static final long SECONDS_BEFORE_STALE = 7 * 24 * 60 * 60;

	/**
	 * Instantiates a new {@link DidYouKnowSynchronizer}.
	 * 
	 * @param context      {@link Context}
	 * @param extras       {@link Bundle} sync extras
	 * @param userAccount  {@link UserAccount}
	 * @param provider     {@link ContentProviderClient}
	 * @param syncResult   {@link SyncResult}
	 */
	public DidYouKnowSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, userAccount, provider, syncResult);
	}

	@Override
	public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// This type is synced one-way from server 
	}

	@Override
	public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// Pulling static content: ask ContentHelper first
		if (getHelper().staticContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
			bulkRequest.addRequest(this, "didYouKnow", pullBulkCallback);
		}
	}

	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {

		@Override
		public void onResultReceived(JSONObject requestObject, Object callbackObject, JsonReader reader)
				throws RemoteException {

			// Process result
			DidYouKnowResult result = getHelper().getGsonObject(reader, DidYouKnowResult.class);

			// Check result
			if (result == null) {
				return;
			}

			// Cache IDs for cleanup time
			Set<Integer> articleIds = new HashSet<Integer>();

			// Insert into database
			List<ContentValues> articlesValues = new LinkedList<ContentValues>();
			for (DidYouKnow data : result.didYouKnow) {
				ContentValues values2 = new ContentValues(5);
				articleIds.add(data.id);
				values2.put("__sql_insert_or_replace", true);
				values2.put("_id", data.id);
				values2.put("partner_id", getUserAccount().partnerId);
				values2.put("text", data.text);
				values2.put("category_type", data.category_type);
				articlesValues.add(values2);
			}

			getProvider().getContentResolver().bulkInsert(
					TableDidYouKnow._CONTENT_URI,
					articlesValues.toArray(new ContentValues[] {}));


			// Delete entries that have not been set
			new QueryBuilder(TableDidYouKnow._CONTENT_URI)
					.wherePartnerId(getUserAccount().partnerId)
					.whereColumnValueNotInSet("_id", articleIds)
					.delete(getProvider());

			// Mark static table sync successfully done
			getHelper().setStaticContentLastUpdatedNow(CONTENT_ID);
		}
	};

	/** Objects from parsing webservice call */

	private static class DidYouKnowResult extends ContentHelper.WebserviceResult {
		public List<DidYouKnow> didYouKnow;
	}

	private static class DidYouKnow {
		public int id;
		public String text;
		public String category_type;
	}

	@Override
	public SynchronizerType getType() {
		return SynchronizerType.DidYouKnow;
	}
}
