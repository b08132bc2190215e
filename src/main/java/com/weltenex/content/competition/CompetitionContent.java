/*
 * Reads competitions, teams, team scores, entries, competition types and step activities from
 * local content tables, and sends entry and team changes to the webservice. Read methods build a
 * QueryBuilder query, copy each cursor row into an immutable model object through that model's
 * fromCursor, then close the cursor; some return arrays, some return a single first row or null.
 * Write methods wrap their data in a JSONTask.StandardRequest and pass it to
 * app.webservice.callStream. The reply is parsed with Gson and written to the local tables through
 * CompetitionSynchronizer before the caller's callback gets success or an error. The nested model
 * classes call back into this class through app.content.competition, so that field must already be
 * set when their helper methods run.
 */
package com.weltenex.content.competition;

import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.stream.JsonReader;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UsersContent;
import com.weltenex.content.competition.legacy.ScoresContent;
import com.weltenex.content.competition.legacy.TaskContent;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.userdata.CompetitionSynchronizer;
import com.weltenex.database.tables.TableCompetitionEntries;
import com.weltenex.database.tables.TableCompetitionStepActivities;
import com.weltenex.database.tables.TableCompetitionTeamMembers;
import com.weltenex.database.tables.TableCompetitionTypes;
import com.weltenex.database.tables.TableCompetitions;
import com.weltenex.database.views.ViewCompetitionTeamScores;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.WebserviceStreamCallback;
import com.weltenex.webservice.json.JSONTask;
import com.selrolor.tools.DateTools;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no mutable state of its own; every method reads fresh from the database or the webservice,
 * so results reflect whatever the last synchronisation stored.
 */
public class CompetitionContent {
	
	/**
	 * Supplies the partner id, the current user id, the webservice client and the other content
	 * helpers; most queries here are filtered with wherePartnerId on its partner id.
	 */
	private final WelteNexApplication app;
	
	public final TaskContent task;
	public final ScoresContent scores;
	
	/**
	 * Builds the two legacy helpers once, from the same application, and exposes them as public
	 * final fields.
	 */
	public CompetitionContent(final WelteNexApplication app) {
		this.app = app;
		task = new TaskContent(app);
		scores = new ScoresContent(app);
	}
	
	/**
	 * Returns every team row of the score view for the competition, sorted by title; an unknown
	 * competition yields an empty array, never null.
	 */
	public CompetitionTeamWithScores[] getTeamsInCompetition(long competitionId) {
		Cursor c =
			new QueryBuilder(ViewCompetitionTeamScores._CONTENT_URI)
				.select(ViewCompetitionTeamScores._ALL_FIELDS)
				.wherePartnerId(app.getPartnerId())
				.whereColumnEquals("competition_id", competitionId)
				.orderBy("title")
				.query(app);
		
		// The array is sized from the row count up front and filled in cursor order, so its length
		// always equals the number of matching teams.
		CompetitionTeamWithScores[] result = 
				new CompetitionTeamWithScores[c.getCount()];
		
		int i = 0;
		while (c.moveToNext()) {
			result[i++] = CompetitionTeamWithScores.fromCursor(c);
		}
		
		c.close();;
		
		return result;
	}

	/**
	 * Same rows as getTeamsInCompetition, but the highest total_score comes first, e.g. totals
	 * 120, 300, 90 come back as 300, 120, 90.
	 */
	public CompetitionTeamWithScores[] getTeamsInCompetitionByScore(long competitionId) {
		Cursor c =
			new QueryBuilder(ViewCompetitionTeamScores._CONTENT_URI)
				.select(ViewCompetitionTeamScores._ALL_FIELDS)
				.wherePartnerId(app.getPartnerId())
				.whereColumnEquals("competition_id", competitionId)
				.orderBy(String.format("%s DESC", "total_score"))
				.query(app);
		
		CompetitionTeamWithScores[] result = 
				new CompetitionTeamWithScores[c.getCount()];
		
		int i = 0;
		while (c.moveToNext()) {
			result[i++] = CompetitionTeamWithScores.fromCursor(c);
		}
		
		c.close();;
		
		return result;
	}
	
	/**
	 * Ranks by average_score, not total_score, and limits the query to one row, so the loop runs
	 * at most once; returns null when the competition has no teams.
	 */
	public CompetitionTeamWithScores getLeadingTeam(long competitionId) {
		Cursor c =
				new QueryBuilder(ViewCompetitionTeamScores._CONTENT_URI)
					.select(ViewCompetitionTeamScores._ALL_FIELDS)
					.wherePartnerId(app.getPartnerId())
					.whereColumnEquals("competition_id", competitionId)
					.orderBy(String.format("%s DESC", "average_score"))
					.limit("1")
					.query(app);
		
		CompetitionTeamWithScores result = null;
		while (c.moveToNext()) {
			result = CompetitionTeamWithScores.fromCursor(c);
		}
		c.close();
		
		return result;
	}
	
	/**
	 * Finds the highest summed entry value of any single user in the competition by reading all
	 * its entries sorted by user and totalling consecutive runs. Example: rows (user 5, 3), (user
	 * 5, 4), (user 7, 6) give a running total of 7 for user 5; when user 7 starts, 7 replaces the
	 * maximum of 0, and the final 6 does not beat it, so the result is 7.
	 */
	public int getLeadingMemberScore(long competitionId) {
		Cursor c =
				new QueryBuilder(TableCompetitionEntries._CONTENT_URI)
					.select(TableCompetitionEntries._ALL_FIELDS)
					.wherePartnerId(app.getPartnerId())
					.whereColumnEquals("competition_id", competitionId)
					.orderBy("user_id")
					.query(app);
		
		Log.i("", "SCORES - Items: " + c.getCount());
		// -1 works as the "no user yet" marker, so the first row always starts a new run; at that
		// point tempScore is still 0 and cannot raise maxScore.
		long userId = -1;
		// Starting at 0 means the result is 0 when there are no entries and is never below 0.
		int maxScore = 0;
		int tempScore = 0;
		int valueCol = c.getColumnIndex("value");
		int userCol = c.getColumnIndex("user_id");
		// Entries are ordered by user, so each user's score is summed up before moving to the next
		while (c.moveToNext()) {
			long tempUserId = c.getLong(userCol);
			if (tempUserId != userId) {
				// A change of user closes the previous user's run, so its total is compared before
				// the counter is reset to this row's value.
				if (tempScore > maxScore) {
					maxScore = tempScore;
					Log.i("", "SCORES - maxScore new: " + maxScore);
				}
				tempScore = c.getInt(valueCol);
				userId = tempUserId;
			} else {
				tempScore += c.getInt(valueCol);
			}
		}
		// The last user's run never meets a user change inside the loop, so it must be compared
		// here or the final user's total would be lost.
		if (tempScore > maxScore) {
			maxScore = tempScore;
		}
		Log.i("", "SCORES - maxScore: " + maxScore);

		c.close();
		
		return maxScore;
	}
	
