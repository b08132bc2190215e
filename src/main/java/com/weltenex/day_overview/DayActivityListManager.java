/*
 * Loads the tracked activities of one day from the activities-taken provider and lays them out as
 * a vertical timeline inside the given ViewGroup. The timeline has a start marker, one row per
 * activity with dividers between rows, and an end marker. refreshActivitiesList cancels any
 * running load and clears the list. It then runs buildActivities in the background and
 * displayActivities on the UI thread, and finally notifies the optional listener. Tapping a marker
 * or divider opens the edit dialog with a suggested start time. Each row hosts a one-page
 * ActivityStatusAndSettingsPageAdapter.
 */
package com.weltenex.day_overview;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.database.tables.TableActivitiesTaken;
import com.weltenex.movementautotracker.R;
import com.weltenex.tools.BonusPointCalculator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;

public class DayActivityListManager {

	Handler handler = new Handler();
	/**
	 * Replaced by each buildActivities run on the background thread and read afterwards by
	 * displayActivities in onPostExecute.
	 */
	ArrayList<TrackedActivity> activities;
	ViewGroup list;
	Context context;
	LayoutInflater inflater;
	AsyncTask<Void, Void, Void> refreshTask;
	ContentResolver resolver;
	int count = 0;
	SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm");
	DecimalFormatter decimalFormatter = new DecimalFormatter("#.#");
	/**
	 * Day key matched exactly against the timestamp_day column. It is also the suggested start for
	 * taps on the start and end markers. Changing it through setTimePointer takes effect only at
	 * the next refresh.
	 */
	DateTime timePointer;
	BonusPointCalculator bonusPointCalculator;

	/**
	 * Context, resolver and inflater all come from the list view's own context.
	 */
	public DayActivityListManager(BonusPointCalculator bonusPointCalculator,
			ViewGroup activityList, DateTime timePointer) {
		list = activityList;
		context = list.getContext();
		resolver = context.getContentResolver();
		inflater = LayoutInflater.from(context);
		this.timePointer = timePointer;
		this.bonusPointCalculator = bonusPointCalculator;
	}

	public void setTimePointer(DateTime timePointer) {
		this.timePointer = timePointer;
	}

