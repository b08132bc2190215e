/*
 * Pulls categories of articles and videos from the "genericList" web-service call and stores them
 * in local tables through the content provider. pull sends the stored last-updated timestamp. The
 * callback parses the reply into GenericListResult and routes each category by its own type to
 * articleCategoryReceived or videoCategoryReceived. GenericItemDeserializer builds each item as an
 * article or video object from the item's "type" field. Every row carries the
 * __sql_insert_or_replace flag, and the reply's timestamp is saved afterwards so the next pull
 * sends it.
 */
package com.weltenex.content.sync.appdata;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableVidenOmArticleCategories;
import com.weltenex.database.tables.TableVidenOmArticles;
import com.weltenex.database.tables.TableVideoCategories;
import com.weltenex.database.tables.TableVideos;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GenericListSynchronizer extends AbstractSynchronizer {
	public static final String CONTENT_ID = "generic_list";
	/**
	 * 60 * 60 * 1 is 3600 seconds, one hour.
	 */
	public static final int SECONDS_BETWEEN_CHECKS = 60 * 60 * 1;
	
	private static enum GenericItemType {
		Article,
		Video;
		
		/**
		 * Any string other than "article" or "video" gives null, which callers treat as an unknown
		 * type and skip. A null str throws NullPointerException.
		 */
		public static GenericItemType fromString(String str) {
			return str.equals("article") ? Article :
				   str.equals("video")   ? Video :
				   null;
		}
	}
	
	public static abstract class GenericItem {
		public GenericItem(GenericItemType type) {
			this.type = type;
		}
		
		public final GenericItemType type;
	}
	
	public static class GenericItemArticle extends GenericItem {
		/**
		 * JsonObject.get returns null for an absent key, so a missing field makes this constructor
		 * throw instead of leaving a default.
		 */
		public GenericItemArticle(JsonObject obj) {
			super(GenericItemType.Article);
			this.id = obj.get("id").getAsInt();
			this.text = obj.get("text").getAsString();
			this.title = obj.get("title").getAsString();
			this.timestamp_modified = obj.get("timestamp_modified").getAsLong();
		}
		
		public final int id;
		public final String text;
		public final String title;
		public final long timestamp_modified;
	}
	
	public static class GenericItemVideo extends GenericItem {
		public GenericItemVideo(JsonObject obj) {
			super(GenericItemType.Video);
			this.id = obj.get("id").getAsInt();
			this.title = obj.get("title").getAsString();
			this.timestamp_modified = obj.get("timestamp_modified").getAsLong();
			this.image_url = obj.get("image_url").getAsString();
			this.thumb_url = obj.get("thumb_url").getAsString();
			this.url = obj.get("url").getAsString();
		}
		
		public final int id;
		public final String title;
		public final long timestamp_modified;
		public final String image_url;
		public final String thumb_url;
		public final String url;
	}
	
	public static class GenericItemDeserializer implements JsonDeserializer<GenericItem> {
		@Override
		public GenericItem deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			// An unknown type yields a null item, which stays in the list. The later instanceof
			// checks reject null, so such items are dropped when rows are built.
			JsonObject obj = json.getAsJsonObject();
			GenericItemType type = GenericItemType.fromString(obj.get("type").getAsString());
			GenericItem result = null;
			if(type != null) {
				switch(type) {
				case Article:
					result = new GenericItemArticle(obj);
					break;
				case Video:
					result = new GenericItemVideo(obj);
					break;
				}
			}
			return result;
		}
	}
	
	@SuppressWarnings("unused")
	private static class Category {
		public int id;
		public String title;
		public String type;
		public String image_url;
		public int order_by;
		public List<GenericItem> items;
		
		public GenericItemType getType() {
			return GenericItemType.fromString(type);
		}
	}
	
	@SuppressWarnings("unused")
	private static class GenericListResult extends ContentHelper.WebserviceResult {
		public int partnerid;
		public List<Category> categories;
		
		@Override
		public String toString() {
			return "GenericListResult [partnerid=" + partnerid + ", categories="
					+ categories + "]";
		}
	}

	public GenericListSynchronizer(Context context, Bundle system,
			UserAccountContent.UserAccount userAccount, ContentProviderClient provider,
			SyncResult sync) {
		super(context, system, userAccount, provider, sync);
	}
	
	/**
	 * Data only flows from the server, so there is nothing to send.
	 */
	@Override
	public void push(SyncResult sync, BulkRequest sender) throws RemoteException {
		// No push.
	}

	@Override
	public void pull(SyncResult sync, BulkRequest sender) throws RemoteException {
		// Send the timestamp of the last update along with the request.
		long timestamp = getHelper()
				.getStaticContentLastUpdated(CONTENT_ID);

		// The parameter array alternates names and values: the last-updated timestamp and a flag
		// asking for item content.
		sender.addRequest(this, "genericList", new Object[] {"timestamp_updated_last", timestamp, "include_content", true},
				pullBulkCallback);
	}
	
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject originalRequest, Object syncData,
				JsonReader json) throws RemoteException {
			GenericListResult result = getHelper().getGsonObject(json,
					GenericListResult.class);
			if(result == null) return;
			
			if(result.categories != null) {
				for(Category cat : result.categories) {
					// Skipping empty or untyped categories also guards the cat.items.size() calls
					// inside both handlers.
					if(cat.items == null || cat.items.size() == 0 || cat.getType() == null) {
						continue;
					}
					switch(cat.getType()) {
					case Article:
						articleCategoryReceived(cat);
						break;
					case Video:
						videoCategoryReceived(cat);
						break;
					}
				}
			}
			// This runs only after every category was written. If an insert throws
			// RemoteException, the timestamp is not advanced, so the next pull sends the old value
			// again.
			if(result.timestamp_updated_last != null) {
				getHelper().setStaticContentLastUpdated(CONTENT_ID, result.timestamp_updated_last);
			}
		}
	};
	
	/**
	 * Writes the category row first, then all of its articles in one bulkInsert. The category row
	 * is written even if none of its items are articles.
	 */
	private void articleCategoryReceived(Category cat) throws RemoteException {
		ContentValues cvCategory = new ContentValues(5);
		cvCategory.put("__sql_insert_or_replace", true);
		cvCategory.put("_id",
				cat.id);
		cvCategory.put("partner_id", getUserAccount().partnerId);
		cvCategory.put("name",
				cat.title);
		cvCategory.put("image_url",
				cat.image_url);
		cvCategory.put("order_by",
				cat.order_by);
		getProvider().getContentResolver().insert(TableVidenOmArticleCategories._CONTENT_URI, cvCategory);
		List<ContentValues> cvItems = new ArrayList<ContentValues>(cat.items.size());
		for(GenericItem gi : cat.items) {
			// Items of another kind, such as a video inside an article category, are silently
			// skipped.
			if(gi instanceof GenericItemArticle) {
				GenericItemArticle item = (GenericItemArticle) gi;
				ContentValues cvArticle = new ContentValues(9);
				cvArticle.put("__sql_insert_or_replace", true);
				cvArticle.put("_id",
						item.id);
				cvArticle.put("partner_id", getUserAccount().partnerId);
				cvArticle.put("categoryId",
						cat.id);
				cvArticle.put("title",
						item.title);
				cvArticle.put("text",
						item.text);
				cvArticle.put(
						"timestamp_modified",
						item.timestamp_modified);
				cvItems.add(cvArticle);
			}
		}
		getProvider().getContentResolver().bulkInsert(TableVidenOmArticles._CONTENT_URI, cvItems.toArray(new ContentValues[cvItems.size()]));
	}
	
	private void videoCategoryReceived(Category cat) throws RemoteException {
		// order_by numbers the videos by their position among video items only. For items video,
		// article, video, the two videos get 0 and 1.
		int order_by = 0;
		// Starts at 0, so a category with no video items gets a timestamp of 0.
		long latest_timestamp_modified = 0;
		List<ContentValues> cvItems = new ArrayList<ContentValues>(cat.items.size());
		for(GenericItem gi : cat.items) {
			if(gi instanceof GenericItemVideo) {
				GenericItemVideo item = (GenericItemVideo) gi;
				
				// Add items
				ContentValues cvVideo = new ContentValues(
						1 + 9); // + 1 for the __sql_insert_or_replace
				cvVideo.put("__sql_insert_or_replace", true);
				cvVideo.put("_id", item.id);
				cvVideo.put("partner_id", getUserAccount().partnerId);
				cvVideo.put("category_id", cat.id);
				cvVideo.put("title", item.title);
				cvVideo.put("image_url", item.image_url);
				cvVideo.put("thumb_url", item.thumb_url);
				cvVideo.put("video_url", item.url);
				cvVideo.put("order_by", order_by++);
				cvVideo.put("timestamp_modified",
						item.timestamp_modified);
				cvItems.add(cvVideo);
				
				// For videos modified at 100, 250 and 180, the category ends with 250.
				latest_timestamp_modified = Math.max(latest_timestamp_modified, item.timestamp_modified);
			}
		}
		
		// Add category
		ContentValues cvCategory = new ContentValues(8);
		cvCategory.put("__sql_insert_or_replace", true);
		cvCategory.put("_id", cat.id);
		cvCategory.put("partner_id", getUserAccount().partnerId);
		cvCategory.put("title", cat.title);
		cvCategory.put("image_url", cat.image_url);
		// The category has no thumbnail of its own, so its image_url also fills thumb_url.
		cvCategory.put("thumb_url", cat.image_url);
		cvCategory.put("order_by", cat.order_by);
		cvCategory.put("timestamp_modified", latest_timestamp_modified);
		getProvider().getContentResolver().insert(TableVideoCategories._CONTENT_URI, cvCategory);
		
		// Commit items
		getProvider().getContentResolver().bulkInsert(TableVideos._CONTENT_URI, cvItems.toArray(new ContentValues[cvItems.size()]));
	}

	@Override
	public SynchronizerType getType() {
		// Identifies this synchronizer to the shared sync code as the generic list type.
		return SynchronizerType.GenericList;
	}
}
