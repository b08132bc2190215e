/*
 * An Android screen for creating a new manually recorded activity entry or editing a stored one.
 * onCreate reads the optional "startTime" and "entryId" intent extras; with an entry id it loads
 * the stored row and its category before the views are filled. The user picks a category with
 * three type buttons, picks a specific activity from a swipeable pager, and sets start and end
 * date and time. Shared fields (category mapping, activity id, start and end Time, saved distance)
 * hold the choices, and every setup method redraws its views and then refreshes the duration and
 * estimated distance. Save inserts or updates a row in the activities-taken table, delete removes
 * it through the exercise content, and both then close the screen.
 */
package com.weltenex.day_overview;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.ContentManager;
import com.weltenex.content.dindag.ExerciseContent;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.dashboard_swipe.views.HorizontalPageIndicatorView;
import com.weltenex.database.tables.TableActivitiesTaken;
import com.weltenex.database.tables.TableActivityArticles;
import com.weltenex.movementautotracker.R;
import com.weltenex.ui.MFButton;
import com.selrolor.tools.DateTools;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EditTrackedActivityDialog extends Activity {

	/**
	 * Category value passed to the pager adapter; the three type buttons set -100, -200 and -300,
	 * and 0 means nothing chosen yet.
	 */
	long activeTrackedMapping = 0;
	/**
	 * Row id of the chosen activity in the activity-articles table; -1 until loaded from an entry
	 * or taken from the pager.
	 */
	long activeActivityId = -1;
	/**
	 * Row id of the entry being edited; -1 means a new entry, which hides delete and makes save
	 * insert instead of update.
	 */
	long entryId = -1;

	Time startTimePointer = new Time();
	Time endTimePointer = new Time();

	ActivitiesChooserPageAdapter adapter;

	/**
	 * Stays true until the first pager rebuild has restored a loaded entry's page, so the stored
	 * distance survives that first page change only.
	 */
	boolean init = true;

	WelteNexApplication app;

	private LinearLayout activityTypeWalkingButoon;
	private LinearLayout activityTypeRunningButoon;
	private LinearLayout activityTypeCyclingButoon;
	private ViewPager activityActionPager;
	private TextView headline;
	private MFButton activityDelete;
	private MFButton activitySave;

	private TextView activityStartDate;
	private TextView activityStartTime;
	private TextView activityEndDate;
	private TextView activityEndTime;
	private TextView activityTimeDuration;
	private TextView activityDistance;
	private HorizontalPageIndicatorView pageIndedicator;

	/**
	 * Distance read from the stored entry; null means the shown and saved distance is estimated
	 * from the activity's speed.
	 */
	Double savedDistance;

	private void findViews() {
		activityTypeWalkingButoon = (LinearLayout)findViewById(R.id.activity_type_walking_butoon);
		activityTypeRunningButoon = (LinearLayout)findViewById(R.id.activity_type_running_butoon);
		activityTypeCyclingButoon = (LinearLayout)findViewById(R.id.activity_type_cycling_butoon);
		activityActionPager = (ViewPager)findViewById(R.id.activity_action_pager);
		headline = (TextView)findViewById(R.id.headline);
		activityStartDate = (TextView)findViewById(R.id.activity_start_date);
		activityStartTime = (TextView)findViewById(R.id.activity_start_time);
		activityEndDate = (TextView)findViewById(R.id.activity_end_date);
		activityEndTime = (TextView)findViewById(R.id.activity_end_time);
		activityTimeDuration = (TextView)findViewById(R.id.activity_time_duration);
		activityDistance = (TextView)findViewById(R.id.activity_distance);
		activityDelete = (MFButton)findViewById(R.id.activity_delete);
		activitySave = (MFButton)findViewById(R.id.activity_save);
		pageIndedicator = (HorizontalPageIndicatorView)findViewById(R.id.activity_action_pager_indicator);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (WelteNexApplication) getApplication();

		super.setContentView(R.layout.edit_tracked_activitiy_dialog);


		findViews();

		// With a start time extra, the end defaults to 30 minutes later: 1000*60*30 = 1,800,000
		// ms, so a 10:00 start gives a 10:30 end. A loaded entry overwrites both.
		long startTime = getIntent().getLongExtra("startTime",-1);
		if(startTime != -1){
			startTimePointer.set(startTime);
			endTimePointer.set(startTime+1000*60*30);
			endTimePointer.normalize(true);
		}

		entryId = getIntent().getLongExtra("entryId",-1);
		if(entryId!=-1){
			initializeEntryValues();
		}

		// Still 0 when there is no entry or its category lookup failed, so the first type button's
		// category (-100) is preselected.
		if(activeTrackedMapping==0) activeTrackedMapping = -100;

		if(entryId==-1) headline.setText(R.string.ny_aktivitet);


		// Must run before the time setups, because it creates the adapter that
		// setupDurationAndDistance reads the activity's speeds from.
		setupTypeChooser();
		setupStartTime();
		setupEndTime();
		setupDeleteButton();
		setupSaveButton();


	}

	/**
	 * Formatters use the default locale: day, abbreviated month and year, and 24-hour time.
	 */
	SimpleDateFormat dateFormatter = new SimpleDateFormat("dd. MMM yyyy");
	SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
	DecimalFormatter deciFormatter = new DecimalFormatter("#");

	/**
	 * Runs two queries: the entry row by entryId gives the activity id, start, end and distance,
	 * then the activity-articles row for that activity id gives tracked_id, the category value. If
	 * either row is missing a toast is shown and the remaining fields keep their defaults.
	 */
	private void initializeEntryValues(){
		Cursor c = this.getContentResolver().query(
				TableActivitiesTaken._CONTENT_URI, null, "_id = ?", new String[]{""+entryId}, null);

		if(!c.moveToFirst()){
			Toast.makeText(this, "Activity not found", Toast.LENGTH_SHORT).show();
			c.close();
		}
		else{
			activeActivityId = c.getLong(c.getColumnIndex("activity_id"));
			startTimePointer.set(c.getLong(c.getColumnIndex("timestamp_start_of_activity")));
			endTimePointer.set(c.getLong(c.getColumnIndex("timestamp_end_of_activity")));
			savedDistance = c.getDouble(c.getColumnIndex("geo_distance_taken"));

			c.close();

			Cursor c2 = getContentResolver().query(TableActivityArticles._CONTENT_URI, null, "_id = ?", new String[]{""+activeActivityId}, null);

			if(!c2.moveToFirst()){
				Toast.makeText(this, "Activity not found", Toast.LENGTH_SHORT).show();
				c2.close();
			}
			else{
				activeTrackedMapping = c2.getLong(c2.getColumnIndex("tracked_id"));
				c2.close();
			}
		}
	}

	/**
	 * Each click sets the category and calls this method again, which re-registers the listeners,
	 * resets all three backgrounds, highlights the button matching the category and rebuilds the
	 * pager. A category matching none of the three leaves no button highlighted.
	 */
	private void setupTypeChooser(){
		activityTypeWalkingButoon.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				activeTrackedMapping = -100;
				setupTypeChooser();
			}
		});
		activityTypeRunningButoon.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				activeTrackedMapping = -200;
				setupTypeChooser();
			}
		});
		activityTypeCyclingButoon.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				activeTrackedMapping = -300;
				setupTypeChooser();
			}
		});

		activityTypeWalkingButoon.setBackgroundResource(R.drawable.clickable_trasnp2grey);
		activityTypeRunningButoon.setBackgroundResource(R.drawable.clickable_trasnp2grey);
		activityTypeCyclingButoon.setBackgroundResource(R.drawable.clickable_trasnp2grey);

		if(activeTrackedMapping==-100) activityTypeWalkingButoon.setBackgroundResource(R.drawable.transp_grey);
		if(activeTrackedMapping==-200) activityTypeRunningButoon.setBackgroundResource(R.drawable.transp_grey);
		if(activeTrackedMapping==-300) activityTypeCyclingButoon.setBackgroundResource(R.drawable.transp_grey);

		setupActivityPager();
	}

	/**
	 * Builds a fresh adapter for the current category; changing pages updates the chosen activity
	 * and drops any stored distance.
	 */
	private void setupActivityPager(){
		pageIndedicator.setColors(Color.BLACK, Color.parseColor("#b7b7b7"));


		adapter = new ActivitiesChooserPageAdapter(activeTrackedMapping,this);
		activityActionPager.setAdapter(adapter);

		pageIndedicator.setPages(adapter.getCount());
		pageIndedicator.setActivePage(0);

		activityActionPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageSelected(int pos) {
				pageIndedicator.setActivePage(pos);
				activeActivityId = adapter.getActivityId(pos);
				savedDistance = null;	//clear because of user change
				setupDurationAndDistance();
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {


			}

			public void onPageScrollStateChanged(int arg0) {
			}

		});

		// Only a loaded entry whose distance is still held jumps to its activity's page.
		// setCurrentItem triggers onPageSelected, which clears savedDistance, so the value is kept
		// aside and put back on the first rebuild. Otherwise page 0 is taken and the estimate is
		// used.
		int posOfActiveItem = adapter.getPositionOfActivity(activeActivityId);
		if(posOfActiveItem != -1 && this.savedDistance != null){
			Double tempDist = this.savedDistance;
			activityActionPager.setCurrentItem(posOfActiveItem);
			if(init){
				savedDistance=tempDist;
				init = false;
			}
		}else{
			activeActivityId = adapter.getActivityId(0);
			savedDistance = null;
		}

		setupDurationAndDistance();

	}

	private void setupStartTime(){

		activityStartDate.setText(dateFormatter.format(new Date(startTimePointer.toMillis(true))));
		activityStartDate.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				DatePickerDialog dp = new DatePickerDialog(EditTrackedActivityDialog.this, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// Time.set takes second, minute, hour, day, zero-based month and year;
						// seconds are reset to 0 and the existing hour and minute are kept.
						// Calling setupStartTime redraws both labels.
						startTimePointer.set(0, startTimePointer.minute, startTimePointer.hour, dayOfMonth, monthOfYear, year);
						setupStartTime();
					}
				},startTimePointer.year, startTimePointer.month, startTimePointer.monthDay);
				dp.show();
			}
		});

		activityStartTime.setText(timeFormatter.format(new Date(startTimePointer.toMillis(true))));
		activityStartTime.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				TimePickerDialog tp = new  TimePickerDialog(EditTrackedActivityDialog.this, new TimePickerDialog.OnTimeSetListener() {

					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						// Keeps the date and replaces hour and minute, again zeroing seconds.
						startTimePointer.set(0, minute, hourOfDay, startTimePointer.monthDay, startTimePointer.month, startTimePointer.year);
						setupStartTime();
					}
				}, startTimePointer.hour, startTimePointer.minute, true);
				tp.show();
			}
		});

		setupDurationAndDistance();

	}
	private void setupEndTime(){

		activityEndDate.setText(dateFormatter.format(new Date(endTimePointer.toMillis(true))));
		activityEndDate.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				DatePickerDialog dp = new DatePickerDialog(EditTrackedActivityDialog.this, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// Same as the start date, applied to the end time and then redrawn through
						// setupEndTime.
						endTimePointer.set(0, endTimePointer.minute, endTimePointer.hour, dayOfMonth, monthOfYear, year);
						setupEndTime();
					}
				},endTimePointer.year, endTimePointer.month, endTimePointer.monthDay);
				dp.show();
			}
		});

		activityEndTime.setText(timeFormatter.format(new Date(endTimePointer.toMillis(true))));
		activityEndTime.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				TimePickerDialog tp = new  TimePickerDialog(EditTrackedActivityDialog.this, new TimePickerDialog.OnTimeSetListener() {

					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						endTimePointer.set(0, minute, hourOfDay, endTimePointer.monthDay, endTimePointer.month, endTimePointer.year);
						setupEndTime();
					}
				}, endTimePointer.hour, endTimePointer.minute, true);
				tp.show();
			}
		});

		setupDurationAndDistance();

	}

	private void setupDurationAndDistance(){
		// Both times are converted with toMillis(true); an end before the start shows a message in
		// the duration field and blanks the distance.
		long millis = endTimePointer.toMillis(true) - startTimePointer.toMillis(true);
		if(millis < 0){
			activityTimeDuration.setText("start skal v\u00e6re f\u00f8r slut");
			activityDistance.setText("");
		}else{
			// Integer division drops leftover milliseconds before rounding to minutes: 90,500 ms
			// gives 90 s, 1.5 min, shown as 2.
			int minutes = (int) Math.round(millis/1000/60.0);
			activityTimeDuration.setText(minutes+" "+getString(R.string.minuter));

			Double minSpeed = adapter.getActivity(activeActivityId).minSpeed;
			Double maxSpeed = adapter.getActivity(activeActivityId).maxSpeed;

			// Midpoint of the activity's speed range, or the minimum alone when there is no
			// maximum: 4 and 6 km/h give 5 km/h, so 30 minutes gives 30*5*16.6666667, about 2500
			// m.
			double speed = maxSpeed == null ? minSpeed : (minSpeed + maxSpeed)/2.0;

			// km/h to meters per minute
			int distanceInMeters = (int)(minutes*speed*16.6666667);

			// A stored distance from the loaded entry takes precedence over the speed estimate.
			if(savedDistance == null){
				activityDistance.setText("ca "+distanceInMeters+" "+getString(R.string.meter));
			}else{
				activityDistance.setText("ca "+Math.round(savedDistance)+" "+getString(R.string.meter));
			}

		}
	}

	private void setupDeleteButton(){
		// Only hidden for new entries; the listener is still attached.
		if(entryId == -1) activityDelete.setVisibility(View.GONE);
		activityDelete.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Loads the entry's details, then removes them; the callback shows a toast and
				// closes the screen once removal finishes.
				ExerciseContent.ActivityTakenDetails detaisl = ExerciseContent.ActivityTakenDetails.fromId(app, entryId);
				app.content.din_dag.exercise.removeActivitiesTaken(app, detaisl, new ContentManager.StoreContentCallback() {

					public void storeContentFinished() {
						Toast.makeText(app, R.string.aktivitet_slettet, Toast.LENGTH_SHORT).show();
						EditTrackedActivityDialog.this.finish();
					}
				});
			}
		});
	}

	private void setupSaveButton(){
		activitySave.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {


				// Rounding to whole minutes means a span under 30 seconds gives 0 and is rejected
				// like a reversed one.
				int minutes = (int) Math.round((endTimePointer.toMillis(true) - startTimePointer.toMillis(true))/1000.0/60.0);

				if(minutes<=0){
					Toast.makeText(app, R.string.start_tid_skal_v_re_f_r_slut_tid, Toast.LENGTH_SHORT).show();
				}else{

					ContentValues values = new ContentValues();
					values.put("timestamp_start_of_activity", startTimePointer.toMillis(true));
					values.put("timestamp_end_of_activity", endTimePointer.toMillis(true));

					// Kept at 1.0 for updates; new entries overwrite it with 0.0 below.
					values.put("confidence_level", 1.0);
					values.put("is_registered_from_tracker", 0);
					values.put("user_id",app.profileManager.getCurrentUserId());

					values.put("minutes", minutes);

					// Day key computed by DateTools.midnightMillisCopenhagen from the start time.
					values.put("timestamp_day", DateTools.midnightMillisCopenhagen(startTimePointer.toMillis(true)).getMillis());
					values.put("steps", 0);

					values.put("timestamp_modified", System.currentTimeMillis());
					values.put("timestamp_added", System.currentTimeMillis());
					// Default for new entries; updates choose 1 or 2 below depending on whether
					// the entry has a remote id.
					values.put("remote_state", 1);
					values.put("activity_id", activeActivityId);

					Double minSpeed = adapter.getActivity(activeActivityId).minSpeed;
					Double maxSpeed = adapter.getActivity(activeActivityId).maxSpeed;
					double speed = maxSpeed == null ? minSpeed : (minSpeed + maxSpeed)/2.0;
					int distanceInMeters = (int)(minutes*speed*16.6666667);

					// Same speed estimate as on screen; a distance still held from the loaded
					// entry is saved instead.
					values.put("geo_distance_taken", savedDistance == null ? distanceInMeters : savedDistance);
					values.put("speed_km_pr_hours_from_geo", (double) speed);


					// Copies the activity's level from its activity-articles row into the entry.
					Cursor c = getContentResolver().query(TableActivityArticles._CONTENT_URI, null, "_id = ?", new String[]{""+activeActivityId}, null);

					c.moveToFirst();
					values.put("level", c.getInt(c.getColumnIndex("level")));
					c.close();


					if(entryId == -1){
						values.put("confidence_level", 0.0); //when user registers manually
						getContentResolver().insert(TableActivitiesTaken._CONTENT_URI, values);
						Toast.makeText(app, R.string.aktivitet_gemt, Toast.LENGTH_SHORT).show();
					}else{
						// A null remoteId keeps remote_state 1; an entry that has one gets 2.
						ExerciseContent.ActivityTakenDetails detaisl = ExerciseContent.ActivityTakenDetails.fromId(app, entryId);
						if(detaisl.remoteId==null){
							values.put("remote_state", 1);
						}else{
							values.put("remote_state", 2);
						}
						getContentResolver().update(TableActivitiesTaken._CONTENT_URI, values, "_id = ?", new String[]{""+entryId});
						Toast.makeText(app, R.string.aktivitet_opdateret, Toast.LENGTH_SHORT).show();
					}

					// Reached after either insert or update; the rejected case above keeps the
					// screen open.
					EditTrackedActivityDialog.this.finish();
				}
			}
		});
	}

}
