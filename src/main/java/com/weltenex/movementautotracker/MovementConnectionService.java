package com.weltenex.movementautotracker;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.weltenex.WelteNexApplication;
import com.weltenex.analytics.Log;
import com.weltenex.pedometer.StepService;

/**
 * Starts and stops the activity recognition updates, which are delivered to
 * ActivityRecognitionIntentService.
 */
public class MovementConnectionService extends Service
implements GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Static and shared by every instance. It becomes true only after a START request passes
	 * through onConnected, and false after a STOP.
	 */
	public static boolean isSendingData = false;

	/*
	 * Store the PendingIntent used to send activity recognition events
	 * back to the app
	 */
	private PendingIntent mActivityRecognitionPendingIntent;
	private GoogleApiClient mActivityRecognitionClient;

	// Milliseconds per second
	public static final int MILLISECONDS_PER_SECOND = 1000;
	// Update frequency in seconds
	public static final int UPDATE_INTERVAL_IN_SECONDS = 30;
	// Update frequency in milliseconds
	private static final long UPDATE_INTERVAL =
			MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
	// The fastest update frequency, in seconds
	private static final int FASTEST_INTERVAL_IN_SECONDS = 5;
	// A fast frequency ceiling in milliseconds
	private static final long FASTEST_INTERVAL =
			MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;

	// Google API Activity Recognition Detection Interval
	public static final int DETECTION_INTERVAL_SECONDS = 20;
	/**
	 * 1000 * 20 = 20000 ms between detections.
	 */
	public static final int DETECTION_INTERVAL_MILLISECONDS =
			MILLISECONDS_PER_SECOND * DETECTION_INTERVAL_SECONDS;

	/*
	* Flag that indicates if a request is underway.
	*/
	private boolean mInProgress;

	public enum REQUEST_TYPE {START, STOP}

	/**
	 * connect() answers later in onConnected, so the requested action is stored here first. If
	 * start and stop both arrive while a connection is pending, only the last one is carried out.
	 */
	private REQUEST_TYPE mRequestType;
	LayoutInflater inflater;
	private final ActivityAnalyzerBinder mBinder = new ActivityAnalyzerBinder();

	@Override
	public int onStartCommand(Intent someIntent, int flags, int startId) {
		/*
		 * Create a new activity recognition client, using the enclosing class to
		 * handle callbacks.
		 */

		mActivityRecognitionClient = new GoogleApiClient.Builder(this).addApi(ActivityRecognition.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		mInProgress = false;

		Intent intent = new Intent(this, ActivityRecognitionIntentService.class);
		// Request code 0 with the same Intent yields a matching PendingIntent on every call, so
		// removeActivityUpdates targets the one that was registered.
		mActivityRecognitionPendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// let a bound listener refresh its tracking state
		if(mBinder.listener !=null) 
		{
			mBinder.listener.trackingStatusUpdated();
		}
		// START_STICKY restarts the service with a null Intent.
		if(someIntent == null) // the system restarted the service, so restore the saved tracking state
		{
			// Only the value 1 enables tracking; a missing setting defaults to 0 and stops
			// updates.
			int value = ((WelteNexApplication)getApplication()).content.getSettingInt("autotracker_tracking_is_enabled", 0);
			boolean autoEnabled = (value == 1);
			if(autoEnabled) {
				startUpdates();
			} else {
				stopUpdates();
			}
		} else {
			// Only "start" is acted on here; any other command, or none, just rebuilds the client.
			String commandToExecute = someIntent.getStringExtra("command");
			if(commandToExecute != null)
			{
				if (commandToExecute.equals("start"))
				{
					startUpdates();
				}
			}
		}

		// the system restarts the service after killing it
		return START_STICKY;
	}



	/**
	 * Request activity recognition updates based on the current
	 * detection interval.
	 */
	public void startUpdates() {
		// Set the request type to START
		mRequestType = REQUEST_TYPE.START;
		/*
		 * Test for Google Play services after setting the request type.
		 */
		if (servicesConnected()) {
			/*
			 * If a request is not already underway
			 */
			if (!mInProgress) {
				// Runs only on the start path, before the connection is requested.
				ActivityRecognitionIntentService.buildIdMapper(this);
				// Indicate that a request is in progress
				mInProgress = true;
				// Request a connection to Google Play services
				mActivityRecognitionClient.connect();

			}
		}
	}

	/**
	 * Turn off activity recognition updates
	 */
	public void stopUpdates() {
		// Set the request type to STOP
		mRequestType = REQUEST_TYPE.STOP;
		/*
		 * Test for Google Play services after setting the request type.
		 */
		if (servicesConnected()) {
			/*
			 *  If a request is not already underway
			 */
			if (!mInProgress) {
				// Indicate that a request is in progress
				mInProgress = true;
				// Request a connection to Google Play services
				mActivityRecognitionClient.connect();
			}
		}
	}

	public class ActivityAnalyzerBinder extends Binder {
		public TrackingListener listener;

		public void setTrackingListener(TrackingListener listener) {
			this.listener = listener;
			// Notifies right away so the new listener sees the current state; a null listener
			// throws here.
			listener.trackingStatusUpdated();
		}

		public void stop() {
			stopUpdates();
		}

		public boolean isMeassuring() {
			return isSendingData;
		}

		public void start() {
			startUpdates();
		}
	}

	public interface TrackingListener {

		void trackingStatusUpdated();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Clearing the flag lets the next start or stop try connecting again. No resolution is
		// attempted.
		mInProgress = false;
		if (!connectionResult.hasResolution()) {
			// Get the error code
			int errorCode = connectionResult.getErrorCode();
			// Get the error text from Google Play services
			GooglePlayServicesUtil.getErrorString(errorCode);
		}
	}

	// Called once the client is connected
	@Override
	public void onConnected(Bundle dataBundle) {
		// If the client reports it is not connected, no request is sent, but the flag below and
		// isSendingData still follow the requested type.
		if(mActivityRecognitionClient.isConnected()){
			if (mRequestType == REQUEST_TYPE.START) {
				// Request activity recognition updates using the preset
				// detection interval and PendingIntent
				ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
						mActivityRecognitionClient,
						DETECTION_INTERVAL_MILLISECONDS,
						mActivityRecognitionPendingIntent);
				Log.i("", "Tracking Activities");
			}

			else if (mRequestType == REQUEST_TYPE.STOP)
			{
				// Stop tracking activity with pending intent
				ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mActivityRecognitionClient, mActivityRecognitionPendingIntent);
				Log.i("", "Stopped Tracking Activities");

				// Stop other services if running
				Intent intent2 = new Intent(getApplicationContext(), StepService.class);
				// Stopping activity recognition also sends "stop" to the step and geo tracking
				// services.
				intent2.putExtra("command", "stop");
				startService(intent2);

				Intent intent3 = new Intent(getApplicationContext(), GeoTrackerService.class);
				intent3.putExtra("command", "stop");
				startService(intent3);



			}
			// Disconnects after every request, so each start or stop opens a fresh connection.
			mActivityRecognitionClient.disconnect();
		}

		/*
		 * Specify that a request is no longer in progress
		 */
		mInProgress = false;

		if (mRequestType == REQUEST_TYPE.START) {
			isSendingData = true;
		} else {
			isSendingData = false;
		}
		if (mBinder.listener != null) {
			mBinder.listener.trackingStatusUpdated();
		}
	}

	/**
	 * Check if Google Play services is available
	 * @return true if it is.
	 */
	private boolean servicesConnected() {
		// Check that Google Play services is available
		int resultCode =
				GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// If Google Play services is available
		if (ConnectionResult.SUCCESS == resultCode) {
			// In debug mode, log the status
			Log.d("Activity Recognition",
					"Google Play services is available.");
			// Continue
			return true;
			// Google Play services was not available for some reason
		} else {
			// Get the error code
			int errorCode = resultCode;
			// Get the error text from Google Play services
			GooglePlayServicesUtil.getErrorString(errorCode);
			// On false, neither start nor stop connects, although mRequestType has already
			// changed.
			return false;
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	// Called when the connection to Google Play services is suspended
	@Override
	public void onConnectionSuspended(int status) {
		mInProgress = false;
		// A later start or stop needs onStartCommand to build a new client first.
		mActivityRecognitionClient = null;
	}
}
