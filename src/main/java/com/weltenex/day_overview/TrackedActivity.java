/*
 * Models one auto-tracked activity session, from a start time fixed at construction to an end time
 * set on save, plus optional GPS points gathered along the way. save() drops sessions whose type
 * is not 1 or 2 or that last under a minute. It then trims and pads the GPS list and picks a
 * catalogue activity and level by comparing a computed speed with per-type speed thresholds from
 * the activity articles table. Finally it inserts one activities-taken row and then that row's geo
 * points. On-foot figures come from the static StepService counters scaled by the pedometer
 * factor, while cycling figures come from GPS points with the gaps before the first and after the
 * last point filled at an assumed 12 km/h.
 */
package com.weltenex.day_overview;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.widget.Toast;

import com.weltenex.analytics.Log;
import com.weltenex.autotracker.AutoTrackerSettingsFragment;
import com.weltenex.database.tables.TableActivitiesTaken;
import com.weltenex.database.tables.TableActivityArticles;
import com.weltenex.database.tables.TableGeoActivityPoints;
import com.weltenex.movementautotracker.GeoTrackIntentService;
import com.weltenex.pedometer.PedometerSettings;
import com.weltenex.pedometer.StepService;
import com.selrolor.tools.DateTools;

import java.util.ArrayList;

public class TrackedActivity {

	/**
	 * Speeds at or above this many km/h are stored as running, below it as walking.
	 */
	final static double RUNNING_SPEED_CUTOFF = 10;//km pr h
	/**
	 * Only timestampEnd starts at -1, which the speed and distance helpers read as "still ongoing"
	 * and replace with the current time; save() overwrites it.
	 */
	public long timestampStart, timestampEnd = -1;
	public Long remoteId;
	public int steps = 0, manualMinutes = 0;
	public double confidence;
	/**
	 * speed is in km/h and distance in meters; both stay null until one of the calculation methods
	 * runs.
	 */
	public Double speed, distance;
	/**
	 * Defaults to 4, a type that save() skips, so a session is stored only once the type is set to
	 * 1 or 2.
	 */
	public int detectedActivityType = 4;
	public long activityId;
	public String imageUrl, name;
	public double bonusFields=0;
	public long entryId; 

	/**
	 * One GPS fix: latitude and longitude in degrees as passed to Location.distanceBetween, and a
	 * timestamp in milliseconds since the epoch.
	 */
	public static class GeoActivityPoint {
		public GeoActivityPoint(double lat2, double lon2, float accuracy2, long millisecondsSinceEpoch) {
			lat = lat2;
			lon = lon2;
			accuracy = accuracy2;
			timeStamp = millisecondsSinceEpoch;
		}
		public double lat, lon;
		public float accuracy;
		public long timeStamp;
	}

	/**
	 * May be null; every method here treats null the same as an empty list.
	 */
	public ArrayList<GeoActivityPoint> geoPoints;

	public TrackedActivity(){
		timestampStart = System.currentTimeMillis();
	}

	/**
	 * save() subtracts the same kind of correction from the end time, so passing equal values
	 * leaves the duration unchanged.
	 */
	public TrackedActivity(long correctionTime) {
		timestampStart = System.currentTimeMillis() - correctionTime;
	}

