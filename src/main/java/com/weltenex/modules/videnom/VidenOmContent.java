/*
 * Reads partner-scoped article categories and articles from content-provider tables through
 * QueryBuilder and turns cursor rows into immutable value objects. Each lookup opens a cursor,
 * steps to the first row, hands it to the matching fromCursor factory and closes the cursor.
 * Article rows store their attachment links as a JSON array string, which parseArticleLinks turns
 * into typed link objects, dropping entries it cannot read. A category can also count or list its
 * own articles by categoryId, without the partner filter the lookups apply.
 */
package com.weltenex.modules.videnom;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.weltenex.WelteNexApplication;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.sync.appdata.ArticleSynchronizer;
import com.weltenex.database.tables.TableVidenOmArticleCategories;
import com.weltenex.database.tables.TableVidenOmArticles;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class VidenOmContent {

	public static class ArticleCategory {
		public final int id;
		public final String name;
		public final String imageUrl;
		public final int orderBy;

		public ArticleCategory(int id, String name, String imageUrl, int orderBy) {
			this.id = id;
			this.name = name;
			this.imageUrl = imageUrl;
			this.orderBy = orderBy;
		}

		/**
		 * Counts article rows whose categoryId column equals this category's id.
		 */
		public int getArticleCount(Context context) {
			return new QueryBuilder(TableVidenOmArticles._CONTENT_URI).ignoreNoIds().whereColumnEquals("categoryId", this.id).queryCount(context);
		}

		public long[] getArticleIds(Context context) {
			Cursor cursor = new QueryBuilder(TableVidenOmArticles._CONTENT_URI).ignoreNoIds().select("_id").whereColumnEquals("categoryId", this.id).query(context);

			// The array is sized from getCount before iterating, so each row fills exactly one
			// slot; a category with no articles yields an empty array.
			long[] result = new long[cursor.getCount()];
			int i = 0;
			while (cursor.moveToNext()) {
				result[i++] = cursor.getLong(0);
			}

			cursor.close();

			return result;
		}

		public static ArticleCategory fromCursor(Cursor cursor) {
			// Reads the current row if the cursor is already positioned, and otherwise advances
			// once from before-first. For example, the lookup methods call moveToNext first, so
			// the position is 0 and the row is read without moving again. Returns null when the
			// cursor has no row.
			if (cursor.getPosition() != -1 || cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
				int orderBy = cursor.getInt(cursor.getColumnIndex("order_by"));
				return new ArticleCategory(id, name, imageUrl, orderBy);
			}
			return null;
		}
	}

	public static class Article {
		public final long id;
		public final int categoryId;

		public final String title;
		public final String text;
		public final String link;
		public final String image_url;

		public final double rating;
		public final Date modified;
		public final ArticleLink[] links;

		public Article(long id, int categoryId, String title, String text, String link, String image_url, double rating, Date modified, ArticleLink[] links) {
			this.id = id;
			this.categoryId = categoryId;
			this.title = title;
			this.text = text;
			this.link = link;
			this.rating = rating;
			this.modified = modified;

			this.links = links;

			this.image_url = image_url;
		}

		/**
		 * Builds an article from synchronizer data rather than from a table row. categoryId is
		 * fixed at 0 because it is not taken from the synchronizer object. timestamp_modified is
		 * passed to Date as epoch milliseconds, and the link list is copied into an array.
		 */
		public Article(ArticleSynchronizer.Article article) {
			this.id = article.id;
			this.categoryId = 0;

			this.title = article.title;
			this.text = article.text;
			this.link = article.link;
			this.rating = article.rating;
			this.modified = new Date(article.timestamp_modified);
			this.image_url = article.image_url;

			this.links = article.links.toArray(new ArticleLink[0]);
		}

		public static Article fromCursor(Cursor cursor) {
			// Uses the same positioning rule as ArticleCategory.fromCursor: it reads the current
			// row, or the first row when the cursor is still before-first.
			if (cursor.getPosition() == -1 && !cursor.moveToNext())
				return null;

			long id = cursor.getLong(cursor.getColumnIndex("_id"));
			int categoryId = cursor.getInt(cursor.getColumnIndex("categoryId"));

			String title = cursor.getString(cursor.getColumnIndex("title"));
			String text = cursor.getString(cursor.getColumnIndex("text"));
			String link = cursor.getString(cursor.getColumnIndex("link"));
			String image_url = cursor.getString(cursor.getColumnIndex("image_url"));

			double rating = cursor.getDouble(cursor.getColumnIndex("rating"));
			Date modified = new Date(cursor.getLong(cursor.getColumnIndex("timestamp_modified")));

			// A NULL links column is passed on as null, which parseArticleLinks turns into an
			// empty array, so links is never null here.
			int columnIndexLinks = cursor.getColumnIndex("links");
			ArticleLink[] links = parseArticleLinks(cursor.isNull(columnIndexLinks) ? null : cursor.getString(columnIndexLinks));

			return new Article(id, categoryId, title, text, link, image_url, rating, modified, links);
		}

		public static class ArticleLink {

			public static enum ArticleLinkType {
				PDF,
				MP4
			}

			public final String link;
			public final ArticleLinkType type;

			public ArticleLink(String link, ArticleLinkType type) {
				this.link = link;
				this.type = type;
			}
		}

	}

	public static final long ARTICLE_CATEGORY_FAVORITE_ID = -10000;

	private WelteNexApplication app;

	public VidenOmContent(WelteNexApplication app) {
		this.app = app;
	}

	/**
	 * Restricts the query to the application's current partner id as well as the article id, so an
	 * article belonging to another partner returns null.
	 */
	public Article getArticleFromId(long articleId) {
		Cursor cursor = new QueryBuilder(TableVidenOmArticles._CONTENT_URI)
			.select(TableVidenOmArticles._ALL_FIELDS)
			.wherePartnerId(this.app.getPartnerId())
			.whereId(Long.valueOf(articleId))
			.query(this.app);

		Article result = null;

		if (cursor.moveToNext()) {
			result = Article.fromCursor(cursor);
		}

		cursor.close();

		return result;
	}

	public ArticleCategory getArticleCategoryFromId(long categoryId) {
		Cursor cursor = new QueryBuilder(TableVidenOmArticleCategories._CONTENT_URI)
			.select(TableVidenOmArticleCategories._ALL_FIELDS)
			.wherePartnerId(this.app.getPartnerId())
			.whereId(Long.valueOf(categoryId))
			.query(this.app);

		ArticleCategory result = null;

		if (cursor.moveToNext()) {
			result = ArticleCategory.fromCursor(cursor);
		}

		cursor.close();

		return result;
	}

	/**
	 * When several categories share a type, only the first row the query returns is used.
	 */
	public ArticleCategory getArticleCategoryFromType(String type) {
		Cursor cursor = new QueryBuilder(TableVidenOmArticleCategories._CONTENT_URI)
			.select(TableVidenOmArticleCategories._ALL_FIELDS)
			.wherePartnerId(this.app.getPartnerId())
			.whereColumnEquals("type", type)
			.query(this.app);

		ArticleCategory result = null;

		if (cursor.moveToNext()) {
			result = ArticleCategory.fromCursor(cursor);
		}

		cursor.close();

		return result;
	}

	public static Article.ArticleLink[] parseArticleLinks(String links) {
		// A null or empty string skips parsing and yields an empty array.
		if (!TextUtils.isEmpty(links)) {
			try {
				JsonArray array = new JsonParser().parse(links).getAsJsonArray();
				List<Article.ArticleLink> result = new LinkedList<Article.ArticleLink>();

				for (int i = 0; i < array.size(); i++) {
					JsonObject object = array.get(i).getAsJsonObject();

					// Entries missing either key are skipped instead of failing the whole array.
					if (object.get("link") == null || object.get("type") == null) {
						continue;
					}

					Article.ArticleLink.ArticleLinkType type;
					try {
						// The type is matched case-insensitively by upper-casing it, so "pdf" maps
						// to PDF, while an unknown value such as "mp3" throws
						// IllegalArgumentException and only that entry is skipped.
						type = Article.ArticleLink.ArticleLinkType.valueOf(object.get("type").getAsString().toUpperCase());
					}
					catch (IllegalArgumentException de) {
						continue;
					}

					result.add(new Article.ArticleLink(object.get("link").getAsString(), type));
				}

				return result.toArray(new Article.ArticleLink[result.size()]);
			}
			catch (JsonSyntaxException de) {
				de.printStackTrace();
			}
			catch (IllegalStateException de) {
				de.printStackTrace();
			}
		}

		return new Article.ArticleLink[0];
	}
}
