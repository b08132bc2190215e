/*
 * A started service that keeps the backend's push token in step with GCM. When started with
 * DO_REGISTRATION and a token equal to the saved one, it stops at once. With a new token, it
 * deletes the saved one and registers the new token with the backend. With no token, it first asks
 * GCM for one, retrying with a growing delay. After the backend accepts a token, the token is
 * written to the settings table with a timestamp and the service stops. Backend errors are shown
 * as toasts.
 */
package com.weltenex.push;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.weltenex.WelteNexApplication;
import com.weltenex.analytics.Log;
import com.weltenex.database.tables.TableSettings;

public class GcmRegisterService extends Service implements GcmRegisterAsyncTask.CloudIdRegistrationListener {

	WelteNexApplication app;

	/**
	 * This is the sender id passed to GoogleCloudMessaging.register when asking for a token.
	 */
	public static String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static final String CLOUD_ID_KEY = "cloud_id_push";

	public static final String DO_REGISTRATION = "do_registration";

	/**
	 * This is the delay before the next GCM retry. It is multiplied by ten before each retry and
	 * reset to 10 on every start command.
	 */
	private long reRegisterCloudIdBackoffMillisCounter = 10;

	@Override
	public void onCreate() {
		super.onCreate();
		app = (WelteNexApplication) getApplication();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			reRegisterCloudIdBackoffMillisCounter = 10;
			Log.i("PUSH_CLOUD: SERVICE_STARTED");
			Log.i("PUSH_CLOUD: INTENT: " + (intent == null ? "null" : intent.getBooleanExtra(DO_REGISTRATION, false)));
			if (intent != null && intent.getBooleanExtra(DO_REGISTRATION, false)) {
				Log.i("PUSH_CLOUD: INTENT NOT NULL");
				String cloudId = intent.getStringExtra(GcmBroadcastReceiver.REG_STRING);
				// A null token skips the comparison and goes on to request a token from GCM.
				if (cloudId != null && cloudId.equals(GcmBroadcastReceiver.getCurrentCloudId(app))) {
					Log.i("PUSH_CLOUD: CURRENT ID REGISTERED");
					stopSelf();
				} else {
					Log.i("PUSH_CLOUD: DETERMINE FROM: " + cloudId);
					if (cloudId == null) {
						Log.i("PUSH_CLOUD: CALLING FOR CLOUD ID");
						tryToGetCloudId();
					} else {
						// The saved token is cleared before the backend call, so it is stored
						// again only after the backend confirms success.
						GcmBroadcastReceiver.deleteAnySavedCloudId(app);
						Log.i("PUSH_CLOUD: REGISTER TASK: " + cloudId);
						GcmRegisterAsyncTask registerTask = new GcmRegisterAsyncTask(app, cloudId, this);
						registerTask.execute();
					}
				}
			}else{
				// Starts without the DO_REGISTRATION flag, including a restart with a null intent,
				// stop the service straight away.
				Log.i("PUSH_CLOUD: INTENT2: " + (intent == null ? "null" : intent.getBooleanExtra(DO_REGISTRATION, false)));
				stopSelf();
			}
		} catch (Exception e) {
			Log.e("", "", e);
		}
		// START_STICKY lets the system restart the service with a null intent, which ends in the
		// stopSelf branch above.
		return START_STICKY;
	}

	/**
	 * Fetches a token from GCM on a new thread. The thread prepares a Looper so it can create a
	 * Handler that schedules retries.
	 */
	private void tryToGetCloudId() {
		Thread getCloudThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(app);
				String cloudId = null;
				try {
					cloudId = gcm.register(SENDER_ID);
				} catch (Exception e) {
					Log.i("", "PUSH_CLOUD: ERROR: " + e.getCause(), e);
					Log.e("", "" + e.getMessage(), e);
				}
				Log.i("PUSH_CLOUD: RECIEVED FROM GOOGLE: " + cloudId);
				if (cloudId != null) {
					GcmBroadcastReceiver.deleteAnySavedCloudId(app);
					GcmRegisterAsyncTask registerTask = new GcmRegisterAsyncTask(app, cloudId, GcmRegisterService.this);
					registerTask.execute();
				} else {
					Log.i("PUSH_CLOUD: RETRY TO GOOGLE: " + cloudId);
					// The delays run 100, 1,000 and 10,000 ms. The fourth failure raises the
					// counter to 100,000, which is above 15,000, so the service stops after four
					// attempts.
					reRegisterCloudIdBackoffMillisCounter *= 10;
					if (reRegisterCloudIdBackoffMillisCounter > 15000) {
						stopSelf();
						Log.e("", "COULD NOT GET CLOUD ID AFTER BACK DOWN", new Throwable());
					} else {
						Handler h = new Handler();
						h.postDelayed(new Runnable() {
							@Override
							public void run() {
								tryToGetCloudId();
							}
						}, reRegisterCloudIdBackoffMillisCounter);
						// Looper.loop keeps this thread alive so the delayed retry it posted can
						// run.
						Looper.loop();
					}

				}
			}
		});
		getCloudThread.start();

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void cloudIdRegisteredToBackend(String cloudId) {
		Log.i("PUSH_CLOUD REGISTER CALL: " + cloudId);
		// A null token removes the saved token instead of storing one. Either branch then stops
		// the service.
		if (cloudId == null) {
			Log.i("PUSH_CLOUD: DELETED CURRENT");
			GcmBroadcastReceiver.deleteAnySavedCloudId(app);
			stopSelf();
		} else {
			// The settings row is keyed by CLOUD_ID_KEY and stores the token together with the
			// time it was saved.
			ContentValues values = new ContentValues();
			values.put("__sql_insert_or_replace", true);
			values.put("key", CLOUD_ID_KEY);
			values.put("timestamp", System.currentTimeMillis());
			values.put("value", cloudId);
			getContentResolver().insert(TableSettings._CONTENT_URI, values);
			Log.i("PUSH_CLOUD: SAVED: " + cloudId);
			stopSelf();
		}
	}

	@Override
	public void showError(String error) {
		// Shows the error message from the registration task as a long toast.
		Toast.makeText(GcmRegisterService.this, error, Toast.LENGTH_LONG).show();
	}
}