	//	12 km/t == 3.33 meter/sek
	static final double AVERAGE_BIKING_SPEED_METERS_PR_MILLISECOND = 0.00333333333;
	/**
	 * Returns true only when an activities-taken row was inserted; any exception is logged and
	 * reported by a Toast, which is attempted only on a thread that has a Looper.
	 */
	public boolean save(Context context, long userId, long correctionTime, int gpsSetting){
		boolean savedToDatabase = false;

		try {
			// only bicycle (1) and on foot (2) activities are saved
			if(detectedActivityType == 5 || detectedActivityType == 4 || detectedActivityType == 0 || detectedActivityType == 3);
			else {			
				// Throwing here sends a null context into the catch block, so the method returns
				// false.
				if (context == null)
					throw new Exception();

				timestampEnd = (System.currentTimeMillis() - correctionTime);

				// Sessions under one minute are dropped, e.g. 59 s gives 0.983 minutes and nothing
				// is saved.
				if ((((double) (timestampEnd - timestampStart)) / 1000.0 / 60.0) < 1) {
				} else {

					// Must follow setting timestampEnd, which the 15-second filter compares
					// against, and precede saveBicycleRun, which reads geoPoints.
					correctTimesAndThrowAwayGpsPointOverload(gpsSetting);

					ContentValues values = new ContentValues();
					values.put("timestamp_start_of_activity", timestampStart);
					values.put("timestamp_end_of_activity", timestampEnd);
					values.put("confidence_level", confidence);
					values.put("is_registered_from_tracker", 1);

					values.put("user_id", userId);
					// Stored as fractional minutes, e.g. 90 s becomes 1.5.
					values.put("minutes", ((double) (timestampEnd - timestampStart)) / 1000.0 / 60.0);
					long lastModificationTime = DateTools.nowCopenhagen().getMillis();
					// The day bucket is Copenhagen midnight of the save time, not of
					// timestampStart.
					values.put("timestamp_day", DateTools.midnightTodayCopenhagen().getMillis());
					values.put("timestamp_modified", lastModificationTime);
					values.put("timestamp_added", lastModificationTime);
					values.put("remote_state", 1);

					if(detectedActivityType == 1){
						saveBicycleRun(context, values);
					}
					if(detectedActivityType == 2){
						identifyWalkingOrRunning(context, values);
					}

					// On-foot sessions with fewer than 30 scaled steps are not inserted, even
					// though values were already filled.
					if(detectedActivityType == 2 && ((int)(StepService.mSteps * PedometerSettings.FINAL_SCALE_FACTOR) < 30))
					{
					}
					else
					{
						// The returned Uri's last path segment is the new row id, parsed below as
						// the parent id for the geo points.
						Uri trackedIdUri = context.getContentResolver().insert(TableActivitiesTaken._CONTENT_URI, values);

						if(geoPoints != null && geoPoints.size() >= 1){
							saveGeoPointsToActivity(context,  Long.parseLong(trackedIdUri.getLastPathSegment()));
							savedToDatabase = true;
						}
						else {
							savedToDatabase = true;
						}

					}
				}
			}

		} catch (Exception e) {
			Log.e("", "", e);
			if (context != null && Looper.myLooper() != null)
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		}		
		return savedToDatabase;
	}

	/**
	 * Loops from the end so that removing by index does not shift entries still to be visited. The
	 * non-empty check is made before trimming, so the cached point can still be added to a list
	 * the trim has emptied.
	 */
	private void correctTimesAndThrowAwayGpsPointOverload(int gpsSetting) {
		if(geoPoints != null && geoPoints.size() >= 1){
			for (int i = geoPoints.size() - 1; i >= 0; i--) {
				if(geoPoints.get(i).timeStamp > timestampEnd + 15000){
					geoPoints.remove(i); //throwing away GPS point recieved more than 15 seconds after activity was ended
				}
			}
			if(GeoTrackIntentService.cachedLastGeoPointOfLastActivity != null
					&& gpsSetting == AutoTrackerSettingsFragment.GPS_Setting.ALL.setting){
				GeoActivityPoint cachedGeoPoint = GeoTrackIntentService.cachedLastGeoPointOfLastActivity;
				// Reuses the previous activity's last position but stamps it with timestampStart,
				// so the estimated gap before the first point becomes zero in
				// setSpeedAndDistanceFromGeoPoints.
				GeoActivityPoint gap = new GeoActivityPoint(cachedGeoPoint.lat, cachedGeoPoint.lon, cachedGeoPoint.accuracy, timestampStart);
				geoPoints.add(0, gap);
			}
		}
	}

