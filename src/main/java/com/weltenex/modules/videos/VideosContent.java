/*
 * Reads the video catalogue from content-provider tables into objects with final fields: types
 * contain groups (linked by type_id), groups contain categories (group_id), and videos point at a
 * category (category_id). Every query is built with QueryBuilder and restricted to the
 * application's current partner id. The *FromCursor methods turn the cursor's current row into an
 * object, and the *FromId methods run a one-row query, pass the row to the matching reader and
 * close the cursor. VideoType and VideoGroup are inner classes tied to an outer instance, so
 * VideoType.getGroups can reuse the outer app and row reader; VideoCategory and Video are static
 * and only carry data.
 */
package com.weltenex.modules.videos;

import android.database.Cursor;

import com.weltenex.WelteNexApplication;
import com.weltenex.config.menu.MFMenuItem;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableVideoCategories;
import com.weltenex.database.tables.TableVideoGroups;
import com.weltenex.database.tables.TableVideoTypes;
import com.weltenex.database.tables.TableVideos;

import java.util.LinkedList;
import java.util.List;

/**
 * Every query reads app.getPartnerId() at call time, so a partner change takes effect on the next
 * call without rebuilding this object.
 */
public class VideosContent
{
	//=====================================================================================================================================================================
	//=== CONSTANTS
	//=====================================================================================================================================================================
	public static final long VIDEO_CATEGORY_FAVORITE_ID = -10000;

	//=====================================================================================================================================================================
	//=== FIELDS
	//=====================================================================================================================================================================
	private final WelteNexApplication app;

