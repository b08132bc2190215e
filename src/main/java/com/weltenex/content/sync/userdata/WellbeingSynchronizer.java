/*
 * Keeps the user's wellbeing entries in step with the server in both directions. pull queues a
 * listWellbeing request when forced or when the stored copy is more than a day old. Its callback
 * replaces all of the user's local rows with the returned days and stamps the content as updated.
 * push gathers local rows whose list_id is null, groups them by day into one reportWellbeing
 * request, and its callback then either forces or aborts the pull that follows, depending on
 * whether the reply carries an alert.
 */
package com.weltenex.content.sync.userdata;

import android.content.ContentProviderClient;
import android.content.ContentValues;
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
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableWellbeings;
import com.selrolor.tools.DateTools;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WellbeingSynchronizer extends AbstractSynchronizer {

	public WellbeingSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount,
    		ContentProviderClient provider, SyncResult syncResult) {
        super(context, extras, userAccount, provider, syncResult);
    }
	
	public WellbeingSynchronizer(WelteNexApplication app) {
		super(app);
	}

	/**
	 * Key under which the last update time of this user content is stored, checked and read.
	 */
	public static final String CONTENT_ID = "wellbeings";
	/**
	 * 1 * 1440 minutes * 60 = 86400 seconds, so the stored copy counts as stale once it is a day
	 * old.
	 */
	private static final int SECONDS_BEFORE_STALE = 1 * 1440 * 60;

	/*
	 * Pull data class definitions
	 */
	

	private static class Day {
		/**
		 * Day timestamp, copied into the timestamp_day column of each of the day's entries.
		 */
		public long timestamp;
		public List<Wellbeing> wellbeings;
	}
	
	private static class Wellbeing {
		public int value;
		public int value_id;
		public int list_id;
		public long timestamp_added;
	}
	
	private static class ListWellbeingResult extends ContentHelper.WebserviceResult {
		public List<Day> days;
	}

	/*
	 * Push data class definitions
	 */
	
	private static class ReportWellbeingResult extends ContentHelper.WebserviceResult {
	}
	
	private BulkRequest.BulkResultReceivedCallback pushBulkCallback = new BulkRequest.BulkResultReceivedCallback() {

    	public void onResultReceived(JSONObject originalRequestObject, Object tag, JsonReader jsonReader) throws RemoteException {
    		ReportWellbeingResult result = (ReportWellbeingResult) getHelper().getGsonObject(jsonReader, ReportWellbeingResult.class);
    		if (result == null)
    			return;

    		// A reply without an alert forces the pull that follows the push; any alert aborts
    		// that pull.
    		if (result.alert == null) {
    			requestForcePullAfterPush();
    		} else {
    			requestAbortPullAfterPush();
    		}
    	}
    	
    };

	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {

    	public void onResultReceived(JSONObject originalRequestObject, Object tag, JsonReader jsonReader) throws RemoteException {
    		ListWellbeingResult result = (ListWellbeingResult) getHelper().getGsonObject(jsonReader, ListWellbeingResult.class);
    		if (result == null || result.days == null) {
    			return;
    		}

    		// Each returned entry becomes one row tagged with its day's timestamp and remote_state
    		// 0; two days holding three entries each give six rows.
    		List<ContentValues> valueList = new LinkedList<ContentValues>();
    		for (Day day : result.days) {
    			for (Wellbeing wellbeing : day.wellbeings) {
    				ContentValues cv = new ContentValues(5);
    				cv.put("user_id", getUserAccount().id);
    				cv.put("value", wellbeing.value);
    				cv.put("value_id", wellbeing.value_id);
    				cv.put("list_id", wellbeing.list_id);
    				cv.put("timestamp_added", wellbeing.timestamp_added);
    				cv.put("timestamp_day", day.timestamp);
    				cv.put("remote_state", 0);
    				valueList.add(cv);
    			}
    		}
    		
    		// All of the user's rows are deleted before the insert, so afterwards the table holds
    		// exactly what this reply returned for the user.
    		new QueryBuilder(TableWellbeings._CONTENT_URI)
    			.whereUserId(getUserAccount().id)
    			.delete(getProvider());
    		getProvider().getContentResolver().bulkInsert(TableWellbeings._CONTENT_URI, valueList.toArray(new ContentValues[0]));

    		// Stamped only after the insert, so a null result or an exception earlier leaves the
    		// content stale, and the next pull queues the request again.
    		getHelper().setUserContentLastUpdatedNow(CONTENT_ID);
    	}
    	
    };
	
	public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// A pull is queued when one is requested, or when more than SECONDS_BEFORE_STALE have
		// passed since the last stamp.
		if (shouldPull() || getHelper().userContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
			long date_start = DateTools.midnightTodayCopenhagen().minusDays(150).getMillis();
			bulkRequest.addRequest(this,
	            "listWellbeing",
	            new Object[] {
	            	"timestamp_updated_last", getHelper().getUserContentLastUpdated(CONTENT_ID)
	            },
	            pullBulkCallback);
		}
	}

	public void push(SyncResult syntResult, BulkRequest bulkRequest) throws RemoteException {
    	// Only rows with a null list_id are sent. Ordering by timestamp_day puts each day's rows
    	// next to each other, which the grouping loop below relies on.
    	Cursor c = new QueryBuilder(TableWellbeings._CONTENT_URI)
    		.select(TableWellbeings._ALL_FIELDS)
    		.whereUserId(getUserAccount().id)
    		.whereColumnNull("list_id")
    		.orderBy("timestamp_day ASC")
    		.query(getProvider());
    	// With no matching rows the cursor is closed and no reportWellbeing request is queued.
    	if (c.getCount() == 0) {
    		c.close();
    		return;
    	}

    	int index_value_id = c.getColumnIndex("value_id");
    	int index_value = c.getColumnIndex("value");
    	int index_timestamp_day = c.getColumnIndex("timestamp_day");
    	int index_timestamp_added = c.getColumnIndex("timestamp_added");
    	
    	// Grouping state: a new day object is opened whenever a row's timestamp_day differs from
    	// the previous row's. Rows with days 100, 100 and 200 yield two day objects, holding two
    	// entries and one entry.
    	long last_timestamp_day = 0;
    	JSONArray days_array = new JSONArray();
    	JSONArray wellbeings_array = null;
    	
    	// A JSONException ends the loop; it is logged, and the days built so far are still sent.
    	try {
	    	while (c.moveToNext()) {
	    		long timestamp_day = c.getLong(index_timestamp_day);
	    		
	    		if (last_timestamp_day != timestamp_day) {
	    			JSONObject json_day = new JSONObject();
	    			days_array.put(json_day);
	    			
	    			wellbeings_array = new JSONArray();
	    			json_day.put("wellbeings", wellbeings_array);
	    			json_day.put("timestamp", timestamp_day);
	    			last_timestamp_day = timestamp_day;
	    		}
	    		
	    		JSONObject json_wellbeing = new JSONObject();
	    		json_wellbeing.put("value_id", c.getInt(index_value_id));
	    		json_wellbeing.put("value", c.getInt(index_value));
	    		json_wellbeing.put("timestamp_added", c.getLong(index_timestamp_added));
	    		wellbeings_array.put(json_wellbeing);
	    	}
		} catch (JSONException e) {
			logError(e);
		}
    	c.close();
    	
		// A single request carries every collected day, and its reply goes to pushBulkCallback.
		bulkRequest.addRequest(this,
	            "reportWellbeing",
	            new Object[] {
					"days", days_array,
				},
	            pushBulkCallback);
		
	}
	
	public SynchronizerType getType() {
		return SynchronizerType.Wellbeings;
	}

}