	/**
	 * Builds one row per point in list order and writes them all with a single bulkInsert.
	 */
	private void saveGeoPointsToActivity(Context context, long parentActivityId) {
		ContentValues[] cvArray = new ContentValues[geoPoints.size()];
		for (int i = 0; i < cvArray.length; i++) {
			ContentValues values = new ContentValues();
			GeoActivityPoint geoPoint = geoPoints.get(i);

			values.put("activity_parent_guess", parentActivityId);
			values.put("latitude", geoPoint.lat);
			values.put("longitude", geoPoint.lon);
			values.put("accuracy", geoPoint.accuracy);
			values.put("timestamp_for_geo", geoPoint.timeStamp);

			cvArray[i] = values;
		}

		context.getContentResolver().bulkInsert(TableGeoActivityPoints._CONTENT_URI, cvArray);		
	}

	private void identifyWalkingOrRunning(Context context, ContentValues values) {
		 //StepService.mDistance in kilometers, time in seconds.
		double duration = ((double) (timestampEnd - timestampStart)) / 1000.0;
		// Worked example: a scaled distance of 1200 m over 600 s is 2 m/s, times 3.6 gives 7.2
		// km/h, which is below the cutoff and so walking.
		double distanceMeters = StepService.mDistance*1000.0 * PedometerSettings.FINAL_SCALE_FACTOR;

		// duration is at least 60 s here because save() already rejected shorter sessions.
		speed = (distanceMeters/duration)*3.6;//std m/s --> km/h

		if(speed < RUNNING_SPEED_CUTOFF){
			saveWalking(context, values);
		}
		else{
			saveRunning(context, values);
		}
	}

	private void saveRunning(Context context, ContentValues values) {
		// tracked_id -200 selects running variants, sorted by ascending minimum speed.
		Cursor runningTypes = context.getContentResolver().query(TableActivityArticles._CONTENT_URI, null, "tracked_id = -200", null, "tracked_minimum_speed_limit ASC");

		// These defaults are what gets stored when the query returns no rows.
		long activityIdFromCalc = -1;
		int levelFromCalc = 0;

		// The first row is taken whatever its limit, and each later row whose limit is at or below
		// speed replaces it, e.g. limits 10, 12 and 15 with speed 13 select the 12 row.
		if(runningTypes.moveToFirst()){
			int activityColumnId = runningTypes.getColumnIndex("_id");
			int levelColumnId = runningTypes.getColumnIndex("level");

			activityIdFromCalc =  runningTypes.getLong(activityColumnId);
			levelFromCalc = runningTypes.getInt(levelColumnId);

			while (runningTypes.moveToNext()){
				int speedColumnId = runningTypes.getColumnIndex("tracked_minimum_speed_limit");
				double speedQualifier = runningTypes.getDouble(speedColumnId);

				if(speed >= speedQualifier){
					activityIdFromCalc = runningTypes.getLong(activityColumnId);
					levelFromCalc = runningTypes.getInt(levelColumnId);
				}
			}
		}
		else {
			new Exception("No running activities");
		}

		runningTypes.close();

		values.put("activity_id", activityIdFromCalc);
		values.put("level", levelFromCalc);
		values.put("steps", (int)(StepService.mSteps * PedometerSettings.FINAL_SCALE_FACTOR));
		values.put("geo_distance_taken", (double)(StepService.mDistance*1000.0 * PedometerSettings.FINAL_SCALE_FACTOR));
		values.put("speed_km_pr_hours_from_geo", speed);
	}