	//=====================================================================================================================================================================
	//=== CONSTRUCTOR
	//=====================================================================================================================================================================
	//---------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public VideosContent(WelteNexApplication app)
	{
		// The app must be non-null, since each query calls app.getPartnerId() and passes app to
		// query().
		this.app = app;
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------------------------
	//=====================================================================================================================================================================
	//=== INTERNAL METHODS
	//=====================================================================================================================================================================
	public VideoType getVideoTypeFromCursor(Cursor cursor)
	{
		// Reads columns by name from the row the cursor is on now and never moves it, so the
		// caller positions the cursor and keeps ownership of it. getColumnIndex gives -1 for a
		// column missing from the projection, so the query must include _id, title and
		// timestamp_modified.
		long id = cursor.getLong(cursor.getColumnIndex("_id"));
		String title = cursor.getString(cursor.getColumnIndex("title"));
		long tsMod = cursor.getLong(cursor.getColumnIndex("timestamp_modified"));
		return new VideoType(id, title, tsMod);
	}

	public VideoType getVideoTypeFromId(long id)
	{
		// Filtering on both partner and id means an id that exists only for another partner yields
		// null instead of that row.
		Cursor c = new QueryBuilder(TableVideoTypes._CONTENT_URI).select(TableVideoTypes._ALL_FIELDS).wherePartnerId(app.getPartnerId()).whereId(id).query(app);

		VideoType result = null;
		// Only the first row is used; an empty result leaves the result null.
		if (c.moveToNext())
		{
			result = getVideoTypeFromCursor(c);
		}
		// Closed on the found and not-found paths alike before returning, so the returned object
		// never depends on the cursor.
		c.close();
		return result;
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public VideoGroup getVideoGroupFromCursor(Cursor cursor)
	{
		// Same row contract as getVideoTypeFromCursor; web_url is kept as stored, with any {id}
		// placeholder left for getVideoWebUrl to fill.
		long id = cursor.getLong(cursor.getColumnIndex("_id"));
		long typeId = cursor.getLong(cursor.getColumnIndex("type_id"));
		String title = cursor.getString(cursor.getColumnIndex("title"));
		String imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
		String thumbUrl = cursor.getString(cursor.getColumnIndex("thumb_url"));
		String webUrl = cursor.getString(cursor.getColumnIndex("web_url"));
		int orderBy = cursor.getInt(cursor.getColumnIndex("order_by"));
		long tsMod = cursor.getLong(cursor.getColumnIndex("timestamp_modified"));
		return new VideoGroup(id, typeId, title, imageUrl, thumbUrl, webUrl, orderBy, tsMod);
	}

	public VideoGroup getVideoGroupFromId(long id)
	{
		// Same partner-scoped single-row lookup as getVideoTypeFromId, returning null when nothing
		// matches.
		Cursor c = new QueryBuilder(TableVideoGroups._CONTENT_URI).select(TableVideoGroups._ALL_FIELDS).wherePartnerId(app.getPartnerId()).whereId(id).query(app);

		VideoGroup result = null;
		if (c.moveToNext())
		{
			result = getVideoGroupFromCursor(c);
		}
		c.close();
		return result;
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public VideoCategory getVideoCategoryFromCursor(Cursor cursor)
	{
		// Same row contract as the other readers; the query must select group_id, text and the
		// other columns named here.
		long id = cursor.getLong(cursor.getColumnIndex("_id"));
		long groupId = cursor.getLong(cursor.getColumnIndex("group_id"));
		String title = cursor.getString(cursor.getColumnIndex("title"));
		String text = cursor.getString(cursor.getColumnIndex("text"));
		String imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
		String thumbUrl = cursor.getString(cursor.getColumnIndex("thumb_url"));
		int orderBy = cursor.getInt(cursor.getColumnIndex("order_by"));
		long tsMod = cursor.getLong(cursor.getColumnIndex("timestamp_modified"));
		return new VideoCategory(id, groupId, title, text, imageUrl, thumbUrl, orderBy, tsMod);
	}

	public VideoCategory getVideoCategoryFromId(long id)
	{
		// Partner-scoped lookup of one category; null when the id is unknown for this partner.
		Cursor c = new QueryBuilder(TableVideoCategories._CONTENT_URI).select(TableVideoCategories._ALL_FIELDS).wherePartnerId(app.getPartnerId()).whereId(id).query(app);

		VideoCategory result = null;
		if (c.moveToNext())
		{
			result = getVideoCategoryFromCursor(c);
		}
		c.close();
		return result;
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public Video getVideoFromCursor(Cursor cursor)
	{
		// Same row contract as the other readers; rating is read as a float and order_by as an
		// int.
		long id = cursor.getLong(cursor.getColumnIndex("_id"));
		long categoryId = cursor.getLong(cursor.getColumnIndex("category_id"));
		String title = cursor.getString(cursor.getColumnIndex("title"));
		String imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
		String thumbUrl = cursor.getString(cursor.getColumnIndex("thumb_url"));
		String videoUrl = cursor.getString(cursor.getColumnIndex("video_url"));
		String text = cursor.getString(cursor.getColumnIndex("text"));
		String caption = cursor.getString(cursor.getColumnIndex("caption"));
		float rating = cursor.getFloat(cursor.getColumnIndex("rating"));
		int orderBy = cursor.getInt(cursor.getColumnIndex("order_by"));
		long tsMod = cursor.getLong(cursor.getColumnIndex("timestamp_modified"));
		return new Video(id, categoryId, title, imageUrl, thumbUrl, videoUrl, text, caption, rating, orderBy, tsMod);
	}

	public Video getVideoFromId(long id)
	{
		// Partner-scoped lookup of one video; null when no row matches.
		Cursor c = new QueryBuilder(TableVideos._CONTENT_URI).select(TableVideos._ALL_FIELDS).wherePartnerId(app.getPartnerId()).whereId(id).query(app);

		Video result = null;
		if (c.moveToNext())
		{
			result = getVideoFromCursor(c);
		}
		c.close();
		return result;
	}

	//=====================================================================================================================================================================
	//=== EXTERNAL METHODS
	//=====================================================================================================================================================================
	public long[] getCategoryIdsForType(long typeId)
	{
		Cursor c;
		long[] groupIds;
		long[] categoryIds;
		int i;

		// First step: collect the ids of this partner's groups whose type_id equals typeId.
		c = new QueryBuilder(TableVideoGroups._CONTENT_URI).select("_id").wherePartnerId(app.getPartnerId()).whereColumnEquals("type_id", typeId).query(app);
		// Sized from getCount, so the loop below fills the array exactly.
		groupIds = new long[c.getCount()];
		i = 0;
		while (c.moveToNext())
		{
			groupIds[i++] = c.getLong(0);
		}
		c.close();

		// Second step: categories whose group_id is any collected group id. Example: groups 3 and
		// 7, with categories 10 and 11 under 3 and 20 under 7, give [10, 11, 20] in whatever order
		// the provider returns, since no ordering is requested.
		c = new QueryBuilder(TableVideoCategories._CONTENT_URI).select("_id").wherePartnerId(app.getPartnerId()).whereColumnValueInSet("group_id", groupIds).query(app);
		categoryIds = new long[c.getCount()];
		i = 0;
		while (c.moveToNext())
		{
			categoryIds[i++] = c.getLong(0);
		}
		c.close();
		return categoryIds;
	}

	public long[] getCategoryIdsForGroup(long groupId)
	{
		Cursor c;
		long[] categoryIds;
		int i;

		// One-query version for a single group: the ids of this partner's categories with that
		// group_id, unordered.
		c = new QueryBuilder(TableVideoCategories._CONTENT_URI).select("_id").wherePartnerId(app.getPartnerId()).whereColumnEquals("group_id", groupId).query(app);
		categoryIds = new long[c.getCount()];
		i = 0;
		while (c.moveToNext())
		{
			categoryIds[i++] = c.getLong(0);
		}
		c.close();
		return categoryIds;
	}

	//=====================================================================================================================================================================
	//=== PUBLIC CLASSES
	//=====================================================================================================================================================================
	public class VideoType
	{
		/**
		 * Compared against VideoType.id; only the first two are mapped to a menu item in
		 * getRelatedMenuItem.
		 */
		public static final long TYPE_MADBIO = 1;
		public static final long TYPE_GENOPTRAENING = 2;
		public static final long TYPE_PERSONAL_TRAINING = 3;
		public static final long TYPE_NOVO = 4;
		public static final long TYPE_ERGONOMICS = 5;

		public final long id;
		public final String title;
		public final long timestampModified;

		//---------------------------------------------------------------------------------------------------------------------------------------------------------------------
		public VideoType(long id, String title, long timestampModified)
		{
			this.id = id;
			this.title = title;
			this.timestampModified = timestampModified;
		}

		//---------------------------------------------------------------------------------------------------------------------------------------------------------------------
		public List<VideoGroup> getGroups()
		{
			List<VideoGroup> result = new LinkedList<VideoGroup>();
			// Uses the outer instance's app and getVideoGroupFromCursor, which is why VideoType is
			// an inner class. Groups come back sorted by order_by, and a type with no groups gives
			// an empty list, not null.
			Cursor c = new QueryBuilder(TableVideoGroups._CONTENT_URI).select(TableVideoGroups._ALL_FIELDS).wherePartnerId(app.getPartnerId()).whereColumnEquals("type_id", id).orderBy("order_by").query(app);
			while (c.moveToNext())
			{
				result.add(getVideoGroupFromCursor(c));
			}
			c.close();
			return result;
		}

		//---------------------------------------------------------------------------------------------------------------------------------------------------------------------
		public MFMenuItem getRelatedMenuItem()
		{
			// Id 1 maps to MFMenuItems.MADBIO and id 2 to MFMenuItems.GENOPTRAENING; every other
			// type gives null, so callers must handle null.
			return id == TYPE_MADBIO ? MFMenuItems.MADBIO : id == TYPE_GENOPTRAENING ? MFMenuItems.GENOPTRAENING : null;
		}
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public class VideoGroup
	{
		public final long id;
		public final long typeId;
		public final String title;
		public final String imageUrl;
		public final String thumbUrl;
		public final String webUrl;
		public final int orderBy;
		public final long timestampModified;

		//---------------------------------------------------------------------------------------------------------------------------------------------------------------------
		public VideoGroup(long id, long typeId, String title, String imageUrl, String thumbUrl, String webUrl, int orderBy, long timestampModified)
		{
			this.id = id;
			this.typeId = typeId;
			this.title = title;
			this.imageUrl = imageUrl;
			this.thumbUrl = thumbUrl;
			this.webUrl = webUrl;
			this.orderBy = orderBy;
			this.timestampModified = timestampModified;
		}

		//---------------------------------------------------------------------------------------------------------------------------------------------------------------------
		public String getVideoWebUrl(long videoId)
		{
			// Replaces each {id} in webUrl with the decimal video id, e.g. template "watch/{id}"
			// with 42 gives "watch/42"; a template without {id} comes back unchanged.
			return webUrl.replace("{id}", Long.toString(videoId));
		}
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public static class VideoCategory
	{
		public final long id;
		public final long groupId;
		public final String title;
		public final String text;
		public final String imageUrl;
		public final String thumbUrl;
		public final int orderBy;
		public final long timestampModified;

		//---------------------------------------------------------------------------------------------------------------------------------------------------------------------
		public VideoCategory(long id, long groupId, String title, String text, String imageUrl, String thumbUrl, int orderBy, long timestampModified)
		{
			this.id = id;
			this.groupId = groupId;
			this.title = title;
			this.text = text;
			this.imageUrl = imageUrl;
			this.thumbUrl = thumbUrl;
			this.orderBy = orderBy;
			this.timestampModified = timestampModified;
		}
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public static class Video
	{
		public final long id;
		public final long categoryId;
		public final String title;
		public final String imageUrl;
		public final String thumbUrl;
		public final String videoUrl;
		public final String text;
		public final String caption;
		public final float rating;
		public final int orderBy;
		public final long timestampModified;

		//---------------------------------------------------------------------------------------------------------------------------------------------------------------------
		public Video(long id, long categoryId, String title, String imageUrl, String thumbUrl, String videoUrl, String text, String caption, float rating, int orderBy, long timestampModified)
		{
			this.id = id;
			this.categoryId = categoryId;
			this.title = title;
			this.imageUrl = imageUrl;
			this.thumbUrl = thumbUrl;
			this.videoUrl = videoUrl;
			this.text = text;
			this.caption = caption;
			this.rating = rating;
			this.orderBy = orderBy;
			this.timestampModified = timestampModified;
		}
	}
}
