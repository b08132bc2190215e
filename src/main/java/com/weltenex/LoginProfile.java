/*
 * Builds a snapshot of a logged-in user from a server JSON object. The constructor reads scalar
 * fields eagerly with opt defaults and keeps the whole object in raw. The nested wellbeing, sleep
 * and my-day arrays are parsed only when their getter is first called, then cached. initialize
 * must be called with the application before friends is usable: it resolves friend ids into user
 * info and registers a receiver that refreshes that list after each finished Users sync, and
 * destroy unregisters it. setEnergyUnit changes the local unit flag and sends the new value to the
 * web service.
 */
package com.weltenex;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.weltenex.analytics.Log;
import com.weltenex.content.UsersContent;
import com.weltenex.content.sync.SyncAdapter;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.WebserviceCallback;
import com.weltenex.webservice.json.JSONTask;
import com.selrolor.tools.DateTools;

import java.util.Arrays;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.Years;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginProfile
{
	public static final String JSON_PARAM_MYDAY_DETAILS = "myday_details";
	public static final String JSON_PARAM_SLEEP_WELLBEING_DETAILS = "sleep_wellbeing_details";
	public static final String JSON_PARAM_SLEEP_WELLBEING_FEEDBACK = "sleep_wellbeing_feedback";
	public static final String JSON_PARAM_WELLBEING_DETAILS = "wellbeing_details";
	
	private WelteNexApplication app;
	
	/**
	 * Filled by refreshFriends from friendIds and stays null until initialize runs; it is replaced
	 * after each finished Users sync.
	 */
	public UsersContent.UserInfo[] friends = null;
	
	// General
	public final long id;
	public final String firstname;
	public final String lastname;
	public final String mobile;
	public final String email;
	public final String username;
	/**
	 * Taken from the constructor argument, not from the JSON.
	 */
	public final String hashedPassword;
	
	// Profile
	public final double weight;
	/**
	 * Not final because setEnergyUnit can change it after construction; the constructor sets it
	 * true only when "food_unit" is exactly "kj".
	 */
	public boolean energyUnitUseKJ = false;
		
	public final boolean genderMale;
	/**
	 * Derived from genderMale: 1 for male, 0 for anything else.
	 */
	public final int genderInt;
	
	public final double height;
	
	
	/**
	 * Cache for getBirthday, built from birthday_timestamp on the first call.
	 */
	private DateTime birthday = null;
	public final long birthday_timestamp;							// When getting CPH time, use getBirthday()
	
	public final String profilePictureUrl;
	
	public final long[] friendIds;
	
	/**
	 * These wrapper types are null when their key is absent from the JSON, which isMissingDetails
	 * relies on.
	 */
	public final Integer motivationId;
	public final Integer goalId;
	public final Double desiredWeight;
	public final Integer weightlossTimeframe;
	public final Boolean smoker;
	
	// Menu
	public final long teamId;
	public final long teamGroupId;
	/**
	 * Maps team id to title from the "teams" array; a later entry with the same id overwrites an
	 * earlier one.
	 */
	public final HashMap<Integer, String> teams;
	
	public final String privacy_url;
	public final boolean is_adjusted_to_3;
	public final String license_url;
	
	// Forum
	public String forumFilterPublicName;
	public String forumFilterPrivateName;
	
	public final String locale1;
	public final String locale2;	
	
	public final Partner partner;
	public final String resourcesBaseUrl;
	
	/**
	 * The unparsed server object; has() and the lazy detail getters read from it after
	 * construction.
	 */
	public final JSONObject raw;
	
	public final Long timestamp_modified_weight_lost;
	public final Long sober_date;
	
	public final long weight_loss_start_weight;
	
	/**
	 * Maps value_id to label from "workout_wellbeing_details".
	 */
	public final HashMap<Long, String> workoutWellbeingDetails;
	
	
	
	@SuppressLint("UseSparseArrays") public LoginProfile(JSONObject json, String password)
	{
		raw = json;
		
		id = json.optLong("id");
		firstname = json.optString("firstname");
		lastname = json.optString("lastname");
		mobile = json.optString("mobile");
		email = json.optString("email");
		weight = json.optDouble("weight");
		// The has() check makes a missing key give null instead of optInt's default of 0.
		motivationId = json.has("motivation") ? json.optInt("motivation") : null;
		goalId = json.has("goal") ? json.optInt("goal") : null;
		desiredWeight = json.has("desired_weight") ? json.optDouble("desired_weight") : null;
		weightlossTimeframe = json.has("timeframe") ? json.optInt("timeframe") : null;
		smoker = json.has("smoking") ? json.optBoolean("smoking") : null;
		// Any value other than "male" (case-insensitive), including the empty string for a missing
		// key, counts as not male.
		genderMale = json.optString("gender").equalsIgnoreCase("male");
		genderInt = genderMale ? 1 : 0;
		height = json.optDouble("height");
		birthday_timestamp = json.optLong("birthday");
		sober_date = json.optLong("sober_date");
		profilePictureUrl = json.optString("image_url");
		username = json.optString("name");
		hashedPassword = password;
		
		try
		{
			energyUnitUseKJ = json.optString("food_unit").equals("kj");
		}
		catch(Exception ex)
		{
			Log.e("", "", ex);
		}
		
		privacy_url = json.optString("privacy_url");
		is_adjusted_to_3 = json.optBoolean("is_adjusted_to_3");
		license_url = json.optString("license_url");
		
		teamId = json.optLong("teamid");
		teamGroupId = json.optLong("teamgroupid");
		
		// The null fallback makes resourcesBaseUrl null rather than empty when "base_url" is
		// missing.
		resourcesBaseUrl = json.optString("base_url", null);
		
		timestamp_modified_weight_lost = json.optLong("timestamp_modified_weight_lost");
		weight_loss_start_weight = json.optLong("weight_loss_start_weight");
		
		String loc = json.optString("locale");
		
		// Splits on underscore, so "da_DK" gives locale1 "da" and locale2 "DK", while a value with
		// no underscore, such as "da", leaves both empty.
		if(loc != null && loc.split("_").length > 1)
			locale1 = loc.split("_")[0]; 
		else
			locale1 = "";
		if(loc != null && loc.split("_").length > 1)
			locale2 = loc.split("_")[1];
		else
			locale2 = "";
		
		Log.i("", "LOCALE: " + loc);
		
		JSONObject partnerObj = json.optJSONObject("partner");
		// colleagues and ledarskab_visible default to false when absent, and ledarskab_visible
		// becomes isLeader.
		partner = new Partner(partnerObj.optInt("id"), partnerObj.optString("name"), partnerObj.optBoolean("private"), partnerObj.optBoolean("colleagues", false), partnerObj.optBoolean("ledarskab_visible", false));
		
		JSONArray teamsArr = json.optJSONArray("teams");
		teams = new HashMap<Integer, String>();
		if(teamsArr != null) {
			for(int i = 0; i < teamsArr.length(); i++) {
				JSONObject team = teamsArr.optJSONObject(i);
				teams.put(team.optInt("id"), team.optString("title"));
			}
		}
		
		JSONArray friendsArr = json.optJSONArray("friends");
		// A missing array gives an empty id array, so refreshFriends still gets a non-null list.
		if(friendsArr == null)
			friendIds = new long[]{};
		else
		{
			friendIds = new long[friendsArr.length()];
			for(int i = 0; i < friendsArr.length(); i++)
				friendIds[i] = friendsArr.optLong(i);
		}
		
		
		JSONArray forumFilterArr = json.optJSONArray("forum_filter");
		if(forumFilterArr != null) {
			for(int i=0; i<forumFilterArr.length(); i++){
				JSONObject obj = forumFilterArr.optJSONObject(i);
				String text = obj.optString("text");
				boolean priv = obj.optBoolean("private");
				
				if(priv)
					forumFilterPrivateName = text;
				else
					forumFilterPublicName = text;
			}
		}
		
		
		workoutWellbeingDetails = new HashMap<Long, String>();
		// Unlike the opt reads above, getJSONObject, getLong and getString throw on a missing key;
		// the catch logs the error and keeps the entries already put, so if the third entry lacks
		// "label" the first two remain.
		try{
			JSONArray  wellbeingDetails = json.optJSONArray("workout_wellbeing_details");
			if(wellbeingDetails != null)
			{
				for(int i=0; i < wellbeingDetails.length(); i++)
				{
					workoutWellbeingDetails.put(wellbeingDetails.getJSONObject(i).getLong("value_id"), wellbeingDetails.getJSONObject(i).getString("label"));
				}
			}
		}
		catch(Exception ex)
		{
			Log.e("", "", ex);
		}		
		
	}
	
	public boolean isPrivatePartner(){
		return partner.isPrivate;
	}
	
	public boolean isLeader(){
		return partner.isLeader;
	}
	
	public boolean hasColleagues(){
		return partner.hasColleagues;
	}
	
	/**
	 * Must run after construction and before friends is read, because refreshFriends needs
	 * app.content; each call registers the receiver, so pair it with destroy.
	 */
	public void initialize(WelteNexApplication app)
	{
		this.app = app;
		refreshFriends();
		app.registerReceiver(syncBroadcastReceiver, new IntentFilter(SyncAdapter.SyncBroadcast.ACTION));
	}
	
	public void destroy()
	{
		// A null app means initialize never ran, so there is nothing to unregister;
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// such as on a second destroy.
		if(app != null)
		{
			try
			{
				app.unregisterReceiver(syncBroadcastReceiver);
			}
			catch(IllegalArgumentException e)
			{
				app.logError(e);
			}
		}
	}
	
	/**
	 * Rebuilds friends only for broadcasts whose state is 3 and whose synced content type matches
	 * Users.
	 */
	private BroadcastReceiver syncBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equals(SyncAdapter.SyncBroadcast.ACTION))
			{
				// Sync state 3 means the sync has finished
				boolean state3 = intent.getIntExtra("state", 0) == 3;
				if(state3)
				{
					String type = intent.getStringExtra("content_type_synced");
					if(SynchronizerType.Users.toString().equals(type))
					{
						refreshFriends();
					}
				}
			}
		}
	};
	
	private void refreshFriends()
	{
		// Looks the friends up by their ids together with partner.id; Arrays.sort on objects uses
		// UserInfo's natural ordering.
		friends = app.content.users.getUsersInfoFromId(friendIds, partner.id);
		Arrays.sort(friends);
	}
	
	/**
	 * Converts the timestamp with DateTools once and returns the cached value after that.
	 */
	public DateTime getBirthday()
	{
		if(birthday == null)
			birthday = DateTools.millisCopenhagen(birthday_timestamp);
		return birthday; 
	}
	
	/**
	 * Reports whether the key exists in the raw JSON; the has* helpers use it so the lazy getters
	 * parse only keys that are present.
	 */
	public boolean has(String key)
	{
		return raw.has(key);
	}
	
	public boolean hasSleepWellbeingDetails()
	{
		return has(JSON_PARAM_SLEEP_WELLBEING_DETAILS);
	}
	
	public boolean hasSleepWellbeingFeedback()
	{
		return has(JSON_PARAM_SLEEP_WELLBEING_FEEDBACK);
	}
	
	public boolean hasWellbeingDetails()
	{
		return has(JSON_PARAM_WELLBEING_DETAILS);
	}
	
	public boolean hasMyDayDetails()
	{
		return has(JSON_PARAM_MYDAY_DETAILS);
	}
	
	/**
	 * Counts whole years only, so a birthday one day short of its 30th anniversary gives 29.
	 */
	public int getAge()
	{
		return Years.yearsBetween(getBirthday(), DateTools.nowCopenhagen()).getYears();
	}
	
	/**
	 * The local flag changes before the request, and with a null app only the local flag changes;
	 * the callback ignores both the result and any error.
	 */
	public void setEnergyUnit(WelteNexApplication app, Context context, final boolean kJ)
	{
		energyUnitUseKJ = kJ;
		if(app != null)
		{
			app.webservice.call(context, new WebserviceCallback()
			{
				@Override
				public JSONObject getRequestObject(int id, Object tag)
				{
					// Sends "kj" or "kcal" as food_unit, the same value the constructor compares
					// against.
					return JSONTask.StandardRequest("updateUser", "food_unit", kJ ? "kj" : "kcal");
				}
				
				@Override
				public Object parseResultOnBackgroundThread(JSONObject result, int id, Object tag)
				{
					return null;
				}
				
				@Override
				public void parseResult(JSONObject result, Object processedData, int id, Object tag)
				{
				}
				
				@Override
				public void onError(WebserviceCallError error, int id, Object tag)
				{
				}
			});
		}
	}
	
	/**
	 * Holds the fields read from the "partner" object.
	 */
	public static class Partner
	{
		public Partner(int id, String name, boolean isPrivate, boolean hasColleagues, boolean isLeader)
		{
			this.id = id;
			this.name = name;
			this.isPrivate = isPrivate;
			this.hasColleagues = hasColleagues;
			this.isLeader = isLeader;
		}
		
		public final int id;
		public final String name;
		public final boolean isPrivate;
		public final boolean hasColleagues;
		public final boolean isLeader;
	}

	/**
	 * Built only by the lazy getters through its private constructor; if a key is missing, the
	 * fields after it keep defaults, so a missing "question" leaves question null while valueId
	 * and label are set.
	 */
	public class WellbeingDetails {
		private static final String JSON_PARAM_LABEL = "label";
		private static final String JSON_PARAM_QUESTION = "question";
		private static final String JSON_PARAM_VALUE_ID = "value_id";
		public int valueId;
		public String label;
		public String question;
		
		private WellbeingDetails(JSONObject json) {
			try {
				valueId = json.getInt(JSON_PARAM_VALUE_ID);
				label = json.getString(JSON_PARAM_LABEL);
				question = json.getString(JSON_PARAM_QUESTION);
			} catch (JSONException e) {
				WelteNexApplication.LogError(e);
			}
		}
		
	}

	/**
	 * Same pattern as WellbeingDetails, read from the keys title, text and max_avg.
	 */
	public class WellbeingFeedbackDetails {
		private static final String JSON_PARAM_LABEL = "title";
		private static final String JSON_PARAM_QUESTION = "text";
		private static final String JSON_PARAM_VALUE_ID = "max_avg";
		public double max_avg;
		public String title;
		public String text;
		
		private WellbeingFeedbackDetails(JSONObject json) {
			try {
				max_avg = json.getDouble(JSON_PARAM_VALUE_ID);
				title = json.getString(JSON_PARAM_LABEL);
				text = json.getString(JSON_PARAM_QUESTION);
			} catch (JSONException e) {
				WelteNexApplication.LogError(e);
			}
		}
		
	}
	
	/**
	 * Lazy caches: null means not parsed yet, and an empty array means the key was absent.
	 */
	private WellbeingDetails[] wellbeingDetails = null;
	
	private WellbeingFeedbackDetails[] sleepWellbeingFeedback = null;
	
	private WellbeingDetails[] sleepWellbeingDetails = null;
	
	private MyDayDetails[] myDayDetails = null;
	
	public WellbeingDetails[] getWellbeingDetails()
	{
		if(wellbeingDetails == null)
		{
			// Set to empty first so a missing key still gives a non-null result that is not parsed
			// again; if an element fails partway, the sized array keeps the entries built so far,
			// and the slots after them stay null.
			wellbeingDetails = new WellbeingDetails[]{};
			try
			{
				if(hasWellbeingDetails())
				{
					JSONArray arr = raw.getJSONArray(JSON_PARAM_WELLBEING_DETAILS);
					wellbeingDetails = new WellbeingDetails[arr.length()];
					for(int i = 0; i < arr.length(); i++)
						wellbeingDetails[i] = new WellbeingDetails(arr.getJSONObject(i));
				}
			}
			catch(JSONException e)
			{
				WelteNexApplication.LogError(e);
			}
		}
		return wellbeingDetails;
	}
	
	public WellbeingFeedbackDetails[] getSleepWellbeingFeedbackDetails()
	{
		if(sleepWellbeingFeedback == null)
		{
			// Same lazy parse as getWellbeingDetails, for the sleep feedback array.
			sleepWellbeingFeedback = new WellbeingFeedbackDetails[]{};
			try
			{
				if(hasSleepWellbeingFeedback())
				{
					JSONArray arr = raw.getJSONArray(JSON_PARAM_SLEEP_WELLBEING_FEEDBACK);
					sleepWellbeingFeedback = new WellbeingFeedbackDetails[arr.length()];
					for(int i = 0; i < arr.length(); i++)
						sleepWellbeingFeedback[i] = new WellbeingFeedbackDetails(arr.getJSONObject(i));
				}
			}
			catch(JSONException e)
			{
				WelteNexApplication.LogError(e);
			}
		}
		return sleepWellbeingFeedback;
	}
	
	public WellbeingDetails[] getSleepWellbeingDetails()
	{
		if(sleepWellbeingDetails == null)
		{
			// Same lazy parse as getWellbeingDetails, for the sleep details array.
			sleepWellbeingDetails = new WellbeingDetails[]{};
			try
			{
				if(hasSleepWellbeingDetails())
				{
					JSONArray arr = raw.getJSONArray(JSON_PARAM_SLEEP_WELLBEING_DETAILS);
					sleepWellbeingDetails = new WellbeingDetails[arr.length()];
					for(int i = 0; i < arr.length(); i++)
						sleepWellbeingDetails[i] = new WellbeingDetails(arr.getJSONObject(i));
				}
			}
			catch(JSONException e)
			{
				WelteNexApplication.LogError(e);
			}
		}
		return sleepWellbeingDetails;
	}
	
	public MyDayDetails[] getMyDayDetails()
	{
		if(myDayDetails == null)
		{
			// Same lazy parse as getWellbeingDetails, but entries use opt reads, so a bad element
			// throws only if it is not an object.
			myDayDetails = new MyDayDetails[]{};
			try
			{
				if(hasMyDayDetails())
				{
					JSONArray arr = raw.getJSONArray(JSON_PARAM_MYDAY_DETAILS);
					myDayDetails = new MyDayDetails[arr.length()];
					for(int i = 0; i < arr.length(); i++)
						myDayDetails[i] = new MyDayDetails(arr.getJSONObject(i));
				}
			}
			catch(JSONException e)
			{
				WelteNexApplication.LogError(e);
			}
		}
		return myDayDetails;
	}

	/**
	 * Every field uses an opt read, so missing keys give defaults instead of throwing.
	 */
	public class MyDayDetails
	{
		private static final String JSON_PARAM_INFO_TEXT = "info_text";
		private static final String JSON_PARAM_VALUE_MIN = "value_min";
		private static final String JSON_PARAM_VALUE_MAX = "value_max";
		private static final String JSON_PARAM_VALUE_RECOMMENDED = "value_recommended";
		private static final String JSON_PARAM_VALUE_LABEL = "value_label";
		private static final String JSON_PARAM_VALUE_FACTOR = "value_factor";
		private static final String JSON_PARAM_VALUE_STEP = "value_step";
		private static final String JSON_PARAM_IMAGE_URL = "image_url";
		private static final String JSON_PARAM_IMAGE = "image";
		private static final String JSON_PARAM_VALUE_ID = "value_id";
		private static final String JSON_PARAM_LABEL = "label";
		
		public final int valueId;
		public final String label;
		public final int imageRes;
		public final String imageUrl;
		public final int valueMin;
		public final int valueMax;
		public final int valueStep;
		public final int valueRecommended;
		public final String valueLabel;
		public final int valueFactor;
		public final String infoText;

		private MyDayDetails(JSONObject j)
		{
			String image = j.optString(JSON_PARAM_IMAGE, "");
			// imageRes is -1 for an absent or unknown name; imageUrl is read separately.
			imageRes = imageResFromName(image);
			imageUrl = j.optString(JSON_PARAM_IMAGE_URL, "");
			label = j.optString(JSON_PARAM_LABEL);
			
			infoText = j.optString(JSON_PARAM_INFO_TEXT, "");
			
			valueFactor = j.optInt(JSON_PARAM_VALUE_FACTOR);
			valueId = j.optInt(JSON_PARAM_VALUE_ID);
			valueLabel = j.optString(JSON_PARAM_VALUE_LABEL);
			valueMax = j.optInt(JSON_PARAM_VALUE_MAX);
			valueMin = j.optInt(JSON_PARAM_VALUE_MIN);
			valueRecommended = j.optInt(JSON_PARAM_VALUE_RECOMMENDED);
			// valueStep defaults to 1 when absent, while the other int fields default to 0.
			valueStep = j.optInt(JSON_PARAM_VALUE_STEP, 1);
		}

		/**
		 * Maps four known names to bundled drawables; any other name, including the empty string,
		 * gives -1.
		 */
		private int imageResFromName(String image)
		{
			return
				image.equals("icon_dag_fuldkorn") ? R.drawable.icon_dag_fuldkorn
				: image.equals("icon_dag_apple") ? R.drawable.icon_dag_apple
				: image.equals("icon_dag_shoe") ? R.drawable.icon_dag_shoe
				: image.equals("icon_dag_water") ? R.drawable.icon_dag_water
				: -1;
		}
		
	}
	
	/**
	 * True when any of the goal, motivation or smoking keys was absent; desiredWeight and
	 * weightlossTimeframe are not checked.
	 */
	public boolean isMissingDetails()
	{
		if(goalId == null || motivationId == null || smoker == null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public String toString()
	{
		// Prints weight with two decimals and leaves out hashedPassword.
		return String.format("LoginProfile{id=%d,username=%s,firstname=%s,lastname=%s,email=%s,weight=%.2f}", id, username, firstname, lastname, email, weight);
	}
}
