/*
 * Gathers the social module's data access: challenge categories parsed from a cached webservice
 * object, news lookups and dashboard statistics from the news table, public/private filter flags
 * kept in shared preferences, and the team gallery read from and queued into a content table. The
 * constructor builds the tools, groups and challenges helpers once, each given the same
 * application object. Challenge categories are returned at once from whatever is cached, and a
 * refreshed parse arrives later through a callback. News methods answer only through callbacks
 * after asynchronous queries. A gallery upload first writes a JPEG into a private subdirectory,
 * then inserts a row pointing at that file.
 */
package com.weltenex.modules.social;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.weltenex.WelteNexApplication;
import com.weltenex.Preferences;
import com.weltenex.R;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.ContentManager;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.social.ChallengesContent;
import com.weltenex.content.social.GroupsContent;
import com.weltenex.database.tables.TableGalleryImages;
import com.weltenex.database.tables.TableNews;
import com.weltenex.database.tables.TableSocialDebatTopicItems;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.json.JSONTask;
import com.selrolor.tools.DateTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class SocialContent {
	/***************************************************************************
	 * Static
	 **************************************************************************/

	/**
	 * Use legacy groups and debate
	 */
	public static final String
		CONFIG_USE_LEGACY_GROUPS_AND_DEBATE = "menu.use_legacy_groups_and_debate",
		CONFIG_SOCIAL_IS_COLLEAGUES = "Social.social_is_colleagues";

	/**
	 * Cache id of the challenge details object
	 */
	public static final String OBJECT_ID_CHALLENGE_DETAILS = "social_challenge_details";
	public static final String CONTENT_ID_NEWS = "social_news";
	/**
	 * The number of seconds challenge details are considered up-to-date
	 */
	public static final int SECONDS_BEFORE_CHALLENGE_DETAILS_STALE = 60*60*24;

	/**
	 * Keys for the two filter flags. The getters below default to false when a key has never been
	 * written.
	 */
	private static final String
		// Preferences
		PREFERENCE_TOPIC_FILTER_PRIVATE = "TopicFilterPrivate",
		PREFERENCE_GROUP_FILTER_PRIVATE = "GroupFilterPrivate";
	
	private static final int GALLERY_IMAGE_COMPRESS_QUALITY = 90;	// Jpeg compression, within range 0-100
	/**
	 * Name of the folder created under the app's internal files directory by
	 * getGalleryUploadTempDir.
	 */
	private static final String SUBDIR_GALLERY_UPLOAD = "galleryupload";
	
	public static boolean useLegacyGroupsAndDebate() {
		// Returns false when the key is absent from the configuration.
		return ApplicationConfiguration.getBoolean(CONFIG_USE_LEGACY_GROUPS_AND_DEBATE, false);
	}
	
	public static boolean isSocialIsColleaguesSet() {
		// Reports only whether the key exists, so callers can tell an explicit false from the
		// default that socialIsColleagues falls back to.
		return ApplicationConfiguration.has(CONFIG_SOCIAL_IS_COLLEAGUES);
	}
	
	public static boolean socialIsColleagues() {
		return ApplicationConfiguration.getBoolean(CONFIG_SOCIAL_IS_COLLEAGUES, false);
	}
	
	/***************************************************************************
	 * Fields
	 **************************************************************************/
	
	public final WelteNexApplication app;

	/**
	 * The three helpers are created once in the constructor and share this instance's app.
	 */
	public final SocialTools tools;
	public final GroupsContent groups;
	public final ChallengesContent challenges;
	
	/***************************************************************************
	 * Constructor
	 **************************************************************************/
	
	public SocialContent(WelteNexApplication app) {
		this.app = app;
		
		tools = new SocialTools(app);
		groups = new GroupsContent(app);
		challenges = new ChallengesContent(app);
	}
	
	/***************************************************************************
	 * Public methods
	 **************************************************************************/
	
	/**
	 * Based on a cached version of "social_challenge_details", return the
	 * categories and their articles.
	 * 
	 * If the cached response of "social_challenge_details" is out-of-date, it
	 * will be refreshed, and the result will be returned in the callback
	 */
	public ChallengeArticleCategoryItem[] getChallengeCategoriesAndRefresh(Activity activity, final GetChallengeCategoriesAndRefreshCallback callback) {
		// The manager hands back the cached object, or null when there is none, and may later call
		// one of the callback methods with a fresh result. Both paths go through the same parser.
		JSONObject challengeDetails = app.content.getArbitraryObjectAndRefreshIfNotStale(activity, JSONTask.StandardRequest("cChallengeDetails"), OBJECT_ID_CHALLENGE_DETAILS, new ContentManager.GetArbitraryObjectAndRefreshCallback() {
			
			@Override
			public void arbitraryObjectRefreshed(JSONObject result) {
				// With a null callback, refreshed results and errors are dropped without notice.
				if (callback != null)	callback.challengeCategoriesRefreshed(parseChallengeDetailsForCategories(result));
			}

			@Override
			public void errorRefreshingArbitraryObject(WebserviceCallError error) {
				if (callback != null)	callback.error(error);
			}
			
		}, SECONDS_BEFORE_CHALLENGE_DETAILS_STALE);
		// Null means nothing is cached yet, so the caller has to wait for the callback.
		return challengeDetails != null ? parseChallengeDetailsForCategories(challengeDetails) : null;
	}
	
	/**
	 * Given the JSONObject from a challenge details webservice call, parse
	 * it into the object model used in social.
	 */
	private ChallengeArticleCategoryItem[] parseChallengeDetailsForCategories(JSONObject challengeDetails) {
		ChallengeArticleCategoryItem[] categoryItems;
		// A missing "categories" key yields an empty array, not null.
		if (!challengeDetails.has("categories"))
			categoryItems = new ChallengeArticleCategoryItem[0];
		else {
			JSONArray categories = challengeDetails.optJSONArray("categories");
			categoryItems = new ChallengeArticleCategoryItem[categories.length()];
			
			ChallengeArticleCategoryItem categoryItem;
			JSONObject categoriesItem;
			int categoryId;
			String title;
			JSONArray predefined_cchallenges;
			ChallengeArticleItem[] articleItems;
			JSONObject predefined_goalsItem;
			ChallengeArticleItem articleItem;
			int challengeId;
			String text;
			// Slot i of the result matches index i of the JSON array, so category order is kept.
			for (int i =0; i < categories.length(); i++) {
				categoriesItem = categories.optJSONObject(i);
				categoryId = categoriesItem.optInt("id");
				title = categoriesItem.optString("title");
				predefined_cchallenges = categoriesItem.optJSONArray("predefined_cchallenges");
				// Each entry of "predefined_cchallenges" becomes one article, again in JSON order.
				articleItems = new ChallengeArticleItem[predefined_cchallenges.length()];
				
				for (int j = 0; j < predefined_cchallenges.length(); j++) {
					predefined_goalsItem = predefined_cchallenges.optJSONObject(j);
					// optInt gives 0 and optString gives "" when a key is missing, so incomplete
					// entries still produce an item.
					challengeId = predefined_goalsItem.optInt("id");
					text = predefined_goalsItem.optString("text");
					
					// The parent category id is copied into each article, so an article can be
					// used without its category object.
					articleItem = new ChallengeArticleItem(challengeId, text, categoryId);
					articleItems[j] = articleItem;
				}
				
				categoryItem = new ChallengeArticleCategoryItem(categoryId, title, articleItems);
				categoryItems[i] = categoryItem;
			}
		}
		
		return categoryItems;
	}
	

	/**
	 * Get a user-friendly string for a challenge status code (0-5)
	 */
	public String getChallengeStatusString(int status) {
		// Stays "unknown" for any status outside 0–5, e.g. -1 or 6.
		int res = R.string.social_challenges_status_unknown;
		switch (status) {
			case 0:
				res = R.string.social_challenges_status_awaiting_status;
				break;
			case 1:
				res = R.string.social_challenges_status_accepted;
				break;
			case 2:
				res = R.string.social_challenges_status_rejected;
				break;
			case 3:
				res = R.string.social_challenges_status_not_completed;
				break;
			case 4:
				res = R.string.social_challenges_status_partially_completed;
				break;
			case 5:
				res = R.string.social_challenges_status_completed;
				break;
		}
		return app.getString(res);		
	}

	/**
	 * Get a news piece based on its id
	 */
	public void getNewsPieceFromId(Context context, long newsId, final GetNewsPieceCallback callback) {
		// Filtered by the current partner and by id, so at most one matching row is expected.
		QueryBuilder qb = new QueryBuilder(TableNews._CONTENT_URI)
			.wherePartnerId(app.getPartnerId())
			.whereId(newsId)
			.select(TableNews._ALL_FIELDS);
		qb.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
			
			@Override
			public void queryCompleted(Cursor c) {
				NewsPiece result = null;
				// Only the first row is read. An empty cursor leads to onNewsPieceError. The
				// callback is called in both branches without a null check, so it must be
				// non-null.
				if (c.moveToNext())
					result = NewsPiece.fromCursor(c);
				// The cursor is closed before the callback runs, so the callback gets only the
				// built NewsPiece.
				c.close();
				
				if (result != null)
					callback.onNewsPieceRetrieved(result);
				else
					callback.onNewsPieceError();
			}
		});
	}
	
	/**
	 * Return the number of news pieces and the title and timestamp of the latest one
	 */
	public void getNewsStatisticsForDashboard(final Context context, final GetNewsStatisticsForDashboardCallback callback) {
		QueryBuilder qb = new QueryBuilder(TableNews._CONTENT_URI)
			.wherePartnerId(app.getPartnerId());
		// The latest-item query is nested inside the count callback, so the two run one after the
		// other and newsCount is captured for the final callback.
		qb.queryCountAsync(context, new QueryBuilder.AsyncQueryCountCallback() {
			
			@Override
			public void queryCountCompleted(final int newsCount) {
				// Fetch the title and timestamp of the most recent news piece, if it exists
				QueryBuilder qb = new QueryBuilder(TableNews._CONTENT_URI)
					.wherePartnerId(app.getPartnerId())
					.select("title", "timestamp_added")
					.orderBy(String.format("%s DESC", "timestamp_added"))
					.limit("1");
				// Ordering by timestamp_added DESC with limit 1 returns just the newest piece.
				qb.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
					
					@Override
					public void queryCompleted(Cursor cursor) {
						String latestNewsTitle = null;
						DateTime latestNewsTimestamp = null;
						// With no rows, title and timestamp stay null and are reported together
						// with the count.
						if (cursor.moveToNext()) {
							// Indexes 0 and 1 follow the select order: title, then
							// timestamp_added.
							latestNewsTitle = cursor.getString(0);
							// The column holds epoch milliseconds, which are turned into a
							// DateTime here.
							latestNewsTimestamp = DateTools.millisCopenhagen(cursor.getLong(1));
						}
						cursor.close();
						
						callback.newsStatisticsReceived(newsCount, latestNewsTitle, latestNewsTimestamp);
					}
				});
			}
		});
	}
	
	// Filtering the groups and topics
	public boolean isTopicFilterSetToPrivate() {
		SharedPreferences prefs = Preferences.SharedPreferences(app);
		return prefs.getBoolean(PREFERENCE_TOPIC_FILTER_PRIVATE, false);
	}
	
	public void setTopicFilterPrivate(boolean isPrivate) {
		SharedPreferences prefs = Preferences.SharedPreferences(app);
		// commit writes synchronously before returning; its boolean result is not used.
		prefs.edit().putBoolean(PREFERENCE_TOPIC_FILTER_PRIVATE, isPrivate).commit();
	}

	public boolean isGroupFilterSetToPrivate() {
		SharedPreferences prefs = Preferences.SharedPreferences(app);
		return prefs.getBoolean(PREFERENCE_GROUP_FILTER_PRIVATE, false);
	}
	
	public void setGroupFilterPrivate(boolean isPrivate) {
		SharedPreferences prefs = Preferences.SharedPreferences(app);
		prefs.edit().putBoolean(PREFERENCE_GROUP_FILTER_PRIVATE, isPrivate).commit();
	}
	
	public int getCommentCountInTopic(long topicId) {
		QueryBuilder qb = new QueryBuilder(TableSocialDebatTopicItems._CONTENT_URI)
			.ignoreNoIds()
			.whereColumnEquals("parent_topic_item", topicId);
		// Counts synchronously on the calling thread, unlike the news methods.
		return qb.queryCount(app);
	}
	
	private GalleryImage[] getGalleryImages(Context context, long teamId) {
		// The query runs synchronously and returns the newest images first.
		Cursor c = new QueryBuilder(TableGalleryImages._CONTENT_URI)
			.select(TableGalleryImages._ALL_FIELDS)
			.whereTeamId(teamId)
			.orderBy("timestamp_created DESC")
			.query(context);
		
		// Column indexes are looked up once, before the row loop.
		int
			columnIndexId = c.getColumnIndex("_id"),
			columnIndexTeamId = c.getColumnIndex("team_id"),
			columnIndexTitle = c.getColumnIndex("title"),
			columnIndexImageUrl = c.getColumnIndex("image_url"),
			columnIndexThumbUrl = c.getColumnIndex("thumb_url"),
			columnIndexTimestampCreated = c.getColumnIndex("timestamp_created");
		
		// The array is sized from getCount, so each row fills exactly one slot.
		GalleryImage[] result = new GalleryImage[c.getCount()];
		int i = 0;
		while (c.moveToNext()) {
			result[i++] = new GalleryImage(
				c.getLong(columnIndexId),
				c.getLong(columnIndexTeamId),
				c.getString(columnIndexTitle),
				c.getString(columnIndexImageUrl),
				c.getString(columnIndexThumbUrl),
				c.getLong(columnIndexTimestampCreated)
			);
		}
		
		c.close();
		return result;
	}
	
	public void getGallery(Context context, GetGalleryCallback callback) {
		// With a null callback the query is skipped entirely. Otherwise it runs on the caller's
		// thread.
		if (callback != null) {
			GalleryImage[] obtainedImages = getGalleryImages(context, app.getTeamId());
			callback.galleryRetrieved(obtainedImages);
		}
	}
	
	public void queueGalleryPictureForUpload(final Context context, final String title, final Bitmap image, final QueueGalleryPictureForUploadCallback callback) {
		// File and database work runs in doInBackground. onPostExecute then calls the callback on
		// the main thread.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				File uploadDir = getGalleryUploadTempDir(context);
				// Find the first available file name
				int i = 1;
				// Probes image_1.jpg, image_2.jpg and so on. If image_1 and image_2 exist, the
				// picture is written to image_3.jpg.
				while (true) {
					String fileName = "image_" + (i++) + ".jpg";
					File target = new File(uploadDir, fileName);
					if (!target.exists()) {
						// Save the image into the upload directory
						try {
							FileOutputStream fos = new FileOutputStream(target);
							image.compress(Bitmap.CompressFormat.JPEG, GALLERY_IMAGE_COMPRESS_QUALITY, fos);
						} catch (FileNotFoundException e) {
							// Returns before any row is inserted. onPostExecute still runs after
							// this return.
							app.logError(e);
							return null;
						}
						
						// Register it in gallery content DB table
						String imageUrl = "file://" + target.getAbsolutePath();
						ContentValues values = new ContentValues(8);
						values.put("team_id", app.getTeamId());
						values.put("image_url", imageUrl);
						values.put("thumb_url", imageUrl);
						values.put("title", title);
						values.put("timestamp_created", DateTools.nowCopenhagen().getMillis());
						values.put("user_id", app.getUserId_2());
						values.put("remote_state", 1);
						// The row carries the current team id, so getGallery for that team lists
						// it, newest first.
						context.getContentResolver().insert(TableGalleryImages._CONTENT_URI, values);
						
						return null;
					}
				}
			}
			
			protected void onPostExecute(Void result) {
				if (callback != null) {
					callback.galleryPictureQueuedForUpload();
				}
			}
		}.execute();
	}
	
	
	/***************************************************************************
	 * Static methods
	 **************************************************************************/
	
	/**
	 * Get a temporary directory for gallery uploads
	 */
	public static File getGalleryUploadTempDir(Context context) {
		File appDir = context.getFilesDir();
		File result = null;
		try {
			// If getCanonicalPath throws, result stays null and null is returned.
			String newPath = appDir.getCanonicalPath() + File.separator + SUBDIR_GALLERY_UPLOAD;
			result = new File(newPath);
			// A failed mkdirs is only logged; the File object is still returned.
			if (!result.exists())
				if (!result.mkdirs())
					WelteNexApplication.LogError("Couldn't create path %s", newPath);
		} catch (IOException e) {
			WelteNexApplication.LogError(e);
		}
		return result;
	}

	
	/**
	 * A challenge category with its articles. toString returns the title, so views that render
	 * items through toString show the title.
	 */
	public static class ChallengeArticleCategoryItem {
		public final int id;
		public final String title;
		public final ChallengeArticleItem[] articles;
		
		public ChallengeArticleCategoryItem(int id, String title, ChallengeArticleItem[] articles) {
			this.id = id;
			this.title = title;
			this.articles = articles;
		}
		
		@Override
		public String toString() {
			return title;
		}
	}
	
	public static class ChallengeArticleItem {
		public final int id;
		public final String name;
		public final int categoryId;
		
		public ChallengeArticleItem(int id, String name, int categoryId) {
			this.id = id;
			this.name = name;
			this.categoryId = categoryId;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}

	public interface GetChallengeCategoriesAndRefreshCallback {
		void challengeCategoriesRefreshed(ChallengeArticleCategoryItem[] categories);
		
		void error(WebserviceCallError error);
	}
	
	public static class NewsPiece {
		public final long id;
		public String title, text, html, thumbUrl, imageUrl;
		public long timestampAdded;
		
		public NewsPiece(long id, String title, String text, String html, String thumbUrl, String imageUrl, long timestampAdded) {
			this.id = id;
			this.title = title;
			this.text = text;
			this.html = html;
			this.thumbUrl = thumbUrl;
			this.imageUrl = imageUrl;
			this.timestampAdded = timestampAdded;
		}
		
		/**
		 * The cursor must already be on a row. Only the thumbnail and image URLs are checked for
		 * SQL NULL; the other columns are read directly.
		 */
		public static NewsPiece fromCursor(Cursor c) {
			int
				columnIndexThumbUrl = c.getColumnIndex("thumb_url"),
				columnIndexImageUrl = c.getColumnIndex("image_url");

			return new NewsPiece(
				c.getLong(c.getColumnIndex("_id")),
				c.getString(c.getColumnIndex("title")),
				c.getString(c.getColumnIndex("text")),
				c.getString(c.getColumnIndex("html")),
				c.isNull(columnIndexThumbUrl) ? null : c.getString(columnIndexThumbUrl),
				c.isNull(columnIndexImageUrl) ? null : c.getString(columnIndexImageUrl),
				c.getLong(c.getColumnIndex("timestamp_added"))
			);
		}
	}
	
	public static interface GetNewsPieceCallback {
		void onNewsPieceRetrieved(NewsPiece result);
		
		/**
		 * This is called when the news piece could not be found in the DB
		 */
		void onNewsPieceError();
	}
	
	public static interface GetNewsStatisticsForDashboardCallback {
		void newsStatisticsReceived(int totalNewsCount, String latestNewsTitle, DateTime latestNewsTimestamp);
	}
	
	public static class GalleryImage {
		public final long id, teamId, timestampCreated;
		public final String title, imageUrl, thumbUrl;
		
		/**
		 * The constructor is private, so instances come only from getGalleryImages in the
		 * enclosing class.
		 */
		private GalleryImage (long id, long teamId, String title, String imageUrl, String thumbUrl, long timestampCreated) {
			this.id = id;
			this.teamId = teamId;
			this.title = title;
			this.imageUrl = imageUrl;
			this.thumbUrl = thumbUrl;
			this.timestampCreated = timestampCreated;
		}

	}
	
	public interface QueueGalleryPictureForUploadCallback {
		/**
		 * The picture is now stored locally
		 */
		public void galleryPictureQueuedForUpload();
	}
	
	public interface GetGalleryCallback {
		public void galleryRetrieved(GalleryImage[] images);
	}

}