	private void saveWalking(Context context, ContentValues values) {
		// tracked_id -100 selects walking variants, chosen by the same highest-reached-limit rule
		// as running.
		Cursor walkingTypes = context.getContentResolver().query(TableActivityArticles._CONTENT_URI, null, "tracked_id = -100", null, "tracked_minimum_speed_limit ASC");

		long activityIdFromCalc = -1;
		int levelFromCalc = 0;

		if(walkingTypes.moveToFirst()){ //atleast one entry
			int activityColumnId = walkingTypes.getColumnIndex("_id");
			int levelColumnId = walkingTypes.getColumnIndex("level");

			//default to the entry with the lowest speed limit
			activityIdFromCalc =  walkingTypes.getLong(activityColumnId);
			levelFromCalc = walkingTypes.getInt(levelColumnId);

			while (walkingTypes.moveToNext()){
				int speedColumnId = walkingTypes.getColumnIndex("tracked_minimum_speed_limit");
				double speedQualifier = walkingTypes.getDouble(speedColumnId);

				if(speed >= speedQualifier){
					activityIdFromCalc = walkingTypes.getLong(activityColumnId);
					levelFromCalc = walkingTypes.getInt(levelColumnId);
				}
			}
		}
		else {
			new Exception("No walking activities");
		}

		walkingTypes.close();

		values.put("activity_id", activityIdFromCalc);
		values.put("level", levelFromCalc);
		values.put("steps", (double)(StepService.mSteps*PedometerSettings.FINAL_SCALE_FACTOR));
		values.put("geo_distance_taken", (double)(StepService.mDistance*1000.0 * PedometerSettings.FINAL_SCALE_FACTOR));
		values.put("speed_km_pr_hours_from_geo", speed);
	}

	private void saveBicycleRun(Context context, ContentValues values) {
		// Runs first because the selection loop below compares against speed.
		setSpeedAndDistanceFromGeoPoints();

		// tracked_id -300 selects cycling variants.
		Cursor cyclingTypes = context.getContentResolver().query(TableActivityArticles._CONTENT_URI, null, "tracked_id = -300", null, "tracked_minimum_speed_limit ASC");

		long activityIdFromCalc = -1;
		int levelFromCalc = 0;
		if(cyclingTypes.moveToFirst()){ //atleast one entry
			int activityColumnId = cyclingTypes.getColumnIndex("_id");
			int levelColumnId = cyclingTypes.getColumnIndex("level");

			//default to the entry with the lowest speed limit
			activityIdFromCalc =  cyclingTypes.getLong(activityColumnId);
			levelFromCalc = cyclingTypes.getInt(levelColumnId);

			while (cyclingTypes.moveToNext()){
				int speedColumnId = cyclingTypes.getColumnIndex("tracked_minimum_speed_limit");
				double speedQualifier = cyclingTypes.getDouble(speedColumnId);

				if(speed >= speedQualifier){
					activityIdFromCalc = cyclingTypes.getLong(activityColumnId);
					levelFromCalc = cyclingTypes.getInt(levelColumnId);
				}
			}
		}
		else {
			new Exception("No cycling activities");
		}

		cyclingTypes.close();

		values.put("activity_id", activityIdFromCalc);
		values.put("level", levelFromCalc);
		values.put("geo_distance_taken", distance);
		values.put("speed_km_pr_hours_from_geo", speed);
	}

	/**
	 * Gives live figures for an unfinished session: the StepService average speed for on-foot, the
	 * GPS estimate for cycling, and zeros for any other type.
	 */
	public void calculateSpeedAndDistanceForOngoing() {
		if(detectedActivityType == 2){
			float avgSpeed = StepService.getAvgSpeed(StepService.speeds, false);
			speed = (double)avgSpeed;
			distance = StepService.mDistance*1000.0 * PedometerSettings.FINAL_SCALE_FACTOR;
		}
		else if(detectedActivityType == 1){
			setSpeedAndDistanceFromGeoPoints();
		}
		else {
			speed = 0.0;
			distance = 0.0;
		}
	}

