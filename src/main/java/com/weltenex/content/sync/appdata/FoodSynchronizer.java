/*
 * Replaces the cached food catalogue for the current user's partner with the server's list,
 * pulling only after eight days. pull queues a "listFood" request on the shared BulkRequest. The
 * callback flattens categories and their items into rows tagged with the account's partner id,
 * deletes every existing article and category row for that partner, then bulk inserts the new
 * rows. This is a full replace per partner rather than a merge, so an item left out of the
 * response is gone locally. The last-updated mark is written only after the inserts.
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
import com.weltenex.database.tables.TableFoodArticles;
import com.weltenex.database.tables.TableFoodCategories;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class FoodSynchronizer extends AbstractSynchronizer {
	
	public static final String CONTENT_ID = "food_articles";
	/**
	 * Eight days in seconds: 60 * 60 * 24 * 8 = 691,200.
	 */
	public static final long SECONDS_BEFORE_STALE = 60 * 60 * 24 * 8;
	
	/**
	 * gram and hidden are boxed, so an absent value arrives as null instead of 0 or false.
	 */
	@SuppressWarnings("unused")
	private static class FoodItem {
		public int id;
		public String name;
		public String ingredients;
		public double blue;
		public double red;
		public double yellow;
		public double green;
		public double purple;
		public Integer gram;
		public double rating;
		public long timestamp_modified;
		public Boolean hidden;
	}
	
	@SuppressWarnings("unused")
	private static class Category {
		public int id;
		public String category;
		public String image_url;
		public List<FoodItem> items;
	}
	
	@SuppressWarnings("unused")
	private static class FoodResult extends ContentHelper.WebserviceResult {
		public List<Category> categories;
	}
	
	public FoodSynchronizer(WelteNexApplication main) {
		super(main);
	}
	
	public FoodSynchronizer(Context context, Bundle system,
			UserAccountContent.UserAccount userAccount, ContentProviderClient provider,
			SyncResult sync) {
		super(context, system, userAccount, provider, sync);
	}
	
	@Override
	public void push(SyncResult sync, BulkRequest sender) throws RemoteException {
		// No push.
	}

	@Override
	public void pull(SyncResult sync, BulkRequest sender) throws RemoteException {
		// Skip the request while the cached content is still fresh:
		if(!getHelper().staticContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
			return;
		}
		
		// No arguments are sent; the response is processed in pullBulkCallback.
		sender.addRequest(this, "listFood", pullBulkCallback);
	}
	
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject originalRequest, Object syncData,
				JsonReader json) throws RemoteException {
			FoodResult result = getHelper().getGsonObject(json,
					FoodResult.class);
			if (result == null) return;
			
			// One category row is built per category, so that count is known up front; the article
			// count is only known while iterating.
			List<ContentValues> cvCategories = new ArrayList<ContentValues>(result.categories.size());
			List<ContentValues> cvArticles = new LinkedList<ContentValues>();

			for (Category category : result.categories) {
				ContentValues cvCategory = new ContentValues();
				cvCategory.put("_id", category.id);
				// Every row carries the account's partner id, which the partner-scoped deletes
				// below match on.
				cvCategory.put("partner_id", getUserAccount().partnerId);
				cvCategory.put("name", category.category);
				// A null image URL is stored as an empty string.
				cvCategory.put("image_url", category.image_url != null ? category.image_url : "");
				cvCategories.add(cvCategory);
				
				for(FoodItem item : category.items) {
					ContentValues cvArticle = new ContentValues();
					cvArticle.put("_id",
							item.id);
					cvArticle.put("partner_id",
							getUserAccount().partnerId);
					cvArticle.put("categoryId",
							category.id);
					cvArticle.put("name",
							item.name);
					cvArticle.put("ingredients",
							item.ingredients);
					cvArticle.put(
							"timestamp_modified",
							item.timestamp_modified);
					cvArticle.put("field_blue",
							item.blue);
					cvArticle.put("field_red",
							item.red);
					cvArticle.put(
							"field_yellow",
							item.yellow);
					cvArticle.put(
							"field_green",
							item.green);
					cvArticle.put(
							"field_purple",
							item.purple);
					// When gram is null, grams is stored as null.
					cvArticle.put("grams",
							item.gram);
					cvArticle.put("rating",
							item.rating);
					// A missing hidden flag defaults to false: null gives false, true stays true.
					cvArticle.put("is_item_hidden",
							item.hidden == null ? false
									: item.hidden);
					cvArticles.add(cvArticle);
				}
			}
			
			// The deletes must precede the inserts: the new rows carry the same partner id, so
			// deleting afterwards would remove them too. Articles are removed before the
			// categories they refer to.
			new QueryBuilder(TableFoodArticles._CONTENT_URI)
				.wherePartnerId(getUserAccount().partnerId)
				.delete(getProvider());
			new QueryBuilder(TableFoodCategories._CONTENT_URI)
				.wherePartnerId(getUserAccount().partnerId)
				.delete(getProvider());
			
			// Categories are inserted before the articles that point at them.
			getProvider().getContentResolver().bulkInsert(
					TableFoodCategories._CONTENT_URI,
					cvCategories.toArray(new ContentValues[0]));
			getProvider().getContentResolver().bulkInsert(
					TableFoodArticles._CONTENT_URI,
					cvArticles.toArray(new ContentValues[0]));
			
			// Not reached if any delete or insert throws, so a failed run is retried on the next
			// pull.
			getHelper().setStaticContentLastUpdatedNow(CONTENT_ID);
		}
	};

	@Override
	public SynchronizerType getType() {
		return SynchronizerType.Food;
	}
}
