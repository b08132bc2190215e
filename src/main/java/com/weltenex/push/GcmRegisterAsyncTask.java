/*
 * Registers a push token with the backend through a JSONTask with request id 1231, and reports the
 * result to a CloudIdRegistrationListener. doInBackground only builds and starts the task. The
 * request body and the response handling come from the JSONCallbackListener callbacks. The request
 * carries the standard values plus the device name, the action "push" and the token. A response
 * counts as success only if "success" is true and it has no "Alert" object. Any other result shows
 * an error through the listener and unregisters the device from GCM on a separate thread.
 */
package com.weltenex.push;

import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.weltenex.WelteNexApplication;
import com.weltenex.analytics.Log;
import com.weltenex.webservice.json.JSONCall;
import com.weltenex.webservice.json.JSONCallbackListener;
import com.weltenex.webservice.json.JSONTask;

import org.json.JSONObject;

public class GcmRegisterAsyncTask extends AsyncTask<Void, Void, Void> {

	WelteNexApplication app;
	String cloudId;
	CloudIdRegistrationListener cloudIdRegistrationListener;
	

	public GcmRegisterAsyncTask(WelteNexApplication app, String cloudId, CloudIdRegistrationListener cloudIdRegistrationListener) {
		super();
		this.app = app;
		this.cloudId = cloudId;
		this.cloudIdRegistrationListener = cloudIdRegistrationListener;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			JSONTask registerCloudIdTask = new JSONTask(app, 1231, null, new JSONCallbackListener() {

				@Override
				public Object parseResultOnBackgroundThread(JSONObject resultObject, int id, Object tag) {
					return null;
				}

				@Override
				public void parseResult(JSONObject resultObject, Object processedObjectFromBackground, int id, Object tag) {
					try {
						Log.i("PUSH_CLOUD: WEBSERVICE RESPONSE: " + resultObject);
						// optBoolean returns false when "success" is missing. So a response like
						// {"success":true,"Alert":{...}} still takes the failure branch and shows
						// the alert text.
						if (resultObject != null && resultObject.optBoolean("success") && resultObject.optJSONObject("Alert") == null) {
							if (cloudIdRegistrationListener != null) {
								cloudIdRegistrationListener.cloudIdRegisteredToBackend(cloudId);
							}
						} else {
							Log.i("PUSH_CLOUD, WEBSERVICE ALERT: " + resultObject);
							// A null result object is the case where no response was received, and
							// it is reported as "No connection".
							if (resultObject == null) {
								cloudIdRegistrationListener.showError("No connection");
							} else {
								if (resultObject.optJSONObject("Alert") != null && cloudIdRegistrationListener != null) {
									cloudIdRegistrationListener.showError(resultObject.optJSONObject("Alert") + "");
								}
							}
							// The device is unregistered from GCM on its own thread, because
							// unregister is a blocking network call. Its errors are only logged.
							Thread unregThread = new Thread(new Runnable() {

								@Override
								public void run() {
									try {
										GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(app);
										gcm.unregister();
									} catch (Throwable e) {
										Log.i("PUSH_CLOUD, UNREGISTER ERROR ON WEBSERVICE RESPONSE: " + e.getMessage());
										Log.e("", "", e);
									}
								}
							});
							unregThread.start();
						}

					} catch (Exception e) {
						// Any exception thrown while handling the response is reported to the user
						// as a generic connection error.
						cloudIdRegistrationListener.showError("Connection error");
						Log.e("", "", e);
					}
				}

				@Override
				public void onError(JSONCall.JSONCallError error, int id, Object tag) {
					// Transport errors are only logged, and the listener is not told about them.
					Log.e("", "", new Throwable());
				}

				@Override
				public JSONObject getRequestObject(int id, Object tag) {
					JSONObject rootObject = null;
					try {
						rootObject = new JSONObject();
						rootObject = JSONTask.putStandardValues(rootObject);
						rootObject.put("deviceName", "Android");
						rootObject.put("action", "push");
						rootObject.put("push_device_token", cloudId);
						Log.i("PUSH_CLOUD: request registration: " + rootObject.toString());
					} catch (Exception e) {
						Log.e("", "", e);
						// If building the request fails, the request object passed back to the
						// JSONTask is null.
						rootObject = null;
					}
					return rootObject;
				}
			});
			registerCloudIdTask.execute();
			Log.i("PUSH_CLOUD: registerCloudIdTask started");
		} catch (Exception e) {
			Log.e("", "", e);
		}
		// The result is always null. The outcome reaches callers only through the listener
		// callbacks, not through onPostExecute.
		return null;
	}
	
	/**
	 * These are the callbacks for a registration attempt: a success carrying the registered token,
	 * and a user-facing error message. GcmRegisterService implements them.
	 */
	public  interface CloudIdRegistrationListener {
		public void cloudIdRegisteredToBackend(String cloudId);
		public void showError(String error);
	}
	
	
}
