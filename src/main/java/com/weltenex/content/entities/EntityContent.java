/*
 * Defines numeric codes for content types and maps each code to its content-provider table URI and
 * a localized type name. In rateEntity the rating is sent to the webservice, the returned average
 * is written into the entity's local table on the background step, and the callback receives that
 * value afterwards. getEntityRating reads the stored value back. Routes are the only type that can
 * be resolved by id into an Entity object, and they have no table URI here.
 */
package com.weltenex.content.entities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableActivityArticles;
import com.weltenex.database.tables.TableFoodArticles;
import com.weltenex.database.tables.TableQuizzes;
import com.weltenex.database.tables.TableRecipeArticles;
import com.weltenex.database.tables.TableVidenOmArticles;
import com.weltenex.database.tables.TableVideos;
import com.weltenex.modules.route.RouteContent;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.WebserviceCallback;
import com.weltenex.webservice.json.JSONTask;

import org.json.JSONObject;

public class EntityContent {
	public static final int ENTITY_CODE_UNKNOWN = -1;
	public static final int ENTITY_CODE_FOOD = 1;
	public static final int ENTITY_CODE_ACTIVITY = 2;
	public static final int ENTITY_CODE_ARTICLE = 3;
	public static final int ENTITY_CODE_RECIPE = 4;
	public static final int ENTITY_CODE_VIDEO = 5;
	public static final int ENTITY_CODE_QUIZ = 6;
	public static final int ENTITY_CODE_ROUTE = 7;
	/**
	 * Equals the highest code. EntityAdapter uses it as its number of view types, so adding a code
	 * means raising this value too.
	 */
	public static final int _ENTITY_CODE_COUNT = 7;

	/**
	 * Codes that take part in ratings and, in the next array, in favorites; ENTITY_CODE_ROUTE
	 * appears in neither list.
	 */
	public static final int[] _ENTITY_CODES_RATINGS = new int[] {
		ENTITY_CODE_ARTICLE,
	};

	public static final int[] _ENTITY_CODES_FAVORITES = new int[] {
		ENTITY_CODE_FOOD, ENTITY_CODE_ACTIVITY, ENTITY_CODE_ARTICLE,
		ENTITY_CODE_RECIPE, ENTITY_CODE_VIDEO, ENTITY_CODE_QUIZ,
	};
	
	/**
	 * Identified by the pair of type code and id; subclasses supply the display name and how to
	 * open the item.
	 */
	public static abstract class Entity {
		public Entity(int entityCode, long entityId) {
			this.entityCode = entityCode;
			this.entityId = entityId;
		}
		
		public abstract CharSequence getEntityName();
		public abstract void launchAssociatedActivity(Context context, WelteNexApplication app);
		
		public CharSequence getEntityTypeName(Context context) {
			return EntityContent.getEntityTypeName(context, entityCode);
		}
		
		public final long entityId;
		public final int entityCode;
	}

	private final WelteNexApplication app;

	public EntityContent(WelteNexApplication app) {
		this.app = app;
	}

	/**
	 * Builds a fresh list row for routes only; any other entity type gives null.
	 */
	public static View getEntityListItem(Context context, ViewGroup parent, Entity entity) {
		View result = null;
		
		if (entity instanceof RouteContent.Route) {
			RouteContent.Route route = (RouteContent.Route) entity;
			result = RouteAdapter.getView(context, null, parent, route);
		}

		return result;
	}
	
	/**
	 * Compares the URI against each table's content URI in turn; an unmatched URI yields 0, which
	 * is none of the declared codes.
	 */
	public int getEntityCodeForUri(Uri uri) {
		int code;
		
		if(uri.equals(TableFoodArticles._CONTENT_URI)) {
			code = ENTITY_CODE_FOOD;
		} else if(uri.equals(TableActivityArticles._CONTENT_URI)) {
			code = ENTITY_CODE_ACTIVITY;
		} else if(uri.equals(TableVidenOmArticles._CONTENT_URI)) {
			code = ENTITY_CODE_ARTICLE;
		} else if(uri.equals(TableRecipeArticles._CONTENT_URI)) {
			code = ENTITY_CODE_RECIPE;
		} else if(uri.equals(TableVideos._CONTENT_URI)) {
			code = ENTITY_CODE_VIDEO;
		} else if(uri.equals(TableQuizzes._CONTENT_URI)) {
			code = ENTITY_CODE_QUIZ;
		} else {
			code = 0;
		}
		
		return code;
	}