	/**
	 * Adds up the current user's entry values in the competition row by row; no entries gives 0.
	 */
	public int getYourScore(long competitionId) {
		Cursor c =
				new QueryBuilder(TableCompetitionEntries._CONTENT_URI)
					.select(TableCompetitionEntries._ALL_FIELDS)
					.wherePartnerId(app.getPartnerId())
					.whereColumnEquals("competition_id", competitionId)
					.whereColumnEquals("user_id", app.getUserId_2())
					.query(app);
		
		int score = 0;
		int valueCol = c.getColumnIndex("value");
		while (c.moveToNext()) {
			score += c.getInt(valueCol);
		}

		c.close();
		
		return score;		
	}
	
	/**
	 * Looks up the current user's membership row in the competition and returns its team id, or
	 * null when the user is in no team there; if several rows match, only the first is used.
	 */
	public Long getMyTeamIdInCompetition(long competitionId) {
		Cursor c =
			new QueryBuilder(TableCompetitionTeamMembers._CONTENT_URI)
				.select("team_id")
				.wherePartnerId(app.getPartnerId())
				.whereColumnEquals("competition_id", competitionId)
				.whereColumnEquals("user_id", app.getUserId_2())
				.query(app);
			
		Long result = null;
		if (c.moveToNext()) {
			result = c.getLong(0);
		}
		
		c.close();
		return result;
	}
	
	/**
	 * Same membership lookup as getMyTeamIdInCompetition, then loads that team's row from the
	 * score view.
	 */
	public CompetitionTeamWithScores getMyTeamInCompetition(long competitionId) {
		Cursor c = 
			new QueryBuilder(TableCompetitionTeamMembers._CONTENT_URI)
				.select("team_id")
				.wherePartnerId(app.getPartnerId())
				.whereColumnEquals("competition_id", competitionId)
				.whereColumnEquals("user_id", app.getUserId_2())
				.query(app);
			
		CompetitionTeamWithScores result = null;
		if (c.moveToNext()) {
			// The team is loaded through app.content.competition with the application as the
			// context; the result stays null if the view has no row for that id.
			result = app.content.competition.getCompetitionTeamWithScoresFromId(app, c.getLong(0));
		}
		
		c.close();
		return result;
	}
	
	/**
	 * Static and not filtered by partner; lists all step activities sorted by name.
	 */
	public static CompetitionStepActivity[] getStepActivities(final Context context) {
		CompetitionStepActivity[] result;

		Cursor c = new QueryBuilder(TableCompetitionStepActivities._CONTENT_URI)
			.select(TableCompetitionStepActivities._ALL_FIELDS)
			.orderBy("name")
			.ignoreNoIds()
			.query(context);
		
		// A null or empty cursor returns a zero-length array instead of null, so callers can loop
		// over the result without a check.
		if (c == null || c.getCount() == 0) {
			result = new CompetitionStepActivity[0];
			return result;
		}
		
		int columnIdId = c.getColumnIndex("_id");
		int columnIdName = c.getColumnIndex("name");
		int columnIdSteps = c.getColumnIndex("steps_per_minute");		
		
		// The loop advances the cursor exactly as many times as the count, filling one element per
		// row.
		result = new CompetitionStepActivity[c.getCount()];
		for(int i = 0; i < result.length; i++) {
			c.moveToNext();
			// Only id, name and steps per minute are read here; partnerId and both timestamps are
			// set to 0, unlike CompetitionStepActivity.fromCursor, which reads all six columns.
			result[i] = new CompetitionStepActivity(c.getLong(columnIdId), 0, 
					c.getString(columnIdName),
					c.getInt(columnIdSteps),
					0, 0);
		}
		
		c.close();
		return result;
	}
	
	/**
	 * Creates an entry of the given value on the server; the local table is updated from the reply
	 * and the callback then learns the outcome.
	 */
	public void createCompetitionEntry(final Context context,
			long competitionId, Long userId, DateTime date, double value, 
			final CompetitionEntryOperationCallback callback) {
		JSONObject data = new JSONObject();
		try {
			data.put("competition_id", competitionId);
			// userId and date are optional: when null, the key is left out of the request.
			if (userId != null) {
				data.put("user_id", userId);
			}
			if (date != null) {
				data.put("timestamp_earned", date.getMillis());
			}
			data.put("value", value);
		} catch (JSONException e) {
			Log.e("", "", e);
		}
		
		// The last-updated timestamp of competition_entries travels with the request, next to the
		// entry data under competition_entry.
		final JSONObject request = JSONTask.StandardRequest("competitionEntry", "operation", "create", 
				"competition_entry", data,
				"timestamp_updated_last", app.content.getUserLastUpdatedTimestamp("competition_entries"));
		
		callEntryOperationWebservice(context, request, callback);
	}
	
	/**
	 * Sends only the entry id plus the fields that are not null, so a null timestamp or value
	 * leaves that field out of the update.
	 */
	public void updateCompetitionEntry(final Context context, final CompetitionEntry entry,
			DateTime timestamp, Double value, CompetitionEntryOperationCallback callback) {
		JSONObject data = new JSONObject();
		try {
			data.put("id", entry.id);
			if (timestamp != null) {
				data.put("timestamp_earned", timestamp.getMillis());
			}
			if (value != null) {
				data.put("value", value.doubleValue());
			}
		} catch (JSONException e) {
			Log.e("", "", e);
		}
		
		final JSONObject request = JSONTask.StandardRequest("competitionEntry", "operation", "update", 
				"competition_entry", data,
				"timestamp_updated_last", app.content.getUserLastUpdatedTimestamp("competition_entries"));
		
		callEntryOperationWebservice(context, request, callback);		
	}
	
