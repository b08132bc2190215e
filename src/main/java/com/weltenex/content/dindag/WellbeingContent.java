/*
 * Stores and reads a user's daily wellbeing scores as rows of value_id and value in the wellbeings
 * table, each row keyed to a Copenhagen-midnight day timestamp. Writes first delete the user's
 * rows for the same day and value ids, then bulk-insert the new map, so each value id keeps one
 * row per day. storeWellbeingValues then starts a WellbeingSynchronizer sync and reports back only
 * when it ends. Reads run asynchronously through QueryBuilder, are filtered by the current user id
 * from the application, and hand their results to the matching callback interface.
 */
package com.weltenex.content.dindag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.Time;

import com.weltenex.WelteNexApplication;
import com.weltenex.analytics.Log;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.sync.AsyncSyncTask;
import com.weltenex.content.sync.userdata.WellbeingSynchronizer;
import com.weltenex.database.tables.TableWellbeings;
import com.selrolor.tools.DateTools;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateMidnight;
import org.joda.time.DateTimeConstants;

public class WellbeingContent {
	private final WelteNexApplication app;
	public static final int SMOKING_VALUE_ID = 11;
	
	public interface GetDaysWellbeingValuesCallback {
		public void wellbeingValuesRetrieved(Map<Integer,Integer> valueIds);
	}

	public interface GetTodaysWellbeingValuesCallback {
		public void todaysWellbeingValuesRetrieved(Map<Integer,Integer> valueIds);
	}

	public interface GetLatestWellbeingValuesCallback {
		public void latestWellbeingValuesRetrieved(Map<Integer,Integer> valueIds);
	}

	/**
	 * timestampDay is the Copenhagen-midnight millis of the day the value belongs to.
	 */
	public interface GetLatestWellbeingValueCallback {
		public void latestWellbeingValueRetrieved(int valueId, int value, long timestampDay);
	}
	
	public interface StoreWellbeingValuesCallback {
		public void wellbeingValuesStored();
	}
	
	/**
	 * The two arrays are parallel: index i of each describes the same row.
	 */
	public interface GetWellbeingValuesThisWeekCallback {
		public void wellbeingValuesThisWeekRetrieved(long[] timestampsDay, int[] values);
	}
	
	public WellbeingContent(WelteNexApplication app) {
		this.app = app;
	}
	