	/**
	 * cancel(true) on a previous task means its onPostExecute does not run, so only the newest
	 * refresh adds views. The list is cleared on the calling thread before the load starts and
	 * stays empty until the load finishes.
	 */
	public void refreshActivitiesList(final ListRefreshedListener refreshListener) {
		if (refreshTask != null)
			refreshTask.cancel(true);

		refreshTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				buildActivities();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				displayActivities();

				// The listener is optional and is called once per completed refresh.
				if (refreshListener!=null)
					refreshListener.listRefreshed();
			};
		};

		list.removeAllViews();

		refreshTask.execute();
	}

	private void buildActivities() {
		activities = new ArrayList<TrackedActivity>();

		// Selects only started activities (start timestamp above 0) of exactly this day, leaving
		// out rows whose remote_state is 4. Rows are ordered by start time, so the timeline is
		// chronological.
		Cursor trackedActivitesCursor = resolver.query(
				TableActivitiesTaken._CONTENT_URI,
				null,
				"timestamp_start_of_activity > 0 AND timestamp_day = "
						+ timePointer.getMillis()
						+ " AND remote_state != 4",
				null,
				"timestamp_start_of_activity ASC");

		// Column indexes are resolved once, before the loop. An empty result leaves activities
		// empty, and displayActivities then draws only the start and end markers.
		if (trackedActivitesCursor.moveToFirst()) {
			int entryIdIndex, activityIdIndex, confidenceIndex, stepsIndex, speedIndex, distanceIndex, timeStampStartIndex, timeStampEndIndex, minutesIndex, levelIndex;

			int remoteIdIndex;

			remoteIdIndex = trackedActivitesCursor
					.getColumnIndex("list_id");
			entryIdIndex = trackedActivitesCursor
					.getColumnIndex("_id");
			activityIdIndex = trackedActivitesCursor
					.getColumnIndex("activity_id");
			confidenceIndex = trackedActivitesCursor
					.getColumnIndex("confidence_level");
			stepsIndex = trackedActivitesCursor
					.getColumnIndex("steps");
			speedIndex = trackedActivitesCursor
					.getColumnIndex("speed_km_pr_hours_from_geo");
			distanceIndex = trackedActivitesCursor
					.getColumnIndex("geo_distance_taken");
			timeStampStartIndex = trackedActivitesCursor
					.getColumnIndex("timestamp_start_of_activity");
			timeStampEndIndex = trackedActivitesCursor
					.getColumnIndex("timestamp_end_of_activity");
			minutesIndex = trackedActivitesCursor
					.getColumnIndex("minutes");
			levelIndex = trackedActivitesCursor
					.getColumnIndex("level");

			do {
				TrackedActivity activity = new TrackedActivity();
				activity.entryId = trackedActivitesCursor.getLong(entryIdIndex);
				activity.remoteId = trackedActivitesCursor
						.getLong(remoteIdIndex);
				activity.manualMinutes = trackedActivitesCursor
						.getInt(minutesIndex);
				activity.activityId = trackedActivitesCursor
						.getLong(activityIdIndex);
				activity.confidence = trackedActivitesCursor
						.getDouble(confidenceIndex);
				activity.timestampStart = trackedActivitesCursor
						.getLong(timeStampStartIndex);
				activity.timestampEnd = trackedActivitesCursor
						.getLong(timeStampEndIndex);
				activity.steps = trackedActivitesCursor.getInt(stepsIndex);
				activity.speed = trackedActivitesCursor.getDouble(speedIndex);
				activity.distance = trackedActivitesCursor
						.getDouble(distanceIndex);
				// Fields are derived from the stored minutes and the level column, not from the
				// timestamps.
				activity.bonusFields = bonusPointCalculator.getBonusPoints(
						activity.manualMinutes, trackedActivitesCursor
								.getInt(levelIndex));
				activity.setImageUrlAndName(context);

				activities.add(activity);
			} while (trackedActivitesCursor.moveToNext());
		}
		trackedActivitesCursor.close();
	}

	/**
	 * The number of views follows from the activity count. Three activities produce start, A,
	 * divider, B, divider, C and end, which is seven views; zero activities produce just the start
	 * and end markers.
	 */
	private void displayActivities() {

		View startDividerView = (View) inflater.inflate(
				R.layout.autotracker_timeline_start_end, list, false);

		ImageView timelineImg = (ImageView) startDividerView
				.findViewById(R.id.timeline_image);

		timelineImg.setImageResource(R.drawable.timeline_start);

		startDividerView.findViewById(R.id.timeline_start_padding)
				.setVisibility(View.VISIBLE);
		// A null activity makes a tap suggest timePointer as the start.
		setOnClickDividerListner(null, startDividerView);
		list.addView(startDividerView);

		int size = activities.size();

		// Reset before every pass, so the comparison against size marks the last row correctly.
		count = 0;
		for (final TrackedActivity activity : activities) {

			View v = inflater.inflate(
					R.layout.listitem_activity_taken_autotracker, list, false);

			setupActivityView(activity, v);

			list.addView(v);

			count++;

			// dividers only between activities, not after the last one
			if (count != size) {

				View dividerView = (View) inflater.inflate(
						R.layout.autotracker_timeline_divider, list, false);

				ImageView dividerTimelineImg = (ImageView) dividerView
						.findViewById(R.id.timeline_image);
				dividerTimelineImg.setImageResource(R.drawable.timeline_repeat_full);

				// A divider carries the activity above it, so tapping it suggests that activity's
				// end time.
				setOnClickDividerListner(activity, dividerView);

				list.addView(dividerView);

			}
		}

		View endDividerView = (View) inflater.inflate(
				R.layout.autotracker_timeline_start_end, list, false);

		ImageView endTimelineImg = (ImageView) endDividerView
				.findViewById(R.id.timeline_image);
		endTimelineImg.setImageResource(R.drawable.timeline_end);
		endDividerView.findViewById(R.id.timeline_end_padding).setVisibility(
				View.VISIBLE);

		setOnClickDividerListner(null, endDividerView);

		list.addView(endDividerView);

	}

	private void setOnClickDividerListner(final TrackedActivity activity,
			View dividerView) {
		dividerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				long now = System.currentTimeMillis();

				long suggestedBeginTImestamp;
				// start + (end - start) equals the end time. For an activity from 10:00 to 10:30
				// the suggestion is 10:30. When timestampEnd is -1 the current time is used
				// instead.
				if (activity == null)
					suggestedBeginTImestamp = timePointer.getMillis();
				else {
					long timeEnd = System.currentTimeMillis();
					if (activity != null && activity.timestampEnd != -1)
						timeEnd = activity.timestampEnd;

					suggestedBeginTImestamp = activity.timestampStart
							+ (timeEnd - activity.timestampStart);
				}

				Intent newTrackedActivityIntent = new Intent(context,
						com.weltenex.day_overview.EditTrackedActivityDialog.class);

				newTrackedActivityIntent.putExtra("startTime",
						suggestedBeginTImestamp);
				context.startActivity(newTrackedActivityIntent);

			}
		});
	}

	private void setupActivityView(final TrackedActivity activity, View v) {
		TextView timeStartView = (TextView) v
				.findViewById(R.id.timestamp_start);
		TextView timeDurationView = (TextView) v
				.findViewById(R.id.time_duration);

		// A missing end of -1 gives a negative duration and shows "(igang)". A finished activity
		// shows its stored minutes, not a value computed from the timestamps.
		long duration = activity.timestampEnd - activity.timestampStart;

		double minutesDouble = duration / 1000.0 / 60.0;

		if (duration > 0)
			timeDurationView.setText("(" + (activity.manualMinutes) + " min)");
		else
			timeDurationView.setText("(igang)");

		// Shows the start as hour and minute in the device's default time zone.
		timeStartView.setText(dateFormatter.format(new Date(
				activity.timestampStart)));

		ViewPager statusAndSettingsPager = (ViewPager) v
				.findViewById(R.id.activity_pager);

		// Each row gets its own one-page adapter with separateView false, so the row's tap and
		// long-press actions are attached.
		statusAndSettingsPager
				.setAdapter(new ActivityStatusAndSettingsPageAdapter(activity,
						bonusPointCalculator, context, false));
	}

	/**
	 * Called on the UI thread after displayActivities has rebuilt the timeline.
	 */
	public interface ListRefreshedListener {
		public void listRefreshed();

	}
}
