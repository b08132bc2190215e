/*
 * Runs one request against a shared web-service URL in the background and hands the outcome to a
 * JSONCallbackListener on the UI thread. initialize and setLoginDetails fill static configuration
 * that every task and the request helpers read. The callback listener builds the request and
 * parses the response on the background thread, then receives either the parsed result or an
 * error. An optional JSONTaskListener is told when the task starts, fails and stops.
 */
package com.weltenex.webservice.json;

import android.content.Context;
import android.os.AsyncTask;

import com.weltenex.WelteNexApplication;
import com.weltenex.analytics.Log;

import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONTask extends AsyncTask<Void, Void, JSONObject> {
	public interface JSONTaskListener {
		void taskStarted(JSONTask task);

		void taskFailed(JSONTask task, JSONCall.JSONCallError error);

		void taskStopped(JSONTask task);
	}

	private static final String JSON_PARAM_ACTION = "action";
	private static final String JSON_DEVICE_NAME = "Android";

	private static final String LOG_TAG = "JSONTask";

	private static URL webserviceURL;
	private static String androidId;
	private static String appVersion;
	private static String loginUsername;
	private static String loginPasswordSHA1;

	private final Context context;
	private final int id;
	private final Object tag;
	private JSONCallbackListener mListener;

	/**
	 * Written by doInBackground and read in onPostExecute, where it goes to parseResult together
	 * with the raw response.
	 */
	private Object processedObject = null;

	private JSONTaskListener listener = null;

	private JSONCall.JSONCallError error = null;

	public JSONTask(Context context, int id, Object tag, JSONCallbackListener listener) {
		this.context = context;
		this.id = id;
		this.tag = tag;
		this.mListener = listener;
	}

	public static final void initialize(URL webServiceUrl, String androidId, String appVersion) {
		JSONTask.webserviceURL = webServiceUrl;
		JSONTask.androidId = androidId;
		JSONTask.appVersion = appVersion;
	}

	public static final void setLoginDetails(String loginUsername, String loginPasswordSHA1) {
		JSONTask.loginUsername = loginUsername;
		JSONTask.loginPasswordSHA1 = loginPasswordSHA1;
	}

	public JSONTaskListener getListener() {
		return this.listener;
	}

	public void setListener(JSONTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if (listener != null)
			listener.taskStarted(this);
	}

	@Override
	protected JSONObject doInBackground(Void... actions) {
		// Cleared first so that onPostExecute sees only this run's error.
		error = null;

		JSONObject request = mListener.getRequestObject(id, tag);
		JSONObject results = null;

		if (webserviceURL != null) {
			try {
				// Each failure maps to an error. A JSONCallException gives its own error. Any
				// other exception, such as a null request object or a throw from the parser, gives
				// InvalidResult. A null URL, as before initialize, gives ConnectionError. If only
				// parsing fails, results is still returned, but the error branch wins.
				results = JSONCall.perform(context, webserviceURL, request.toString());
				processedObject = mListener.parseResultOnBackgroundThread(results, id, tag);
			} catch (JSONCall.JSONCallException e) {
				error = e.getError();
			} catch (Exception e) {
				error = JSONCall.JSONCallError.InvalidResult;
			}
		} else
			error = JSONCall.JSONCallError.ConnectionError;

		return results;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		// An error goes to onError and then to taskFailed; otherwise parseResult runs. When a
		// listener is set, taskStopped follows in both cases.
		if (error != null) {
			mListener.onError(error, id, tag);
			if (listener != null) {
				listener.taskFailed(this, error);
			}
		} else {
			mListener.parseResult(result, processedObject, id, tag);
		}

		if (listener != null) {
			listener.taskStopped(this);
		}
	}

	public Context getContext() {
		return this.context;
	}

	// region Static-Methods
	/**
	 * puts a number of standard values into {@code request};
	 * 
	 * {@code locale}, {@code deviceName}, {@code deviceId},
	 * {@code appVersion} and, when set, {@code username} and {@code password}
	 */
	public static JSONObject putStandardValues(JSONObject request) {
		try {
			Locale locale = WelteNexApplication.getChosenLocale();

			// A null chosen locale sends an empty string. With org.json, putting a null value
			// removes the key, so an unset androidId or appVersion leaves that key out.
			request.put("locale", (locale == null ? "" : locale.getLanguage()));
			request.put("deviceName", JSON_DEVICE_NAME);
			request.put("deviceId", androidId);
			request.put("appVersion", appVersion);

			if (loginUsername != null) {
				request.put("username", loginUsername);
			}
			if (loginPasswordSHA1 != null) {
				request.put("password", loginPasswordSHA1);
			}

			request.put("deviceName", JSON_DEVICE_NAME);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "standard values failed");

			// Any failure returns null instead of a partly filled object.
			request = null;
		}

		return request;
	}

	public static JSONObject StandardRequest(String action, Object... request) {
		JSONObject result = JSONTask.putStandardValues(new JSONObject());

		try {
			result.put(JSON_PARAM_ACTION, action);
			// Arguments are read as key, value pairs, and with an odd count the last one is
			// skipped. For example, five arguments use indexes 0 to 3 and ignore index 4.
			for (int i = 0; i < request.length - 1; i = i + 2) {
				result.put(request[i].toString(), request[i + 1]);
			}
		} catch (JSONException ex) {
			LogError(ex, "Exception in JSONTask.StandardRequest(%s, %s)",
					action, Arrays.toString(request));
		}

		return result;
	}

	// endregion
	private static final void LogError(Exception ex, String message, Object... args) {
		Log.e(LOG_TAG, String.format(message, args), ex);
	}

}
