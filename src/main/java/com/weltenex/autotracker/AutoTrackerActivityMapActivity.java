/*
 * Shows one tracked activity from the content provider: its start time, duration and a swipeable
 * status page, plus its recorded GPS route on a Google map. onCreate reads the ids from the
 * intent, and then runs four steps in order: buildTrackedActivity loads the activity row,
 * setupViews fills the header and pager, gatherGpsActivityPoints loads the location rows and
 * showPointsOnMap draws them. The steps share state through the activity and geoPoints fields. A
 * failure in any step is caught in onCreate and ends in a short toast, so later steps are skipped.
 * The static hasGeoPoints check stands apart and lets callers test for route data first.
 */
package com.weltenex.autotracker;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.database.tables.TableActivitiesTaken;
import com.weltenex.database.tables.TableGeoActivityPoints;
import com.weltenex.day_overview.ActivityStatusAndSettingsPageAdapter;
import com.weltenex.day_overview.TrackedActivity;
import com.weltenex.day_overview.TrackedActivity.GeoActivityPoint;
import com.weltenex.movementautotracker.R;
import com.weltenex.tools.BonusPointCalculator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AutoTrackerActivityMapActivity extends MFActivity {
		
	/**
	 * Shared by all instances; it formats the start time as 24-hour hours and minutes, for example
	 * 14:05.
	 */
	static SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm");

	TextView timestampStart;
	TextView timeDuration;
	ViewPager activityPager;

	BonusPointCalculator bonusPointCalculator;
	
	GoogleMap map;
	TrackedActivity activity;
	ArrayList<GeoActivityPoint> geoPoints = new ArrayList<GeoActivityPoint>();
	
	/**
	 * Both ids stay -1 when the intent lacks them. A remote id other than -1 takes precedence over
	 * the local entry id in both queries.
	 */
	long activityEntryId = -1;
	long activityRemoteId = -1;

	DecimalFormatter decimalFormatter = new DecimalFormatter("#.#");

	@Override
	public String getNameForStatistics() {
		return "AutoTrackerActivityMapActivity";
	}
	
	private void findViews() {
		timestampStart = (TextView) findViewById(R.id.timestamp_start);
		timeDuration = (TextView) findViewById(R.id.time_duration);
		activityPager = (ViewPager) findViewById(R.id.activity_pager);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_map_activity_view);

		findViews();			

		activityEntryId = getIntent().getLongExtra("entryId", -1);
		activityRemoteId = getIntent().getLongExtra("remoteId", -1);
		
		// Built before buildTrackedActivity, because that method uses it to fill bonusFields for
		// the loaded row.
		bonusPointCalculator = new BonusPointCalculator(app);
		
		try {
			
			// Order matters: setupViews reads the activity field that buildTrackedActivity
			// assigns. If no row matched, activity stays null, setupViews throws, and the catch
			// below shows the toast.
			buildTrackedActivity();
			setupViews();
			
			//Try to obtain the map from the SupportMapFragment.		        
			SupportMapFragment fragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
			// The map must be assigned before showPointsOnMap, which draws on it.
			map = fragment.getMap(); 
			map.setMyLocationEnabled(true);
			
	        // gatherGpsActivityPoints fills geoPoints, which showPointsOnMap reads next.
	        gatherGpsActivityPoints();
			showPointsOnMap();
		
		} catch(Throwable ex) {
			Toast.makeText(this, "Error - try reloading", Toast.LENGTH_SHORT).show();
			Log.e("", "REMEMBER TO SET UP YOUR MANIFEST FILE WITH CORRECT MAP INTEGRATION", ex);
		}
	}
	
	private void setupViews() throws Exception {
		
		// The duration in milliseconds decides the label. With a start of 1000 and an end of 0,
		// dur is -999, so the fixed label is shown instead of the stored minutes.
		long dur = (activity.timestampEnd - activity.timestampStart);
		double minutesPassed = (double) dur/1000.0/60.0;
		
		if(dur > 0) {
			timeDuration.setText("(" + activity.manualMinutes + " min)");
		} else {
			timeDuration.setText("(igang)");
		}
		
		timestampStart.setText(dateFormatter.format(new Date(activity.timestampStart)));
		
		ActivityStatusAndSettingsPageAdapter currentActivitiesAdapt = new ActivityStatusAndSettingsPageAdapter(activity, bonusPointCalculator, this, true);
		activityPager.setAdapter(currentActivitiesAdapt);
	}
	
	private void buildTrackedActivity() throws Exception {
		Cursor c;
		// The remote id selects rows by list_id, and the local entry id selects them by _id.
		if(activityRemoteId != -1)
		c = getContentResolver().query(
				TableActivitiesTaken._CONTENT_URI, 
				null, 
				"list_id = " + activityRemoteId,
				null, 
				null);
		else
		c = getContentResolver().query(
				TableActivitiesTaken._CONTENT_URI, 
				null, 
				"_id = " + activityEntryId,
				null, 
				null);
		
		if(c.moveToFirst()) {

			int colId = c.getColumnIndex("_id");
			int colIdList = c.getColumnIndex("list_id");
			int colActivityId = c.getColumnIndex("activity_id");
			
			int colConfidenceLevel = c.getColumnIndex("confidence_level");
			int colSteps = c.getColumnIndex("steps");
			int colSpeed = c.getColumnIndex("speed_km_pr_hours_from_geo");
			int colDistance = c.getColumnIndex("geo_distance_taken");
			
			int colTimeStampStart = c.getColumnIndex("timestamp_start_of_activity");
			int colTimeStampEnd = c.getColumnIndex("timestamp_end_of_activity");
			
			int colMinutes = c.getColumnIndex("minutes");
			int colLevel = c.getColumnIndex("level");
			
			// Each row replaces activity, so when several rows match, only the last one is kept.
			do {
				activity = new TrackedActivity();
				activity.entryId = c.getLong(colId);
				activity.manualMinutes = c.getInt(colMinutes);
				activity.activityId = c.getLong(colActivityId);
				activity.confidence = c.getDouble(colConfidenceLevel);
				activity.timestampStart = c.getLong(colTimeStampStart);
				activity.timestampEnd = c.getLong(colTimeStampEnd);
				
				activity.steps = c.getInt(colSteps);
				activity.speed = (double) c.getDouble(colSpeed);
				activity.distance =(double) c.getDouble(colDistance);
				
				activity.bonusFields = bonusPointCalculator.getBonusPoints(activity.manualMinutes, c.getInt(colLevel));
				activity.setImageUrlAndName(this);
			
			} while(c.moveToNext());		
		}
		c.close();
	}
	
	private void showPointsOnMap() throws Exception {
		
		// Two or more points become a polyline in query order. A single point becomes a shaded
		// circle whose radius is its accuracy value. With no points, get(0) throws and the toast
		// in onCreate appears.
		if(geoPoints.size() > 1) {
			    
			PolylineOptions rectOptions = new PolylineOptions();
			    
			for(GeoActivityPoint gp : geoPoints) {
				rectOptions.add(new LatLng(gp.lat, gp.lon));
			}
	
			map.addPolyline(rectOptions);
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(
        	        new LatLng(geoPoints.get(0).lat, geoPoints.get(0).lon), 15));
			
		} else {

			CircleOptions circleOptions = new CircleOptions();
			circleOptions.center(new LatLng(geoPoints.get(0).lat, geoPoints.get(0).lon));
			circleOptions.fillColor(Color.parseColor("#35000000"));
			circleOptions.radius(geoPoints.get(0).accuracy);
			circleOptions.strokeWidth(2);
			
			map.addCircle(circleOptions);
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(
        	        new LatLng(geoPoints.get(0).lat, geoPoints.get(0).lon), 15));
		}
	}
	
	/**
	 * Only these columns are fetched, since hasGeoPoints needs nothing beyond a row count.
	 */
	static final String[] hasGeosProjection = {
		"_id",
		"activity_parent_guess",
		"activity_parents_remote_id"
	};
	
	/**
	 * Tries the local entry id first. It queries by remote id only when nothing matched and a
	 * remote id is given. Any exception makes the result false.
	 */
	public static boolean hasGeoPoints(ContentResolver cr, long entryId, Long remoteId) {
		boolean has = false;
		try {
			Cursor c = cr.query(
					TableGeoActivityPoints._CONTENT_URI, 
					hasGeosProjection, 
					"activity_parent_guess = " + entryId, 
					null, 
					null);
			has = c.getCount() > 0;
			c.close();
			if(!has && remoteId != null) {
				c = cr.query(
						TableGeoActivityPoints._CONTENT_URI, 
						hasGeosProjection, 
						"activity_parents_remote_id = " + remoteId, 
						null, 
						null);
				has = c.getCount() > 0;
				c.close();
			}
		} catch(Exception ex) {
			Log.e("", "", ex);
			has = false;
		}
		return has;
		
	}
	
	private void gatherGpsActivityPoints() throws Exception {
		Cursor c;
		if(activityRemoteId != -1)
		c = getContentResolver().query(
				TableGeoActivityPoints._CONTENT_URI, 
				null, 
				"activity_parents_remote_id = " + activityRemoteId,
				null, 
				"timestamp_for_geo ASC");
		else
		c = getContentResolver().query(
				TableGeoActivityPoints._CONTENT_URI, 
				null, 
				"activity_parent_guess = " + activityEntryId,
				null, 
				"timestamp_for_geo ASC");
		
		// Cleared first, so repeated calls do not append duplicate points.
		geoPoints.clear();
		
		if(c.moveToFirst()) {
			int colLat = c.getColumnIndex("latitude");
			int colLon = c.getColumnIndex("longitude");
			int colAccuracy = c.getColumnIndex("accuracy");
			int colTimeStamp = c.getColumnIndex("timestamp_for_geo");
			
			do {
				geoPoints.add(new GeoActivityPoint(
						c.getDouble(colLat), 
						c.getDouble(colLon), 
						c.getFloat(colAccuracy), 
						c.getLong(colTimeStamp)));
				
			} while(c.moveToNext());		
		}
		c.close();
	}	
}
