package com.weltenex.movementautotracker;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.weltenex.WelteNexApplication;
import com.weltenex.analytics.Log;
import com.weltenex.day_overview.TrackedActivity;

import java.util.ArrayList;

/**
 * Starts and stops the fused location updates, which are delivered to GeoTrackIntentService.
 */
public class GeoTrackerService extends Service
implements GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener {

	public static boolean isSendingData = false;

	/*
	 * Store the PendingIntent used to send location updates
	 * to GeoTrackIntentService
	 */
	private PendingIntent mGeoPendingIntent;
	GoogleApiClient mLocationClient;

	/*
	 * Flag that indicates if a request is underway.
	 */
	private boolean mInProgress;

	public enum REQUEST_TYPE {START, STOP}

	private REQUEST_TYPE mRequestType;
	LayoutInflater inflater;
	private final ActivityAnalyzerBinder mBinder = new ActivityAnalyzerBinder();
	LocationRequest mLocationRequest;

	// Milliseconds per second
	public static final int MILLISECONDS_PER_SECOND = 1000;
	// Update frequency in seconds
	public static final int UPDATE_INTERVAL_IN_SECONDS = 15;
	// Update frequency in milliseconds
	private static final long UPDATE_INTERVAL =
			MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
	// The fastest update frequency, in seconds
	private static final int FASTEST_INTERVAL_IN_SECONDS = 5;
	// A fast frequency ceiling in milliseconds
	private static final long FASTEST_INTERVAL =
			MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;

	Runnable stopServiceUpdates = new Runnable() {
		@Override
		public void run() {
			stopUpdates();
		}
	}; Handler handler = new Handler();

	public static Location mLastLocationOnServiceStart = null;

	@Override
	public int onStartCommand(Intent someIntent, int flags, int startId) {
		if(someIntent!=null)
		{
			String quickCommand = someIntent.getStringExtra("command");

			Intent intent = new Intent(this, GeoTrackIntentService.class);

			mGeoPendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			mLocationClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();




			if(quickCommand!=null)
			{
				if (quickCommand.equals("start"))
				{
					handler.removeCallbacks(stopServiceUpdates);

					mGeoPendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);


					
					mLocationRequest = LocationRequest.create();

					// the accuracy setting chooses between balanced power and high accuracy
					int accuracyValum = ((WelteNexApplication)getApplication()).content.getSettingInt("AUTOTRACKER_GPS_ACCURACY_SETTING_integer", 0);
		            if(accuracyValum == 0)
		            {
		            	mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		            }
		            else
		            {
		            	mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		            }

					// Set the distance between GPS position updates
					mLocationRequest.setSmallestDisplacement(1);

					// Set the update interval to 15 seconds
					mLocationRequest.setInterval(UPDATE_INTERVAL);
					// Set the fastest update interval to 5 seconds
					mLocationRequest.setFastestInterval(FASTEST_INTERVAL);

					startUpdates();
				}
				if(quickCommand.equals("stop"))
				{
					stopUpdates();
				}
			}
		}
		return 0;
	}



	/**
	 * Request location updates; the request is sent once the client is connected.
	 */
	public void startUpdates() {
		// Set the request type to START
		mRequestType = REQUEST_TYPE.START;
		/*
		 * Test for Google Play services after setting the request type.
		 */
		if (servicesConnected()) {
			mLocationClient.connect();


		}
	}

	/**
	 * Turn off location updates
	 */
	public void stopUpdates() {
		// Set the request type to STOP
		mRequestType = REQUEST_TYPE.STOP;
		/*
		 * Test for Google Play services after setting the request type.
		 */
		if (servicesConnected()) {
			mLocationClient.connect();
		}
	}

	public class ActivityAnalyzerBinder extends Binder {
		public TrackingListener listener;

		public void setTrackingListener(TrackingListener listener) {
			this.listener = listener;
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
	public void onConnectionFailed(ConnectionResult connectionResult) {
		mInProgress = false;
		if (!connectionResult.hasResolution()) {
			// Get the error code
			int errorCode = connectionResult.getErrorCode();
			// Get the error text from Google Play services
			GooglePlayServicesUtil.getErrorString(errorCode);
		}
	}

	/**
	 * Starts or stops the location updates once the client is connected
	 */
	@Override
	public void onConnected(Bundle dataBundle) {
		if(mLocationClient!=null)
		{
			if(mLocationClient.isConnected()){
				if (mRequestType == REQUEST_TYPE.START) {
					mLastLocationOnServiceStart = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);

					examineLastKnownLocationAndMaybeUseAsFirstPoint();

					LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, mGeoPendingIntent);
				}

				else if (mRequestType == REQUEST_TYPE.STOP)
					LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, mGeoPendingIntent);


				// Disconnect the location client
				mLocationClient.disconnect();
			}

			if (mRequestType == REQUEST_TYPE.START) {
				isSendingData = true;
			} else {
				isSendingData = false;
			}
			if (mBinder.listener != null) {
				mBinder.listener.trackingStatusUpdated();
			}
		}
	}

	/**
	 * Adds the last known location as a geo point of the tracked activity
	 * if it is accurate enough and was taken within 30 seconds of the activity start.
	 */
	private void examineLastKnownLocationAndMaybeUseAsFirstPoint() 
	{
		if(mLastLocationOnServiceStart!=null)
		{
			if(!(mLastLocationOnServiceStart.getAccuracy()>40) )
			{
				if(ActivityRecognitionIntentService.cachedATrackedActivity.geoPoints==null) ActivityRecognitionIntentService.cachedATrackedActivity.geoPoints = new ArrayList<TrackedActivity.GeoActivityPoint>();

				long deltaTime = ActivityRecognitionIntentService.cachedATrackedActivity.timestampStart - mLastLocationOnServiceStart.getTime();
				if(Math.abs(deltaTime) < 30*1000) 
				{
					ActivityRecognitionIntentService.cachedATrackedActivity.geoPoints.add(new TrackedActivity.GeoActivityPoint(mLastLocationOnServiceStart.getLatitude(), 
							mLastLocationOnServiceStart.getLongitude(), 
							mLastLocationOnServiceStart.getAccuracy(), 
							System.currentTimeMillis()));
				}
			}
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
		mLocationClient = null;
	}
}