	/**
	 * The delete request carries just the entry id; the local row changes only through the
	 * synchronizer when the reply arrives.
	 */
	public void deleteCompetitionEntry(final Context context, final CompetitionEntry entry, 
			CompetitionEntryOperationCallback callback) {
		JSONObject data = new JSONObject();
		try {
			data.put("id", entry.id);
		} catch (JSONException e) {
			Log.e("", "", e);
		}
		
		final JSONObject request = JSONTask.StandardRequest("competitionEntry", "operation", "delete", 
				"competition_entry", data,
				"timestamp_updated_last", app.content.getUserLastUpdatedTimestamp("competition_entries"));
		
		callEntryOperationWebservice(context, request, callback);
	}
	
	/**
	 * Shared sender for create, update and delete of entries; all three get the same reply
	 * handling and callback dispatch.
	 */
	private void callEntryOperationWebservice(final Context context,
			final JSONObject request, final CompetitionEntryOperationCallback callback) {
		app.webservice.callStream(context, new WebserviceStreamCallback() {
			@Override
			public JSONObject getRequestObject(int requestId, Object requestTag) {
				return request;
			}
			
			@Override
			public Object parseResultOnBackgroundThread(JsonReader jsr,
					int requestId, Object requestTag) {
				// The whole reply stream is read into one EntryOperationResult with Gson.
				EntryOperationResult res = ContentHelper.getGsonObjectStatic(jsr, EntryOperationResult.class);
				// The reply is written to the local tables here, before it is returned for
				// parseResult, so the callback runs after the local change.
				try {
					// Apply result to local database
					CompetitionSynchronizer.onCompetitionEntryListResultReceived(
							new QueryBuilder.ContentEntryPoint(context),
							res, app.getPartnerId(), app.getUserId_2());
				} catch (RemoteException e) {
					// A RemoteException while applying the reply is only logged; the parsed result
					// is still returned and reported to the callback.
					Log.e("", "", e);
				}
				return res;
			}
			
			@Override
			public void parseResult(Object processedObject, int requestId,
					Object requestTag) {
				// Success only when a non-null EntryOperationResult has success set; a failure
				// with an alert passes the alert's message as a RemoteError, and any other case
				// becomes InvalidResult.
				if (processedObject != null && (processedObject instanceof EntryOperationResult)) {
					EntryOperationResult res = (EntryOperationResult)processedObject;
					if (res.success) {
						callback.onCompetitionEntryCompleted();
					} else if (res.alert != null) {
						callback.onError(WebserviceCallError.RemoteError(res.alert.message));
					} else {
						callback.onError(WebserviceCallError.InvalidResult);						
					}
				} else {
					callback.onError(WebserviceCallError.InvalidResult);
				}
			}
			
			@Override
			public void onError(WebserviceCallError error, int requestId, Object requestTag) {
				callback.onError(error);
			}
		});		
	}
	
	/**
	 * Exactly one of the two methods is called per entry operation.
	 */
	public static interface CompetitionEntryOperationCallback {
		public void onCompetitionEntryCompleted();
		public void onError(WebserviceCallError error);
	}
	
	/**
	 * Extends the synchronizer's list result so the same parsed object can be applied locally and
	 * then checked; success defaults to false, so a reply without that field counts as a failure.
	 */
	public static class EntryOperationResult extends CompetitionSynchronizer.CompetitionEntryListResult {
		public boolean success = false;
	}
	
	/**
	 * A competition
	 */
	public static class Competition {
		
		public final long id;
		public final int partnerId;
		public final int teamGroupId;
		public final int typeId;
		public final String title;
		public final String text;
		public final String prize;
		public final String imageUrl;
		public final long timestampStart;
		/**
		 * Null when the competition has no end time; hasEnded then always returns false.
		 */
		public final Long timestampEnd;
		/**
		 * Optional upper limit for getCurrentRecommendedValue; null means no limit.
		 */
		public final Double valueEnd;
		/**
		 * started and closed come from integer columns, non-zero meaning true;
		 * getRunningCompetitions and getNextUpcomingCompetition filter on them.
		 */
		public final boolean started;
		public final boolean closed;
		public final long timestampCreated;
		public final long timestampModified;
		/**
		 * Raw JSON text of the route, parsed on every getRoutePoints call; may be null.
		 */
		public final String routePoints;
		
		public Competition(long id, int partnerId, int teamGroupId, int typeId,
				String title, String text, String prize, String imageUrl,
				long timestampStart, Long timestampEnd, Double valueEnd, boolean started, boolean closed,
				long timestampCreated, long timestampModified, String routePoints) {
			super();
			this.id = id;
			this.partnerId = partnerId;
			this.teamGroupId = teamGroupId;
			this.typeId = typeId;
			this.title = title;
			this.text = text;
			this.prize = prize;
			this.imageUrl = imageUrl;
			this.timestampStart = timestampStart;
			this.timestampEnd = timestampEnd;
			this.valueEnd = valueEnd;
			this.started = started;
			this.closed = closed;
			this.timestampCreated = timestampCreated;
			this.timestampModified = timestampModified;
			this.routePoints = routePoints;
		}
		
		/**
		 * This and the following helpers forward to the shared content instance with this
		 * competition's id, re-querying each time.
		 */
		public CompetitionType getType(WelteNexApplication app) {
			return app.content.competition.getCompetitionTypeFromId(app, typeId);
		}
		
		public Long getMyTeamId(WelteNexApplication app) {
			return app.content.competition.getMyTeamIdInCompetition(id);
		}
		
		public CompetitionTeamWithScores getMyTeam(WelteNexApplication app) {
			return app.content.competition.getMyTeamInCompetition(id);
		}
		
		public CompetitionTeamWithScores[] getTeams(WelteNexApplication app) {
			return app.content.competition.getTeamsInCompetition(id);
		}
		
		public CompetitionTeamWithScores[] getTeamsByScore(WelteNexApplication app) {
			return app.content.competition.getTeamsInCompetitionByScore(id);
		}
		
		public CompetitionTeamWithScores getLeadingTeam(WelteNexApplication app) {
			return app.content.competition.getLeadingTeam(id);
		}
		
		/**
		 * Compares now with the start using the DateTools Copenhagen helpers; true only strictly
		 * after the start instant.
		 */
		public boolean hasBegun() {
			return DateTools.nowCopenhagen()
				.isAfter(DateTools.millisCopenhagen(timestampStart));
		}
		
		/**
		 * Without an end timestamp the competition never counts as ended.
		 */
		public boolean hasEnded() {
			return timestampEnd == null ? 
					false : DateTools.nowCopenhagen()
						.isAfter(DateTools.millisCopenhagen(timestampEnd));
		}
		
