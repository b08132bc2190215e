/*
 * Defines a Recipe value type mapped from recipe_articles cursor rows, plus a lookup of one recipe
 * by id limited to the current partner. fromCursor reads every column by name, so column order
 * does not matter, but each column must be present. getRecipeFromId queries, moves to the first
 * row, converts it, and closes the cursor, returning null when no row matches.
 */
package com.weltenex.modules.recipes;

import android.database.Cursor;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableRecipeArticles;

/**
 * Holds the application object, used for the partner id and as the query context.
 */
public class RecipeContent {

	/**
	 * A recipe (a row of the recipe_articles table).
	 */
	public static class Recipe {
		public final long id;
		public final int categoryId;
		public final String title;
		public final String ingredients;
		public final String directions;
		public final String shoppingList;
		public final double fieldBlue;
		public final double fieldRed;
		public final double fieldYellow;
		public final double fieldGreen;
		public final double fieldPurple;
		public final String preparationTime;
		public final String cookingTime;
		public final int difficultyLevel;
		public final String serving;
		public final double rating;
		public final long timestampModified;
		public final String link;

		public Recipe(long id, int categoryId, String title, String ingredients, String directions, String shoppingList,
				double fieldBlue, double fieldRed, double fieldYellow, double fieldGreen, double fieldPurple,
				String preparationTime, String cookingTime, int difficultyLevel, String serving, double rating,
				long timestampModified, String link) {
			this.id = id;
			this.categoryId = categoryId;
			this.title = title;
			this.ingredients = ingredients;
			this.directions = directions;
			this.shoppingList = shoppingList;
			this.fieldBlue = fieldBlue;
			this.fieldRed = fieldRed;
			this.fieldYellow = fieldYellow;
			this.fieldGreen = fieldGreen;
			this.fieldPurple = fieldPurple;
			this.preparationTime = preparationTime;
			this.cookingTime = cookingTime;
			this.difficultyLevel = difficultyLevel;
			this.serving = serving;
			this.rating = rating;
			this.timestampModified = timestampModified;
			this.link = link;
		}

		/**
		 * The fields of all five colours added up.
		 */
		public double getTotalFields() {
			// Example: blue 1.0, red 0.5, yellow 0, green 2.0 and purple 0.5 give 4.0.
			return fieldBlue + fieldRed + fieldYellow + fieldGreen + fieldPurple;
		}

		public static Recipe fromCursor(Cursor cursor) {
			// A cursor still before its first row is advanced, giving null if it is empty. A
			// cursor already on a row is read at that row and not moved.
			if (cursor.getPosition() == -1 && !cursor.moveToNext())
				return null;

			// Columns are looked up by name, so each of these columns must be in the cursor's
			// projection.
			return new Recipe(
					cursor.getLong(cursor.getColumnIndex(TableRecipeArticles.ID)),
					cursor.getInt(cursor.getColumnIndex(TableRecipeArticles.CATEGORY_ID)),
					cursor.getString(cursor.getColumnIndex(TableRecipeArticles.TITLE)),
					cursor.getString(cursor.getColumnIndex(TableRecipeArticles.INGREDIENTS)),
					cursor.getString(cursor.getColumnIndex(TableRecipeArticles.DIRECTIONS)),
					cursor.getString(cursor.getColumnIndex(TableRecipeArticles.SHOPPING_LIST)),
					cursor.getDouble(cursor.getColumnIndex(TableRecipeArticles.FIELD_BLUE)),
					cursor.getDouble(cursor.getColumnIndex(TableRecipeArticles.FIELD_RED)),
					cursor.getDouble(cursor.getColumnIndex(TableRecipeArticles.FIELD_YELLOW)),
					cursor.getDouble(cursor.getColumnIndex(TableRecipeArticles.FIELD_GREEN)),
					cursor.getDouble(cursor.getColumnIndex(TableRecipeArticles.FIELD_PURPLE)),
					cursor.getString(cursor.getColumnIndex(TableRecipeArticles.PREPARATION_TIME)),
					cursor.getString(cursor.getColumnIndex(TableRecipeArticles.COOKING_TIME)),
					cursor.getInt(cursor.getColumnIndex(TableRecipeArticles.DIFFICULTY_LEVEL)),
					cursor.getString(cursor.getColumnIndex(TableRecipeArticles.SERVING)),
					cursor.getDouble(cursor.getColumnIndex(TableRecipeArticles.RATING)),
					cursor.getLong(cursor.getColumnIndex(TableRecipeArticles.TIMESTAMP_MODIFIED)),
					cursor.getString(cursor.getColumnIndex(TableRecipeArticles.LINK)));
		}
	}

	private final WelteNexApplication app;

	public RecipeContent(WelteNexApplication app) {
		this.app = app;
	}

	/**
	 * The recipe with the given id for the current partner, or null if there is none.
	 */
	public Recipe getRecipeFromId(long recipeId) {
		// Filtering by both partner id and row id means a recipe of another partner is treated as
		// missing.
		Cursor cursor = new QueryBuilder(TableRecipeArticles._CONTENT_URI)
			.select(TableRecipeArticles._ALL_FIELDS)
			.wherePartnerId(this.app.getPartnerId())
			.whereId(Long.valueOf(recipeId))
			.query(this.app);

		Recipe result = null;

		// The cursor is already on the row here, so fromCursor reads it without moving; no row
		// leaves result null, and RecipeActivity finishes on that.
		if (cursor.moveToNext()) {
			result = Recipe.fromCursor(cursor);
		}

		// The Recipe keeps only the values read out of the row, so closing the cursor here does
		// not affect the result.
		cursor.close();

		return result;
	}
}
