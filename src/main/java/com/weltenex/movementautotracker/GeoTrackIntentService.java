package com.weltenex.movementautotracker;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.widget.Toast;

import com.weltenex.analytics.Log;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.day_overview.TrackedActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class GeoTrackIntentService extends IntentService {

	public GeoTrackIntentService(String name) {
		super("ActivityRecognitionIntentService");
	}

	public GeoTrackIntentService() {
		super("ActivityRecognitionIntentService");
	}

	/*
	 * Receives the fused location updates and adds the usable ones as geo points
	 * to the currently tracked activity.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			if(ActivityRecognitionIntentService.cachedATrackedActivity.geoPoints == null){
				ActivityRecognitionIntentService.cachedATrackedActivity.geoPoints = new ArrayList<TrackedActivity.GeoActivityPoint>();
			}

			Location location = intent.getParcelableExtra("com.google.android.location.LOCATION");
			if (location != null) {


				int geosize = ActivityRecognitionIntentService.cachedATrackedActivity.geoPoints.size();

				// no points yet: the accurate last known location from the service start becomes the first point
				// if it lies within the accuracy of the new location
				if(geosize==0 && GeoTrackerService.mLastLocationOnServiceStart!=null){
					if(GeoTrackerService.mLastLocationOnServiceStart.getAccuracy()<=40){
						float[] lastKnownmeasurementDistanceResult = new float[1];
						Location.distanceBetween(
								GeoTrackerService.mLastLocationOnServiceStart.getLatitude(), GeoTrackerService.mLastLocationOnServiceStart.getLongitude(),
								location.getLatitude(), location.getLongitude(), lastKnownmeasurementDistanceResult);

						boolean thereyetlocation = (lastKnownmeasurementDistanceResult[0]<location.getAccuracy());

						if(thereyetlocation) {
							// save last known location, dated 15 seconds back
							ActivityRecognitionIntentService.cachedATrackedActivity.geoPoints.add(
									new TrackedActivity.GeoActivityPoint(
											GeoTrackerService.mLastLocationOnServiceStart.getLatitude(), GeoTrackerService.mLastLocationOnServiceStart.getLongitude(), 
											GeoTrackerService.mLastLocationOnServiceStart.getAccuracy(), System.currentTimeMillis()-(1000*15)) );
							geosize++;
							Log.i("","added last known");
						}
					}
				}
				TrackedActivity.GeoActivityPoint geoLastLoc = null;
				if(geosize > 0) try { geoLastLoc = ActivityRecognitionIntentService.cachedATrackedActivity.geoPoints.get(geosize - 1); } catch(Exception e) {Log.e("","",e);}

				if(geoLastLoc!=null)
				{
					// checking duplicate locations
					if(location.getAccuracy()==geoLastLoc.accuracy && location.getLatitude()==geoLastLoc.lat && location.getLongitude()==geoLastLoc.lon) {
						// it is the same, skip
						Log.i("","Geo duplicate, no change");
						return;
					}

					if(location.getTime() < geoLastLoc.timeStamp){
						// new points must never be older than the last one
						Log.i("", "New location is in the past! Let it go man. "+location.getTime()+" < "+ geoLastLoc.timeStamp );
						return;
					}
				}

				Log.i("","geo received");

				boolean movedSinceLastEntryHowManyMeters = true;            	
				if(location.getAccuracy()>40){
					Log.i("","DISMISSED: Geo point report has accuracy wider than 45 meters: " + location.getAccuracy());
					return;
				}

				if(geoLastLoc!=null)
				{
					// the reported distance by the system between the last point and the new location
					float[] measurementDistanceResult = new float[1];
					double lastlastlat = geoLastLoc.lat, lastlastlon = geoLastLoc.lon;
					Location.distanceBetween(lastlastlat, lastlastlon, location.getLatitude(), location.getLongitude(), measurementDistanceResult);
					movedSinceLastEntryHowManyMeters = false;

					double distanceInKm = measurementDistanceResult[0] / 1000d;

					// this is the time delta in hours between the two positions
					double timetonextlocatdeliver = (location.getTime() - geoLastLoc.timeStamp) / 1000d / 60d / 60d;

					// a jump of 70 km/h or more from the last point is dropped
					if(!(distanceInKm / timetonextlocatdeliver >= 70)){
						if(geosize > 1 && location.getAccuracy() < geoLastLoc.accuracy && (measurementDistanceResult[0] <= (geoLastLoc.accuracy * 1.1f) )){
							// a more accurate point close to the last one replaces it by the mean of both
							double slat = geoLastLoc.lat,
									ddiflat = (slat + location.getLatitude()) / 2.0,
									slon = geoLastLoc.lon,
									ddiflon = (slon + location.getLongitude()) / 2.0;
							location.setLatitude(ddiflat);
							location.setLongitude(ddiflon);
							if(geosize > 0) ActivityRecognitionIntentService.cachedATrackedActivity.geoPoints.remove(geosize-1);
							movedSinceLastEntryHowManyMeters = true;
						}
						else if(location.getAccuracy()!=0 && measurementDistanceResult[0]!=0 && measurementDistanceResult[0] / location.getAccuracy() > 4){
							// otherwise the point is only taken if it moved more than four times its accuracy
							movedSinceLastEntryHowManyMeters = true;
						}
					} else return;
				}

				if(movedSinceLastEntryHowManyMeters){
					// addition of the geo point of human movement
					TrackedActivity.GeoActivityPoint geo = new TrackedActivity.GeoActivityPoint(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getTime());
					ActivityRecognitionIntentService.cachedATrackedActivity.geoPoints.add(geo);

					sendBroadcast(new Intent().setAction("com.weltenex.autotracker.geo_distance_change"));
				}
			}

		} catch(Exception e){
			Log.e("","",e);
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	public static int activityType = 4;
	public static long activityEntryId = -1;
	public static long activityStartTimestamp = System.currentTimeMillis();

	static float cachedAccuracyOfInitalClusteredGeopoint = 0;

	public static TrackedActivity.GeoActivityPoint cachedLastGeoPointOfLastActivity;

	SimpleDateFormat dateFormatMINUTES = new SimpleDateFormat("HH:mm");

	DecimalFormatter decimalFormatter = new DecimalFormatter("#.#");



}
