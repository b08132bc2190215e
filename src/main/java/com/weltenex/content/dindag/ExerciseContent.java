/*
 * Records exercise entries for the current user, keeps a per-day summary of minutes and bonus
 * blocks in step with them, and reads that summary back for day, week and dashboard views. Each
 * add, alter or remove first writes the taken-activity row, then recomputes the summary for the
 * affected day on a background task, and only then starts synchronization and calls the caller's
 * callback. The recompute sums minutes per article level and weights them by the stored body
 * weight. The read methods query the day summary table asynchronously and report zero when no
 * matching row exists.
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
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.content.sync.userdata.ExerciseSynchronizer;
import com.weltenex.content.sync.userdata.SocialScoresSynchronizer;
import com.weltenex.database.tables.TableActivitiesTaken;
import com.weltenex.database.tables.TableActivitiesTakenDays;
import com.weltenex.database.tables.TableActivityArticleCategories;
import com.weltenex.database.tables.TableActivityArticles;
import com.selrolor.tools.DateTools;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

public class ExerciseContent {

	/**
	 * Supplies the user id and partner id that scope every query, plus the content manager, sync
	 * starter and login profile used below.
	 */
	private final WelteNexApplication app;

	public ExerciseContent(WelteNexApplication app) {
		this.app = app;
	}

	/**
	 * In-memory copy of one activity article row; id, name and level are fixed at construction and
	 * the other fields are filled from the cursor.
	 */
	public static class ActivityArticleItem {
		public final int id;
		public final String name;
		public final int level;
		public double mins_per_rep;
		public String text;
		public String videoUrl;
		public String videoThumbUrl;
		public int type;

		ActivityArticleItem(int id, String name, int level) {
			this.id = id;
			this.name = name;
			this.level = level;
		}

		/**
		 * Reads the current row if the cursor is already positioned, otherwise steps to the first
		 * row and returns null when the cursor is empty; the caller keeps ownership of the cursor
		 * and must close it.
		 */
		public static ActivityArticleItem fromCursor(Cursor cursor) {
			if (cursor.getPosition() == -1) {
				if (!cursor.moveToNext())
					return null;
			}
			int actId = cursor.getInt(cursor.getColumnIndex("_id"));
			String actName = cursor.getString(cursor.getColumnIndex("name"));
			int actLevel = cursor.getInt(cursor.getColumnIndex("level"));
			ActivityArticleItem actItem = new ActivityArticleItem(actId, actName, actLevel);
			actItem.text = cursor.getString(cursor.getColumnIndex("text_to_activity"));
			actItem.videoUrl = cursor.getString(cursor.getColumnIndex("VIDEO_URL"));
			actItem.videoThumbUrl = cursor.getString(cursor.getColumnIndex("VIDEO_THUMB_URL"));
			actItem.mins_per_rep = cursor.getDouble(cursor.getColumnIndex("MINUTES_PER_REP"));
			return actItem;
		}

		/**
		 * Looks the article up by id within the partner's articles and closes the cursor itself;
		 * the result is null when no such article exists.
		 */
		public static ActivityArticleItem fromId(Context context, int id, int partnerId) {
			Cursor c = new QueryBuilder(TableActivityArticles._CONTENT_URI).select(TableActivityArticles._ALL_FIELDS)
					.wherePartnerId(partnerId).whereId(id).query(context);
			ActivityArticleItem result = fromCursor(c);
			c.close();
			return result;
		}
	}

	/**
	 * One taken-activity row; a null remoteId means the row exists only locally, which decides how
	 * removal and editing are handled.
	 */
	public static class ActivityTakenDetails {
		public final long id;
		public final Long remoteId;
		public final ActivityArticleItem activityArticleItem;
		public final int minutes;
		public final DateMidnight timestamp_day;

		public ActivityTakenDetails(long id, Long remoteId, ActivityArticleItem activityArticleItem, int minutes,
				DateMidnight timestamp_day) {
			this.id = id;
			this.remoteId = remoteId;
			this.activityArticleItem = activityArticleItem;
			this.minutes = minutes;
			this.timestamp_day = timestamp_day;
		}

		/**
		 * Columns are read by position, so the indexes 0 to 4 must match the order given in
		 * select; only the first matching row is used and null comes back when the row is absent
		 * or belongs to another user.
		 */
		public static ActivityTakenDetails fromId(WelteNexApplication app, long id) {
			Cursor c = new QueryBuilder(TableActivitiesTaken._CONTENT_URI).select("_id", "list_id", "activity_id", "minutes",
					"timestamp_day").whereId(id).whereUserId(app.getUserId_2()).query(app);
			ActivityTakenDetails result = null;
			if (c.moveToNext()) {
				// The nested article lookup can return null, so activityArticleItem may be null
				// when the article is no longer stored for the current partner.
				result = new ActivityTakenDetails(c.getLong(0), (c.isNull(1) ? null : c.getLong(1)), ActivityArticleItem
						.fromId(app, c.getInt(2), app.getPartnerId()), c.getInt(3), DateTools.midnightMillisCopenhagen(c.getLong(4)));
			}
			c.close();
			return result;
		}
	}

	public void removeActivitiesTaken(Context context, final ActivityTakenDetails activityTaken,
			final ContentManager.StoreContentCallback callback) {
		QueryBuilder qb = new QueryBuilder(TableActivitiesTaken._CONTENT_URI).whereId(activityTaken.id).whereUserId(
				app.getUserId_2());
		// A row never sent to the server is simply deleted and needs no sync; the callback fires
		// once the day summary has been recomputed.
		if (activityTaken.remoteId == null) {
			qb.delete(context);
			updateActivitiesTakenDay(context, activityTaken.timestamp_day.getMillis(), new ContentManager.StoreContentCallback() {
				@Override
				public void storeContentFinished() {
					if (callback != null) {
						callback.storeContentFinished();
					}
				}
			});
		} else {
			// Setting minutes to zero keeps the marked row out of the day's totals while it still
			// exists for the next sync.
			ContentValues values = new ContentValues();
			values.put("minutes", 0);
			// Mark as deleted so the removal gets synchronized
			values.put("remote_state", 4);
			qb.updateAsync(context, values, new QueryBuilder.AsyncUpdateCallback() {
				@Override
				public void updateCompleted(int rowsUpdated) {
					// The recompute must wait for the update to complete, because it re-reads the
					// rows of that day from the table.
					updateActivitiesTakenDay(context, activityTaken.timestamp_day.getMillis(),
							new ContentManager.StoreContentCallback() {
						@Override
						public void storeContentFinished() {
							// The caller's callback fires when the sync reports done or an error,
							// so it is called in both cases.
							app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
								@Override
								public void syncDoneOrErrorMessage(String errorMessage) {
									if (callback != null) {
										callback.storeContentFinished();
									}
								}
							}, new ExerciseSynchronizer(app), new SocialScoresSynchronizer(app));
						}
					});
				}
			});
		}
	}

	/**
	 * Moves an entry to new minutes and a new day; remote_state is changed only for rows already
	 * known to the server, so a local-only row keeps its state.
	 */
	public void alterActivitiesTaken(final Context context, final ActivityTakenDetails activityTaken, int minutes,
			final long timeStampDay, final ContentManager.StoreContentCallback callback) {
		ContentValues values = new ContentValues();
		values.put("minutes", minutes);
		values.put("timestamp_day", timeStampDay);
		values.put("timestamp_added", System.currentTimeMillis());
		if (activityTaken.remoteId != null) {
			values.put("remote_state", 2);
		}
		new QueryBuilder(TableActivitiesTaken._CONTENT_URI).whereId(activityTaken.id).whereUserId(app.getUserId_2())
				.updateAsync(context, values, new QueryBuilder.AsyncUpdateCallback() {
					@Override
					public void updateCompleted(int rowsUpdated) {
						long oldTimeStampDay = activityTaken.timestamp_day.getMillis();
						// When the day changes, the old day must be recomputed too, or it would
						// keep counting the moved minutes; that recompute reports to no one.
						if (oldTimeStampDay != timeStampDay) {
							updateActivitiesTakenDay(context, oldTimeStampDay, null);
						}
						// Only the new day's recompute drives sync and the caller's callback.
						updateActivitiesTakenDay(context, timeStampDay, new ContentManager.StoreContentCallback() {
							@Override
							public void storeContentFinished() {
								app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
									@Override
									public void syncDoneOrErrorMessage(String errorMessage) {
										if (callback != null) {
											callback.storeContentFinished();
										}
									}
								}, new ExerciseSynchronizer(app), new SocialScoresSynchronizer(app));
							}
						});
					}
				});
	}

	/**
	 * Inserts a new entry for the given day, then recomputes that day and runs both synchronizers
	 * together before calling back.
	 */
	public void addActivitiesTaken(final Context context, ActivityArticleItem currentArticleItem, final long timestampDay, double minutes,
			final ContentManager.StoreContentCallback callback) {

		long timestampModified = DateTools.nowCopenhagen().getMillis();

		final long midnight = DateTools.midnightTodayCopenhagen().getMillis();

		if (timestampDay != midnight) {
		}

		ContentValues values = new ContentValues();

		values.put("user_id", app.getUserId_2());
		values.put("minutes", minutes);
		values.put("level", currentArticleItem.level);
		values.put("timestamp_day", timestampDay);
		values.put("timestamp_modified", timestampModified);
		values.put("timestamp_added", System.currentTimeMillis());
		values.put("activity_id", currentArticleItem.id);
		values.put("remote_state", 1);

		app.content.asyncInsert(TableActivitiesTaken._CONTENT_URI, values, new ContentManager.AsyncInsertCallback() {
			public void insertCompleted() {
				updateActivitiesTakenDay(context, timestampDay, new ContentManager.StoreContentCallback() {
					@Override
					public void storeContentFinished() {
						app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
							@Override
							public void syncDoneOrErrorMessage(String errorMessage) {
								if (callback != null) {
									callback.storeContentFinished();
								}
							}
						}, new ExerciseSynchronizer(app), new SocialScoresSynchronizer(app));
					}
				});
			};
		});
	}

	/**
	 * Same insert as the other overload plus a repetitions column, but synchronization is split in
	 * two steps.
	 */
	public void addActivitiesTaken(final Context context, ActivityArticleItem currentArticleItem, final long timestampDay, double minutes,
			int repetitions, final ContentManager.StoreContentCallback callback) {

		long timestampModified = DateTools.nowCopenhagen().getMillis();

		final long midnight = DateTools.midnightTodayCopenhagen().getMillis();

		if (timestampDay != midnight) {
		}

		ContentValues values = new ContentValues();

		values.put("user_id", app.getUserId_2());
		values.put("minutes", minutes);
		values.put("level", currentArticleItem.level);
		values.put("timestamp_day", timestampDay);
		values.put("timestamp_modified", timestampModified);
		values.put("timestamp_added", System.currentTimeMillis());
		values.put("activity_id", currentArticleItem.id);
		values.put("remote_state", 1);
		values.put("repetitions", repetitions);
		// The insert is asynchronous; the day recompute starts only in insertCompleted so the new
		// row is included in the sums.
		app.content.asyncInsert(TableActivitiesTaken._CONTENT_URI, values, new ContentManager.AsyncInsertCallback() {
			public void insertCompleted() {
				updateActivitiesTakenDay(context, timestampDay, new ContentManager.StoreContentCallback() {
					@Override
					public void storeContentFinished() {
						app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
							@Override
							public void syncDoneOrErrorMessage(String errorMessage) {
								// The social scores sync is started only after the exercise sync
								// reports back, and its own result is ignored.
								app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
									@Override
									public void syncDoneOrErrorMessage(String errorMessage) {
									}
								}, new SocialScoresSynchronizer(app));

								// The caller's callback does not wait for the social scores sync
								// to finish.
								if (callback != null) {
									callback.storeContentFinished();
								}
							}
						}, new ExerciseSynchronizer(app));
					}
				});
			};
		});
	}

	/**
	 * Each call builds a fresh task, since an AsyncTask instance can be executed only once.
	 */
	private void updateActivitiesTakenDay(Context context, long timestampDay, ContentManager.StoreContentCallback callback) {
		new AsyncActivitiesTaken(app, context, timestampDay, callback).execute();
	}

	/**
	 * Rebuilds one user's summary row for one day from the taken-activity rows of that day; the
	 * database work runs off the main thread and the callback, if any, runs in onPostExecute on
	 * the main thread.
	 */
	private static class AsyncActivitiesTaken extends AsyncTask<Void, Void, Void> {

		private final Context context;
		private ContentManager.StoreContentCallback callback;
		private long timestampDay;

		private WelteNexApplication app;

		private AsyncActivitiesTaken(WelteNexApplication app, Context context, long timestampDay,
				ContentManager.StoreContentCallback callback) {
			this.app = app;
			this.context = context;
			this.callback = callback;
			this.timestampDay = timestampDay;
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Fetch list of activities taken and map to corresponding
			// activity item, and summarize per level.
			Cursor c = new QueryBuilder(TableActivitiesTaken._CONTENT_URI).select(TableActivitiesTaken._ALL_FIELDS)
					.whereUserId(app.getUserId_2()).whereColumnEquals("timestamp_day", timestampDay).query(context);

			// Index is the article level; only levels 0, 1 and 2 are counted.
			int minutesByLevel[] = { 0, 0, 0 };

			while (c.moveToNext()) {
				int articleId = c.getInt(c.getColumnIndex("activity_id"));

				// Extract level
				Cursor c2 = new QueryBuilder(TableActivityArticles._CONTENT_URI).select(TableActivityArticles._ALL_FIELDS)
						.wherePartnerId( app.getPartnerId() ).whereId( articleId ).query(context);
				// If the article is not found for the partner, the entry's minutes are left out of
				// every total; if several article rows match, the minutes are added once per
				// match.
				while( c2.moveToNext() ) {
					int level = c2.getInt( c2.getColumnIndex("level") );
					if( level < 0 || level > 2 )
						continue;
					minutesByLevel[level] += c.getInt(c.getColumnIndex("minutes"));
				}
				c2.close();
			}

			c.close();

			double weightJ = 0;
			String defaultDailyLabelSuffix = null;
			int defaultDailyLabelShow = 0;
			double defaultDaily = 0.0;

			c = new QueryBuilder(TableActivitiesTakenDays._CONTENT_URI).select(TableActivitiesTakenDays._ALL_FIELDS)
					.whereUserId(app.getUserId_2()).whereColumnEquals("timestamp_day", timestampDay)
					.query(context);

			// Try to fetch already stored record for the day:
			boolean entryExists = c.moveToFirst();
			// An existing day keeps its own stored weight, and its label and daily fields are not
			// touched by the later update.
			if (entryExists) {
				weightJ = c.getDouble(c.getColumnIndex("weightj"));
			} else {
				c.close();
				// Ordered newest first, so a new day inherits weight, label fields and daily value
				// from the latest stored day.
				c = new QueryBuilder(TableActivitiesTakenDays._CONTENT_URI).select("weightj",
						"daily_label_suffix", "daily_label_show",
						"daily").whereUserId(app.getUserId_2()).orderBy(String.format("%s DESC", "timestamp_day")).query(context);

				if (c.moveToNext()) {
					// Copy from latest stored day:
					weightJ = c.getDouble(0);
					defaultDailyLabelSuffix = c.getString(1);
					defaultDailyLabelShow = c.getInt(2);
					defaultDaily = c.getDouble(3);
				} else {
					// No stored days yet, take weight from profile:
					weightJ = app.profileManager.getCurrentLoginProfile().weight;
				}
			}
			c.close();
			
			// Calculating total minutes and bonus blocks:
			int totalMinutes = 0;
			double bonusBlocks = 0;
			
			for (int level = 0; level < minutesByLevel.length; ++level) {

				// Weighting factor per activity level:
				float alpha = 189.0f;
				// Level 0 uses the default 189, level 1 uses 290 and level 2 uses 400.
				switch (level) {
					case 1:
						alpha = 290.0f;
						break;
					case 2:
						alpha = 400.0f;
						break;
				}
				
				// Example: 30 minutes at level 1 with weightJ 75 gives 30 * 290 * 75 / 187500 =
				// 3.48 blocks; the sum over levels is stored as bonusblocks.
				bonusBlocks += minutesByLevel[level] * alpha * weightJ / 187500.0;
				totalMinutes += minutesByLevel[level];
			}
			
			// Save summed values to table:

			ContentValues values = new ContentValues();
			values.put("total_minutes", totalMinutes);
			values.put("bonusblocks", bonusBlocks);

			// The update writes only total_minutes and bonusblocks, so other columns of an
			// existing day stay as they were.
			if (entryExists) {
				new QueryBuilder(TableActivitiesTakenDays._CONTENT_URI).whereUserId(app.getUserId_2())
						.whereColumnEquals("timestamp_day", timestampDay).update(context, values);
			} else {
				// A new day row is inserted with the inherited or profile-based values, so later
				// recomputes for the same day take the update path.
				values.put("user_id", app.getUserId_2());
				values.put("timestamp_day", timestampDay);
				values.put("daily_label_suffix", defaultDailyLabelSuffix);
				values.put("daily_label_show", defaultDailyLabelShow);
				values.put("daily", defaultDaily);
				values.put("weightj", weightJ);
				context.getContentResolver().insert(TableActivitiesTakenDays._CONTENT_URI, values);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (callback != null) {
				callback.storeContentFinished();
			}
		}
	}

	public static interface GetBonusBlocksForDayCallback {
		public void bonusBlocksForDayRetrieved(double bonusBlocks);
	}

	/**
	 * Reports the stored bonus blocks of one day, or 0 when that day has no summary row.
	 */
	public void getBonusBlocksForDay(Context context, long timestampDay, final GetBonusBlocksForDayCallback callback) {

		new QueryBuilder(TableActivitiesTakenDays._CONTENT_URI).select("bonusblocks")
				.whereUserId(app.getUserId_2()).whereColumnEquals("timestamp_day", timestampDay)
				.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
					@Override
					public void queryCompleted(Cursor c) {
						double bonusBlocks = 0;
						if (c.moveToFirst()) {
							bonusBlocks = c.getDouble(c.getColumnIndex("bonusblocks"));
						}
						if (callback != null) {
							callback.bonusBlocksForDayRetrieved(bonusBlocks);
						}
					}
				});
	}

	/**
	 * Reports the sum of bonus blocks from this week's Monday onward through the day-callback
	 * interface.
	 */
	public void getBonusBlocksForWeek(Context context, final GetBonusBlocksForDayCallback callback) {

		long startDate = DateTools.midnightTodayCopenhagen().getMillis();
		DateTime startDateCal = DateTools.millisCopenhagen(startDate);
		// Steps back one day at a time until Monday; on a Thursday this takes three steps, on a
		// Monday none.
		while (startDateCal.getDayOfWeek() != DateTimeConstants.MONDAY) {
			startDateCal = startDateCal.minusDays(1);
		}

		long startDateWeek = startDateCal.getMillis(); // Monday
		long endDateWeek = startDateCal.plusDays(7).getMillis(); // Next Monday

		// Both bounds are inclusive, so a row stamped exactly startDateWeek plus seven days is
		// included in the sum.
		new QueryBuilder(TableActivitiesTakenDays._CONTENT_URI).select("bonusblocks")
				.whereUserId(app.getUserId_2())
				.whereColumnGreaterThanEquals("timestamp_day", startDateWeek)
				.whereColumnLessThanEquals("timestamp_day", endDateWeek)
				.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
					@Override
					public void queryCompleted(Cursor c) {
						double bonusBlocks = 0;
						if (c.moveToFirst()) {
							do {
								bonusBlocks += c.getDouble(c.getColumnIndex("bonusblocks"));
							} while (c.moveToNext());
						}
						if (callback != null) {
							callback.bonusBlocksForDayRetrieved(bonusBlocks);
						}
					}
				});
	}

	public static interface GetPlannedBlocksForDayCallback {
		public void plannedBlocksForDayRetrieved(double plannedBlocks);
	}

	/**
	 * Reads daily_planned for the day, falling back to 0 when no summary row exists.
	 */
	public void getPlannedBlocksForDay(Context context, long timestampDay, final GetPlannedBlocksForDayCallback callback) {
		new QueryBuilder(TableActivitiesTakenDays._CONTENT_URI).select("daily_planned")
				.whereUserId(app.getUserId_2()).whereColumnEquals("timestamp_day", timestampDay)
				.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
					@Override
					public void queryCompleted(Cursor c) {
						double plannedBlocks = 0;
						if (c.moveToFirst()) {
							plannedBlocks = c.getDouble(c.getColumnIndex("daily_planned"));
						}
						if (callback != null) {
							callback.plannedBlocksForDayRetrieved(plannedBlocks);
						}
					}
				});
	}

	public static interface GetActivityForDayCallback {
		public void activityForDayRetrieved(double bonusBlocks, double minutes);
	}

	/**
	 * Returns bonus blocks and total minutes for the day together; both are 0 when the day has no
	 * summary row.
	 */
	public void getActivityForDay(Context context, long timestampDay, final GetActivityForDayCallback callback) {
		new QueryBuilder(TableActivitiesTakenDays._CONTENT_URI).select("bonusblocks",
				"total_minutes").whereUserId(app.getUserId_2())
				.whereColumnEquals("timestamp_day", timestampDay)
				.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
					@Override
					public void queryCompleted(Cursor c) {
						double bonusBlocks = 0;
						double totalMinutes = 0;
						if (c.moveToFirst()) {
							bonusBlocks = c.getDouble(c.getColumnIndex("bonusblocks"));
							totalMinutes = c.getDouble(c.getColumnIndex("total_minutes"));
						}
						if (callback != null) {
							callback.activityForDayRetrieved(bonusBlocks, totalMinutes);
						}
					}
				});
	}

	public static interface GetDashboardStatisticsCallback {
		public void dashboardStatisticsRetrieved(float blocksEarnedToday, int blocksMaxPerDay, float blocksEarnedWeek,
				int blocksMaxPerWeek);
	}

	/**
	 * Reports today's blocks and the sum since this week's Monday, together with the fixed limits
	 * of 10 per day and 70 per week.
	 */
	public void getDashboardStatistics(Context context, final GetDashboardStatisticsCallback callback) {
		final int blocksMaxPerDay = 10;

		final int blocksMaxPerWeek = 70;

		// Start date for weekly summing of blocks:
		DateMidnight today = DateTools.midnightTodayCopenhagen();
		DateMidnight startDateCal = today;
		while (startDateCal.getDayOfWeek() != DateTimeConstants.MONDAY) {
			startDateCal = startDateCal.minusDays(1);
		}
		final long todayMidnightMillis = today.getMillis();
		final long weekStartMidnightMillis = startDateCal.getMillis(); // i.e. Monday
		// There is no upper bound on the date, so any summary row dated after today also counts
		// toward the week.
		new QueryBuilder(TableActivitiesTakenDays._CONTENT_URI).select("bonusblocks",
				"timestamp_day")
				.whereUserId(app.getUserId_2())
				.whereColumnGreaterThanEquals("timestamp_day", weekStartMidnightMillis)
				.orderBy(String.format("%s ASC", "timestamp_day"))
				.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
					@Override
					public void queryCompleted(Cursor c) {
						float blocksEarnedToday = 0;
						float blocksEarnedWeek = 0;

						while (c.moveToNext()) {
							float blocksEarned = c.getFloat(0);
							long timestampDay = c.getLong(1);

							blocksEarnedWeek += blocksEarned;

							// Rows come in ascending day order, and today's value is taken from
							// the row whose timestamp equals today's midnight; if several rows
							// match, the last one wins.
							if (timestampDay == todayMidnightMillis) {
								blocksEarnedToday = blocksEarned;
							}
						}
						// Unlike the other readers, the callback is called without a null check,
						// so a callback must be passed.
						callback.dashboardStatisticsRetrieved(blocksEarnedToday, blocksMaxPerDay, blocksEarnedWeek,
								blocksMaxPerWeek);
					}
				});
	}

	public void synchronize() {
		// Only requests an Exercise-type sync through the content manager; no local rows are
		// changed here.
		app.content.requestSync(SynchronizerType.Exercise);
	}

	/**
	 * Counts the partner's article categories synchronously on the calling thread and answers true
	 * only for more than one.
	 */
	public boolean hasMultipleCategories() {
		return (new QueryBuilder(TableActivityArticleCategories._CONTENT_URI)
				.wherePartnerId( app.getPartnerId() )
				.queryCount(app)) > 1;
	}
}
