/*
 * Pulls the partner's article catalogue from the webservice once the stored sync time for this
 * content is over a week old, and mirrors it into three local tables: groups, categories and
 * articles. pull only queues one or two bulk requests; the shared callback later parses each reply
 * and upserts the rows. It then deletes this partner's rows whose ids were not collected and
 * records the sync time. The id sets are instance fields that are never cleared, so when both
 * requests are queued, the cleanup after the second reply also keeps ids from the first. push does
 * nothing, and Article can also write itself to a Parcel and read itself back.
 */
package com.weltenex.content.sync.appdata;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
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
import com.weltenex.database.tables.TableVidenOmArticleCategories;
import com.weltenex.database.tables.TableVidenOmArticleGroups;
import com.weltenex.database.tables.TableVidenOmArticles;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Synchronizes the articles
 *
 */
public class ArticleSynchronizer extends AbstractSynchronizer {

	public static final String CONFIG_DISABLE = "sync.articles.disable";

	public static final String CONFIG_USE_EXTENDED_WEBSERVICE = "sync.articles.extended";

	public static final String CONTENT_ID = "articles";

	/**
	 * 7 * 24 * 60 * 60 = 604800 seconds, one week.
	 */
	public static final long SECONDS_BEFORE_STALE = 7 * 24 * 60 * 60;

	/**
	 * Falls back to true when the configuration has no value for the key.
	 */
	public static boolean useExtendedWebservice() {
		// The extended webservice is used by default
		return ApplicationConfiguration.getBoolean(CONFIG_USE_EXTENDED_WEBSERVICE, true);
	}

