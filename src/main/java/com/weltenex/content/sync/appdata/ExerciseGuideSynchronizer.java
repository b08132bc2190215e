/*
 * Keeps the local exercise guide tables in step with the server, pulling only, and only once the
 * stored copy is older than the staleness window. pull queues an "exerciseGuides" request on the
 * shared BulkRequest. The callback later flattens each category and its nested guides into
 * category and article rows, upserts both tables, then deletes rows whose id was absent from the
 * response. The last-updated mark is written after all of that, so a callback that throws first
 * leaves the content stale and the next pull asks again.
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
import com.weltenex.database.tables.TableExerciseGuideArticles;
import com.weltenex.database.tables.TableExerciseGuideCategories;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExerciseGuideSynchronizer extends AbstractSynchronizer {
	
	public static final String CONTENT_ID = "exercise_guide_articles";
	/**
	 * Thirteen days in seconds: 60 * 60 * 24 * 13 = 1,123,200.
	 */
	public static final long SECONDS_BEFORE_STALE = 60 * 60 * 24 * 13;
	
	/**
	 * One guide as read from the response; its fields are assigned only by deserialization, not by
	 * code here.
	 */
	@SuppressWarnings("unused")
	private static class ExerciseGuide {
		public int id;
		public String title;
		public String video;
		public String video_thumb_url;
		public String link;
		public String text;
		/**
		 * Stored as a single JSON array string, or null when the list is missing or empty.
		 */
		public List<String> images;
		public long timestamp_modified;
	}
	
	@SuppressWarnings("unused")
	private static class Category {
		public int id;
		public String category;
		public String image_url;
		public int order_by;
		/**
		 * Each guide becomes an article row whose categoryId is this category's id.
		 */
		public List<ExerciseGuide> exerciseGuides;
	}
	
	@SuppressWarnings("unused")
	private static class ExerciseGuideResult extends ContentHelper.WebserviceResult {
		public List<Category> categories;
	}
	
	public ExerciseGuideSynchronizer(WelteNexApplication main) {
		super(main);
	}
	
	public ExerciseGuideSynchronizer(Context context, Bundle system,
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
		
		// The response is not handled here but passed to pullBulkCallback once the bulk request
		// returns.
		sender.addRequest(this, "exerciseGuides", new Object[] {"include_content", true},
				pullBulkCallback);
	}
	
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject originalRequest, Object syncData,
				JsonReader json) throws RemoteException {
			ExerciseGuideResult result = getHelper().getGsonObject(json,
					ExerciseGuideResult.class);
			if (result == null) return;

			// Ids seen in this response; after the upserts, rows whose _id is not in these sets
			// are deleted, so an id dropped on the server is dropped locally too.
			Set<Integer> articleIds = new HashSet<Integer>();
			Set<Integer> categoriesIds = new HashSet<Integer>();
			List<ContentValues> cvCategories = new LinkedList<ContentValues>();
			List<ContentValues> cvArticles = new LinkedList<ContentValues>();
			
			for(Category category : result.categories) {
				categoriesIds.add(category.id);
				ContentValues cvCategory = new ContentValues(5);

				// The capacity of 5 above counts this flag plus the four column values.
				cvCategory.put("__sql_insert_or_replace", true);
				cvCategory.put("_id",
						category.id);
				cvCategory.put("name",
						category.category);
				cvCategory.put("image_url",
						category.image_url);
				cvCategory.put("order_by",
						category.order_by);
				cvCategories.add(cvCategory);
				
				for(ExerciseGuide exerciseGuide : category.exerciseGuides) {
					articleIds.add(exerciseGuide.id);
					ContentValues cvArticle = new ContentValues(
							1 + 9); // + 1 for the __sql_insert_or_replace
					
					// Example: images ["a.png", "b.png"] become the string ["a.png","b.png"]; an
					// empty list yields a zero-length array, so images stays null, the same as for
					// a missing list.
					String images = null;
					if(exerciseGuide.images != null) {
						JSONArray imageJson = new JSONArray();
						for(String image : exerciseGuide.images) {
							imageJson.put(image);
						}
						if(imageJson.length() > 0) {
							images = imageJson.toString();
						}
					}
					
					cvArticle.put("__sql_insert_or_replace", true);
					cvArticle.put("_id", exerciseGuide.id);
					cvArticle.put("categoryId", category.id);
					cvArticle.put("title", exerciseGuide.title);
					cvArticle.put("video_url", exerciseGuide.video);
					cvArticle.put("video_thumb_url", exerciseGuide.video_thumb_url);
					cvArticle.put("link", exerciseGuide.link);
					cvArticle.put("text", exerciseGuide.text);
					cvArticle.put("images", images);
					cvArticle.put("timestamp_modified", exerciseGuide.timestamp_modified);
					cvArticles.add(cvArticle);
				}
			}
			
			// Writing first and deleting afterwards means a row the server still sends is never
			// removed during the sync; only ids outside the received sets are deleted.
			getProvider().getContentResolver().bulkInsert(
					TableExerciseGuideCategories._CONTENT_URI,
					cvCategories.toArray(new ContentValues[0]));
			getProvider().getContentResolver().bulkInsert(
					TableExerciseGuideArticles._CONTENT_URI,
					cvArticles.toArray(new ContentValues[0]));
			// delete items that were not received
			new QueryBuilder(TableExerciseGuideArticles._CONTENT_URI)
					.ignoreNoIds()
					.whereColumnValueNotInSet(
							"_id", articleIds)
					.delete(getProvider());

			// Categories missing from the response are pruned the same way, after the articles.
			new QueryBuilder(TableExerciseGuideCategories._CONTENT_URI)
					.ignoreNoIds()
					.whereColumnValueNotInSet(
							"_id",
							categoriesIds).delete(getProvider());
			
			// Reached only if parsing, both inserts and both deletes finished without throwing.
			getHelper().setStaticContentLastUpdatedNow(CONTENT_ID);
		}
	};

	@Override
	public SynchronizerType getType() {
		return SynchronizerType.ExerciseGuide;
	}
}
