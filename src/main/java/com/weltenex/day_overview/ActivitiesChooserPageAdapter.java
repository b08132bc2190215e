/*
 * Shows the activity types of one tracked mapping as swipeable pages, each with its position, name
 * and speed range. The constructor reads the rows once from the activity-articles provider, sorted
 * by minimum speed, into the activities list. getCount, the lookup methods and instantiateItem all
 * read that list. Each entry's upper speed bound is taken from the next entry's lower bound. The
 * three TextView fields are rebound by findViews for every page, so they hold only the views of
 * the page built most recently.
 */
package com.weltenex.day_overview;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.database.tables.TableActivityArticles;
import com.weltenex.movementautotracker.R;

import java.util.ArrayList;

public class ActivitiesChooserPageAdapter extends PagerAdapter {
	ArrayList<MappedActivity> activities = new ArrayList<MappedActivity>();

	private TextView activityIndex;
	private TextView activityName;
	private TextView activitySpeed;
	Context mContext;
	long trackMapping;
	DecimalFormatter decimalFormatter = new DecimalFormatter("#.#");

	/**
	 * One row of the chooser. maxSpeed stays null for the last entry, which is the one with the
	 * highest minimum speed, so that entry has no upper bound.
	 */
	public static class MappedActivity {
		String name;
		Double minSpeed;
		Double maxSpeed;
		long activityId;
		int index;
	}

	public ActivitiesChooserPageAdapter(long trackMapping, Context context) {
		super();
		this.trackMapping = trackMapping;
		mContext = context;

		buildActivities();
	}

	/**
	 * Because rows come sorted by tracked_minimum_speed_limit ascending, minimum speeds of 0, 6
	 * and 12 yield the ranges 0–6, 6–12 and 12 with no upper bound.
	 */
	private void buildActivities() {
		activities = new ArrayList<MappedActivity>();

		Cursor activitiesCursor = mContext.getContentResolver().query(
				TableActivityArticles._CONTENT_URI, null,
				"tracked_id = ?",
				new String[] { "" + trackMapping },
				"tracked_minimum_speed_limit ASC");

		// With no matching rows the list stays empty and getCount returns 0.
		if (!activitiesCursor.moveToFirst()) {
			activitiesCursor.close();
			return;
		}
		int i = 0;
		do {
			MappedActivity mappedActivity = new MappedActivity();
			mappedActivity.minSpeed = activitiesCursor
					.getDouble(activitiesCursor
							.getColumnIndex("tracked_minimum_speed_limit"));
			mappedActivity.name = activitiesCursor.getString(activitiesCursor
					.getColumnIndex("name"));
			mappedActivity.index = i;
			mappedActivity.activityId = activitiesCursor
					.getLong(activitiesCursor
							.getColumnIndex("_id"));
			// the previous activity's upper speed bound is this one's lower bound
			if (activities.size() > 0)
				activities.get(i - 1).maxSpeed = mappedActivity.minSpeed;
			activities.add(mappedActivity);
			i++;
		} while (activitiesCursor.moveToNext());

		activitiesCursor.close();
	}

	@Override
	public int getCount() {
		return activities.size();
	}

	/**
	 * Linear search by database id. It returns the first match, or null when the id is not in the
	 * list.
	 */
	public MappedActivity getActivity(long activeActivityId) {
		for (int i = 0; i < activities.size(); i++)
			if (activities.get(i).activityId == activeActivityId)
				return activities.get(i);

		return null;
	}

	/**
	 * pos must lie in 0..getCount()-1, or the list access throws.
	 */
	public long getActivityId(int pos) {
		return activities.get(pos).activityId;
	}

	/**
	 * Same search as getActivity, but it returns the list position, or -1 when the id is absent.
	 */
	public int getPositionOfActivity(long activeActivityId) {
		for (int i = 0; i < activities.size(); i++)
			if (activities.get(i).activityId == activeActivityId)
				return i;

		return -1;
	}

	@Override
	public Object instantiateItem(View collection, int position) {

		View eventView = View
				.inflate(mContext, R.layout.mapped_activity_page, null);

		findViews(eventView);

		// index is zero-based, so the first of three entries shows "1/3".
		activityIndex.setText((activities.get(position).index + 1) + "/"
				+ activities.size());
		activityName.setText(activities.get(position).name);

		// Numbers are joined using Double's own string form: minSpeed 6.0 and maxSpeed 12.0 give
		// "fart: 6.0 km/t - 12.0 km/t", and a last entry with minSpeed 12.0 gives "fart: >12.0
		// km/t".
		activitySpeed
				.setText("fart: "
						+ (activities.get(position).maxSpeed == null ? ">"
								+ activities.get(position).minSpeed + " km/t"
								: activities.get(position).minSpeed
										+ " km/t - "
										+ activities.get(position).maxSpeed
										+ " km/t"));

		((ViewPager) collection).addView(eventView, 0);

		return eventView;
	}

	private void findViews(View rootView) {
		activityIndex = (TextView) rootView.findViewById(R.id.activity_index);
		activityName = (TextView) rootView.findViewById(R.id.activity_name);
		activitySpeed = (TextView) rootView.findViewById(R.id.activity_speed);
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The object returned by instantiateItem is the page view itself, so identity comparison
		// is enough.
		return view == ((View) object);
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		// No pager state is kept across recreation, and restoreState ignores what it is given.
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}
}
