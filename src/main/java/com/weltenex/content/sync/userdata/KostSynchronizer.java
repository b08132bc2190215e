/*
 * Synchronizes a user's food-eaten entries and per-day totals between the local content provider
 * and a remote webservice through batched requests. push queues one "foodEatenUpdate" request for
 * each locally changed row, choosing add, update or delete by remote_state. Each request is tagged
 * with the local row _id, so pushBulkCallback can rewrite or remove that row when the reply
 * arrives and then request a forced pull. pull queues one "foodEatenList2" request when
 * shouldPull() is true or the cached content is stale. pullBulkCallback replaces the local entries
 * and day-summary rows of every returned day with the server's data, then records the update time.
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
import com.weltenex.analytics.Log;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableFoodEaten;
import com.weltenex.database.tables.TableFoodEatenDays;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class KostSynchronizer extends AbstractSynchronizer {
	public KostSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider,
            SyncResult syncResult) {
        super(context, extras, userAccount, provider, syncResult);
    }

    public KostSynchronizer(WelteNexApplication application) {
        super(application);
    }

    private static class FoodEatenResult extends ContentHelper.WebserviceResult {
        ArrayList<FoodEaten> foodEaten;
    }

    /**
     * Gson fills this from one entry of a day in the list reply. timestamp_deleted is boxed, so an
     * absent value stays null, and null marks an entry that is still live.
     */
    private static class FoodEaten {
        public long id;
        public double blue;
        public double green;
        public double yellow;
        public double red;
        public double purple;
        public long list_id;
        public long timestamp_added;
        public long timestamp_modified;
        public Long timestamp_deleted;
        public double amount;
        public int day_nr;
    }

    /**
     * Reply to a single foodEatenUpdate request. success starts false, so a reply without the flag
     * is ignored by pushBulkCallback. A non-null timestamp_deleted means the server has deleted
     * the entry.
     */
    private static class FoodEatenUpdateResult extends ContentHelper.WebserviceResult {
        public boolean success = false;
        public double amount;
        public double blue;
        public double green;
        public double yellow;
        public double red;
        public double purple;
        public long timestamp_added;
        public long timestamp_modified;
        public Long timestamp_deleted;
        public long timestamp_created;
        public long list_id;
    }
    
    private static class FoodEatenListResult extends ContentHelper.WebserviceResult {
        public List<FoodEatenDay> days;
    }

    /**
     * One day of the list reply. Its timestamp is the key stored as timestamp_day, and the budget
     * fields are copied unchanged into the day row.
     */
    private static class FoodEatenDay {
        public long timestamp;
        public int daily;
        public int day_nr;
        public double dailyLeft;
        public int minimumBlue;
        public double minimumBlueLeft;
        public int maximumRedPurple;
        public double maximumRedPurpleLeft;
        public double bonusblocks;
        public List<FoodEaten> foodEaten;
    }
    
    private static final int SYNCHRONIZE_DAYS_BACK = 90;
    /**
     * Key under which the helper stores and checks the last successful pull time.
     */
    private static final String CONTENT_ID = "food_eaten";
    /**
     * 86400 is 24 × 60 × 60, so the content counts as stale after one day.
     */
    private static final int SECONDS_BEFORE_STALE = 86400;
    
    @Override
    public SynchronizerType getType() {
        return SynchronizerType.Kost;
    }

    @Override
    public void push(SyncResult syncResult, BulkRequest request) throws RemoteException {

        {
        	// Rows with remote_state 1 are sent as "add". The cursor is read by index below, so
        	// the select order matters: 0 _id, 1 food_id, 2 amount, 3 timestamp_added, 4
        	// timestamp_day. Local timestamp_added is sent as timestamp_created, and timestamp_day
        	// as timestamp_added.
        	Cursor c = new QueryBuilder(TableFoodEaten._CONTENT_URI)
        		.select(
        			"_id",
        			"food_id",
        			"amount",
        			"timestamp_added",
    				"timestamp_day"
    			)
        		.whereUserId(getUserAccount().id)
        		.whereRemoteStateEquals(1)
        		.query(getProvider());
        	
        	// The local _id is passed as the tag, so the callback knows which local row a reply
        	// belongs to.
        	while(c.moveToNext())
        		request.addRequest(
        				this,
        				"foodEatenUpdate",
        				new Object[] {
        						"operation", "add",
        						"food_id", c.getLong(1),
        						"amount", c.getDouble(2),
        						"timestamp_created", c.getLong(3),
        						"timestamp_added", c.getLong(4)
        				},
        				pushBulkCallback,
        				c.getLong(0)
        			);
        	
        	// All values are read into the request arrays inside the loop, so closing the cursor
        	// here loses nothing.
        	c.close();
        }
        
        {
        	// Rows with remote_state 2 are sent as "update". The server identifies the entry by
        	// list_id, not food_id.
        	Cursor c = new QueryBuilder(TableFoodEaten._CONTENT_URI)
    			.select(
    				"_id",
    				"list_id",
    				"amount",
    				"timestamp_added",
    				"timestamp_day"
    			)
    			.whereUserId(getUserAccount().id)
    			.whereRemoteStateEquals(2)
    			.query(getProvider());
    	
	        while(c.moveToNext())
	        	request.addRequest(
	        			this,
	        			"foodEatenUpdate",
	        			new Object[] {
	        					"operation", "update",
	        					"id", c.getLong(1),
	        					"amount", c.getDouble(2),
	        					"timestamp_created", c.getLong(3),
	        					"timestamp_added", c.getLong(4)
	        			},
	        			pushBulkCallback,
	        			c.getLong(0)
	        		);
        	
		    c.close();
        }
        
        {
        	// Rows with remote_state 4 are sent as "delete", and only list_id is needed to name
        	// the server entry.
        	Cursor c = new QueryBuilder(TableFoodEaten._CONTENT_URI)
	        	.select(
	        		"_id",
	        		"list_id"
	        	)
	        	.whereUserId(getUserAccount().id)
	        	.whereRemoteStateEquals(4)
	        	.query(getProvider());
        
	        while(c.moveToNext())
	        	request.addRequest(
	        			this,
	        			"foodEatenUpdate",
	        			new Object[] {
	        					"operation", "delete",
	        					"id", c.getLong(1),
	        			},
	        			pushBulkCallback,
	        			c.getLong(0)
	        		);
        
	        c.close();
        }
    }

    @Override
    public void pull(SyncResult syncResult, BulkRequest request) throws RemoteException {
		// Either condition is enough: an explicit pull request, or content last updated more than
		// SECONDS_BEFORE_STALE ago.
		if (shouldPull() || getHelper().userContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
			// A last-updated value of 0 means no pull has been recorded yet, so the request
			// carries no timestamp_updated_last. Otherwise the stored time is sent so the server
			// can limit its reply.
			request.addRequest(this, "foodEatenList2", getHelper().getUserContentLastUpdated(CONTENT_ID) != 0 ? new Object[] {"timestamp_updated_last", getHelper().getUserContentLastUpdated(CONTENT_ID)} : new Object[]{}, pullBulkCallback);
		}
    }

    private BulkRequest.BulkResultReceivedCallback pushBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
        @Override
        public void onResultReceived(JSONObject requestObject, Object tag, JsonReader r) throws RemoteException {
            // If parsing fails or success is false, nothing changes. The row keeps its
            // remote_state, so the next push sends it again.
            FoodEatenUpdateResult result = getHelper().getGsonObject(r, FoodEatenUpdateResult.class);
            if (result != null && result.success == true) {
            	// The tag is the boxed local _id that push supplied.
            	long logId = (Long)tag;
            	
            	// The server reports the entry as deleted, so the local row goes too. whereUserId
            	// keeps the delete to the current user's rows.
            	if (result.timestamp_deleted != null)
            		new QueryBuilder(TableFoodEaten._CONTENT_URI)
            			.whereId(logId)
            			.whereUserId(getUserAccount().id)
            			.delete(getProvider());
            	else {
            		ContentValues values = new ContentValues();
            		
	                // The server's values replace the local ones, including the five colour values
	                // and list_id, which later update and delete requests use.
	                values.put("list_id", result.list_id);
	                values.put("amount", result.amount);
	                values.put("blue", result.blue);
	                values.put("red", result.red);
	                values.put("yellow", result.yellow);
	                values.put("green", result.green);
	                values.put("purple", result.purple);
	                // day
	                values.put("timestamp_day", result.timestamp_added);
	                values.put("timestamp_added", result.timestamp_created);
	                values.put("timestamp_modified", result.timestamp_modified);
            		
            		// State 0 marks the row as synced. push selects only states 1, 2 and 4, so the
            		// row is not sent again.
            		values.put("remote_state", 0);
            		
            		new QueryBuilder(TableFoodEaten._CONTENT_URI)
            			.whereId(logId)
            			.whereUserId(getUserAccount().id)
            			.update(getProvider(), values);
            	}

                // In this class only the pull callback writes day totals, so a forced pull
                // refreshes them after the change.
                requestForcePullAfterPush();
            }
        }
    };

    private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
        @Override
        public void onResultReceived(JSONObject request, Object tag, JsonReader r) throws RemoteException {
            FoodEatenListResult result = getHelper().getGsonObject(r, FoodEatenListResult.class);
    		
            // With no days in the reply, nothing is deleted or inserted and the last-updated time
            // stays the same.
            if (result != null && result.days != null) {
            	// firstsync
            	if (getHelper().getUserContentLastUpdated(CONTENT_ID) == 0);
            	
            	List<ContentValues> foodEatenList = new LinkedList<ContentValues>();
            	List<ContentValues> foodEatenDays = new ArrayList<ContentValues>();
            	
            	Set<Long> logIds = new HashSet<Long>();
            	// Day timestamps from the reply. They select which local rows are cleared before
            	// the new data is inserted.
            	Set<Long> dayIds = new HashSet<Long>();
            	
            	for (FoodEatenDay d : result.days) {
            		// Totals restart at zero for every day, so a day with no entries gets zero in
            		// every field.
            		double fieldBlue = 0;
            		double fieldRed = 0;
            		double fieldYellow = 0;
            		double fieldGreen = 0;
            		double fieldPurple = 0;

            		long day = d.timestamp;
                    double dailyLeft = d.dailyLeft;
                    int minimumBlue = d.minimumBlue;
                    double minimumBlueLeft = d.minimumBlueLeft;
                    int maximumRedPurple = d.maximumRedPurple;
                    double maximumRedPurpleLeft = d.maximumRedPurpleLeft;
                    double bonusBlocks = d.bonusblocks;
                    int daily = d.daily;
                    
                    Log.i("Day " + d.timestamp + " has " + (d.foodEaten != null ? d.foodEaten.size() : 0) + " entries");
                    
                    logDebug("Day %d has %d entries", day, d.foodEaten != null ? d.foodEaten.size() : 0);
                    
                    if (d.foodEaten != null) {
                        for (FoodEaten e : d.foodEaten) {
                        	double blue = e.blue;
                        	double red = e.red;
                        	double yellow = e.yellow;
                        	double green = e.green;
                        	double purple = e.purple;
                        	long logId = e.list_id;

                        	logIds.add(logId);

                            // We're still collecting the cumulative values for that day
                            if (e.timestamp_deleted == null) {
                            // Deleted entries do not count toward the day totals. For example,
                            // entries with blue 2 and 1.5 where the second is deleted give
                            // fieldBlue 2.
                            fieldBlue += blue;
                            fieldRed += red;
                            fieldYellow += yellow;
                            fieldGreen += green;
                            fieldPurple += purple;
                            }

                            // Map values into ContentValues
                            ContentValues v = new ContentValues();
                            // The server entry's id is stored as food_id and its list_id as
                            // list_id. push later sends list_id as the server id for updates and
                            // deletes.
                            v.put("user_id", getUserAccount().id);
                            v.put("list_id", logId);
                            v.put("food_id", e.id);
                            v.put("amount", e.amount);
                            v.put("timestamp_modified", e.timestamp_modified);
                            v.put("timestamp_added", e.timestamp_added);
                            v.put("timestamp_day", day);
                            v.put("blue", blue);
                            v.put("red", red);
                            v.put("yellow", yellow);
                            v.put("green", green);
                            v.put("purple", purple);
                            // Rows that arrive from the server are already in sync, so push will
                            // not send them back.
                            v.put("remote_state", 0);

                            // Deleted entries are not inserted. Because every entry of the day is
                            // removed below, this drops them locally.
                            if (e.timestamp_deleted == null)
                            	foodEatenList.add(v);
                            
                            Log.i("foodsync: id: " + e.id + " amount: " + e.amount);
                        }
                    }
                    
                    // Now create the FoodEatenDays entry
                    ContentValues v = new ContentValues();
                    // One day row is built for each returned day, whether or not it has entries.
                    v.put("timestamp_day", day);
                    v.put("user_id", getUserAccount().id);
                    
                    v.put("fieldBlue", fieldBlue);
                    v.put("fieldRed", fieldRed);
                    v.put("fieldYellow", fieldYellow);
                    v.put("fieldGreen", fieldGreen);
                    v.put("fieldPurple", fieldPurple);
                    
                    v.put("daily", daily);
                    v.put("dailyLeft", dailyLeft);
                    v.put("minimumBlue", minimumBlue);
                    v.put("minimumBlueLeft", minimumBlueLeft);
                    v.put("maximumRedPurple", maximumRedPurple);
                    v.put("maximumRedPurpleLeft", maximumRedPurpleLeft);
                    v.put("bonusBlocks", bonusBlocks);
                    
                    Log.i("foodsync: bonus: "+ bonusBlocks +" dailyLeft: "+dailyLeft);

                    dayIds.add(day);
                    foodEatenDays.add(v);
            	}
            	
            	// Deletes every local entry of this user on the returned days, whatever its
            	// remote_state, so the inserted server data fully replaces them. This must run
            	// before the inserts, or the new rows would be removed too.
            	new QueryBuilder(TableFoodEaten._CONTENT_URI).ignoreNoIds().whereUserId(getUserAccount().id).whereColumnValueInSet("timestamp_day", dayIds.toArray(new Long[dayIds.size()])).delete(getProvider());
            	// The day-summary rows for the same days are cleared in the same way. The count is
            	// only logged.
            	int rowsDeleted = new QueryBuilder(TableFoodEatenDays._CONTENT_URI).ignoreNoIds().whereUserId(getUserAccount().id).whereColumnValueInSet("timestamp_day", dayIds.toArray(new Long[dayIds.size()])).delete(getProvider());
            	Log.i("foodsync: rowsDeleted: " + rowsDeleted + " days: "+dayIds.size());
            	
            	// Entries are bulk-inserted first, then the day rows, through the provider
            	// client's content resolver.
            	getProvider().getContentResolver().bulkInsert(TableFoodEaten._CONTENT_URI, foodEatenList.toArray(new ContentValues[0]));
            	getProvider().getContentResolver().bulkInsert(TableFoodEatenDays._CONTENT_URI, foodEatenDays.toArray(new ContentValues[0]));
            	
            	// The time is recorded only after the inserts succeed. The next pull sends it as
            	// timestamp_updated_last and uses it for the stale check.
            	getHelper().setUserContentLastUpdatedNow(CONTENT_ID);
            }
        }
    };
}
