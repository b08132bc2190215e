/*
 * Builds the flat list of rows for one day's overview from the activities-taken content provider.
 * getSummaryItems always starts with a top-summary row, a day-chooser row and a timeline start
 * divider. It then adds one row per matching activity, with a middle divider between neighbours,
 * and closes with an end divider. The adapter reads each SummaryItem's single set flag, or its
 * non-null trackedActivity, to pick the row layout.
 */
package com.weltenex.day_overview;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.weltenex.analytics.Log;
import com.weltenex.database.tables.TableActivitiesTaken;
import com.weltenex.tools.BonusPointCalculator;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class DayListBuilder {

	/**
	 * Row model: a summary, chooser or divider row has exactly one flag set, while an activity row
	 * leaves every flag false and carries trackedActivity instead.
	 */
	public static class SummaryItem
	{
		public TrackedActivity trackedActivity = null;
		public boolean isMiddleTimelineDivider = false, isStartTimelineDivider = false, isEndTimelineDivider = false, isTopSummary = false, isDayChooser = false;
	}
	
	/**
	 * Example: three matching rows give top, chooser, start, A, middle, B, middle, C, end, which
	 * is nine items; no matching rows give just the four fixed items. timePointer must equal the
	 * stored timestamp_day value exactly, since the filter compares the millis with =.
	 */
	public static ArrayList<SummaryItem> getSummaryItems(Context context, ContentResolver resolver, DateTime timePointer, BonusPointCalculator bonusPointCalculator)
	{
		ArrayList<SummaryItem> activities = new ArrayList<SummaryItem>();
		SummaryItem topSummary = new SummaryItem();
		topSummary.isTopSummary = true;
		activities.add(topSummary);
		
		SummaryItem dayChooser = new SummaryItem();
		dayChooser.isDayChooser = true;
		activities.add(dayChooser);
		
		SummaryItem startTimeLineDivier = new SummaryItem();
		startTimeLineDivier.isStartTimelineDivider = true;
		activities.add(startTimeLineDivier);
		try {
			// Activities of the chosen day that are not marked for deletion (remote_state 4), in start order
			Cursor query = resolver.query(TableActivitiesTaken._CONTENT_URI, null, "timestamp_start_of_activity > 0 AND timestamp_day = "+timePointer.getMillis()+" AND remote_state != 4", null, "timestamp_start_of_activity ASC");
			
			if(query.moveToFirst())
			{
				// Column indices are resolved once before the loop and reused for every row of the
				// cursor.
				int id, activityId, confidence_level, steps, speed, distance, timeStampStart, timestampEnd, minutes, levelId, listId;
				confidence_level = query.getColumnIndex("confidence_level");
				steps = query.getColumnIndex("steps");
				speed = query.getColumnIndex("speed_km_pr_hours_from_geo");
				distance = query.getColumnIndex("geo_distance_taken");
				activityId = query.getColumnIndex("activity_id");
				id = query.getColumnIndex("_id");
				timeStampStart = query.getColumnIndex("timestamp_start_of_activity");
				timestampEnd = query.getColumnIndex("timestamp_end_of_activity");
				minutes = query.getColumnIndex("minutes");
				levelId = query.getColumnIndex("level");
				listId = query.getColumnIndex("list_id");
				do
				{
					SummaryItem item = new SummaryItem();
					
					TrackedActivity activity = new TrackedActivity();
					activity.entryId = query.getLong(id);
					activity.remoteId = query.getLong(listId);
					activity.manualMinutes = query.getInt(minutes);
					activity.activityId = query.getLong(activityId);
					activity.confidence = query.getDouble(confidence_level);
					activity.timestampStart = query.getLong(timeStampStart);
					activity.timestampEnd = query.getLong(timestampEnd);
					activity.steps = query.getInt(steps);
					activity.speed = query.getDouble(speed);
					activity.distance = query.getDouble(distance);
					// Bonus fields are derived from the manually recorded minutes and the level
					// column, not from the start and end timestamps.
					activity.bonusFields = bonusPointCalculator.getBonusPoints(activity.manualMinutes, query.getInt(levelId));
					activity.setImageUrlAndName(context);
					item.trackedActivity = activity;
		
					
					activities.add(item);
					
					// The isLast check keeps a middle divider from following the final activity,
					// so dividers only ever sit between two activities.
					if(!query.isLast())
					{
						SummaryItem middleDivider = new SummaryItem();
						middleDivider.isMiddleTimelineDivider = true;
						activities.add(middleDivider);
					}
					
					
				} while (query.moveToNext());
			}
			query.close();
			
			// The end divider is added only after the query finishes without throwing; if any step
			// above throws, the catch logs it and the list built so far is returned without an end
			// divider.
			SummaryItem endTimeLineDivier = new SummaryItem();
			endTimeLineDivier.isEndTimelineDivider = true;
			activities.add(endTimeLineDivier);
			
		} catch (Exception e) {
			Log.e("", "", e);
		}
		return activities;
	}
}