	/**
	 * Instantiates a new {@link ArticleSynchronizer}.
	 * 
	 * @param context      {@link Context}
	 * @param extras       {@link Bundle} sync extras
	 * @param userAccount  {@link UserAccount}
	 * @param provider     {@link ContentProviderClient}
	 * @param syncResult   {@link SyncResult}
	 */
	public ArticleSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount, ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, userAccount, provider, syncResult);
	}

	@Override
	public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// This type is synced one-way from server 
	}

	@Override
	public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// Optionally disable this table
		if (ApplicationConfiguration.getBoolean(CONFIG_DISABLE, false)) {
			// Returning here skips the staleness check, so the stored sync time stays untouched
			// while the table is disabled.
			return;
		}

		// Pulling static content: ask ContentHelper first
		if (getHelper().staticContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
			// Extended on and no subprojects queues only "articlesExtended", extended off queues
			// only "articles", and subprojects queues both; every request asks for content and
			// uses the same callback.
			if ( useExtendedWebservice() || WelteNexApplication.usesSubprojects()) {
				bulkRequest.addRequest(this, "articlesExtended", new Object[] {
						"include_content", true
				}, pullBulkCallback);
			}
			if ( !useExtendedWebservice() || WelteNexApplication.usesSubprojects() ) {
				bulkRequest.addRequest(this, "articles", new Object[] {
						"include_content", true
				}, pullBulkCallback);
			}
		}
	}

	/**
	 * These sets collect the ids of this instance's replies and feed the cleanup deletes below;
	 * nothing in this class clears them.
	 */
	private Set<Integer> mCategoryIds = new HashSet<Integer>();
	private Set<Long> mArticleIds = new HashSet<Long>();
	private Set<Integer> mGroupIds = new HashSet<Integer>();

	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {

		@Override
		public void onResultReceived(JSONObject requestObject, Object callbackObject, JsonReader reader)
				throws RemoteException {

			// Process result
			ArticleResult result = getHelper().getGsonObject(reader, ArticleResult.class);

			// Check result
			if (result == null) {
				// Returning before setStaticContentLastUpdatedNow leaves the content stale, so the
				// next pull requests it again.
				return;
			}

			// Insert into database
			List<ContentValues> groupsValues = new LinkedList<ContentValues>();
			List<ContentValues> categoriesValues = new LinkedList<ContentValues>();
			List<ContentValues> articlesValues = new LinkedList<ContentValues>();

			for (Category category : result.categories) {
				// The number is only an initial capacity hint for the map.
				ContentValues values = new ContentValues(76);

				// Category
				int categoryId = category.id;
				mCategoryIds.add(categoryId);
				values.put("__sql_insert_or_replace", true);
				values.put("_id", categoryId);
				values.put("partner_id", getUserAccount().partnerId);
				values.put("name", category.category);
				values.put("image_url", category.image_url);
				values.put("order_by", category.order_by);
				values.put("group_id", category.groupid);
				values.put("type", category.category_type);
				
				categoriesValues.add(values);
				
				// Group
				if(category.groupid != null && !mGroupIds.contains(category.groupid) ) {
					mGroupIds.add(category.groupid);
					ContentValues groupValues = new ContentValues(4);
					groupValues.put("__sql_insert_or_replace", true);
					groupValues.put("_id", category.groupid);
					groupValues.put("partner_id", getUserAccount().partnerId);
					// The group's name is taken from the category's group_type field.
					groupValues.put("name", category.group_type);
					groupsValues.add(groupValues);
				}

				// Articles
				for (Article article : category.articles) {
					ContentValues values2 = new ContentValues(9);
					long articleId = article.id;
					mArticleIds.add(articleId);
					values2.put("__sql_insert_or_replace", true);
					values2.put("_id", articleId);
					values2.put("partner_id", getUserAccount().partnerId);
					// Each article row points to the category it was nested under in the reply.
					values2.put("categoryId", categoryId);
					values2.put("title", article.title);
					values2.put("text", article.text);
					values2.put("link", article.link);
					values2.put("image_url", article.image_url);
					values2.put("timestamp_modified", article.timestamp_modified);
					values2.put("rating", article.rating);
					values2.put("order_priority", article.order_by);
					// The link list is stored as a JSON string; when it is null the column is left
					// out of the values.
					if(article.links != null) {
						String linksString = getHelper().getJsonString(article.links);
						values2.put("links", linksString);
					}
					articlesValues.add(values2);
				}
			}

			// Groups, then categories, then articles are inserted, all before any cleanup delete
			// runs.
			getProvider().getContentResolver().bulkInsert(
					TableVidenOmArticleGroups._CONTENT_URI,
					groupsValues.toArray(new ContentValues[groupsValues.size()]));
			getProvider().getContentResolver().bulkInsert(
					TableVidenOmArticleCategories._CONTENT_URI,
					categoriesValues.toArray(new ContentValues[categoriesValues.size()]));
			getProvider().getContentResolver().bulkInsert(
					TableVidenOmArticles._CONTENT_URI,
					articlesValues.toArray(new ContentValues[articlesValues.size()]));


			// Delete entries that have not been set
			new QueryBuilder(TableVidenOmArticles._CONTENT_URI)
					.wherePartnerId(getUserAccount().partnerId)
					.whereColumnValueNotInSet("_id", mArticleIds)
					.delete(getProvider());

			// Removes this partner's categories whose id was not collected; with local ids 1, 2
			// and 5 and received ids 1 and 2, row 5 is deleted.
			new QueryBuilder(TableVidenOmArticleCategories._CONTENT_URI)
					.wherePartnerId(getUserAccount().partnerId)
					.whereColumnValueNotInSet("_id", mCategoryIds)
					.delete(getProvider());
			
			new QueryBuilder(TableVidenOmArticleGroups._CONTENT_URI)
			.wherePartnerId(getUserAccount().partnerId)
			.whereColumnValueNotInSet("_id", mGroupIds)
			.delete(getProvider());

			// Mark static table sync successfully done
			getHelper().setStaticContentLastUpdatedNow(CONTENT_ID);
		}
	};

	/** Objects from parsing webservice call */
	public static class ArticleResult extends ContentHelper.WebserviceResult {
		public List<Category> categories;
	}

	public static class Category {
		public int id;
		public String category;
		public String category_type;
		public String group_type;
		public Integer groupid;
		public String image_url;
		public int order_by;
		public List<Article> articles;
	}
	
	/**
	 * Being Serializable lets Parcel.writeList write these elements inside an Article.
	 */
	private static class ArticleLink implements java.io.Serializable {
		public String type;
		public String link;
	}

	public static class Article implements Parcelable {
		public int id;
		public String title;
		public String link;
		public String text;
		public String image_url;
		public long timestamp_modified;
		public double rating;
		public int order_by;
		public List<ArticleLink> links;

		/**
		 * Fields must be read in exactly the order writeToParcel writes them, or every later value
		 * is misread.
		 */
		protected Article(Parcel in) {
			id = in.readInt();
			title = in.readString();
			link = in.readString();
			text = in.readString();
			image_url = in.readString();
			timestamp_modified = in.readLong();
			rating = in.readDouble();
			order_by = in.readInt();
			// The marker byte written by writeToParcel tells a null list (0x00) apart from a
			// present, possibly empty list (0x01).
			if (in.readByte() == 0x01) {
				links = new ArrayList<ArticleLink>();
				in.readList(links, ArticleLink.class.getClassLoader());
			} else {
				links = null;
			}
		}

		@Override
		public int describeContents() {
			// Zero means the parcel carries no special objects such as file descriptors.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(id);
			dest.writeString(title);
			dest.writeString(link);
			dest.writeString(text);
			dest.writeString(image_url);
			dest.writeLong(timestamp_modified);
			dest.writeDouble(rating);
			dest.writeInt(order_by);
			if (links == null) {
				dest.writeByte((byte) (0x00));
			} else {
				dest.writeByte((byte) (0x01));
				dest.writeList(links);
			}
		}

		/**
		 * Android looks up this static CREATOR field to rebuild Article objects and arrays from a
		 * Parcel.
		 */
		public static final Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {
			@Override
			public Article createFromParcel(Parcel in) {
				return new Article(in);
			}
			@Override
			public Article[] newArray(int size) {
				return new Article[size];
			}
		};
	}

	@Override
	public SynchronizerType getType() {
		// This value identifies the synchronizer as the articles type.
		return SynchronizerType.Articles;
	}
}
