/*
 * Pulls hiking or similar routes from the web service when enabled in configuration and the stored
 * copy is over a day old. The request sends the stored last-update time as timestamp_updated_last.
 * The static listRoutesResultReceived turns each returned route into a row and bulk-inserts the
 * rows through the given entry point. It then stores the server-supplied timestamp as the new
 * last-update value. It takes the entry point and partner id explicitly, so it does not depend on
 * a synchronizer instance.
 */
package com.weltenex.content.sync.appdata;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.gson.stream.JsonReader;
import com.weltenex.WelteNexApplication;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableRoutes;
import com.selrolor.tools.StringTools;

import java.util.List;

import org.json.JSONObject;

public class RouteSynchronizer extends AbstractSynchronizer {

	/**
	 * 24 × 60 × 60 = 86400 seconds, one day.
	 */
	private static final long SECONDS_BEFORE_STALE = 24L * 60L * 60L;

	public final static String CONFIG_ENABLE = "sync.routesync.enable";

	/**
	 * Returns false when the configuration holds no value for the key.
	 */
	public static boolean isEnabled() {
		return ApplicationConfiguration.getBoolean(CONFIG_ENABLE, false);
	}

	public static final String CONTENT_ID = "routes";
	public RouteSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, userAccount, provider, syncResult);
	}

	public RouteSynchronizer(WelteNexApplication context) {
		super(context);
	}

	@Override
	public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// Nothing to push
	}

	@Override
	public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// A disabled sync queues nothing, even when the content is stale.
		if (!isEnabled()) {
			return;
		}
		if (getHelper().staticContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
			long lastUpdated = getHelper().getStaticContentLastUpdated(CONTENT_ID);
			bulkRequest.addRequest(this, "listRoutes", new Object[] { "timestamp_updated_last", lastUpdated }, pullBulkCallback);
		}

	}

	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {

		@Override
		public void onResultReceived(JSONObject requestObject, Object customObject, JsonReader reader) throws RemoteException {
			// getGsonObject may yield null, and the static method handles that case.
			listRoutesResultReceived(getHelper().entryPoint, getUserAccount().partnerId, getHelper().getGsonObject(reader, ListRoutesResult.class));
		}
	};

	public static void listRoutesResultReceived(QueryBuilder.ContentEntryPoint entryPoint, int partnerId, ListRoutesResult result) throws RemoteException {

		// An empty or missing list returns before the timestamp step, so the stored last-update
		// time stays unchanged.
		if ((result == null) || (result.routes == null) || (result.routes.size() == 0)) {
			// Nothing here, move along..
			return;
		}

		ContentValues[] data = new ContentValues[result.routes.size()];
		int i = 0;
		for (Route r : result.routes) {
			data[i] = new ContentValues(13);
			data[i].put("__sql_insert_or_replace", true);

			data[i].put("remote_id", r.id);
			data[i].put("partner_id", partnerId);
			data[i].put("title", r.title);
			data[i].put("text", r.text);

			// Coordinates are stored as alternating latitude/longitude values
			data[i].put("points", encodeDoubleArrayAsJsonArray(r.coordinates));
			// Index 0 is the first latitude and index 1 the first longitude, which requires at
			// least two coordinate values.
			data[i].put("start_latitude", r.coordinates[0]);
			data[i].put("start_longitude", r.coordinates[1]);
			data[i].put("length", r.length);
			// Six values, for example, give 3 points.
			data[i].put("point_count", r.coordinates.length / 2);
			data[i].put("creator_id", r.creatorid);

			data[i].put("timestamp_created", r.timestamp_created);

			// Every pulled row is stored with remote_state 0.
			data[i].put("remote_state", 0);
			++i;
		}

		entryPoint.bulkInsert(TableRoutes._CONTENT_URI, data);

		// Without a server timestamp, the next pull sends the previous value again.
		if (result.timestamp_updated_last != null) {
			ContentHelper.setStaticContentLastUpdated(entryPoint, CONTENT_ID, partnerId, result.timestamp_updated_last.longValue());
		}
	}

	private static String encodeDoubleArrayAsJsonArray(double[] in) {
		// Wraps the output of StringTools.Join in square brackets so the points column holds a
		// JSON array string.
		return String.format("[%s]", StringTools.Join(in, ","));
	}

	/**
	 * Public because it is the parameter type of the public static listRoutesResultReceived.
	 */
	public static class ListRoutesResult extends ContentHelper.WebserviceResult {
		public List<Route> routes;
	}

	@Override
	public SynchronizerType getType() {
		return SynchronizerType.Routes;
	}

	private static class Route {
		public long id;
		public String title;
		public String text;
		public double[] coordinates;
		public int length;
		public long creatorid;
		public long timestamp_created;
	}

}
