/*
 * Reads and writes one user's smoking-status row and smoking-pattern entries through
 * content-provider tables. It turns JSON arrays, some stored as strings in that row, into small
 * immutable value classes. updateSmokingStatus writes the row locally and flags it with
 * remote_state 1. It then starts a RygestopSynchronizer sync and rereads the row through
 * getSmokingStatus once the sync ends. getCurrentHealthBenefit builds on getSmokingStatus to pick
 * a benefit by elapsed seconds. It uses the static helpers to express durations as minutes, hours
 * or days, with both helpers applying the same thresholds.
 */
package com.weltenex.modules.rygestop;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.content.ContentManager;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.sync.AsyncSyncTask;
import com.weltenex.content.sync.userdata.RygestopSynchronizer;
import com.weltenex.database.tables.TableSmokingPattern;
import com.weltenex.database.tables.TableSmokingStatus;
import com.selrolor.tools.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RygestopContent {
	/**
	 * These aliases carry the same codes as SmokingStatus: 0, 1 and 2. getRygestopStatusBlocking
	 * returns 0 when no row exists, which equals SMOKINGSTATUS_NONE.
	 */
	public static final int SMOKINGSTATUS_NONE = SmokingStatus.STATUS_UNDECIDED;
	public static final int SMOKINGSTATUS_CUTDOWN = SmokingStatus.STATUS_CUT_DOWN;
	public static final int SMOKINGSTATUS_QUIT = SmokingStatus.STATUS_QUIT;

	private final WelteNexApplication app;

	/**
	 * The app supplies the content manager, the current user id, sync start-up and error logging
	 * used by every instance method.
	 */
	public RygestopContent(WelteNexApplication app) {
		this.app = app;
	}

	public static class CigaretteSmokingPlace {
		public final int id;
		public final String label;

		public CigaretteSmokingPlace(int id, String label) {
			this.id = id;
			this.label = label;
		}

		@Override
		public String toString() {
			return this.label;
		}

		/**
		 * The result array has one slot per JSON element, in array order; a missing "id" or
		 * "label" becomes 0 or the empty string through the opt getters.
		 */
		public static CigaretteSmokingPlace[] parseJSONArray(JSONArray json) {
			CigaretteSmokingPlace[] result = new CigaretteSmokingPlace[json.length()];

			for (int i = 0; i < result.length; i++) {
				JSONObject item = json.optJSONObject(i);
				int id = item.optInt("id");
				String label = item.optString("label");
				result[i] = new CigaretteSmokingPlace(id, label);
			}

			return result;
		}
	}

	public static class CigaretteNecessity {
		public final int id;
		public final String label;

		public CigaretteNecessity(int id, String label) {
			this.id = id;
			this.label = label;
		}

		@Override
		public String toString() {
			return this.label;
		}

		public static CigaretteNecessity[] parseJSONArray(JSONArray json) {
			CigaretteNecessity[] result = new CigaretteNecessity[json.length()];

			for (int i = 0; i < result.length; i++) {
				JSONObject item = json.optJSONObject(i);
				int id = item.optInt("id");
				String label = item.optString("label");
				result[i] = new CigaretteNecessity(id, label);
			}

			return result;
		}
	}

	public static class HealthBenefit {
		/** 1 hour: 3600 */
		public final long secondsAfterStopping;

		/** time elapsed since stopping as formatted string -- server side */
		public final String timeAfter;

		/** health benefit text -- server side */
		public final String text;

		public HealthBenefit(long secondsAfterStopping, String timeAfter, String text) {
			this.secondsAfterStopping = secondsAfterStopping;
			this.timeAfter = timeAfter;
			this.text = text;
		}

		/**
		 * The server's "title" key becomes timeAfter, and "seconds" is read as an int and widened
		 * to long; for example {"seconds":1200} gives secondsAfterStopping 1200.
		 */
		public static HealthBenefit[] parseJSONArray(JSONArray json) {
			HealthBenefit[] result = new HealthBenefit[json.length()];

			for (int i = 0; i < result.length; i++) {
				JSONObject item = json.optJSONObject(i);

				String timeAfter = item.optString("title");
				String text = item.optString("text");
				long secondsAfterStopping = item.optInt("seconds");

				result[i] = new HealthBenefit(secondsAfterStopping, timeAfter, text);
			}

			return result;
		}

	}

	public static class SmokingGoal {
		public final long id;
		public final String text;
		public final int orderBy;

		public SmokingGoal(long id, String text, int orderBy) {
			this.id = id;
			this.text = text;
			this.orderBy = orderBy;
		}

		@Override
		public String toString() {
			return this.text;
		}

		/**
		 * Goals keep the JSON array order; orderBy is stored but this method does not sort by it.
		 */
		public static SmokingGoal[] parseJSONArray(JSONArray smokingGoals) {
			SmokingGoal[] result = new SmokingGoal[smokingGoals.length()];

			for (int j = 0; j < smokingGoals.length(); j++) {
				JSONObject smokingGoalsItem = smokingGoals.optJSONObject(j);
				int id = smokingGoalsItem.optInt("id");
				String text = smokingGoalsItem.optString("text");
				int order_by = smokingGoalsItem.optInt("order_by");
				result[j] = new SmokingGoal(id, text, order_by);
			}

			return result;
		}
	}

	public static class SmokingStatusChoice {
		public final int id;
		public final String label;

		public SmokingStatusChoice(int id, String label) {
			this.id = id;
			this.label = label;
		}

		@Override
		public String toString() {
			return this.label;
		}

		public static SmokingStatusChoice[] parseJSONArray(JSONArray json) {
			SmokingStatusChoice[] result = new SmokingStatusChoice[json.length()];

			for (int i = 0; i < result.length; i++) {
				JSONObject item = json.optJSONObject(i);
				int id = item.optInt("id");
				String label = item.optString("label");
				result[i] = new SmokingStatusChoice(id, label);
			}

			return result;
		}
	}

	public static class SmokingStatus {
		public static final int STATUS_UNDECIDED = 0;
		public static final int STATUS_CUT_DOWN = 1;
		public static final int STATUS_QUIT = 2;

		public final int savingsCigarettes;
		public final double savingsMoney;
		public final int status;
		/**
		 * The value is boxed so it can be null, which getCurrentHealthBenefit checks before doing
		 * arithmetic on it.
		 */
		public final Long timestampDay;
		public final SmokingStatusChoice[] choices;
		public final HealthBenefit[] healthBenefits;
		public final SmokingGoal[] goals;
		public final long timestampModified;
		public final long timestampGoalStarted;

		public SmokingStatus(int savingsCigarettes, double savingsMoney, int status,
				Long timestampDay,
				SmokingStatusChoice[] choices, HealthBenefit[] healthBenefits,
				SmokingGoal[] goals,
				long timestampModified, long timestampGoalStarted) {
			this.savingsCigarettes = savingsCigarettes;
			this.savingsMoney = savingsMoney;
			this.status = status;
			this.timestampDay = timestampDay;
			this.choices = choices;
			this.healthBenefits = healthBenefits;
			this.goals = goals;
			this.timestampModified = timestampModified;
			this.timestampGoalStarted = timestampGoalStarted;
		}

		@Override
		public String toString() {
			return String.format("SmokingStatus: status: %d, timestampDay: %d, timestampModified: %d",
					status, timestampDay, timestampModified);
		}
	}

	/**
	 * The shared user object holds both lists, under "necessities" and "places", and the callback
	 * receives them together in one call.
	 */
	public void getSmokingPatternChoices(final Context context,
			final RetrieveSmokingPatternChoicesCallback callback) {
		app.content.getUserObject(OBJECT_ID_SMOKING_PATTERN_CHOICES,
				new ContentManager.GetUserObjectCallback() {

					@Override
					public void userObjectRetrieved(String objectId, JSONObject data) {
						callback.smokingPatternChoicesRetrieved(
								CigaretteNecessity.parseJSONArray(data.optJSONArray("necessities")),
								CigaretteSmokingPlace.parseJSONArray(data.optJSONArray("places")));
					}
				});
	}

	public static interface RetrieveSmokingPatternChoicesCallback {
		public void smokingPatternChoicesRetrieved(CigaretteNecessity[] necessities,
				CigaretteSmokingPlace[] places);
	}

	public void createSmokingPatternEntry(Context context, long timestampSmoked, int place,
			int mood,
			int necessity) {
		// The same instant is used for created and modified, so a new entry starts with the two
		// timestamps equal.
		long now = DateTools.nowCopenhagen().getMillis();

		ContentValues values = new ContentValues();
		values.put("user_id", app.getUserId_2());
		values.put("place", place);
		values.put("mood", mood);
		values.put("necessity", necessity);
		values.put("timestamp_smoked", timestampSmoked);
		values.put("timestamp_created", now);
		values.put("timestamp_modified", now);
		// The cast picks the ContentValues.put(String, Long) overload; a bare null literal would
		// be ambiguous among the put overloads.
		values.put("timestamp_deleted", (Long) null);
		// remote_state 1 is the same flag updateSmokingStatus sets before it starts a sync.
		values.put("remote_state", 1);
		context.getContentResolver().insert(TableSmokingPattern._CONTENT_URI, values);
	}

	public void updateSmokingStatus(final Context context, int status, long timestampDay,
			final RetrieveSmokingStatusCallback callback) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("timestamp_day", timestampDay);
		values.put("timestamp_modified", DateTools.nowCopenhagen()
				.getMillis());
		// Every status update resets the goal start time, even when the status value is unchanged.
		values.put("timestamp_goal_started", System.currentTimeMillis());
		values.put("remote_state", 1);

		QueryBuilder checkQuery = new QueryBuilder(TableSmokingStatus._CONTENT_URI)
				.whereUserId(app.getUserId_2());

		// update returns the number of rows changed, so 0 means this user has no row yet; the
		// insert reuses the status and timestamp values already put above.
		if (checkQuery.update(context, values) == 0) {
			// no local entry yet: insert a placeholder with empty data, the sync below fills it in
			String emptyArnray = new JSONArray().toString();
			values.put("user_id", app.getUserId_2());
			values.put("savings_cigarettes", 0);
			values.put("savings_money", 0);
			// The placeholders are "[]", so getSmokingStatus parses them into empty arrays instead
			// of failing on them.
			values.put("goals_array", emptyArnray);
			values.put("benefits_array", emptyArnray);
			values.put("status_choices_array", emptyArnray);
			context.getContentResolver().insert(TableSmokingStatus._CONTENT_URI, values);
		}

		// The listener ignores any error message, so the callback always receives whatever is
		// stored locally once the sync finishes, whether or not the sync succeeded.
		app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {

			@Override
			public void syncDoneOrErrorMessage(String optionalErrorMessage) {
				getSmokingStatus(context, callback);
			}
		}, new RygestopSynchronizer(app));
	}

	public void getSmokingStatus(final Context context,
			final RetrieveSmokingStatusCallback callback) {
		new QueryBuilder(TableSmokingStatus._CONTENT_URI)
				.select(TableSmokingStatus._ALL_FIELDS)
				.whereUserId(app.getUserId_2())
				.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {

					@Override
					public void queryCompleted(Cursor c) {
						SmokingStatus result = null;
						// Only the first row for the user is read; with no row, result stays null
						// and the callback receives null.
						if (c.moveToNext()) {
							long timestampDay = c.getLong(c
									.getColumnIndex("timestamp_day"));
							int savingsCigarettes = c.getInt(c
									.getColumnIndex("savings_cigarettes"));
							double savingsMoney = c.getDouble(
									c.getColumnIndex("savings_money_double"));
							int status = c.getInt(c.getColumnIndex("status"));
							String goalsArrayString = c
									.getString(c
											.getColumnIndex("goals_array"));
							String benefitsArrayString = c
									.getString(c
											.getColumnIndex("benefits_array"));
							String statusChoicesArrayString = c
									.getString(c
											.getColumnIndex("status_choices_array"));
							long timestampModified = c
									.getLong(c
											.getColumnIndex("timestamp_modified"));
							long timestampGoalStarted = c
									.getLong(c
											.getColumnIndex("timestamp_goal_started"));

							SmokingStatusChoice[] choices = new SmokingStatusChoice[0];
							HealthBenefit[] benefits = new HealthBenefit[0];
							SmokingGoal[] goals = new SmokingGoal[0];
							// The three parses share one try block, in order. If the choices fail
							// to parse, benefits and goals stay empty; if the benefits fail, the
							// choices already parsed are kept.
							try {
								choices = SmokingStatusChoice.parseJSONArray(new JSONArray(
										statusChoicesArrayString));
								benefits = HealthBenefit.parseJSONArray(new JSONArray(
										benefitsArrayString));
								goals = SmokingGoal.parseJSONArray(new JSONArray(goalsArrayString));
							} catch (JSONException e) {
								app.logError(e);
							}

							result = new SmokingStatus(savingsCigarettes, savingsMoney, status,
									timestampDay, choices,
									benefits, goals, timestampModified, timestampGoalStarted);
						}

						callback.smokingStatusRetrieved(result);
					}
				});
	}

	public static interface RetrieveSmokingStatusCallback {
		public void smokingStatusRetrieved(SmokingStatus rygestopStatus);
	}

	public void getCurrentHealthBenefit(final Context context,
			final GetCurrentHealthBenefitCallback callback) {
		getSmokingStatus(context, new RetrieveSmokingStatusCallback() {

			@Override
			public void smokingStatusRetrieved(SmokingStatus rygestopStatus) {
				// In these cases the method returns without ever calling the callback, so callers
				// must not wait on it.
				if (rygestopStatus == null || rygestopStatus.timestampDay == null
						|| rygestopStatus.healthBenefits.length == 0)
					return;

				long currentTimeMillis = DateTools.nowCopenhagen().getMillis();

				// Integer division truncates, so 5000 ms gives 5 s; a timestampDay in the future
				// gives a negative count.
				long secondsSinceStopping = (currentTimeMillis - rygestopStatus.timestampDay)
						/ DateUtils.SECOND_IN_MILLIS;

				// The last benefit is the fallback once every threshold has passed. Otherwise the
				// loop takes the first benefit, in array order, whose threshold still lies ahead.
				// For example, with thresholds 1200, 28800 and 86400 and 5000 s elapsed, it picks
				// 28800.
				HealthBenefit benefit = rygestopStatus.healthBenefits[rygestopStatus.healthBenefits.length - 1];
				for (HealthBenefit hb : rygestopStatus.healthBenefits) {
					if (secondsSinceStopping < hb.secondsAfterStopping) {
						benefit = hb;
						break;
					}
				}

				// getQuantityString chooses the plural form for the number shown. Continuing the
				// example, 5000 s gives the value 1 with the hours unit.
				int currentTimeValue = getRygestopHealthBenefitTimeValue(secondsSinceStopping);
				String currentTimeUnit = context.getResources().getQuantityString(
						getRygestopHealthBenefitTimeUnitPluralRes(secondsSinceStopping),
						currentTimeValue);

				// The benefit's threshold is formatted with the same rules; 28800 s gives 8 with
				// the hours unit.
				int benefitTimeValue = getRygestopHealthBenefitTimeValue(benefit.secondsAfterStopping);
				String benefitTimeUnit = context.getResources().getQuantityString(
						getRygestopHealthBenefitTimeUnitPluralRes(
								benefit.secondsAfterStopping),
						benefitTimeValue);
				callback.currentHealthBenefit(benefit.secondsAfterStopping, currentTimeValue,
						currentTimeUnit,
						benefitTimeValue, benefitTimeUnit, benefit.timeAfter, benefit.text);
			}

		});
	}

	public static interface GetCurrentHealthBenefitCallback {
		public void currentHealthBenefit(long secondsAfterStopping,
				int currentHealthBenefitTimeValue,
				String currentHealthBenefitTimeUnit, int nextHealthBenefitTimeValue,
				String nextHealthBenefitTimeUnit,
				String healthBenefitTimeAfter, String healthBenefitText);
	}

	/**
	 * Runs the query on the calling thread and closes the cursor before returning.
	 */
	public int getRygestopStatusBlocking(Context context) {
		Cursor c = new QueryBuilder(TableSmokingStatus._CONTENT_URI)
				.select("status")
				.whereUserId(app.getUserId_2())
				.query(context);
		int result;

		// With no row this returns 0, which equals STATUS_UNDECIDED.
		if (c.getCount() == 0) {
			result = 0;
		} else {
			c.moveToNext();
			result = c.getInt(0);
		}
		c.close();
		return result;
	}

	public boolean isRygestopTimestampInFuture(Context context) {
		Cursor c = new QueryBuilder(TableSmokingStatus._CONTENT_URI)
				.select("timestamp_day")
				.whereUserId(app.getUserId_2())
				.query(context);
		long timestamp;

		// A missing row counts as timestamp 0, so the method returns false whenever the current
		// time is past the epoch.
		if (c.getCount() == 0) {
			timestamp = 0;
		} else {
			c.moveToNext();
			timestamp = c.getLong(0);
		}
		c.close();
		return timestamp > DateTools.nowCopenhagen().getMillis();
	}

	/**
	 * This is the key getSmokingPatternChoices passes to getUserObject.
	 */
	public static final String OBJECT_ID_SMOKING_PATTERN_CHOICES = "rygestop_smoking_pattern_choices";

	/**
	 * Each branch truncates toward zero. For example, 90 s gives 1 minute, 172800 s gives 48 hours
	 * because the hour bound is inclusive, and 172801 s gives 2 days.
	 */
	public static int getRygestopHealthBenefitTimeValue(long secondsSinceStopping) {
		// show time since stopping as:
		// - minutes if < 1 hour
		if (secondsSinceStopping < 60 * 60) {
			return (int) (secondsSinceStopping / 60);
		}
		// - hours if 1-48 hours
		else if (secondsSinceStopping <= 60 * 60 * 48) {
			return (int) (secondsSinceStopping / (60 * 60));
		}
		// - days if > 48 hours
		else {
			return (int) (secondsSinceStopping / (60 * 60 * 24));
		}
	}

	/**
	 * This must keep the same thresholds as getRygestopHealthBenefitTimeValue; otherwise the
	 * plural unit would not match the number it is shown with.
	 */
	public static int getRygestopHealthBenefitTimeUnitPluralRes(long secondsSinceStopping) {
		// show time since stopping as:
		// - minutes if < 1 hour
		if (secondsSinceStopping < 60 * 60) {
			return R.plurals.time_unit_minutes;
		}
		// - hours if 1-48 hours
		else if (secondsSinceStopping <= 60 * 60 * 48) {
			return R.plurals.time_unit_hours;
		}
		// - days if > 48 hours
		else {
			return R.plurals.time_unit_days;
		}
	}

	/**
	 * Applies the same thresholds but returns plain string resources rather than plural resources,
	 * so the unit does not vary with the count.
	 */
	public static int getRygestopHealthBenefitTimeUnitRes(long secondsSinceStopping) {
		// show time since stopping as:
		// - minutes if < 1 hour
		if (secondsSinceStopping < 60 * 60) {
			return R.string.time_unit_minutes;
		}
		// - hours if 1-48 hours
		else if (secondsSinceStopping <= 60 * 60 * 48) {
			return R.string.time_unit_hours;
		}
		// - days if > 48 hours
		else {
			return R.string.time_unit_days;
		}
	}
}
