/*
 * Uploads routes that the current user created locally and that are marked dirty, queuing one
 * uploadRoute bulk request per route. push queries the routes table, turns each row into a Route,
 * flattens its points into a coordinate array and queues the request with the Route as its tag.
 * The shared pushBulkCallback gets that tag back and uses its id to delete the local row once the
 * server reports success. pull queues nothing, and push does nothing while RouteSynchronizer
 * reports itself disabled.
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
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.content.sync.appdata.RouteSynchronizer;
import com.weltenex.database.tables.TableRoutes;
import com.weltenex.modules.route.RouteContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRouteSynchronizer extends AbstractSynchronizer {

	public UserRouteSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount,
    		ContentProviderClient provider, SyncResult syncResult) {
        super(context, extras, userAccount, provider, syncResult);
    }
	
	public UserRouteSynchronizer(WelteNexApplication app) {
		super(app);
	}

	/**
	 * Same shape as the route listing result plus a success flag, so the upload reply can be
	 * handed straight to RouteSynchronizer.listRoutesResultReceived.
	 */
	private static class UploadRouteResult extends RouteSynchronizer.ListRoutesResult {
		public boolean success;
	}

    private BulkRequest.BulkResultReceivedCallback pushBulkCallback = new BulkRequest.BulkResultReceivedCallback() {

    	public void onResultReceived(JSONObject originalRequestObject, Object tag, JsonReader jsonReader) throws RemoteException {
    		UploadRouteResult result = (UploadRouteResult) getHelper().getGsonObject(jsonReader, UploadRouteResult.class);
    		// The reply is forwarded before success is checked, so a failed or null result also
    		// reaches listRoutesResultReceived.
    		RouteSynchronizer.listRoutesResultReceived(getHelper().entryPoint, getUserAccount().partnerId, result);
    		// On a null or unsuccessful result the local row is left untouched and still dirty, so
    		// the next push selects it and sends it again.
    		if (result == null || result.success == false)
    			return;
    		
    		RouteContent.Route route = (RouteContent.Route) tag;
    		new QueryBuilder(TableRoutes._CONTENT_URI)
    			.whereId(route.id)
    			.delete(getProvider());
    	}
    	
    };

	public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {

	}
	
	public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		if (!RouteSynchronizer.isEnabled())
			return;

    	// Local to remote tasks
    	Cursor c = new QueryBuilder(TableRoutes._CONTENT_URI)
    	.select(TableRoutes._ALL_FIELDS)
    	.wherePartnerId(getUserAccount().partnerId)
    	.whereColumnEquals("creator_id", this.getUserAccount().id)
    	.whereRemoteStateDirty()
    	.query(getProvider());
    	while (c.moveToNext()) {
    		// Read again for every route, and sent with each upload as the last update time stored
    		// for the routes static content.
    		long timestamp_updated_last = getHelper().getStaticContentLastUpdated("routes");
    		RouteContent.Route route = RouteContent.Route.fromCursor(c);

    		// Points are flattened into alternating latitude and longitude values, so two points
    		// give [lat0, lon0, lat1, lon1]; a value that JSONArray rejects jumps to the next
    		// point.
    		JSONArray coordinates = new JSONArray();
    		for (int i=0; i<route.points.length; i++) {
    			try {
    				coordinates.put(route.points[i].latitude);
    				coordinates.put(route.points[i].longitude);	
    			} catch (JSONException e) {
    				continue;
    			}
    		}
    		
    		// The Route is passed as the tag so that pushBulkCallback can delete exactly this row
    		// by its local id.
    		bulkRequest.addRequest(this,
                "uploadRoute",
                new Object[] {
                	"id", route.remoteId,
                	"title", route.title,
                	"text", route.text,
                	"coordinates", coordinates,
                	"timestamp_updated_last", timestamp_updated_last
                },
                pushBulkCallback,
                route);
    	}
    	c.close();
	}
	
	public SynchronizerType getType() {
		return SynchronizerType.UserRoutes;
	}
	
}