		public RoutePoint[] getRoutePoints() {
			return RoutePoint.fromJsonString(routePoints);
		}
		
		/**
		 * Start date built lazily from timestampStart and cached on first use.
		 */
		private DateTime mStartDate; 
		private void ensureStartDate() {
			if (mStartDate == null) {
				mStartDate = DateTools.millisCopenhagen(timestampStart);
			}
		}
		/**
		 * Counts whole days from the start to the next midnight, so the current day is included.
		 * Example: a start at midnight two days ago gives 3; a start later than midnight yields
		 * one less until a full day has passed, and a future start gives a negative count.
		 */
		private int getDaysPassedFromStart() {
			ensureStartDate();
			Days days = 
					Days.daysBetween(mStartDate, 
							DateTools.midnightTodayCopenhagen().plusDays(1));
			int result = days.getDays();
			WelteNexApplication.LogVerbose("Days from %s: %d", mStartDate, result);
			return result;
		}
		
		/**
		 * Returns the current user's team total_score, or -1 when the user is in no team.
		 */
		public double getMyTeamCurrentScore(WelteNexApplication app) {
			CompetitionTeamWithScores team = getMyTeam(app);
			return team == null ? -1 : team.totalScore;
		}
		/**
		 * Returns the leading team's average_score, or -1 when there is no team.
		 */
		public double getLeadingTeamCurrentScore(WelteNexApplication app) {
			CompetitionTeamWithScores team = getLeadingTeam(app);
			return team == null ? -1 : team.averageScore;
		}
		
		/**
		 * Grows linearly: 10000 per counted day times intensity. Example: 3 days at intensity 2
		 * gives 60000, which a valueEnd of 50000 cuts to 50000.
		 */
		public double getCurrentRecommendedValue(int intensity) {
			int days = getDaysPassedFromStart();
			double value = days == 0 ? 
				0 : (10000.0 * days * intensity);
			// The minimum applies the valueEnd cap when one is set, and the maximum turns the
			// negative values of a future start into 0.
			return Math.max(0, valueEnd == null ? value : Math.min(valueEnd, value));
		}
		
		/**
		 * Expects the cursor on a row with all competition columns; the three nullable columns are
		 * tested with isNull so they become null rather than 0 or an empty string.
		 */
		public static Competition fromCursor(Cursor c) {
			int columnIndexTimestampEnd = c.getColumnIndex("timestamp_end");
			int columnIndexValueEnd = c.getColumnIndex("value_end");
			int columnIndexValueRoutePoints = c.getColumnIndex("route_points");
			
			return new Competition(
					c.getLong(c.getColumnIndex("_id")),
					c.getInt(c.getColumnIndex("partner_id")),
					c.getInt(c.getColumnIndex("team_group_id")),
					c.getInt(c.getColumnIndex("type_id")),
					c.getString(c.getColumnIndex("title")),
					c.getString(c.getColumnIndex("text")),
					c.getString(c.getColumnIndex("prize")),
					c.getString(c.getColumnIndex("image_url")),
					c.getLong(c.getColumnIndex("timestamp_start")),
					c.isNull(columnIndexTimestampEnd) ? null : Long.valueOf(c.getLong(columnIndexTimestampEnd)),
					c.isNull(columnIndexValueEnd) ? null : Double.valueOf(c.getDouble(columnIndexValueEnd)),
					c.getInt(c.getColumnIndex("started")) != 0,
					c.getInt(c.getColumnIndex("closed")) != 0,
					c.getLong(c.getColumnIndex("timestamp_created")),
					c.getLong(c.getColumnIndex("timestamp_modified")),
					c.isNull(columnIndexValueRoutePoints) ? null : c.getString(columnIndexValueRoutePoints));
		}
		
		/**
		 * A named point of a competition route, with coordinates in plain doubles.
		 */
		public static class RoutePoint {
			public final String name;
			public final double latitude;
			public final double longitude;
			
			public RoutePoint(final String name, final double latitude, final double longitude) {
				super();
				this.name = name;
				this.latitude = latitude;
				this.longitude = longitude;
			}
			
			/**
			 * Parses a JSON array of objects with name, latitude and longitude. Missing keys give
			 * a null name or 0 coordinates; for example [{"name":"A","latitude":55.6}] yields one
			 * point A at 55.6, 0.
			 */
			public static RoutePoint[] fromJsonString(final String jsonString) {
				RoutePoint[] points;
				
				// Null and empty input both give an empty array, so getRoutePoints never returns
				// null.
				if (TextUtils.isEmpty(jsonString)) {
					points = new RoutePoint[0];
				} else {
					try {
						JSONArray array = new JSONArray(jsonString);
						points = new RoutePoint[array.length()];
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);
							String name = obj.optString("name", null);
							double latitude = obj.optDouble("latitude", 0);
							double longitude = obj.optDouble("longitude", 0);
							points[i] = new RoutePoint(name, latitude, longitude);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						points = new RoutePoint[0];
					}
				}
				
				return points;
			}
			