	/**
	 * Returns null for any code the switch does not list, such as ENTITY_CODE_UNKNOWN.
	 */
	public static CharSequence getEntityTypeName(Context context, int entityCode) {
		CharSequence entity = null;
		
		switch (entityCode) {
			case ENTITY_CODE_FOOD:
				entity = context.getText(R.string.entity_type_food);
				break;
				
			case ENTITY_CODE_ACTIVITY:
				entity = context.getText(R.string.entity_type_activity);
				break;	
				
			case ENTITY_CODE_ARTICLE:
				entity = context.getText(R.string.entity_type_article);
				break;	
				
			case ENTITY_CODE_RECIPE:
				entity = context.getText(R.string.entity_type_recipe);
				break;	
				
			case ENTITY_CODE_VIDEO:
				entity = context.getText(R.string.entity_type_video);
				break;	
				
			case ENTITY_CODE_QUIZ:
				entity = context.getText(R.string.entity_type_quiz);
				break;	
			
			case ENTITY_CODE_ROUTE:
				entity = context.getText(R.string.entity_type_route);
				break;
		}

		return entity;
	}
	
	/**
	 * Only route codes are resolved, by looking up the route by its remote id; every other code
	 * returns null.
	 */
	public Entity getEntityFromId(int entityCode, long entityId) {
		Entity entity = null;
		
		switch (entityCode) {
			case ENTITY_CODE_ROUTE:
				entity = app.content.route.getRouteFromRemoteId(entityId);
				break;
				
			default:
				break;
		}
		
		return entity;
	}

	public interface RateEntityCallback {
		public void entityRated(int entityCode, long entityId, int rating, double ratingAverage);
		public void error(WebserviceCallError error);
	}

	public interface GetEntityRatingCallback {
		public void entityRatingRetrieved(double ratingAverage);
	}

	/**
	 * callback may be null, since both the success path and the error path check it.
	 */
	public void rateEntity(final Context context, final int entityCode, final long entityId, final int rating, final RateEntityCallback callback) {
		app.webservice.call(context, new WebserviceCallback() {

			@Override
			public JSONObject getRequestObject(int requestCode, Object param) {
				return JSONTask.StandardRequest("rating",
						"entitycode", entityCode,
						"entityid", entityId,
						"rating", rating);
			}

			@Override
			public Object parseResultOnBackgroundThread(JSONObject result, int requestCode, Object param) {
				// optDouble gives NaN when the reply has no rating field, and that NaN is then
				// stored and passed on.
				double newRating = result.optDouble("rating");
				// The local table is updated here, before parseResult hands the same value to the
				// callback.
				updateEntityRating(context, entityCode, entityId, newRating);
				return newRating;
			}

			@Override
			public void parseResult(JSONObject obj, Object result, int requestCode, Object param) {
				// Unboxes the Double returned by parseResultOnBackgroundThread.
				double newRating = (Double) result;
				if(callback != null) {
					callback.entityRated(entityCode, entityId, rating, newRating);
				}
			}

			@Override
			public void onError(WebserviceCallError error, int requestCode, Object param) {
				if(callback != null) {
					callback.error(error);
				}
			}
		});
	}

	/**
	 * Writes the rating column of the row whose _id equals entityId, in the table that matches
	 * entityCode.
	 */
	private void updateEntityRating(Context context, int entityCode, long entityId, double rating) {
		ContentValues values = new ContentValues(1);
		values.put("rating", rating);

		context.getContentResolver()
			.update(getEntityUri(entityCode), values, String.format("%s=?", "_id"), new String[]{Long.toString(entityId)});
	}


	/**
	 * Routes and unknown codes fall through to null.
	 */
	public static Uri getEntityUri(int entityCode) {
		switch (entityCode) {
			case ENTITY_CODE_FOOD:
				return TableFoodArticles._CONTENT_URI;
				
			case ENTITY_CODE_ACTIVITY:
				return TableActivityArticles._CONTENT_URI;
				
			case ENTITY_CODE_ARTICLE:
				return TableVidenOmArticles._CONTENT_URI;
				
			case ENTITY_CODE_RECIPE:
				return TableRecipeArticles._CONTENT_URI;
				
			case ENTITY_CODE_VIDEO:
				return TableVideos._CONTENT_URI;
				
			case ENTITY_CODE_QUIZ:
				return TableQuizzes._CONTENT_URI;
		}
		
		return null;
	}

	/**
	 * Reports 0.0 when no row matches entityId. The callback must be non-null because it is called
	 * unchecked.
	 */
	public void getEntityRating(Context context, int entityCode, long entityId, final GetEntityRatingCallback callback) {
		new QueryBuilder(getEntityUri(entityCode))
			.select("rating")
			.whereId(entityId)
			.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
				
				@Override
				public void queryCompleted(Cursor cursor) {
					double rating = 0.0;
				    if(cursor.moveToNext()) {
				    	rating = cursor.getDouble(0);
				    }
				    
				    callback.entityRatingRetrieved(rating);
				}
			});
	}

}
