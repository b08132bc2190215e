/*
 * Pulls ratings for each rating-bearing entity type from the web service once the stored copy is
 * over twelve hours old, and writes each non-zero rating onto the matching local entity row. pull
 * queues one bulk request per code in EntityContent._ENTITY_CODES_RATINGS and passes that code as
 * the custom object. The shared callback casts the code back to choose the target entity URI. On
 * the first non-null result it records the last-update time, then it applies one batch of updates
 * keyed by _ID. Nothing is pushed.
 */
package com.weltenex.content.sync.appdata;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.BaseColumns;

import com.google.gson.stream.JsonReader;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.entities.EntityContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.providers.WelteNexContentProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RatingsSynchronizer extends AbstractSynchronizer {
    
	public static final String CONTENT_ID = "ratings";
	/**
	 * 43200 seconds is 12 hours.
	 */
	public static final long SECONDS_BEFORE_STALE = 43200L;
	
	public RatingsSynchronizer(Context context, Bundle extras,
            UserAccountContent.UserAccount userAccount, ContentProviderClient provider,
            SyncResult syncResult) {
        super(context, extras, userAccount, provider, syncResult);
    }

    @Override
	public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// No push for this synchronizer
	}

	@Override
	public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		
		// When the content is still fresh, no request is queued and the callback never runs.
		if (getHelper().staticContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE))
		{
			for (int entityCode : EntityContent._ENTITY_CODES_RATINGS)
			{
				// The entity code is sent as the request parameter and is also handed back to the
				// callback as the custom object, which ties each response to its table.
				bulkRequest.addRequest(this, "ratings", 
						new Object[] {"entitycode", entityCode },
						pullBulkCallback, entityCode);
			}
		}
	}

	/**
	 * A single callback instance serves every request, so firstResult is true only for the first
	 * non-null result this synchronizer instance receives.
	 */
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		
		private boolean firstResult = true;
		
		@Override
		public void onResultReceived(JSONObject requestObject,
				Object customObject, JsonReader reader)
						throws RemoteException
						{
			RatingsResult result = getHelper().getGsonObject(reader, RatingsResult.class);

			if (result != null)
			{
				if (firstResult)
				{
					// The timestamp is written before any update of this result is applied.
					firstResult = false;
					getHelper().setStaticContentLastUpdatedNow(CONTENT_ID );
				}

				// This unboxes the Integer passed to addRequest in pull.
				final int entityCode = (Integer) customObject;
				Uri entityUri = EntityContent.getEntityUri(entityCode);

				ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

				// Update the rating of every entity with a non-zero rating
				for (Rating rating : result.ratings)
				{
					// A zero rating queues no update, so the entity keeps its stored rating.
					if (rating.rating != 0)
					{
						{
							ContentValues values = new ContentValues(8);
							values.put("rating", rating.rating);

	                        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(entityUri);
	                        {
	                            // For example, id 42 gives the selection "_id=?" with argument
	                            // "42". An id with no local row updates nothing.
	                            builder.withSelection(String.format("%s=?", BaseColumns._ID), new String[] { Long.toString(rating.id) });
	                            builder.withValue("rating", rating.rating);
	                        }

							batch.add(builder.build());
						}
					}
				}

				try {
					// A failed operation is logged, not rethrown. A RemoteException propagates to
					// the caller of onResultReceived.
					getProvider().getContentResolver().applyBatch(WelteNexContentProvider.AUTHORITY, batch);
                } catch (OperationApplicationException e) {
                	logError(e);
                } 
			}

		}
	};
	
	@Override
	public SynchronizerType getType() {
		return SynchronizerType.Ratings;
	}
	
	/**
	 * Gson fills these fields from the JSON keys of the same names.
	 */
	private static class Rating
	{
		public long id;
		public double rating;
	}
	
	private static class RatingsResult extends ContentHelper.WebserviceResult {
		public List<Rating> ratings;
	}

}