			/**
			 * Builds a new Google Maps LatLng on each call for placing the point on a map.
			 */
			public LatLng getLatLng() {
				return new LatLng(latitude, longitude);
			}
		}
	}
	
	/**
	 * A team participating in a competition
	 */
	public static abstract class CompetitionTeam {

		/**
		 * Columns shared by the team table and the team score view; concrete rows come from
		 * CompetitionTeamWithScores.
		 */
		public final long id;
		public final int partnerId;
		public final int teamGroupId;
		public final long competitionId;
		public final String title;
		public final long timestampCreated;
		public final long timestampModified;
		
		public CompetitionTeam(long id, int partnerId, int teamGroupId, long competitionId,
				String title, long timestampCreated, long timestampModified) {
			super();
			this.id = id;
			this.partnerId = partnerId;
			this.teamGroupId = teamGroupId;
			this.competitionId = competitionId;
			this.title = title;
			this.timestampCreated = timestampCreated;
			this.timestampModified = timestampModified;
		}
		
		/**
		 * Get the user ids of the members of the given team
		 */
		public static long[] getMemberIds(final WelteNexApplication app, long teamId) {
			// Members come from the team member table by team id only, filtered by partner.
			Cursor c =
				new QueryBuilder(TableCompetitionTeamMembers._CONTENT_URI)
					.select("user_id")
					.wherePartnerId(app.getPartnerId())
					.whereColumnEquals("team_id", teamId)
					.query(app);
			
			// Sized from the row count, so a team without members gives an empty array.
			long[] result = new long[c.getCount()];
			int i = 0;
			while (c.moveToNext()) {
				result[i++] = c.getLong(0);
			}
			
			return result;
		}
		
		/**
		 * Get the members of this team
		 */
		public UsersContent.UserInfo[] getMembers(final WelteNexApplication app) {
			// Two steps: member ids from the member table, then user info for those ids from the
			// users content for the current partner.
			long[] memberIds = getMemberIds(app, id);
			return app.content.users.getUsersInfoFromId(memberIds, app.getPartnerId());
		}
		
		/**
		 * Re-reads the owning competition on each call; null if it is not stored locally.
		 */
		public Competition getCompetition(final WelteNexApplication app) {
			return app.content.competition.getCompetitionFromId(app, competitionId);
		}
	}
	
	/**
	 * Team row from the score view; the score columns are read as stored in the view and not
	 * recomputed here.
	 */
	public static class CompetitionTeamWithScores extends CompetitionTeam { 
	
		/**
		 * Total and average score, member count and captain id as stored in the view columns of
		 * the same names.
		 */
		public final double totalScore;
		public final double averageScore;
		public final int memberCount;
		public final long captainId;
		
		public CompetitionTeamWithScores(long id, int partnerId, int teamGroupId, long competitionId,
				String title, long timestampCreated, long timestampModified,
				double totalScore, double averageScore, int memberCount, long captainId) {
			super(id, partnerId, teamGroupId, competitionId, title, timestampCreated, timestampModified);
			this.totalScore = totalScore;
			this.averageScore = averageScore;
			this.memberCount = memberCount;
			this.captainId = captainId;
		}

		/**
		 * The cursor must come from the score view; the plain team table lacks the score columns
		 * this reads.
		 */
		public static CompetitionTeamWithScores fromCursor(Cursor c) {
			return new CompetitionTeamWithScores(
					c.getLong(c.getColumnIndex("_id")),
					c.getInt(c.getColumnIndex("partner_id")),
					c.getInt(c.getColumnIndex("team_group_id")),
					c.getLong(c.getColumnIndex("competition_id")),
					c.getString(c.getColumnIndex("title")),
					c.getLong(c.getColumnIndex("timestamp_created")),
					c.getLong(c.getColumnIndex("timestamp_modified")),
					c.getDouble(c.getColumnIndex("total_score")),
					c.getDouble(c.getColumnIndex("average_score")),
					c.getInt(c.getColumnIndex("member_count")),
					c.getLong(c.getColumnIndex("captain_id")));
		}
	}
	
	/**
	 * A type of competition
	 */
	public static class CompetitionType {
		
		/**
		 * Static description of a competition type, including the label and unit for its entry
		 * values.
		 */
		public final int id; 
		public final int partnerId;
		public final int teamGroupId;
		public final String type;
		public final String title;
		public final String valueLabel;
		public final String valueUnit; 
		public final long timestampCreated; 
		public final long timestampModified;
		
		public CompetitionType(int id, int partnerId, int teamGroupId, String type,
				String title, String valueLabel, String valueUnit,
				long timestampCreated, long timestampModified) {
			super();
			this.id = id;
			this.partnerId = partnerId;
			this.teamGroupId = teamGroupId;
			this.type = type;
			this.title = title;
			this.valueLabel = valueLabel;
			this.valueUnit = valueUnit;
			this.timestampCreated = timestampCreated;
			this.timestampModified = timestampModified;
		}

		/**
		 * Expects a row with all competition type columns, read by name.
		 */
		public static CompetitionType fromCursor(final Cursor c) {
			return new CompetitionType(
					c.getInt(c.getColumnIndex("_id")),
					c.getInt(c.getColumnIndex("partner_id")),
					c.getInt(c.getColumnIndex("team_group_id")),
					c.getString(c.getColumnIndex("type")),
					c.getString(c.getColumnIndex("title")),
					c.getString(c.getColumnIndex("value_label")),
					c.getString(c.getColumnIndex("value_unit")),
					c.getLong(c.getColumnIndex("timestamp_created")),
					c.getLong(c.getColumnIndex("timestamp_modified")));
		}
		
		/**
		 * Anything that renders the type as text shows its title.
		 */
		@Override
		public String toString() {
			return title;
		}
	}
	
	/**
	 * A single entry in a competition
	 */
	public static class CompetitionEntry {
		
		/**
		 * One recorded value of a user for a team in a competition.
		 */
		public final long id;
		public final int partnerId;
		public final int teamGroupId;
		public final long competitionId;
		public final long teamId;
		public final long userId;
		/**
		 * When the value was earned; the daily summaries and member status sort and filter on this
		 * column.
		 */
		public final long timestampEntry;
		public final double value;
		public final long timestampCreated;
		public final long timestampModified;
		
		public CompetitionEntry(long id, int partnerId, int teamGroupId,
				long competitionId, long teamId, long userId,
				long timestampEntry, double value,
				long timestampCreated, long timestampModified) {
			super();
			this.id = id;
			this.partnerId = partnerId;
			this.teamGroupId = teamGroupId;
			this.competitionId = competitionId;
			this.teamId = teamId;
			this.userId = userId;
			this.timestampEntry = timestampEntry;
			this.value = value;
			this.timestampCreated = timestampCreated;
			this.timestampModified = timestampModified;
		}
		
		/**
		 * Reads every entry column by name; the cursor must already be on a row.
		 */
		public static CompetitionEntry fromCursor(Cursor c) {
			return new CompetitionEntry(
					c.getLong(c.getColumnIndex("_id")),
					c.getInt(c.getColumnIndex("partner_id")),
					c.getInt(c.getColumnIndex("team_group_id")),
					c.getLong(c.getColumnIndex("competition_id")),
					c.getLong(c.getColumnIndex("team_id")),
					c.getLong(c.getColumnIndex("user_id")),
					c.getLong(c.getColumnIndex("timestamp_entry")),
					c.getDouble(c.getColumnIndex("value")),
					c.getLong(c.getColumnIndex("timestamp_created")),
					c.getLong(c.getColumnIndex("timestamp_modified")));
		}
	}
	
	/**
	 * A step activity with its steps per minute
	 */
	public static class CompetitionStepActivity {
		 
		public final long id;
		public final int partnerId;
		public final String name;
		/**
		 * Filled from the steps_per_minute column.
		 */
		public final int steps_pr_minute;
		public final long timestampCreated;
		public final long timestampModified;


		/**
		 * getStepActivities passes 0 for partnerId and both timestamps; fromCursor fills them from
		 * the row.
		 */
		public CompetitionStepActivity(long id, int partnerId, String name,
				int steps_pr_minute, long timestampCreated,
				long timestampModified) {
			super();
			this.id = id;
			this.partnerId = partnerId;
			this.name = name;
			this.steps_pr_minute = steps_pr_minute;
			this.timestampCreated = timestampCreated;
			this.timestampModified = timestampModified;
		}
		
		/**
		 * Full-row counterpart of the shortened construction in getStepActivities.
		 */
		public static CompetitionStepActivity fromCursor(Cursor c) {
			return new CompetitionStepActivity(
					c.getLong(c.getColumnIndex("_id")),
					c.getInt(c.getColumnIndex("partner_id")),
					c.getString(c.getColumnIndex("name")),
					c.getInt(c.getColumnIndex("steps_per_minute")),
					c.getLong(c.getColumnIndex("timestamp_created")),
					c.getLong(c.getColumnIndex("timestamp_modified")));
		}
		
	}
	
	/**
	 * Asynchronous: the types of the current partner reach the callback in a later queryCompleted
	 * call, not on return.
	 */
	public void getCompetitionTypes(final Context context, final GetCompetitionTypesCallback callback) {
		new QueryBuilder(TableCompetitionTypes._CONTENT_URI)
				.wherePartnerId(app.getPartnerId())
				.select(TableCompetitionTypes._ALL_FIELDS)
				.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
					
					@Override
					public void queryCompleted(Cursor cursor) {
						// The array is sized from the cursor count, so a partner without types
						// gets an empty array.
						CompetitionType[] types = new CompetitionType[cursor.getCount()];
						int i = 0;
						while (cursor.moveToNext()) {
							types[i++] = CompetitionType.fromCursor(cursor);
						}
						callback.competitionTypesRetrieved(types);
					}
				});
		
	}
	
	/**
	 * Receives every competition type found for the partner.
	 */
	public static interface GetCompetitionTypesCallback {
		public void competitionTypesRetrieved(CompetitionType[] types);
	}
	
	/**
	 * Loads one type by id for the current partner, or null if it is missing.
	 */
	public CompetitionType getCompetitionTypeFromId(final Context context, int competitionTypeId) {
		Cursor c = 
				new QueryBuilder(TableCompetitionTypes._CONTENT_URI)
					.wherePartnerId(app.getPartnerId())
					.whereId(competitionTypeId)
					.select(TableCompetitionTypes._ALL_FIELDS)
					.query(context);
		  
		CompetitionType result = null;
		if (c.moveToNext()) {
			result = CompetitionType.fromCursor(c);
		}
		
		c.close();
		
		return result;
	}
	
	/**
	 * Loads one competition by id for the current partner; null if not stored.
	 */
	public Competition getCompetitionFromId(final Context context, long competitionId) {
		Cursor c = 
			new QueryBuilder(TableCompetitions._CONTENT_URI)
				.wherePartnerId(app.getPartnerId())
				.whereId(Long.valueOf(competitionId))
				.select(TableCompetitions._ALL_FIELDS)
				.query(context);
	
		Competition result = null;
		if (c.moveToNext()) {
			result = Competition.fromCursor(c);
		}
		
		c.close();
		
		return result;
	}

	/**
	 * Looks the team up in the score view rather than the team table, so the result carries
	 * scores.
	 */
	public CompetitionTeamWithScores getCompetitionTeamWithScoresFromId(
			final Context context, long competitionTeamId) {
		Cursor c = 
			new QueryBuilder(ViewCompetitionTeamScores._CONTENT_URI)
				.wherePartnerId(app.getPartnerId())
				.whereId(Long.valueOf(competitionTeamId))
				.select(ViewCompetitionTeamScores._ALL_FIELDS)
				.query(context);
	
		CompetitionTeamWithScores result = null;
		if (c.moveToNext()) {
			result = CompetitionTeamWithScores.fromCursor(c);
		}
		
		c.close();
		
		return result;		
	}

	/**
	 * Loads one entry by id for the current partner; null if not stored.
	 */
	public CompetitionEntry getCompetitionEntryWithId(
			final Context context, long competitionEntryId) {
		Cursor c = 
			new QueryBuilder(TableCompetitionEntries._CONTENT_URI)
				.wherePartnerId(app.getPartnerId())
				.whereId(Long.valueOf(competitionEntryId))
				.select(TableCompetitionEntries._ALL_FIELDS)
				.query(context);
	
		CompetitionEntry result = null;
		if (c.moveToNext()) {
			result = CompetitionEntry.fromCursor(c);
		}
		
		c.close();
		
		return result;				
	}
	
	/**
	 * Exactly one of the two methods is called per team creation.
	 */
	public static interface CreateNewCompetitionTeamCallback {
		public void onCompetitionTeamCreated();
		public void onError(WebserviceCallError error);
	}
	
	/**
	 * Asks the server to create a team with the given title in the competition; the reply is
	 * applied to the local team tables before the callback.
	 */
	public void createNewCompetitionTeam(final Context context, Competition competition, 
			final String title, final CreateNewCompetitionTeamCallback callback) {
		
		JSONObject data = new JSONObject();
		// A JSONException here is ignored without logging, and the request is still sent.
		try {
			data.put("title", title);
			data.put("competition_id", competition.id);
		} catch (JSONException e) {
		}
		
		// Uses the competition_teams timestamp and nests the data under team.
		final JSONObject request = JSONTask.StandardRequest("competitionTeam", "operation", "create", 
				"team", data, 
				"timestamp_updated_last", app.content.getUserLastUpdatedTimestamp("competition_teams"));
		
		app.webservice.callStream(context, new WebserviceStreamCallback() {
			@Override
			public JSONObject getRequestObject(int requestId, Object requestTag) {
				return request;
			}
			
			@Override
			public Object parseResultOnBackgroundThread(JsonReader jsr,
					int requestId, Object requestTag) {
				// Reply parsed into a TeamOperationResult and applied with the team group id as
				// well as partner and user.
				TeamOperationResult res = ContentHelper.getGsonObjectStatic(jsr, TeamOperationResult.class);
				// A RemoteException during the local update is ignored; the result still reaches
				// parseResult.
				try {
					// Apply result to local database
					CompetitionSynchronizer.onCompetitionTeamListResultReceived(
							new QueryBuilder.ContentEntryPoint(context),
							res, app.getPartnerId(), app.getTeamGroupId(), app.getUserId_2());
				} catch (RemoteException e) {
					
				}
				return res;
			}
			
			@Override
			public void parseResult(Object processedObject, int requestId,
					Object requestTag) {
				// Same rules as the entry operations: success flag, then alert message, then
				// InvalidResult.
				if (processedObject != null && (processedObject instanceof TeamOperationResult)) {
					TeamOperationResult res = (TeamOperationResult)processedObject;
					if (res.success) {
						callback.onCompetitionTeamCreated();
					} else if (res.alert != null) {
						callback.onError(WebserviceCallError.RemoteError(res.alert.message));
					} else {
						callback.onError(WebserviceCallError.InvalidResult);						
					}
				} else {
					callback.onError(WebserviceCallError.InvalidResult);
				}
			}
			
			@Override
			public void onError(WebserviceCallError error, int requestId, Object requestTag) {
				callback.onError(error);
			}
		});		
	}
	
	/**
	 * Refuses locally, without a network call, when the user already belongs to any team of this
	 * competition.
	 */
	public void joinTeam(final Context context, final CompetitionTeam team, 
			final OnJoinLeaveCompetitionCallback callback) {
		// Membership is checked against the local tables, so it is only as current as the last
		// synchronisation.
		CompetitionTeamWithScores myTeam = getMyTeamInCompetition(team.competitionId);
		if (myTeam != null) {
			// The callback may be null for this local refusal; the error text comes from the
			// string resources.
			if (callback != null) {
				callback.onError(WebserviceCallError.RemoteError(
						context.getString(R.string.competition_error_join_team_already_member)));
			}
			return;
		} 
		
		joinLeaveTeam(context, team, callback, true);
	}
	
	/**
	 * Leaving is allowed only from the team the user currently belongs to in this competition.
	 */
	public void leaveTeam(final Context context, final CompetitionTeam team,
			final OnJoinLeaveCompetitionCallback callback) {
		CompetitionTeamWithScores myTeam = getMyTeamInCompetition(team.competitionId);
		// Fails both when the user has no team and when the user's team is a different one, e.g.
		// team 12 versus a requested team 15.
		if (myTeam == null || myTeam.id != team.id) {
			if (callback != null) {
				callback.onError(WebserviceCallError.RemoteError(
						context.getString(R.string.competition_error_leave_team_not_member)));
			}
			return;
		} 
		
		joinLeaveTeam(context, team, callback, false);
	}
	
	/**
	 * Shared callback for join and leave; one of its two methods is called per request.
	 */
	public static interface OnJoinLeaveCompetitionCallback { 
		public void onJoinLeaveCompetitionComplete();
		public void onError(WebserviceCallError error);
	}
	
	/**
	 * doJoin picks the join or leave operation; everything else about the request and reply
	 * handling is identical.
	 */
	private void joinLeaveTeam(final Context context, final CompetitionTeam team,
			final OnJoinLeaveCompetitionCallback callback, final boolean doJoin) { 
		// Unlike create, the team id is sent as a top-level field instead of a nested data object.
		final JSONObject request = JSONTask.StandardRequest("competitionTeam", "operation", doJoin ? "join" : "leave", 
				"team_id", team.id, 
				"timestamp_updated_last", app.content.getUserLastUpdatedTimestamp("competition_teams"));
		
		app.webservice.callStream(context, new WebserviceStreamCallback() {
			@Override
			public JSONObject getRequestObject(int requestId, Object requestTag) {
				return request;
			}
			
			@Override
			public Object parseResultOnBackgroundThread(JsonReader jsr,
					int requestId, Object requestTag) {
				// The reply goes through the same team synchronizer path as team creation, so
				// local membership reflects the join or leave.
				TeamOperationResult res = ContentHelper.getGsonObjectStatic(jsr, TeamOperationResult.class);
				try {
					// Apply result to local database
					CompetitionSynchronizer.onCompetitionTeamListResultReceived(
							new QueryBuilder.ContentEntryPoint(context),
							res, app.getPartnerId(), app.getTeamGroupId(), app.getUserId_2());
				} catch (RemoteException e) {
					
				}
				return res;
			}
			
			@Override
			public void parseResult(Object processedObject, int requestId,
					Object requestTag) {
				// Logs the processed reply before dispatching it.
				app.logVerbose("Result: %s", processedObject);
				if (processedObject != null && (processedObject instanceof TeamOperationResult)) {
					TeamOperationResult res = (TeamOperationResult)processedObject;
					if (res.success) {
						callback.onJoinLeaveCompetitionComplete();
					} else if (res.alert != null) {
						callback.onError(WebserviceCallError.RemoteError(res.alert.message));
					} else {
						callback.onError(WebserviceCallError.InvalidResult);						
					}
				} else {
					callback.onError(WebserviceCallError.InvalidResult);
				}
			}
			
			@Override
			public void onError(WebserviceCallError error, int requestId, Object requestTag) {
				callback.onError(error);
			}
		});		
	}
	
	/**
	 * Totals the member's entry values in the team and finds their latest entry time, delivering
	 * both asynchronously.
	 */
	public void getMemberStatusInTeam(final Context context, final CompetitionTeam team, 
			long memberId, final OnGetMemberStatusInTeamCallback callback) {
		new QueryBuilder(TableCompetitionEntries._CONTENT_URI)
			.wherePartnerId(app.getPartnerId())
			.select(
					"value", 
					"timestamp_entry")
			.whereColumnEquals("team_id", team.id)
			.whereColumnEquals("user_id", memberId)
			.orderBy(String.format("%s ASC", "timestamp_entry"))
			.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
				
				@Override
				public void queryCompleted(Cursor cursor) {
					double totalScore = 0;
					Long latestEntry = null;
					// Rows are sorted by timestamp_entry ascending, so after the loop latestEntry
					// holds the newest time.
					while (cursor.moveToNext()) {
						totalScore += cursor.getDouble(0);
						latestEntry = cursor.getLong(1);
					}
					cursor.close();
					
					// With no entries the total stays 0 and the date is null.
					DateTime lastWorkoutDate = 
							latestEntry != null ? DateTools.millisCopenhagen(latestEntry) : null;
					
					if (callback != null) {
						callback.onGetMemberStatusInTeam(totalScore, lastWorkoutDate);
					}
				}
			});
	}
	
	/**
	 * lastWorkoutDate is null when the member has no entries in the team.
	 */
	public static interface OnGetMemberStatusInTeamCallback {
		public void onGetMemberStatusInTeam(double totalScore, DateTime lastWorkoutDate);
	}
	
	/**
	 * Running means started and not closed per the stored flags, not per the current time; sorted
	 * by start, earliest first.
	 */
	public Competition[] getRunningCompetitions() {
		Cursor c =
				new QueryBuilder(TableCompetitions._CONTENT_URI)
					.wherePartnerId(app.getPartnerId())
					.select(TableCompetitions._ALL_FIELDS)
					.whereColumnEquals("started", 1)
					.whereColumnEquals("closed", 0)
					.orderBy(String.format("%s ASC", "timestamp_start"))
					.query(app);
		
		Competition[] result = new Competition[c.getCount()];
		int i = 0;
		while (c.moveToNext()) {
			result[i++] = Competition.fromCursor(c);
		}
		
		c.close();
		
		return result;		
	}
	
	/**
	 * Picks the not started, not closed competition with the earliest start; null if there is
	 * none.
	 */
	public Competition getNextUpcomingCompetition() {
		Cursor c =
				new QueryBuilder(TableCompetitions._CONTENT_URI)
					.wherePartnerId(app.getPartnerId())
					.select(TableCompetitions._ALL_FIELDS)
					.whereColumnEquals("started", 0)
					.whereColumnEquals("closed", 0)
					.orderBy(String.format("%s ASC", "timestamp_start"))
					.limit("1")
					.query(app);
		
		Competition result = null;
		if (c.moveToNext()) {
			result = Competition.fromCursor(c);
		}
		
		c.close();
		
		return result;		
	}

	/**
	 * Runs four sum queries one after another, each started inside the previous one's completion,
	 * then calls the callback once with all results.
	 */
	public void getEntriesSummaryForMeAndMyTeam(final Context context, final long teamId,
			final GetEntriesSummaryForMeAndMyTeamCallback callback) {
		final long userId = app.getUserId_2();
		final int partnerId = app.getPartnerId();
		
		// Today is the half-open range from this midnight up to, not including, the next midnight.
		DateMidnight midnightToday = 
				DateTools.midnightTodayCopenhagen();
		final long timestampStartToday = midnightToday.getMillis();
		final long timestampEndToday = midnightToday.plusDays(1).getMillis();
		
		// Counted synchronously before any query starts; used only to average today's team total.
		final int teamMembers = CompetitionTeam.getMemberIds(app, teamId).length;
		
		// First query: the current user's entry values in this team for today.
		new QueryBuilder(TableCompetitionEntries._CONTENT_URI)
			.wherePartnerId(partnerId)
			.select(String.format("SUM(%s)", "value"))
			.whereColumnEquals("team_id", teamId)
			.whereColumnEquals("user_id", userId)
			.whereColumnGreaterThanEquals("timestamp_entry", timestampStartToday)
			.whereColumnLessThan("timestamp_entry", timestampEndToday)
			.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {
				
				@Override
				public void queryCompleted(Cursor cursor) {
					// Falls back to 0.0 when the cursor has no row; the other three sums use the
					// same rule.
					final double meToday = 
							cursor.moveToNext() ? cursor.getDouble(0) : 0.0;
		
					// Second query: today's entries of the whole team, every member included.
					new QueryBuilder(TableCompetitionEntries._CONTENT_URI)
						.wherePartnerId(partnerId) 
						.select(String.format("SUM(%s)", "value"))
						.whereColumnEquals("team_id", teamId)
						.whereColumnGreaterThanEquals("timestamp_entry", timestampStartToday)
						.whereColumnLessThan("timestamp_entry", timestampEndToday)
						.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {

							@Override
							public void queryCompleted(Cursor cursor) {
								final double myTeamToday = 
										cursor.moveToNext() ? cursor.getDouble(0) : 0.0;
								// Team average per member for today, e.g. 12000 over 4 members
								// gives 3000.
								final double myTeamAvgToday = 
										myTeamToday / teamMembers;
								
								// Third query: the current user's entries in this team with no
								// date limit.
								new QueryBuilder(TableCompetitionEntries._CONTENT_URI)
									.wherePartnerId(partnerId)
									.select(String.format("SUM(%s)", "value"))
									.whereColumnEquals("team_id", teamId)
									.whereColumnEquals("user_id", userId)
									.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {

										@Override
										public void queryCompleted(Cursor cursor) {
											final double meTotal = 
													cursor.moveToNext() ? cursor.getDouble(0) : 0.0;
										
											// Fourth query: all of the team's entries with no date
											// limit.
											new QueryBuilder(TableCompetitionEntries._CONTENT_URI)
												.wherePartnerId(partnerId)
												.select(String.format("SUM(%s)", "value"))
												.whereColumnEquals("team_id", teamId)
												.queryAsync(context, new QueryBuilder.AsyncQueryCallback() {

													@Override
													public void queryCompleted(Cursor cursor) {
														final double myTeamTotal =
																cursor.moveToNext() ? cursor.getDouble(0) : 0.0;
														
														// Called only after all four queries complete, from
														// the last completion.
														callback.onEntriesSummaryRetrieved(meToday, 
																myTeamToday, myTeamAvgToday, 
																meTotal, myTeamTotal);
													}
												});				
										}
									});
								
							}
						});
				}
			});
	}
	
	/**
	 * The "me" values count only the current user's entries booked to this team.
	 */
	public static interface GetEntriesSummaryForMeAndMyTeamCallback {
		public void onEntriesSummaryRetrieved(double meToday, double myTeamToday,
				double myTeamAvgToday, double meTotal, double myTeamTotal);
	}

	/**
	 * Get the total score for the specified team member in the given team and competition
	 */
	public static int getTeamMembersTotalScore(final Context context, 
			final long userId, final long teamId, final long competitionId) { 
		// Static and without a partner filter; sums one user's values in one team and competition.
		Cursor c = 
				new QueryBuilder(TableCompetitionEntries._CONTENT_URI)
				.select(String.format("SUM(%s)", "value"))
				.whereColumnEquals("user_id", userId)
				.whereColumnEquals("team_id", teamId)
				.whereColumnEquals("competition_id", competitionId)
				.query(context);
		
		// The summed value is cast to int, which drops the fraction, e.g. 1234.9 becomes 1234; no
		// row gives 0.
		int result = c.moveToNext() ? (int)c.getDouble(0) : 0;
		c.close();
		return result;
	}	
}