	/**
	 * Replaces today's entries for the given value ids with the map's values, then syncs. The
	 * callback, if any, fires once the sync finishes.
	 */
	public void storeWellbeingValues(Context context, Map<Integer,Integer> values, final StoreWellbeingValuesCallback callback) {
		// Both stamps use Copenhagen time: timestamp_day groups entries by day, and
		// timestamp_added records the moment of entry.
		long dayTimestamp = DateTools.midnightTodayCopenhagen().getMillis();
		long nowTimestamp = DateTools.nowCopenhagen().getMillis();
		
		ContentValues[] valuesArray = new ContentValues[values.size()];
		int index = 0;
		for (Map.Entry<Integer,Integer> entry : values.entrySet()) {
			ContentValues cv = new ContentValues();
			cv.put("user_id", app.getUserId_2());
			cv.put("value_id", entry.getKey());
			cv.put("value", entry.getValue());
			cv.put("timestamp_added", nowTimestamp);
			cv.put("timestamp_day", dayTimestamp);
			cv.put("remote_state", 1);
			valuesArray[index++] = cv;
		}
		
		// The delete must come before the insert, which keeps one row per user, day and value id;
		// run after it, the delete would also remove the new rows. Value ids missing from the map
		// keep their existing rows for today.
		new QueryBuilder(TableWellbeings._CONTENT_URI).whereUserId(app.getUserId_2())
			.whereColumnEquals("timestamp_day", dayTimestamp)
			.whereColumnValueInSet("value_id", values.keySet())
			.delete(context);

		context.getContentResolver().bulkInsert(TableWellbeings._CONTENT_URI, valuesArray);

		app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
			@Override
			public void syncDoneOrErrorMessage(String optionalErrorMessage) {
				if(callback != null) {
					callback.wellbeingValuesStored();
				}
			}
		}, new WellbeingSynchronizer(app));
	}

	/**
	 * Uses the same replace-by-day steps as storeWellbeingValues, but for the day given by
	 * timePointer. No sync is started, and the callback fires right after the insert on the
	 * calling thread.
	 */
	public void storeWellbeingValuesForDay(Context context, Map<Integer,Integer> values, Time timePointer, final StoreWellbeingValuesCallback callback) {
		// Time.month is zero-based, so the +1 turns it into a calendar month; for example, month 0
		// with monthDay 5 becomes January 5.
		long dayTimestamp = DateTools.midnightCopenhagen(
				timePointer.year,
				timePointer.month + 1,
				timePointer.monthDay).getMillis();
		long nowTimestamp = DateTools.nowCopenhagen().getMillis();
		Log.i("", "dayTimestamp: " + dayTimestamp + " nowTimestamp: " + nowTimestamp);
		ContentValues[] valuesArray = new ContentValues[values.size()];
		int index = 0;
		for (Map.Entry<Integer,Integer> entry : values.entrySet()) {
			ContentValues cv = new ContentValues();
			cv.put("user_id", app.getUserId_2());
			cv.put("value_id", entry.getKey());
			cv.put("value", entry.getValue());
			// timestamp_added gets the day's midnight rather than nowTimestamp, so entries for a
			// past day carry that day as their added time.
			cv.put("timestamp_added", dayTimestamp);
			cv.put("timestamp_day", dayTimestamp);
			cv.put("remote_state", 1);
			valuesArray[index++] = cv;
		}

		new QueryBuilder(TableWellbeings._CONTENT_URI).whereUserId(app.getUserId_2())
				.whereColumnEquals("timestamp_day", dayTimestamp)
				.whereColumnValueInSet("value_id", values.keySet())
				.delete(context);

		context.getContentResolver().bulkInsert(TableWellbeings._CONTENT_URI, valuesArray);

		if(callback != null) {
			callback.wellbeingValuesStored();
		}
	}

	/**
	 * Collects today's rows into a map from value_id to value, giving an empty map when nothing
	 * was entered today. The callback must be non-null because it is called unchecked.
	 */
	public void getTodaysWellbeingValues(Context context, final GetTodaysWellbeingValuesCallback callback) {
		new QueryBuilder(TableWellbeings._CONTENT_URI).select("value_id", "value")
			.whereUserId(app.getUserId_2())
			.whereColumnEquals("timestamp_day", DateTools.midnightTodayCopenhagen().getMillis())
			.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
			
			@Override
			public void queryCompleted(Cursor cursor) {
				Map<Integer, Integer> result = new HashMap<Integer, Integer>();
				while(cursor.moveToNext()) {
					result.put(cursor.getInt(0), cursor.getInt(1));
				}
				
				callback.todaysWellbeingValuesRetrieved(result);
			}
		});
	}

	/**
	 * Works like getTodaysWellbeingValues but for the day of timePointer; timestamp_day is
	 * selected but never read from the cursor.
	 */
	public void getDaysWellbeingValues(Context context, Time timePointer, final GetDaysWellbeingValuesCallback callback) {
		long dayTimeStamp = DateTools.midnightCopenhagen(
				timePointer.year,
				timePointer.month + 1,
				timePointer.monthDay).getMillis();
		Log.i("", "dayTimestamp: " + dayTimeStamp);
		new QueryBuilder(TableWellbeings._CONTENT_URI).select("value_id", "value", "timestamp_day")
				.whereUserId(app.getUserId_2())
				.whereColumnEquals("timestamp_day", dayTimeStamp)
				.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {

					@Override
					public void queryCompleted(Cursor cursor) {
						Map<Integer, Integer> result = new HashMap<Integer, Integer>();
						while(cursor.moveToNext()) {
							result.put(cursor.getInt(0), cursor.getInt(1));
						}

						callback.wellbeingValuesRetrieved(result);
					}
				});
	}

	/**
	 * Reads one value id for today and passes on the sum of its rows' values, or 0 when there are
	 * none. Under the store methods' one-row-per-day rule, that sum is the single row's value. The
	 * reported day is recomputed as today's midnight when the query completes.
	 */
	public void getTodaysWellbeingValues(Context context, final int valueId, final GetLatestWellbeingValueCallback callback) {
		new QueryBuilder(TableWellbeings._CONTENT_URI).select("value", "timestamp_day")
				.whereColumnEquals("value_id", valueId)
				.whereColumnEquals("timestamp_day", DateTools.midnightTodayCopenhagen().getMillis())
				.whereUserId(app.getUserId_2()).queryAsync(context, new QueryBuilder.AsyncQueryCallback() {

					@Override
					public void queryCompleted(Cursor cursor) {
						int value = 0;
						while(cursor.moveToNext()) {
							int valueFromEntry = cursor.getInt(0);
							value += valueFromEntry;
						}

						callback.latestWellbeingValueRetrieved(valueId, value, DateTools.midnightTodayCopenhagen().getMillis());
					}
				});
	}

	/**
	 * Returns the values from the most recent day that has any entry. Rows come newest day first;
	 * the first row's day is remembered, and rows are added until one from an earlier day appears.
	 * Example: rows for day D (ids 1 and 2) and day D-1 (id 1) yield ids 1 and 2, both from D.
	 */
	public void getLatestWellbeingValues(Context context, final GetLatestWellbeingValuesCallback callback) {
		new QueryBuilder(TableWellbeings._CONTENT_URI).select("value_id", "value", "timestamp_day")
			.whereUserId(app.getUserId_2())
			.orderBy("timestamp_day" + " DESC")
			.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
	
			@Override
			public void queryCompleted(Cursor cursor) {
				Map<Integer, Integer> result = new HashMap<Integer, Integer>();

				if(cursor.moveToFirst()) {
					Log.i("WELLBEING", " cursorSize: " + cursor.getCount());
					long day = cursor.getLong(cursor.getColumnIndex("timestamp_day"));

					do {
						long timestampDay = cursor.getLong(cursor.getColumnIndex("timestamp_day"));
						if(timestampDay != day) {
							break;
						}
						result.put(cursor.getInt(0), cursor.getInt(1));
					} while (cursor.moveToNext());

					callback.latestWellbeingValuesRetrieved(result);
				} else {
					// With no rows at all the callback gets null rather than an empty map, so
					// callers must check for null.
					callback.latestWellbeingValuesRetrieved(null);
				}
			}
		});
	}

	/**
	 * Runs the same query and the same latest-day grouping as getLatestWellbeingValues, with no
	 * filter on value ids.
	 */
	public void getLatestSleepWellbeingValues(Context context, final GetLatestWellbeingValuesCallback callback) {
		new QueryBuilder(TableWellbeings._CONTENT_URI).select("value_id", "value", "timestamp_day")
				.whereUserId(app.getUserId_2())
				.orderBy("timestamp_day" + " DESC")
				.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {

					@Override
					public void queryCompleted(Cursor cursor) {
						Map<Integer, Integer> result = new HashMap<Integer, Integer>();

						if(cursor.moveToFirst()) {
							Log.i("WELLBEING", " cursorSize: " + cursor.getCount());
							long day = cursor.getLong(cursor.getColumnIndex("timestamp_day"));

							do {
								long timestampDay = cursor.getLong(cursor.getColumnIndex("timestamp_day"));
								if(timestampDay != day) {
									break;
								}
								result.put(cursor.getInt(0), cursor.getInt(1));
							} while (cursor.moveToNext());

							callback.latestWellbeingValuesRetrieved(result);
						} else {
							callback.latestWellbeingValuesRetrieved(null);
						}
					}
				});
	}

	/**
	 * Finds the newest row for one value id. The callback is called only if such a row exists, so
	 * a value id that was never recorded produces no call at all.
	 */
	public void getLatestWellbeingValue(Context context, final int valueId, final GetLatestWellbeingValueCallback callback) {
		new QueryBuilder(TableWellbeings._CONTENT_URI).select("value", "timestamp_day")
			.whereColumnEquals("value_id", valueId)
			.whereUserId(app.getUserId_2())
			.orderBy(String.format("%s DESC", "timestamp_day"))
			.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
				
			@Override
			public void queryCompleted(Cursor cursor) {
				if(cursor.moveToNext()) {
					int value = cursor.getInt(0);
					long timestampDay = cursor.getLong(1);
					
					if (callback != null) {
						callback.latestWellbeingValueRetrieved(valueId, value, timestampDay);
					}
				}
			}
		});
	}
	
	/**
	 * Returns values for one value id from this week's Monday midnight up to, but not including,
	 * the next Monday, oldest first.
	 */
	public void getWellbeingValuesThisWeek(Context context, final int valueId, final GetWellbeingValuesThisWeekCallback callback) {
		// step back to the start of the week (Monday)
		DateMidnight temp = DateTools.midnightTodayCopenhagen();
		// Steps back one day at a time; on a Thursday it steps three times, and on a Monday not at
		// all.
		while(temp.getDayOfWeek() != DateTimeConstants.MONDAY) {
			temp = temp.minusDays(1);
		}

		long timestampStart = temp.getMillis();
		// plusDays(7) on a DateMidnight keeps the end on a midnight, giving a half-open seven-day
		// window.
		long timestampEnd = temp.plusDays(7).getMillis();
		
		new QueryBuilder(TableWellbeings._CONTENT_URI).select("value", "timestamp_day")
			.whereColumnEquals("value_id", valueId)
			.whereColumnGreaterThanEquals("timestamp_day", timestampStart)
			.whereColumnLessThan("timestamp_day", timestampEnd)
			.whereUserId(app.getUserId_2())
			.orderBy(String.format("%s ASC", "timestamp_day"))
			.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
				
			@Override
			public void queryCompleted(Cursor cursor) {
				// The arrays are sized from the row count before iterating, so each row fills
				// exactly one slot and a week without rows gives two empty arrays.
				int[] values = new int[cursor.getCount()];
				long[] timestampsDay = new long[cursor.getCount()];
				int index = 0;
				while(cursor.moveToNext()) {
					values[index] = cursor.getInt(0);
					timestampsDay[index] = cursor.getLong(1);
					index++;
				}
				
				if (callback != null) {
					callback.wellbeingValuesThisWeekRetrieved(timestampsDay, values);
				}
			}
		});
	}
}
