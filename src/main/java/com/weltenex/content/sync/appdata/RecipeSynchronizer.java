/*
 * Mirrors recipe categories and their nested articles from the "recipes" web service call into two
 * local tables, refreshing at most once every ten days. pull queues a single request with
 * include_content set to true. The callback flattens the category-to-articles tree into two row
 * lists and bulk-inserts categories before articles. It then deletes this partner's rows whose ids
 * were absent from the response, and only after that records the update time. The id sets filled
 * while flattening are the state the delete step depends on.
 */
package com.weltenex.content.sync.appdata;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.BaseColumns;

import com.google.gson.stream.JsonReader;
import com.weltenex.WelteNexApplication;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableRecipeArticles;
import com.weltenex.database.tables.TableRecipeCategories;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class RecipeSynchronizer extends AbstractSynchronizer {
	
	public static final String CONTENT_ID = "recipe_articles";

	public RecipeSynchronizer(Context context, Bundle extras, 
			UserAccountContent.UserAccount userAccount, ContentProviderClient provider, 
			SyncResult syncResult) {
		super(context, extras, userAccount, provider, syncResult);
	}
	
	public RecipeSynchronizer(WelteNexApplication context) {
    	super(context);
	}

    @Override
	public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
		// No push
	}

	/**
	 * 864000 seconds is 10 days.
	 */
	public final static long SECONDS_BEFORE_STALE = 864000L;

	@Override
	public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {

		if (getHelper().staticContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE))
		{
			// No custom object is passed because the callback ignores it.
			bulkRequest.addRequest(this, "recipes", 
					new Object[] { "include_content", true },
					pullBulkCallback);
		}
	}
	
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {

			@Override
			public void onResultReceived(JSONObject requestObject,
					Object customObject, JsonReader reader) throws RemoteException {
				RecipesResult result = getHelper().getGsonObject(reader, RecipesResult.class);
				
				if (result != null)
				{
					{
						// These sets collect every id seen in the response and are later used to
						// delete rows the server no longer returns.
						Set<Integer> validCategoryIds = new HashSet<Integer>();
						Set<Long> validRecipeIds = new HashSet<Long>();
						
						final List<ContentValues> categories = new LinkedList<ContentValues>();
						final List<ContentValues> recipes = new LinkedList<ContentValues>();
						
						for (Category category : result.categories)
						{
							ContentValues categoryData = new ContentValues(6);
							
							validCategoryIds.add(category.id);
							
							// Every row in both tables carries this flag into bulkInsert.
							categoryData.put("__sql_insert_or_replace", true );
							
							categoryData.put(BaseColumns._ID, category.id);
							// The same partner id scopes the deletes below, so rows of other
							// partners are never removed here.
							categoryData.put("partner_id", getUserAccount().partnerId);
							categoryData.put("name", category.category);
							categoryData.put("image_url", category.image_url);
							categoryData.put("order_by", category.order_by);
							
							categories.add(categoryData);
							
							for (Recipe article : category.articles)
							{
								ContentValues articleData = new ContentValues(20);
								
								validRecipeIds.add(article.id);
								
								articleData.put("__sql_insert_or_replace", true );
								
								articleData.put(BaseColumns._ID, article.id);
								articleData.put("partner_id", getUserAccount().partnerId);
								// Articles arrive nested in their category, so the parent id comes
								// from the enclosing loop.
								articleData.put("categoryId", category.id);
								articleData.put("title", article.title);
								// Server field names map to local columns as written here, for
								// example text to ingredients and howto to directions.
								articleData.put("ingredients", article.text);
								articleData.put("directions", article.howto);
								articleData.put("shopping_list", article.shoppeliste);
								articleData.put("field_blue", article.blue);
								articleData.put("field_red", article.red);
								articleData.put("field_yellow", article.yellow);
								articleData.put("field_green", article.green);
								articleData.put("field_purple", article.purple);
								articleData.put("preparation_time", article.arbejdstid);
								articleData.put("cooking_time", article.tilberedningstid);
								articleData.put("difficulty_level", article.svaerhedsgrad);
								articleData.put("serving", article.portion);
								articleData.put("rating", article.rating);
								articleData.put("timestamp_modified", article.timestamp_modified);
								articleData.put("link", article.link);
								
								recipes.add(articleData);
							}
						}
						
						// Categories go in before articles, and both go in before the deletes run.
						getProvider().getContentResolver().bulkInsert(TableRecipeCategories._CONTENT_URI, categories.toArray(new ContentValues[0]) );
						getProvider().getContentResolver().bulkInsert(TableRecipeArticles._CONTENT_URI, recipes.toArray(new ContentValues[0]) );
						
						// Remove articles and categories no longer delivered by the server
						QueryBuilder recipeQuery = new QueryBuilder(TableRecipeArticles._CONTENT_URI)
							.wherePartnerId(getUserAccount().partnerId)
							.whereColumnValueNotInSet(BaseColumns._ID, validRecipeIds);
						
						// For example, if this partner has local articles 1, 2 and 3 and the
						// response holds only 1 and 2, article 3 is deleted.
						recipeQuery.delete(getProvider());
						
						QueryBuilder categoryQuery = new QueryBuilder(TableRecipeCategories._CONTENT_URI)
							.wherePartnerId(getUserAccount().partnerId)
							.whereColumnValueNotInSet(BaseColumns._ID, validCategoryIds);
						
						categoryQuery.delete(getProvider());
						
						// The timestamp is written last, so an exception earlier in the callback
						// leaves the content stale and the next pull requests it again. The
						// literal equals CONTENT_ID.
						getHelper().setStaticContentLastUpdatedNow("recipe_articles");
					}
				}
				
			}
		};
	
	/**
	 * Gson-mapped response shapes, with field names matching the JSON keys.
	 */
	private static class Category {
		public int id;
		public String category;
		public List<Recipe> articles;
		public String image_url;
		public int order_by;
	}
	
	private static class Recipe {
		public long id;
		public String title;
		public String text;
		public String link;
		public String howto;
		public String shoppeliste;
		public double blue;
		public double red;
		public double yellow;
		public double green;
		public double purple;
		public String arbejdstid;
		public String tilberedningstid;
		public int svaerhedsgrad;
		public String portion;
		public double rating;
		public long timestamp_modified;
	}
	
	private static class RecipesResult extends ContentHelper.WebserviceResult {
		public List<Category> categories;
	}
	
	@Override
	public SynchronizerType getType() {
		return SynchronizerType.Recipes;
	}
}
