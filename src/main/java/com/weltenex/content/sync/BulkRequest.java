package com.weltenex.content.sync;

import android.content.Context;
import android.content.SyncResult;
import android.os.RemoteException;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.weltenex.WelteNexApplication;
import com.weltenex.analytics.Log;
import com.weltenex.content.UserAccountContent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects many web calls into one "actions" array and routes each keyed part of the streamed
 * reply to the callback that queued it.
 */
public class BulkRequest {
	
	public interface BulkResultReceivedCallback {
		public void onResultReceived(final JSONObject requestObject, final Object tag, final JsonReader resultReader)
				throws RemoteException, Throwable;
	}

	private static class BulkRequestData {
			public final AbstractSynchronizer synchronizer;
			public final String identifier;
			public final JSONObject requestObject;
			public final Object tag;
			public final BulkResultReceivedCallback callback;
			public BulkRequestData(AbstractSynchronizer synchronizer, String identifier, JSONObject requestObject, Object tag, BulkResultReceivedCallback callback) {
				this.synchronizer = synchronizer;
				this.identifier = identifier;
				this.requestObject = requestObject;
				this.tag = tag;
				this.callback = callback;
			}
		}

	private List<BulkRequestData> requests = new ArrayList<BulkRequestData>();
	private Set<String> identifiers = new HashSet<String>();
	private Random rand = new Random();

	private final Context context;
	private final SyncResult syncResult;
	private final UserAccountContent.UserAccount userAccount;
	private final int syncType;
	
	private final boolean push;
	
	public BulkRequest(Context context, SyncResult syncResult,
			UserAccountContent.UserAccount userAccount, boolean push, int syncType) {
		this.context = context;
		this.syncResult = syncResult;
		this.userAccount = userAccount;
		this.push = push;
		this.syncType = syncType;
	}
	
	public int getRequestCount() {
		return requests.size();
	}

	/**
	 * Hex of a random non-negative int, redrawn until it is not yet in identifiers, so each
	 * request in this batch gets a distinct response key.
	 */
	private String getUnusedIdentifier() {
		String str;
		while (true) {
			str = Integer.toHexString(rand.nextInt(Integer.MAX_VALUE));
			if (!identifiers.contains(str))
				return str;
		}
	}

	public void addRequest(AbstractSynchronizer synchronizer, String action, BulkResultReceivedCallback callback) {
		addRequest(synchronizer, action, null, callback, null);
	}

	public void addRequest(AbstractSynchronizer synchronizer, String action, Object[] parameters, BulkResultReceivedCallback callback) {
		addRequest(synchronizer, action, parameters, callback, null);
	}
	
	public void addRequest(AbstractSynchronizer synchronizer, String action, Object[] parameters, BulkResultReceivedCallback callback, Object tag) {
		if (callback == null)
			throw new IllegalArgumentException("Callback cannot be null. We always care about if we got a result or not");
		final JSONObject fullRequest = new JSONObject();
		try {
			fullRequest.put("action", action);
			if (parameters != null) {
				// Parameters alternate key and value; an odd trailing key is dropped, e.g. {"a",
				// 1, "b"} adds only a=1.
				for (int i = 0; i < parameters.length - 1; i+= 2) {
					fullRequest.put(parameters[i].toString(), parameters[i + 1]);
				}
			}
			String identifier = getUnusedIdentifier();
			identifiers.add(identifier);
			requests.add(new BulkRequestData(synchronizer, identifier, fullRequest, tag, callback));
			Log.i("","JSON REQUEST: " + fullRequest.toString());
		} catch (JSONException e) {
			WelteNexApplication.LogError(e);
			Log.e("", "", e);
		}
	}
	
	protected JSONArray createActionsArray() {
		JSONArray actions = new JSONArray();

		for (BulkRequestData reqnData : requests) {

			JSONObject json = reqnData.requestObject;
			try {
				// Writes into the stored object itself, so callbacks later receive the request
				// including its response_key.
				json.put("response_key", reqnData.identifier);
			} catch (JSONException e) {
				WelteNexApplication.LogError(e);
			}
			actions.put(json);
		}
		return actions;
	}
	

	public void onResultReceived(final JsonReader resultReader) {
		final ArrayList<AbstractSynchronizer> synchronizers = new ArrayList<AbstractSynchronizer>();
		final ArrayList<Object> webserviceResults = new ArrayList<Object>();
		try {
			
			int requestsProcessed = 0;
			// Progress runs from 21 to 97 with integer division: with 4 requests, after the second
			// it is 21 + 2*76/4 = 59, after the last 97.
			int percentsToRunThrough = 76;
			
			resultReader.beginObject();
			
			while (resultReader.hasNext()) {

				if (resultReader.peek() != JsonToken.NAME) {
					WelteNexApplication.LogError("Unexpected json token %s. Skipping...", resultReader.peek());
					resultReader.skipValue();
			         continue;
				}
				String nextName = resultReader.nextName();
				// deviceId is not a response key and is skipped.
				if ("deviceId".equals(nextName)) {
					resultReader.skipValue();
					continue;
				}
				WelteNexApplication.LogDebug("Next name: %s", nextName);
				for (BulkRequestData resultData : requests) {
					if (resultData.identifier.equals(nextName)) {

						final long start = System.currentTimeMillis();
						
						if (resultData.callback != null) {
							
							// The reader is positioned at this entry's value; the callback has to
							// consume it whole so the next name can be read.
							resultData.callback.onResultReceived(resultData.requestObject, resultData.tag, resultReader);

							// Listeners are kept one per synchronizer class, so a class with
							// several requests is notified once.
							boolean notMatch = true;
							for (int i = 0; i < synchronizers.size(); i++) {
								if (synchronizers.get(i).getClass() == resultData.synchronizer.getClass()) {
									notMatch = false;
									break;
								}
							}
							if (notMatch) {
								synchronizers.add(resultData.synchronizer);
								webserviceResults.add(null);
							}
						}
						
						final long end = System.currentTimeMillis();
						WelteNexApplication.LogDebug("BulkRequest result for action %s took %.3fs",
								resultData.requestObject.optString("action"),
								(end - start) / 1000f);
						requestsProcessed++;

						/*
						 * Broadcasts the sync progress for the completed request.
						 */
						SyncAdapter.SyncBroadcast.send(this.context,
								21 + (requestsProcessed * percentsToRunThrough) / requests.size(),
								syncType,
								this.push ? 2 : 3,
								userAccount.id,
								resultData.synchronizer.getType().toString()
						);
					}
				}
			}

			resultReader.endObject();
			
		} catch (RemoteException e) {
			WelteNexApplication.LogError(e);
			syncResult.databaseError = true;
			return;
		} catch (IOException e) {
			WelteNexApplication.LogError(e);
			syncResult.stats.numIoExceptions++;
			return;
		} catch (Throwable t) {
			WelteNexApplication.LogError(t);
			syncResult.stats.numParseExceptions++;
			return;
		}

		/*
		 * Now that the Json stream has been parsed and handled, notify each
		 * synchronizer's listener.
		 */
		for (int i = 0; i < synchronizers.size(); i++) {
			AbstractSynchronizer synchronizer = synchronizers.get(i);
			if (synchronizer.webCallRecievedAndHandledListener != null) {
				synchronizer.webCallRecievedAndHandledListener.webCallRecievedAndHandled();
			}
		}
	}

}
