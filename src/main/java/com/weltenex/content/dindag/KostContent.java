/*
 * Keeps a user's food log in a content provider: food articles carry per-unit colour field values,
 * eaten entries record an article, an amount and a day, and one summary row per day holds the
 * daily total, colour sums, limits and what is left. Adding, altering and removing an entry each
 * write the entry row first, then recompute the affected day summaries in updateFoodEatenDay on a
 * background task, then start a sync with a KostSynchronizer, and call the caller's callback only
 * when that sync reports back. The two read methods query the day summaries asynchronously and
 * deliver plain numbers through callbacks, falling back to the latest stored day or to fixed
 * defaults when the requested day has no row.
 */
package com.weltenex.content.dindag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.ContentManager;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.sync.AsyncSyncTask;
import com.weltenex.content.sync.userdata.KostSynchronizer;
import com.weltenex.database.tables.TableFoodArticles;
import com.weltenex.database.tables.TableFoodEaten;
import com.weltenex.database.tables.TableFoodEatenDays;
import com.selrolor.tools.DateTools;

import java.util.Date;

import org.joda.time.DateMidnight;

/**
 * Every query is limited to app.getUserId_2(), and the write paths reach the day recompute through
 * app.content.din_dag.kost rather than through this.
 */
public class KostContent {
	private final WelteNexApplication app;
	
	public KostContent(WelteNexApplication app) {
		this.app = app;
	}
	
	public interface GetDashboardStatisticsCallback {
		/**
		 * Week totals cover every summary row from Monday's midnight on, plus the latest daily
		 * total for each day short of seven.
		 */
		void dashboardStatisticsRetrieved(float fieldsUsedToday, int fieldsTotalToday, float fieldsUsedWeek, int fieldsTotalWeek);
	}
	
	public interface GetFieldsForDayCallback {
		/**
		 * fieldsUsed is daily minus dailyLeft when the day has a row, and 0.0 in both fallback
		 * cases.
		 */
		void fieldsForDayRetrieved(int fieldsTotal, double fieldsLeft, double fieldsUsed, double fieldsBlueUsed,
				double fieldsRedUsed, double fieldsPurpleUsed, double fieldsYellowUsed, double fieldsGreenUsed, 
				int fieldsBlueMin, int fieldsRedPurpleMax);
	}	
	
	/**
	 * The colour values are per unit of amount: addFieldsToValues multiplies each one by the eaten
	 * amount before it is stored.
	 */
	public static class FoodArticleItem {
		public final int id;
		public final String name;
		public final String ingredients;
		public final Date timestamp_modified;
		public final double blue;
		public final double red;
		public final double yellow;
		public final double green;
		public final double purple;
		/**
		 * Boxed so that a NULL grams column can stay null instead of becoming a number.
		 */
		public final Integer grams;
		public final double rating;
		
		public FoodArticleItem(int id, String name, String ingredients, Date timestamp_modified, double blue, double red, double yellow, double green, double purple, Integer grams, double rating) {
			this.id = id;
			this.name = name;
			this.ingredients = ingredients;
			this.timestamp_modified = timestamp_modified;
			this.blue = blue;
			this.red = red;
			this.yellow = yellow;
			this.green = green;
			this.purple = purple;
			this.grams = grams;
			this.rating = rating;
		}
		
		/**
		 * Sums only the five colour values; rating and grams play no part. For blue 1.0, red 0.5
		 * and the rest 0, the result is 1.5.
		 */
		public double getTotalFields() {
			return blue + red + yellow + green + purple;
		}
		
		public static FoodArticleItem fromCursor(Cursor cursor) {
			// Position -1 means the cursor has not been moved yet, so it is advanced once and null
			// is returned for an empty result. A cursor that is already on a row is read where it
			// stands, so callers iterating themselves must leave it on the wanted row.
			if (cursor.getPosition() == -1) {
				if (!cursor.moveToNext()) {
					return null;
				}
			}
			
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			String ingredients = cursor.getString(cursor.getColumnIndex("ingredients"));
			// The column holds epoch milliseconds.
			Date timestamp_modified = new Date(cursor.getLong(cursor.getColumnIndex("timestamp_modified")));
			double blue = cursor.getDouble(cursor.getColumnIndex("field_blue"));
			double red = cursor.getDouble(cursor.getColumnIndex("field_red"));
			double yellow = cursor.getDouble(cursor.getColumnIndex("field_yellow"));
			double green = cursor.getDouble(cursor.getColumnIndex("field_green"));
			double purple = cursor.getDouble(cursor.getColumnIndex("field_purple"));
			Integer grams = cursor.isNull(cursor.getColumnIndex("grams")) ?
					null : cursor.getInt(cursor.getColumnIndex("grams"));
			double rating = cursor.getDouble(cursor.getColumnIndex("rating"));
			
			return new FoodArticleItem(id, name,ingredients, timestamp_modified, blue, red, yellow, green, purple, grams, rating);
		}
		
