/*
 * Fetches the user's social score summary from the web service and stores it as the JSON user
 * object "social_scores"; nothing is pushed. pull queues one request when a pull is forced or the
 * stored content is older than five seconds. The callback parses the response into
 * UserSocialScoresResult, serializes it back to JSON and stores it.
 */
package com.weltenex.content.sync.userdata;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.gson.stream.JsonReader;
import com.weltenex.WelteNexApplication;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class SocialScoresSynchronizer extends AbstractSynchronizer {
	private static final String CONTENT_ID = "socialScores";
	// At most 5 seconds old
	private static final int SECONDS_BEFORE_STALE = 5;
	/**
	 * Ignores request and tag, since pull queues only this one request.
	 */
	private BulkRequest.BulkResultReceivedCallback pullBulkCallback = new BulkRequest.BulkResultReceivedCallback() {
		@Override
		public void onResultReceived(JSONObject request, Object requestTag, JsonReader value) throws RemoteException {
			UserSocialScoresResult result = getHelper().getGsonObject(value,
					UserSocialScoresResult.class);
			// A missing or unparsable result, or one without competition, is dropped and the
			// previously stored object stays in place.
			if (result != null && result.competition != null) {
				JSONObject o;
				try {
					// The stored object holds the result's fields as Gson serializes them, not the
					// raw response text.
					o = new JSONObject(getHelper().getJsonString(result));
					getHelper().putUserObject("social_scores", o);
				} catch (JSONException e) {
					logError(e);
				}
			}
		}
	};

	public SocialScoresSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount user,
			ContentProviderClient provider, SyncResult syncResult) {
		super(context, extras, user, provider, syncResult);
	}

	public SocialScoresSynchronizer(WelteNexApplication app) {
		super(app);
	}

	@Override
	public void push(SyncResult result, BulkRequest bulkRequest) throws RemoteException {
		// Nothing to push
	}

	@Override
	public void pull(SyncResult result, BulkRequest bulkRequest) throws RemoteException {
		// No tag is passed, because this synchronizer has only one request.
		if (shouldPull() || getHelper().userContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)) {
			bulkRequest.addRequest(this, "userSocialScores", pullBulkCallback);
		}
	}

	@Override
	public SynchronizerType getType() {
		return SynchronizerType.SocialScores;
	}

	/**
	 * Gson target; field names must match the response keys, including the nested competition and
	 * medals lists.
	 */
	protected static class UserSocialScoresResult extends ContentHelper.WebserviceResult {
		public long timestamp_modified;
		public int points_personal_today;
		public int points_team_today;
		public int points_personal_week;
		public int points_team_week;
		public int points_personal_month;
		public int points_team_month;
		public int points_personal_total;
		public int points_team_total;
		public String points_personal_text;
		public String points_team_text;
		public int medals_score;
		public String medals_text;
		public long userid;
		public Competition competition;
		public List<CompetitionMedal> medals;
		public int competition_place_user;
		public int competition_place_team;
	}

	protected static class Competition {
		public String title;
		public String title_individual;
		public String points_switch_title;
		public String points_switch_title_individual;
		public String switch_title;
		public String switch_title_individual;
		public String text;
		public List<CompetitionScore> scores;
		public List<CompetitionScore> scores_individual;
	}

	protected static class CompetitionScore {
		/**
		 * Stays false when the response omits the key, because Gson keeps the field initializer
		 * for this class.
		 */
		public boolean is_my_score = false;
		public int place;
		public String name;
		public int score;

	}

	protected static class CompetitionMedal {
		public String text;
		public int point;
		public int order_by;
	}

}
