/*
 * Synchronizes one user's smoking-status row and smoking-pattern entries between the local content
 * provider and a web service, using batched bulk requests. push queues a create request for each
 * pattern row in remote_state 1, a delete request for each pattern row in remote_state 4, and one
 * settings request for a pending status row. pushBulkCallback records which pattern rows came back
 * without an alert, and pushAfterBulk then sets those rows to remote_state 0 and requests a forced
 * pull. pull queues a status request and a pattern-list request, and pullBulkCallback writes both
 * replies into local tables. The set cleanSmokingPatternIds is shared by push, its callback and
 * pushAfterBulk, so within one pass push must run before pushAfterBulk.
 */
package com.weltenex.content.sync.userdata;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.gson.stream.JsonReader;
import com.weltenex.WelteNexApplication;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableSmokingPattern;
import com.weltenex.database.tables.TableSmokingStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RygestopSynchronizer extends AbstractSynchronizer {
	public static final String CONTENT_ID = "rygestop_status";
	/**
	 * Passed to userContentIsOlderThan in pull: 60 × 60 × 24 × 7 = 604800 seconds.
	 */
	public static final int SECONDS_BEFORE_STALE = 60 * 60 * 24 * 7; // a week
	private static final String TAG_PUSH_SMOKING_SETTINGS = "smokingSettings";
	private static final String TAG_PULL_SMOKING_STATUS = "smokingStatus";
	private static final String TAG_PULL_SMOKING_PATTERN = "smokingPattern";
	/**
	 * Local _id values of pattern rows whose create or delete reply had no alert. It is cleared at
	 * the start of push and read by pushAfterBulk.
	 */
	private Set<Integer> cleanSmokingPatternIds = new HashSet<Integer>();
	private BulkRequest.BulkResultReceivedCallback pushBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject request, Object requestTag, JsonReader value) throws RemoteException {
			// Only the settings reply carries the string tag; every other push reply belongs to a
			// pattern create or delete tagged with the row's Integer _id, hence the cast. A null
			// reply or one with an alert leaves the row out of the set, so its remote_state is
			// unchanged and the row is sent again on a later push.
			if (TAG_PUSH_SMOKING_SETTINGS.equals(requestTag))
				smokingStatusResultReceived(getHelper().getGsonObject(value, SmokingStatusResult.class));
			else {
				SmokingPatternListResult result = getHelper().getGsonObject(value, SmokingPatternListResult.class);
				if (result != null && result.alert == null)
					cleanSmokingPatternIds.add((Integer) requestTag);
			}
		}
	};
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject request, Object requestTag, JsonReader value) throws RemoteException {
			if (TAG_PULL_SMOKING_STATUS.equals(requestTag)) {
				SmokingStatusResult result = getHelper().getGsonObject(value, SmokingStatusResult.class);

				smokingStatusResultReceived(result);
			} else if (TAG_PULL_SMOKING_PATTERN.equals(requestTag)) {
				SmokingPatternListResult result = getHelper().getGsonObject(value,
						SmokingPatternListResult.class);
				// When necessities is null the whole block is skipped, including the stored
				// last-updated timestamp.
				if (result != null && result.necessities != null) {

					List<ContentValues> dataList;

					// Remove idle entries that have no remote id yet
					new QueryBuilder(TableSmokingPattern._CONTENT_URI) //
							.whereUserId(getUserAccount().id) //
							.whereRemoteStateEquals(0) //
							.whereColumnNull("remote_id") //
							.delete(getProvider());

					// A value of 0 makes doInsert true, so every entry is bulk-inserted without a
					// lookup. Otherwise each entry first updates by remote_id and is inserted only
					// when no row matched. For example, with three entries of which two are
					// stored, this gives two updates and one insert.
					long timestamp_updated_last = result.timestamp_updated_last;

					JSONObject oRygestopChoices = new JSONObject();
					try {
						// The lists are serialized with the helper and parsed back into
						// JSONArrays. On a JSONException the error is logged and the possibly
						// partial object is still saved.
						oRygestopChoices.put("necessities", new JSONArray(getHelper().getJsonString(
								result.necessities)));
						oRygestopChoices.put("places", new JSONArray(getHelper().getJsonString(
								result.places)));
					} catch (JSONException e2) {
						logError(e2);
					}
					getHelper().putUserObject("rygestop_smoking_pattern_choices", oRygestopChoices);

					boolean doInsert = timestamp_updated_last == 0;
					dataList = new ArrayList<ContentValues>();
					for (Cigarette s : result.smoking) {
						long remote_id = s.id;
						ContentValues entry = new ContentValues(10);
						entry.put("remote_id", remote_id);
						entry.put("user_id", getUserAccount().id);
						entry.put("place", s.placeid);
						entry.put("mood", s.mood);
						entry.put("necessity", s.necessityid);
						entry.put("timestamp_smoked", s.timestamp_smoked);
						entry.put("timestamp_created", s.timestamp_created);
						entry.put("timestamp_modified", s.timestamp_modified);
						entry.put("timestamp_deleted", s.timestamp_deleted);
						// Rows written from the server are marked 0, so push neither resends nor
						// deletes them.
						entry.put("remote_state", 0);
						if (doInsert)
							dataList.add(entry);
						else {
							int updateCount = new QueryBuilder(TableSmokingPattern._CONTENT_URI) //
									.whereUserId(Long.valueOf(getUserAccount().id)) //
									.whereColumnEquals("remote_id", remote_id) //
									.update(getProvider(), entry);
							if (updateCount == 0)
								dataList.add(entry);
						}
					}
					// Nothing is inserted when every entry was matched by an update or the list
					// was empty.
					if (dataList.size() > 0)
						getProvider().getContentResolver().bulkInsert(TableSmokingPattern._CONTENT_URI,
								dataList.toArray(new ContentValues[dataList.size()]));

					getHelper().setUserContentLastUpdated(CONTENT_ID, timestamp_updated_last);
				}
			}
		}
	};

	public RygestopSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount user,
			ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, user, provider, syncResult);
	}

	public RygestopSynchronizer(WelteNexApplication app) {
		super(app);
	}

	@Override
	public void push(SyncResult result, BulkRequest bulkRequest) throws RemoteException {

		// Clearing first keeps ids from an earlier pass from being marked clean after this one.
		cleanSmokingPatternIds.clear();
		// Send newly created smoking data
		Cursor query = new QueryBuilder(TableSmokingPattern._CONTENT_URI) //
				.select("_id", "timestamp_smoked", "place", "mood", "necessity") //
				.whereUserId(getUserAccount().id) //
				.whereRemoteStateEquals(1) //
				.query(getProvider());
		while (query.moveToNext()) {
			// Get values from cursor
			int itemId = query.getInt(0);
			long timestampSmoked = query.getLong(1);
			int place = query.getInt(2);
			int mood = query.getInt(3);
			int necessity = query.getInt(4);

			// A timestamp far in the future is sent as "timestamp_updated_last"
			bulkRequest.addRequest(this, "smokingPatternUpdate", new Object[] { "operation", //
					"create", //
					"timestamp_smoked", timestampSmoked, //
					"placeid", place, //
					"mood", mood, //
					"necessityid", necessity, //
					"timestamp_updated_last", 2000000000000L }, pushBulkCallback, itemId);
		}
		query.close();

		// Send deleted smoking data
		query = new QueryBuilder(TableSmokingPattern._CONTENT_URI) //
				.select("_id", "remote_id") //
				.whereUserId(getUserAccount().id) //
				.whereRemoteStateEquals(4) //
				.query(getProvider());
		while (query.moveToNext()) {
			// Get values from cursor
			int itemId = query.getInt(0);
			// Deletes are identified to the server by remote_id, while the local _id is still the
			// tag used to clear the row's state.
			long remoteId = query.getLong(1);

			bulkRequest.addRequest(this, "smokingPatternUpdate", new Object[] { "operation", //
					"delete", //
					"id", remoteId, //
					"timestamp_updated_last", 2000000000000L }, pushBulkCallback, itemId);
		}
		query.close();

		// Send updated Rygestop settings
		query = new QueryBuilder(TableSmokingStatus._CONTENT_URI) //
				.select("status", "timestamp_day") //
				.whereUserId(getUserAccount().id) //
				.whereRemoteStateEquals(1) //
				.query(getProvider());
		// An if rather than a loop, so at most one pending status row is sent per push.
		if (query.moveToNext()) {
			// Get values from cursor
			int status = query.getInt(0);
			long timestampDay = query.getLong(1);
			// The status value is sent under the key "id". The string tag routes the reply to
			// smokingStatusResultReceived, which overwrites the local row and resets its
			// remote_state to 0.
			bulkRequest.addRequest(this, "smokingSettings", new Object[] { "id", status, //
					"timestamp_day", timestampDay }, pushBulkCallback, TAG_PUSH_SMOKING_SETTINGS);
		}
		query.close();
	}

	@Override
	public void pushAfterBulk(SyncResult result) throws RemoteException {
		// If some smoking data was set to remote state IDLE, also force a pull afterwards, which especially
		// changes the ids of the smoking data to match with the remote ids
		if (!cleanSmokingPatternIds.isEmpty()) {
			// Only remote_state is changed, and only for this user's rows whose _id is in the set.
			ContentValues cv = new ContentValues(1);
			cv.put("remote_state", 0);

			// Mark pushed cigarettes as clean
			new QueryBuilder(TableSmokingPattern._CONTENT_URI) //
					.whereUserId(getUserAccount().id) //
					.whereColumnValueInSet("_id", cleanSmokingPatternIds.toArray(new Integer[0])) //
					.update(getProvider(), cv);
			requestForcePullAfterPush();
		}
	}

	@Override
	public void pull(SyncResult result, BulkRequest bulkRequest) throws RemoteException {
		// Both requests share one condition, so status and pattern list are always fetched
		// together. The pattern request carries the timestamp saved from the previous pattern
		// reply.
		if (shouldPull() || getHelper().userContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {

			bulkRequest.addRequest(this, "smokingStatus", null, pullBulkCallback, TAG_PULL_SMOKING_STATUS);

			bulkRequest.addRequest(
					this,
					"smokingPatternList",
					new Object[] { "timestamp_updated_last",
							getHelper().getUserContentLastUpdated(CONTENT_ID) }, pullBulkCallback,
					TAG_PULL_SMOKING_PATTERN);
		}
	}

	/**
	 * Works as an upsert. It first updates every status row of this user and inserts only when the
	 * update matched none, so starting from an empty table there is one row per user.
	 */
	private void smokingStatusResultReceived(SmokingStatusResult result) throws RemoteException {
		if (result != null) {
			WelteNexApplication.LogWarn("RygestopSync: sSRR: %s, %s, %s, %s", result.status, result.timestamp_day,
					result.savings_cigarets, result.savings_money);

			final ContentValues cv = new ContentValues(10);
			cv.put("user_id", getUserAccount().id);
			cv.put("timestamp_day", result.timestamp_day);
			cv.put("savings_cigarettes", result.savings_cigarets);
			cv.put("savings_money_double", result.savings_money);
			// The savings are kept both as a double and truncated to an int; for example, 12.75 is
			// stored as 12.75 and as 12.
			cv.put("savings_money", (int) result.savings_money);
			cv.put("status", result.status);
			// Goals, benefits and status choices are stored as JSON strings in single columns
			// rather than as separate rows.
			cv.put("goals_array", getHelper().getJsonString(result.goals));
			cv.put("benefits_array", getHelper().getJsonString(result.benefits));
			cv.put("status_choices_array", getHelper().getJsonString(result.status_choices));
			cv.put("timestamp_modified", result.timestamp_modified);
			cv.put("remote_state", 0);
			cv.put("timestamp_goal_started", result.timestamp_goal_started);

			int updateCount = new QueryBuilder(TableSmokingStatus._CONTENT_URI) //
					.whereUserId(Long.valueOf(getUserAccount().id)) //
					.update(getProvider(), cv);

			if (0 == updateCount)
				getProvider().getContentResolver().insert(TableSmokingStatus._CONTENT_URI, cv);
		}
	}

	/**
	 * Gson fills these fields by name from the reply. savings_cigarets keeps the reply's spelling
	 * and is written to the savings_cigarettes column.
	 */
	private static class SmokingStatusResult extends ContentHelper.WebserviceResult {
		public int savings_cigarets;
		public List<StatusChoice> status_choices;
		public List<Goal> goals;
		public List<Benefit> benefits;
		public double savings_money;
		public int status;
		public long timestamp_day;
		public long timestamp_modified;
		public long timestamp_goal_started;
	}

	/**
	 * When deserialization fails, the callback receives null, and the null check skips processing
	 * for that reply.
	 */
	private static class SmokingPatternListResult extends ContentHelper.WebserviceResult {
		public List<Necessity> necessities;
		public List<Place> places;
		public List<Cigarette> smoking;
	}

	private static class Cigarette {
		public long id;
		public int placeid;
		public int mood;
		public int necessityid;
		public long timestamp_smoked;
		public long timestamp_created;
		public long timestamp_modified;
		/**
		 * A boxed Long, so an absent key stays null and is stored as a null column value rather
		 * than 0.
		 */
		public Long timestamp_deleted = null;
	}

	/**
	 * Necessity and Place lists are saved together as the rygestop_smoking_pattern_choices user
	 * object, while each Cigarette refers to them by necessityid and placeid.
	 */
	protected static class Necessity {
		public int id;
		public String label;
	}

	protected static class Place {
		public int id;
		public String label;
	}

	protected static class StatusChoice {
		public int id;
		public String label;
	}

	/**
	 * Benefit and Goal lists are kept only as JSON strings in the status row.
	 */
	protected static class Benefit {
		public String title;
		public String text;
		public long seconds;
	}

	protected static class Goal {
		public long id;
		public String text;
		public int order_by;
	}

	@Override
	public SynchronizerType getType() {
		return SynchronizerType.Rygestop;
	}
}