		/**
		 * Matches both the article id and the partner id, so an article under a different partner
		 * gives null. The cursor is closed here after the single read.
		 */
		public static FoodArticleItem fromId(Context context, int id, int partnerId) {
			Cursor cursor = new QueryBuilder(TableFoodArticles._CONTENT_URI)
				.select(TableFoodArticles._ALL_FIELDS)
				.wherePartnerId(partnerId)
				.whereId(id)
				.query(context);
			FoodArticleItem result = FoodArticleItem.fromCursor(cursor);
			cursor.close();
			return result;
		}
	}
	
	/**
	 * One eaten entry as loaded from the store. removeFoodEaten and alterFoodEaten choose their
	 * path by whether remoteId is null.
	 */
	public static class FoodEatenDetails {
		public final long id;
		public final Long remoteId;
		public final FoodArticleItem foodArticleItem;
		public final double amount;
		public final DateMidnight timestamp_day;
		
		public FoodEatenDetails(long id, Long remoteId, FoodArticleItem foodArticleItem,
				double amount, DateMidnight timestamp_day) {
			this.id = id;
			this.remoteId = remoteId;
			this.foodArticleItem = foodArticleItem;
			this.amount = amount;
			this.timestamp_day = timestamp_day;
		}
		
		public static FoodEatenDetails fromId(WelteNexApplication app, long id) {
			// The column order in select fixes the indexes read below: 0 id, 1 list_id (taken as
			// remoteId), 2 food_id, 3 amount, 4 timestamp_day.
			Cursor c = new QueryBuilder(TableFoodEaten._CONTENT_URI)
				.select("_id", "list_id", "food_id", "amount", "timestamp_day")
				.whereId(Long.valueOf(id))
				.whereUserId(app.getUserId_2())
				.query(app);
			FoodEatenDetails result = null;
			// Only the first matching row is read; with no match the result stays null.
			if (c.moveToNext()) {
				result = new FoodEatenDetails(c.getLong(0), 
						c.isNull(1) ? null : c.getLong(1),
						FoodArticleItem.fromId(app, c.getInt(2), app.getPartnerId()),
						c.getDouble(3),
						DateTools.midnightMillisCopenhagen(c.getLong(4)));
			}
			c.close();
			return result;
		}
	}

