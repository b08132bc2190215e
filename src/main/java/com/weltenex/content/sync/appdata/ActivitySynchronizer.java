/*
 * Pulls the catalogue of trackable activities, grouped into categories, from the server and
 * mirrors it into two local tables scoped to the current account's partner. pull queues a
 * "listActivities2" call carrying the last recorded update time; when the bulk request delivers
 * the response, the callback parses it into nested category and activity objects, writes every
 * row, removes that partner's rows whose ids were absent, then records the update time. push is
 * empty, so local edits never travel to the server.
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
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableActivityArticleCategories;
import com.weltenex.database.tables.TableActivityArticles;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Synchronizes the trackable activities organized by categories
 *
 */
public class ActivitySynchronizer extends AbstractSynchronizer {

	public static final String CONTENT_ID = "activity_articles";

	/**
	 * Equals 604800 seconds, that is one week.
	 */
	private static final int SECONDS_BEFORE_STALE = 7 * 24 * 60 * 60;

	public ActivitySynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, userAccount, provider, syncResult);
	}

	public ActivitySynchronizer(WelteNexApplication app) {
		super(app);
	}

	@Override
	public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// This type is synced one-way from server 
	}

	@Override
	public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// The stored time goes out as the request parameter and is also handed to the callback as
		// its callback object.
		long timestamp_updated_last = getHelper().getStaticContentLastUpdated(CONTENT_ID);

		bulkRequest.addRequest(this, "listActivities2", new Object[] {
				"timestamp_updated_last", timestamp_updated_last
		}, pullBulkCallback, timestamp_updated_last);
	}



	/**
	 * Runs once the bulk request has read this call's response; it receives the JSON reader
	 * positioned on that response.
	 */
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {

		@Override
		public void onResultReceived(JSONObject requestObject, Object callbackObject, JsonReader reader)
				throws RemoteException {

			// Process result
			ListActivities2Result result = getHelper().getGsonObject(
					reader,
					ListActivities2Result.class);

			// Returning here skips every write and leaves the update time unchanged, so the next
			// pull sends the same timestamp again.
			if (result == null || result.categories == null) {
				return;
			}

			// Every id seen in the response is collected so the later delete step keeps exactly
			// these rows.
			Set<Long> categoryIds = new HashSet<Long>();
			Set<Long> activityIds = new HashSet<Long>();

			// Insert into database
			List<ContentValues> categoryValues = new ArrayList<ContentValues>();
			List<ContentValues> activityValues = new ArrayList<ContentValues>();
			for (ActivityCategory data : result.categories) {

				ContentValues values = new ContentValues(5);
				categoryIds.add(data.id);
				// Each row carries the provider's insert-or-replace flag, keyed on _id.
				values.put("__sql_insert_or_replace", true);
				values.put("_id", data.id);
				values.put("partner_id", getUserAccount().partnerId);
				values.put("image_url", data.image_url);
				values.put("name", data.category);
				values.put("activity_category_type", data.type);
				categoryValues.add(values);

				// Activities are stored flat, linked to their enclosing category through
				// category_id.
				for (Activity item : data.items) {
					ContentValues values2 = new ContentValues(9);
					activityIds.add(item.id);
					values2.put("__sql_insert_or_replace", true);
					values2.put("_id", item.id);
					values2.put("partner_id", getUserAccount().partnerId);
					values2.put("category_id", data.id);
					values2.put("name", item.name);
					values2.put("autotracker_namefield", item.autotracker_name);
					values2.put("level", item.level);
					values2.put("tracked_id", item.tracked_id);
					values2.put("image_thumb_url", item.image_url);
					values2.put("tracked_minimum_speed_limit", item.tracked_min_speed_average);
					// hidden is a nullable Boolean, so an absent JSON field is stored as false.
					values2.put("is_item_hidden", item.hidden == null ? false : item.hidden);
					values2.put("type_of_activity", item.type);
					values2.put("text_to_activity", item.text);
					values2.put("VIDEO_URL", item.video_url);
					values2.put("VIDEO_THUMB_URL", item.video_url_thumb);
					values2.put("MINUTES_PER_REP", item.minutes_per_repetition);
					activityValues.add(values2);
				}
			}

			// Categories are written before their activities, and both inserts finish before any
			// deletion runs.
			getProvider().getContentResolver().bulkInsert(TableActivityArticleCategories._CONTENT_URI,
					categoryValues.toArray(new ContentValues[categoryValues.size()]));
			getProvider().getContentResolver().bulkInsert(TableActivityArticles._CONTENT_URI,
					activityValues.toArray(new ContentValues[activityValues.size()]));


			// Delete entries that have not been set
			new QueryBuilder(TableActivityArticles._CONTENT_URI)
					.wherePartnerId(getUserAccount().partnerId)
					.whereColumnValueNotInSet("_id", activityIds)
					.delete(getProvider());

			// Removes this partner's rows that the response no longer lists: with stored ids
			// {1,2,3} and response ids {1,3}, row 2 is deleted. The update time is written only
			// after all of this succeeds, because a RemoteException escapes before that call.
			new QueryBuilder(TableActivityArticleCategories._CONTENT_URI)
					.wherePartnerId(getUserAccount().partnerId)
					.whereColumnValueNotInSet("_id", categoryIds)
					.delete(getProvider());

			// Mark static table sync successfully done
			getHelper().setStaticContentLastUpdatedNow(CONTENT_ID);
		}
	};


	/** Objects from parsing webservice call */

	private static class ListActivities2Result extends ContentHelper.WebserviceResult {
		public List<ActivityCategory> categories;
	}

	/**
	 * Gson fills these fields by JSON name; category becomes the name column and type becomes
	 * activity_category_type.
	 */
	private static class ActivityCategory {
		public long id;
		public int type;
		public String category;
		public String image_url;
		public List<Activity> items;
	}

	private static class Activity {
		public long id;
		public String name;
		public String autotracker_name;
		public int level;
		public long tracked_id;
		/**
		 * Written to the tracked_minimum_speed_limit column.
		 */
		public double tracked_min_speed_average;
		public int type;
		public String text;
		public String video_url;
		public String video_url_thumb;
		/**
		 * A Double rather than double, so a missing value stays null in MINUTES_PER_REP.
		 */
		public Double minutes_per_repetition;
		public String image_url;
		public Boolean hidden;

	}

	/**
	 * Identifies this synchronizer as the Activities type.
	 */
	@Override
	public SynchronizerType getType() {
		return SynchronizerType.Activities;
	}
}
