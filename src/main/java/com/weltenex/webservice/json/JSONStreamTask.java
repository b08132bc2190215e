/*
 * Runs one streamed webservice call as an AsyncTask and reports its result to a
 * JSONStreamCallbackListener. In the background it takes the listener's request object and fills
 * in standard values from static settings shared by all tasks. It then posts the request through
 * JSONCall.performStream and lets the listener parse the returned JsonReader on the background
 * thread. On the main thread, onPostExecute passes the parsed object to parseResult or the error
 * to onError. initialize must run before a task executes; setLoginDetails is optional.
 */
package com.weltenex.webservice.json;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.stream.JsonReader;
import com.weltenex.WelteNexApplication;
import com.weltenex.analytics.Log;

import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The streaming twin of {@link JSONTask}: posts the listener's request on a background thread and hands a
 * {@link JsonReader} on the answer to the listener, so large answers are parsed while they are received.
 */
public class JSONStreamTask extends AsyncTask<Void, Void, Object> {

	private static final String JSON_DEVICE_NAME = "Android";

	private static final String LOG_TAG = "JSONStreamTask";

	/**
	 * Stays null until initialize runs; while it is null, doInBackground sends nothing and reports
	 * ConnectionError.
	 */
	private static URL webserviceURL;
	private static String androidId;
	private static String appVersion;
	private static String loginUsername;
	private static String loginPasswordSHA1;

	private final Context context;
	private final int id;
	private final Object tag;
	private final JSONStreamCallbackListener mListener;

	/**
	 * Written in doInBackground and read in onPostExecute; null there means the call succeeded.
	 */
	private JSONCall.JSONCallError error = null;

	public JSONStreamTask(Context context, int id, Object tag, JSONStreamCallbackListener listener) {
		this.context = context;
		this.id = id;
		this.tag = tag;
		this.mListener = listener;
	}

	public static final void initialize(URL webServiceUrl, String androidId, String appVersion) {
		JSONStreamTask.webserviceURL = webServiceUrl;
		JSONStreamTask.androidId = androidId;
		JSONStreamTask.appVersion = appVersion;
	}

	public static final void setLoginDetails(String loginUsername, String loginPasswordSHA1) {
		JSONStreamTask.loginUsername = loginUsername;
		JSONStreamTask.loginPasswordSHA1 = loginPasswordSHA1;
	}

	@Override
	protected Object doInBackground(Void... params) {
		error = null;

		Object processedObject = null;

		if (webserviceURL != null) {
			try {
				// The listener's JSONObject is filled in place, so the standard values also show
				// up in the caller's object.
				JSONObject request = putMissingStandardValues(mListener.getRequestObject(id, tag));
				JsonReader reader = JSONCall.performStream(context, webserviceURL, request);
				processedObject = mListener.parseResultOnBackgroundThread(reader, id, tag);
			} catch (JSONCall.JSONCallException e) {
				error = e.getError();
			} catch (Exception e) {
				Log.e(LOG_TAG, "stream call failed", e);
				error = JSONCall.JSONCallError.InvalidResult;
			}
		} else
			error = JSONCall.JSONCallError.ConnectionError;

		return processedObject;
	}

	@Override
	protected void onPostExecute(Object processedObject) {
		if (error != null) {
			mListener.onError(error, id, tag);
		} else {
			// processedObject is whatever parseResultOnBackgroundThread returned, and it may be
			// null.
			mListener.parseResult(processedObject, id, tag);
		}
	}

	public Context getContext() {
		return this.context;
	}

	/**
	 * Adds the standard values ({@code locale}, {@code deviceName}, {@code deviceId}, {@code appVersion} and, when
	 * set, the login {@code username} and {@code password}) that the request does not already hold.
	 */
	private static JSONObject putMissingStandardValues(JSONObject request) throws JSONException {
		// Values the listener already set take precedence. putOpt skips null values, so an unset
		// androidId, appVersion or login leaves its key out.
		if (!request.has("locale")) {
			Locale locale = WelteNexApplication.getChosenLocale();
			request.put("locale", (locale == null ? "" : locale.getLanguage()));
		}
		if (!request.has("deviceName"))
			request.put("deviceName", JSON_DEVICE_NAME);
		if (!request.has("deviceId"))
			request.putOpt("deviceId", androidId);
		if (!request.has("appVersion"))
			request.putOpt("appVersion", appVersion);
		if (!request.has("username"))
			request.putOpt("username", loginUsername);
		if (!request.has("password"))
			request.putOpt("password", loginPasswordSHA1);
		return request;
	}
}