	/**
	 * Computes the Monday start with a loop that steps back one day at a time, so on a Monday it
	 * stays on today and on a Sunday it steps back six days.
	 */
	public void getDashboardStatistics(final Context context, final GetDashboardStatisticsCallback callback) {
		DateMidnight today = DateTools.midnightTodayCopenhagen();
		
		// Find the first day in this week, i.e. the Monday midnight on or before this day
		DateMidnight firstDayOfWeek = today;
		while (firstDayOfWeek.getDayOfWeek() != 1) firstDayOfWeek = firstDayOfWeek.minusDays(1);
		
		// Held in final locals so the anonymous callback can compare each row's day against them.
		final long todayMidnightMillis = today.getMillis();
		final long weekStartMidnightMillis = firstDayOfWeek.getMillis();
		
		// Rows come from the week start onward in ascending day order, so after the loop
		// fieldsTotal holds the daily value of the last row read.
		new QueryBuilder(TableFoodEatenDays._CONTENT_URI)
			.select("daily", "dailyLeft", "timestamp_day")
			.whereUserId(app.getUserId_2())
			.whereColumnGreaterThanEquals("timestamp_day", weekStartMidnightMillis)
			.orderBy(String.format("%s ASC", "timestamp_day"))
			.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
				@Override
				public void queryCompleted(Cursor c) {
					float fieldsUsedToday = 0.0f;
					int fieldsTotalToday = 0;
					float fieldsUsedWeek = 0.0f;
					int fieldsTotalWeek = 0;
					// The fallback daily total when no row comes back at all; then the week total
					// becomes 7 × 30 = 210.
					int fieldsTotal = 30;
					int days = 0;
					
					while (c.moveToNext()) {
						fieldsTotal = c.getInt(0);
						// Used fields are derived from the row: daily 30 with dailyLeft 12.5 gives
						// 17.5 used.
						float fieldsUsed = fieldsTotal - c.getFloat(1);
						long timestampDay = c.getLong(2);
						
						fieldsUsedWeek += fieldsUsed;
						fieldsTotalWeek += fieldsTotal;
						// The day counts as today only on an exact millisecond match with today's
						// midnight value.
						if (timestampDay == todayMidnightMillis) {
							fieldsUsedToday = fieldsUsed;
							fieldsTotalToday = fieldsTotal;
						}
						
						days++;
					}
					
					// Days without a stored row count with the latest known daily total
					if (days < 7) {
						// With three rows of daily 30, 30 and 32, the week total is 92 + 4 × 32 =
						// 220.
						fieldsTotalWeek += (7-days) * fieldsTotal;
					}
					
					callback.dashboardStatisticsRetrieved(fieldsUsedToday, fieldsTotalToday, fieldsUsedWeek, fieldsTotalWeek);
				}
			});
	}

	/**
	 * Matches the day by exact millisecond value, so timestampDay must be the same midnight value
	 * stored in timestamp_day.
	 */
	public void getFieldsForDay(final Context context, long timestampDay, final GetFieldsForDayCallback callback) {
		new QueryBuilder(TableFoodEatenDays._CONTENT_URI)
			.select("daily", "dailyLeft", "fieldBlue", "fieldRed", 
					"fieldPurple", "fieldYellow", "fieldGreen",
					"minimumBlue", "maximumRedPurple")
			.whereUserId(app.getUserId_2())
			.whereColumnEquals("timestamp_day", timestampDay)
			.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
				@Override
				public void queryCompleted(Cursor c) {
					int fieldsTotal;
					double fieldsLeft;
					int fieldsBlueMin, fieldsRedPurpleMax;
					
					double fieldsUsed = 0.0;
					double fieldsBlueUsed = 0.0;
					double fieldsRedUsed = 0.0;
					double fieldsPurpleUsed = 0.0;
					double fieldsYellowUsed = 0.0;
					double fieldsGreenUsed = 0.0;
					
					// Only the first matching row is used.
					if (c.moveToFirst()) {
						fieldsTotal = c.getInt(0);
						fieldsLeft = c.getDouble(1);
						// For daily 30 and dailyLeft 12.5, fieldsUsed is 17.5.
						fieldsUsed = fieldsTotal - fieldsLeft;
						
						fieldsBlueUsed = c.getDouble(2);
						fieldsRedUsed = c.getDouble(3);
						fieldsPurpleUsed = c.getDouble(4);
						fieldsYellowUsed = c.getDouble(5);
						fieldsGreenUsed = c.getDouble(6);
						fieldsBlueMin = c.getInt(7);
						fieldsRedPurpleMax = c.getInt(8);
					}
					else {
						// No food eaten this day, fall back to last defined info from other days
						Cursor c2 = new QueryBuilder(TableFoodEatenDays._CONTENT_URI)
							.select("daily", "minimumBlue", "maximumRedPurple")
							.whereUserId(app.getUserId_2())
							.orderBy(String.format("%s DESC", "timestamp_day"))
							.query(context);
						// The fallback row is the one with the greatest timestamp_day for the
						// user, whether it lies before or after the requested day.
						if (c2.moveToFirst()) {
							fieldsTotal = c2.getInt(0);
							fieldsLeft = c2.getInt(0);  // Nothing used yet, so everything is left
							fieldsBlueUsed = 0.0d;
							fieldsRedUsed = 0.0d;
							fieldsPurpleUsed = 0.0d;
							fieldsYellowUsed = 0.0d;
							fieldsGreenUsed = 0.0d;
							fieldsBlueMin = c2.getInt(1);
							fieldsRedPurpleMax = c2.getInt(2);
						}
						else {
							// No stored info in the DB, return defaults
							fieldsTotal = 30;
							fieldsLeft = 30.0;
							fieldsBlueUsed = 0.0d;
							fieldsRedUsed = 0.0d;
							fieldsPurpleUsed = 0.0d;
							fieldsYellowUsed = 0.0d;
							fieldsGreenUsed = 0.0d;
							fieldsBlueMin = 5;
							fieldsRedPurpleMax = 10;
						}
						
						// c2 is closed in both branches; the outer cursor is closed after the if.
						c2.close();
					}
					
					c.close();
					
					// In both fallback paths fieldsUsed keeps its initial 0.0.
					callback.fieldsForDayRetrieved(fieldsTotal, fieldsLeft, fieldsUsed, fieldsBlueUsed, fieldsRedUsed, fieldsPurpleUsed, fieldsYellowUsed, fieldsGreenUsed, fieldsBlueMin, fieldsRedPurpleMax);
				}
			});
	}

	
	/**
	 * Either path ends the same way: the day summary is recomputed, then a sync is started, and
	 * the caller's callback runs once that sync reports back, whether it reports an error or not.
	 */
	public void removeFoodEaten(final Context context, final FoodEatenDetails foodEaten, final ContentManager.StoreContentCallback callback) {
		QueryBuilder qb = new QueryBuilder(TableFoodEaten._CONTENT_URI)
			.whereId(Long.valueOf(foodEaten.id))
			.whereUserId(app.getUserId_2());
		
		if (foodEaten.remoteId == null) {
			// Never synced, so the row can simply be deleted locally
			qb.delete(context);
			
			// The delete above runs synchronously, so the recompute no longer sees this entry in
			// its sum.
			app.content.din_dag.kost.updateFoodEatenDay(context, foodEaten.timestamp_day.getMillis(), new ContentManager.StoreContentCallback() {
				@Override
				public void storeContentFinished() {
					app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
						@Override
						public void syncDoneOrErrorMessage(String optionalErrorMessage) {
							if (callback != null) {
								callback.storeContentFinished();
							}
						}
					}, new KostSynchronizer(app));
				}
			});
		}
		else {
			// Already synced: zero the row and flag it for the synchronizer
			ContentValues values = new ContentValues();
			// Zeroing the amount and every colour drops this entry from the day sums in
			// updateFoodEatenDay while the row stays for the synchronizer.
			values.put("amount", 0.0);
			values.put("blue", 0.0);
			values.put("red", 0.0);
			values.put("yellow", 0.0);
			values.put("green", 0.0);
			values.put("purple", 0.0);
			values.put("remote_state", 4);
			
			// The day recompute starts only after the update completes, so the sums it reads
			// already hold the zeroed values.
			qb.updateAsync(context, values, new QueryBuilder.AsyncUpdateCallback() {
				@Override
				public void updateCompleted(int updated) {
				
					app.content.din_dag.kost.updateFoodEatenDay(context, foodEaten.timestamp_day.getMillis(), new ContentManager.StoreContentCallback() {
						@Override
						public void storeContentFinished() {
							app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
								@Override
								public void syncDoneOrErrorMessage(String optionalErrorMessage) {
									if (callback != null) {
										callback.storeContentFinished();
									}
								}
							}, new KostSynchronizer(app));
						}
					});
				}
			});
		}
	}
	

	/**
	 * The entry may move to another day, so both the new and the old day are recomputed after the
	 * update.
	 */
	public void alterFoodEaten(final Context context, final FoodEatenDetails foodEaten, double newAmount, DateMidnight updatedDate,
			final ContentManager.StoreContentCallback callback) {
		ContentValues values = new ContentValues();
		// Colour values are rebuilt from the article's per-unit values and the new amount, not
		// scaled from the old ones.
		addFieldsToValues(foodEaten.foodArticleItem, newAmount, values);
		values.put("timestamp_day", updatedDate.getMillis());
		final long updatedDay = updatedDate.getMillis();
		values.put("timestamp_modified", DateTools.nowCopenhagen().getMillis());
		// Unsynced entries get no remote_state here and keep whatever value they already had.
		if (foodEaten.remoteId != null) {
			values.put("remote_state", 2);
		}

		new QueryBuilder(TableFoodEaten._CONTENT_URI)
			.whereId(Long.valueOf(foodEaten.id))
			.whereUserId(app.getUserId_2())
			.updateAsync(context, values, new QueryBuilder.AsyncUpdateCallback() {
				@Override
				public void updateCompleted(int updated) {
					// The new day is recomputed with no callback; the caller's chain follows only
					// the old day's recompute. When the day is unchanged, the same day is
					// recomputed twice.
					app.content.din_dag.kost.updateFoodEatenDay(context, updatedDay, null);
					app.content.din_dag.kost.updateFoodEatenDay(context, foodEaten.timestamp_day.getMillis(), new ContentManager.StoreContentCallback() {
						@Override
						public void storeContentFinished() {
							app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
								@Override
								public void syncDoneOrErrorMessage(String optionalErrorMessage) {
									if (callback != null) {
										callback.storeContentFinished();
									}
								}
							}, new KostSynchronizer(app));
						}
					});
				}
		});
	}

	/**
	 * Writes the amount and each colour value times the amount; for blue 0.5 and an amount of 3,
	 * blue is stored as 1.5.
	 */
	private void addFieldsToValues(FoodArticleItem foodArticleItem,
			double newAmount, ContentValues values) {
		values.put("amount", newAmount);
		values.put("blue", foodArticleItem.blue * newAmount);
		values.put("red", foodArticleItem.red * newAmount);
		values.put("yellow", foodArticleItem.yellow * newAmount);
		values.put("green", foodArticleItem.green * newAmount);
		values.put("purple", foodArticleItem.purple * newAmount);
	}

	/**
	 * The day summary is recomputed only after the insert completes, so the new entry is part of
	 * the sum.
	 */
	public void addFoodEaten(final Context context, FoodArticleItem foodArticleItem, final long timestampDay, final double amount, final ContentManager.StoreContentCallback callback) {
		final long now = DateTools.nowCopenhagen().getMillis();
		
		if (timestampDay != DateTools.midnightTodayCopenhagen().getMillis()) {
		}
		
		ContentValues values = new ContentValues();
		// The day and modification stamps go in as millisecond values, and food_id links the entry
		// back to its article.
		values.put("user_id", app.getUserId_2());
		values.put("timestamp_day", timestampDay);
		values.put("timestamp_modified", now);
		values.put("timestamp_added", System.currentTimeMillis());
		values.put("food_id", foodArticleItem.id);
		addFieldsToValues(foodArticleItem, amount, values);
		// Every new entry is written with remote_state 1.
		values.put("remote_state", 1);
		
		app.content.asyncInsert(TableFoodEaten._CONTENT_URI, values, new ContentManager.AsyncInsertCallback() {
			@Override
			public void insertCompleted() {
				app.content.din_dag.kost.updateFoodEatenDay(context, timestampDay, new ContentManager.StoreContentCallback() {
					@Override
					public void storeContentFinished() {
						app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
							@Override
							public void syncDoneOrErrorMessage(String optionalErrorMessage) {
								if (callback != null) {
									callback.storeContentFinished();
								}
							}
						}, new KostSynchronizer(app));
					}
				});
			}
		});
	}
	
	private void updateFoodEatenDay(final Context context, final long timestampDay, final ContentManager.StoreContentCallback callback) {
		// doInBackground runs off the main thread, which is why the synchronous queries and writes
		// below can run here.
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				// Sum up everything used and update the FoodEatenDay for that day
				Cursor c;
				
				// Loads every entry of the user on exactly this day, including zeroed ones, which
				// add nothing.
				c = new QueryBuilder(TableFoodEaten._CONTENT_URI)
					.select(TableFoodEaten._ALL_FIELDS)
					.whereUserId(app.getUserId_2())
					.whereColumnEquals("timestamp_day", timestampDay)
					.query(context);
				
				double blueUsed = 0.0;
				double redUsed = 0.0;
				double yellowUsed = 0.0;
				double greenUsed = 0.0;
				double purpleUsed = 0.0;
				
				while (c.moveToNext()) {
					blueUsed += c.getDouble(c.getColumnIndex("blue"));
					redUsed += c.getDouble(c.getColumnIndex("red"));
					yellowUsed += c.getDouble(c.getColumnIndex("yellow"));
					greenUsed += c.getDouble(c.getColumnIndex("green"));
					purpleUsed += c.getDouble(c.getColumnIndex("purple"));
				}
				c.close();
				
				c = new QueryBuilder(TableFoodEatenDays._CONTENT_URI)
					.select(TableFoodEatenDays._ALL_FIELDS)
					.whereUserId(app.getUserId_2())
					.whereColumnEquals("timestamp_day", timestampDay)
					.query(context);
				
				// Records whether a summary row for the day exists; this decides both where the
				// limits come from and whether the write below is an update or an insert.
				boolean dayExists = c.moveToFirst();
				int dailyTotal;
				int dailyMinimumBlue;
				int dailyMaximumRedPurple;
				
				if (dayExists) {
					dailyTotal = c.getInt(c.getColumnIndex("daily"));
					dailyMinimumBlue = c.getInt(c.getColumnIndex("minimumBlue"));
					dailyMaximumRedPurple = c.getInt(c.getColumnIndex("maximumRedPurple"));
				}
				else {
					// These defaults hold only when the user has no summary row at all; otherwise
					// the latest stored day overrides them.
					dailyTotal = 30;
					dailyMinimumBlue = 5;
					dailyMaximumRedPurple = 10;
					// Take the limits from the most recent stored day
					c.close();
					c = new QueryBuilder(TableFoodEatenDays._CONTENT_URI)
						.select("daily", "minimumBlue", "maximumRedPurple")
						.whereUserId(app.getUserId_2())
						.orderBy(String.format("%s DESC", "timestamp_day"))
						.query(context);
					if (c.moveToNext()) {
						dailyTotal = c.getInt(0);
						dailyMinimumBlue = c.getInt(1);
						dailyMaximumRedPurple = c.getInt(2);
					}
				}
				c.close();
				
				// For daily 30 with blue 4, red 6, yellow 2, green 3 and purple 1.5, dailyLeft is
				// 13.5 and may go negative when more is eaten.
				double dailyLeft = dailyTotal - blueUsed - redUsed - yellowUsed - greenUsed - purpleUsed;
				// Both remainders are clamped at zero: minimum blue 5 with blue 7 gives 0, and
				// maximum 10 with red 6 and purple 1.5 gives 2.5.
				double minimumBlueLeft = Math.max(0.0, dailyMinimumBlue - blueUsed);
				double maximumRedPurpleLeft = Math.max(0.0, dailyMaximumRedPurple - redUsed - purpleUsed);
				
				ContentValues values = new ContentValues();
				values.put("fieldBlue", blueUsed);
				values.put("fieldRed", redUsed);
				values.put("fieldYellow", yellowUsed);
				values.put("fieldGreen", greenUsed);
				values.put("fieldPurple", purpleUsed);
				values.put("dailyLeft", dailyLeft);
				values.put("minimumBlueLeft", minimumBlueLeft);
				values.put("maximumRedPurpleLeft", maximumRedPurpleLeft);
				
				// An existing row keeps its own limits and gets only the recomputed sums; a new
				// row also receives the limits chosen above.
				if (dayExists) {
					// Only update the columns with those values
					new QueryBuilder(TableFoodEatenDays._CONTENT_URI)
						.whereUserId(app.getUserId_2())
						.whereColumnEquals("timestamp_day", timestampDay)
						.update(context, values);
				}
				else {
					// Create the row for this day with the inherited limits
					values.put("user_id", app.getUserId_2());
					values.put("timestamp_day", timestampDay);
					values.put("daily", dailyTotal);
					values.put("minimumBlue", dailyMinimumBlue);
					values.put("maximumRedPurple", dailyMaximumRedPurple);
					// A new day row starts with bonusBlocks at 0.
					values.put("bonusBlocks", 0);
					// Inserts directly through the ContentResolver, because this code already runs
					// in the background.
					context.getContentResolver().insert(TableFoodEatenDays._CONTENT_URI, values);
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// onPostExecute runs on the main thread after the write, so callers continue
				// there; a null callback is skipped.
				if (callback != null) {
					callback.storeContentFinished();
				}
			}
		}.execute();
	}
	
}