	/**
	 * Distance is the time before the first point plus the time after the last point at 12 km/h,
	 * plus straight-line legs between consecutive points. Example: 5 min before the first fix
	 * gives 300000 ms times 0.00333 ≈ 1000 m.
	 */
	private void setSpeedAndDistanceFromGeoPoints() {
		long firstEntry;

		// With no points, the whole span from start to end, or to now while ongoing, is treated as
		// riding at the assumed speed.
		if(geoPoints == null || geoPoints.size() == 0){
			//assume that the user starts cycling immidiatly.. 
			if(timestampEnd == -1)
				firstEntry = System.currentTimeMillis();
			else
				firstEntry= timestampEnd;
		}
		else{
			firstEntry = geoPoints.get(0).timeStamp;
		}

		// abs keeps the gap positive when the first point is older than timestampStart.
		long timeBetweenStartAndGPSmeasurement = Math.abs(firstEntry - timestampStart);
		distance = timeBetweenStartAndGPSmeasurement * AVERAGE_BIKING_SPEED_METERS_PR_MILLISECOND;
		// Gives a speed even when there are no points; it is recomputed below once the legs are
		// added.
		setSpeedFromDistanceAndTime();

		if(geoPoints == null || geoPoints.size() == 0){

		}
		else{
			//assuming that at least one gps point was measured
			float[] distanceInFloatResult = new float[1];

			double oldLat = geoPoints.get(0).lat;
			double oldLon = geoPoints.get(0).lon;

			for (int i = 1; i < geoPoints.size(); i++) {
				double lat = geoPoints.get(i).lat;
				double lon = geoPoints.get(i).lon;

				// Writes the leg length in meters into element 0 of the result array.
				android.location.Location.distanceBetween(oldLat, oldLon, lat, lon, distanceInFloatResult);
				distance += distanceInFloatResult[0];

				Log.i("", "distanceInMeters: " + distance);

				oldLat = lat;
				oldLon = lon;
			}

			//now calculate distance for the time between the last gps measurement and the end of the activity
			long timeAfterGPS = geoPoints.get(geoPoints.size()-1).timeStamp; //the time of the last geopoint
			if(timestampEnd == -1)
				timeAfterGPS = (System.currentTimeMillis() - timeAfterGPS);
			else
				timeAfterGPS = timestampEnd - timeAfterGPS;

			distance += timeAfterGPS * AVERAGE_BIKING_SPEED_METERS_PR_MILLISECOND;
			setSpeedFromDistanceAndTime();
		}
	}

	/**
	 * Converts meters and milliseconds to km/h, e.g. 6000 m over 30 minutes gives 6 km over 0.5 h,
	 * which is 12 km/h.
	 */
	private void setSpeedFromDistanceAndTime() {
		if(timestampEnd != -1){
			double duration = ((double) (timestampEnd - timestampStart)) / 1000.0 / 60.0 / 60.0;
			speed = (distance/1000.0)/duration;
		}
		else{
			double duration = ((double) (System.currentTimeMillis() - timestampStart)) / 1000.0 / 60.0 / 60.0;
			speed = (distance/1000.0)/duration;
		}
	}

	/**
	 * Reads the article row for activityId; the name prefers autotracker_namefield over name. If
	 * no row matches, imageUrl becomes null and the name keeps the placeholder text.
	 */
	public void setImageUrlAndName(Context context) {
		String newImageUrl = null, newName = "Name error, please synchronize";;
		String alternativeNewName = null;

		String imageSearch = activityId + "";
		Cursor imageQuery = context.getContentResolver().query(TableActivityArticles._CONTENT_URI, null, "_id = " + imageSearch, null, "_id DESC LIMIT 1");
		if(imageQuery.moveToFirst()){
			int imageIdFromDatabase = imageQuery.getColumnIndex("image_thumb_url");
			newImageUrl = imageQuery.getString(imageIdFromDatabase);

			int nameFromDatabase = imageQuery.getColumnIndex("name");
			newName = imageQuery.getString(nameFromDatabase);
			
			int alternativeNewNameColumn = imageQuery.getColumnIndex("autotracker_namefield");
			alternativeNewName = imageQuery.getString(alternativeNewNameColumn);
		}
		imageQuery.close();

		imageUrl = newImageUrl;
		this.name = alternativeNewName != null ? alternativeNewName : newName;
	}
}
