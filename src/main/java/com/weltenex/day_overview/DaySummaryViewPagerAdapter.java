/*
 * Builds one day's activity summaries off the main thread and shows each one as a page in a
 * ViewPager. The constructor starts a background task that first maps activity ids to tracked type
 * codes and then sums the day's rows from the activities-taken table into one Summary per
 * SummaryType. When the task finishes, the loading flag is cleared, the pager is notified and the
 * listener is called. Until then, or when no summaries exist, a single placeholder page is shown.
 * Every page is rebuilt on each data change.
 */
package com.weltenex.day_overview;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltenex.analytics.Log;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.dashboard_swipe.views.ArcDisplayer;
import com.weltenex.dashboard_swipe.views.ArcTextDisplayer;
import com.weltenex.database.tables.TableActivitiesTaken;
import com.weltenex.database.tables.TableActivityArticles;
import com.weltenex.graphs.WeekDataManager;
import com.weltenex.graphs.WeekDataManager.SummaryType;
import com.weltenex.movementautotracker.R;
import com.weltenex.tools.BonusPointCalculator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.joda.time.DateTime;

public class DaySummaryViewPagerAdapter extends PagerAdapter {
	
	/**
	 * Replaced wholesale on the background thread by buildSummaries and read on the UI thread only
	 * after onPostExecute clears isLoading.
	 */
	public ArrayList<Summary> summaries = new ArrayList<DaySummaryViewPagerAdapter.Summary>();
	Context mContext;
	DateTime dayTimePointer;
	BonusPointCalculator bonusPointCalculator;
	
	WeekDataManager.SummaryType[] summaryItems = {WeekDataManager.SummaryType.DAY, WeekDataManager.SummaryType.WALKING,
			WeekDataManager.SummaryType.RUNNING, WeekDataManager.SummaryType.CYCKLING};
	/**
	 * Maps an activity article _id to its tracked_id code, filled by buildActivityTypeIdentifier;
	 * ids with no entry count only toward summaries that take the default branch.
	 */
	HashMap<Long,Long> activityIdToTrackedIdentifyer;
	private ArcTextDisplayer circleTextView;
	private ArcDisplayer arcImageView;
	private TextView daySummaryTitle;

	AsyncTask<Void,Void,Void> buildSummaryTask;
	/**
	 * Set to false here and never written again in the shown code; the empty state is detected
	 * through summaries.size() instead.
	 */
	boolean isEmpty = false;
	/**
	 * Gates getCount and instantiateItem so the pager shows a spinner page until the task's
	 * onPostExecute runs on the UI thread.
	 */
	boolean isLoading = true;

	DecimalFormatter decimalFormatter = new DecimalFormatter("#.#");

	private ImageView caloriesIcon;
	private TextView caloriesValueText;
	private ImageView distanceIcon;
	private TextView distanceValueText;
	private TextView timeValueText;
	public DaySummaryViewPagerAdapter(DateTime dayTimePointer, BonusPointCalculator bonusPointCalculator,Context context, final SummaryCreatedListener l) {
		super();
		mContext = context;
		this.dayTimePointer = dayTimePointer;
		this.bonusPointCalculator = bonusPointCalculator;
		
		// The map must be built before summaries are summed, because each type branch looks up
		// every row's activity_id in it; running both in one doInBackground keeps that order.
		buildSummaryTask = new AsyncTask<Void,Void,Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				buildActivityTypeIdentifier();

				try {
					buildSummaries();
				} catch (Exception e) {
					// A failed summary build is only logged, and onPostExecute still runs, so the
					// pager then shows whatever summaries were added before the failure, or the
					// no-events page if none were.
					Log.e("", "", e);
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				isLoading = false;
				notifyDataSetChanged();			
				l.summaryCreated();
			}		

		};
		try {
			// execute throws if the task was already started; that case is logged rather than
			// thrown from the constructor.
			buildSummaryTask.execute();
		} catch (Exception e) {
			Log.e("", "", e);
		}

	}

	/**
	 * Walks the same cursor once per SummaryType and rewinds it with moveToFirst each time, so
	 * each Summary is an independent total over all of the day's rows. The cursor is closed only
	 * after every type is done.
	 */
	private void buildSummaries() throws Exception {
		summaries = new ArrayList<DaySummaryViewPagerAdapter.Summary>();

		Calendar cal = dayTimePointer.toCalendar(Locale.getDefault());

		Time timeRefStart = new Time();
		timeRefStart.set(cal.getTimeInMillis());
		// Resets hour, minute and second to zero so the query starts at local midnight of the
		// chosen day.
		timeRefStart.set(0, 0, 0, timeRefStart.monthDay, timeRefStart.month, timeRefStart.year);

		Time timeRefEnd = new Time();
		timeRefEnd.set(0, 0, 0, timeRefStart.monthDay+1, timeRefStart.month, timeRefStart.year);
		// Adding one to monthDay can overflow the month, for example Jan 31 becomes Feb 32;
		// normalize rolls that over to Feb 1, giving an exclusive end at the next midnight.
		timeRefEnd.normalize(true);

		Cursor cursor = mContext.getContentResolver().query(TableActivitiesTaken._CONTENT_URI, null,
				"timestamp_start_of_activity>= " + timeRefStart.toMillis(true) + " AND "
						+ "timestamp_start_of_activity < " + timeRefEnd.toMillis(true)
						, null, null);
		for (SummaryType summaryType : SummaryType.values()) {

			Summary s = new Summary();
			s.type = summaryType;
			// On a day with no rows, moveToFirst is false and an all-zero Summary is still added
			// for this type.
			if (cursor.moveToFirst()) {

				int col_activity_id = cursor.getColumnIndex("activity_id");
				int col_steps = cursor.getColumnIndex("steps");
				int col_level = cursor.getColumnIndex("level");
				int col_geo = cursor.getColumnIndex("geo_distance_taken");
				int col_minutes = cursor.getColumnIndex("minutes");

				do {
					// tracked ids: -100 walking, -200 running, -300 cycling
					switch (summaryType) {
					case WALKING:
						if (activityIdToTrackedIdentifyer.get(cursor.getLong(col_activity_id)) != null
								&& activityIdToTrackedIdentifyer.get(cursor.getLong(col_activity_id)) == -100L) {
							s.minutes += cursor.getInt(col_minutes);
							s.steps += cursor.getInt(col_steps);
							s.distance += cursor.getDouble(col_geo);
							s.count ++;
							// Fields accumulate the bonus points for each row's minutes and level;
							// this total later drives the arc percentage and the energy text.
							s.fields += bonusPointCalculator.getBonusPoints(cursor.getInt(col_minutes), cursor.getInt(col_level));
						}

						break;
					case RUNNING:
						if (activityIdToTrackedIdentifyer.get(cursor.getLong(col_activity_id)) != null
								&& activityIdToTrackedIdentifyer.get(cursor.getLong(col_activity_id)) == -200L) {
							s.minutes += cursor.getInt(col_minutes);
							s.steps += cursor.getInt(col_steps);
							s.distance += cursor.getDouble(col_geo);
							s.count ++;
							s.fields += bonusPointCalculator.getBonusPoints(cursor.getInt(col_minutes), cursor.getInt(col_level));
						}
						break;
					case CYCKLING:
						if (activityIdToTrackedIdentifyer.get(cursor.getLong(col_activity_id)) != null
								&& activityIdToTrackedIdentifyer.get(cursor.getLong(col_activity_id)) == -300L) {
							s.minutes += cursor.getInt(col_minutes);
							s.steps += cursor.getInt(col_steps);
							s.distance += cursor.getDouble(col_geo);
							s.count ++;
							s.fields += bonusPointCalculator.getBonusPoints(cursor.getInt(col_minutes), cursor.getInt(col_level));
						}
						break;
					// The DAY type and any other type without its own case land here and add every
					// row regardless of activity type, so this total covers all of the day's
					// activities.
					default:
						Log.i("", "summaryType: " + summaryType.name() + " ActivityId: " +
								activityIdToTrackedIdentifyer.get(cursor.getLong(col_activity_id)));
						s.minutes += cursor.getInt(col_minutes);
						s.steps += cursor.getInt(col_steps);
						s.distance += cursor.getDouble(col_geo);
						s.count ++;
						s.fields += bonusPointCalculator.getBonusPoints(cursor.getInt(col_minutes), cursor.getInt(col_level));
						break;
					}
				} while (cursor.moveToNext());
			}
			summaries.add(s);
		}

		cursor.close();

	}


	/**
	 * Loads only the articles whose tracked_id is one of the three codes used by the WALKING,
	 * RUNNING and CYCKLING branches.
	 */
	private void buildActivityTypeIdentifier() {
		activityIdToTrackedIdentifyer = new HashMap<Long, Long>();

		Cursor cursor = mContext.getContentResolver().query(TableActivityArticles._CONTENT_URI, null,
				"tracked_id = -100 OR tracked_id = -200 OR tracked_id = -300", null, null);
		if (cursor.moveToFirst()) {

			int col_id = cursor.getColumnIndex("_id");
			int col_tracked_id = cursor.getColumnIndex("tracked_id");

			do {
				activityIdToTrackedIdentifyer.put(cursor.getLong(col_id), cursor.getLong(col_tracked_id));
			} while (cursor.moveToNext());
		}

		cursor.close();

	}

	@Override
	public int getCount() {
		// Returns 1 while loading or when nothing was summed, so the pager still has one page to
		// hold the spinner or the no-events message.
		if (isLoading == false && summaries.size() != 0)
			return summaries.size();
		return 1;
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		View eventView;
		// The three branches match getCount: a spinner page while loading, a no-events page when
		// the list is empty, otherwise the summary at this position.
		if(isLoading){
			eventView = View.inflate(mContext, R.layout.page_loading_daysummary, null);			

			View spinner = eventView.findViewById(R.id.autotracker_spinner);

			Animation an = AnimationUtils.loadAnimation(spinner.getContext(), R.anim.rotate);
			spinner.startAnimation(an);

			((ViewPager) collection).addView(eventView,0);
		}else if (summaries.size() == 0){
			eventView = View.inflate(mContext, R.layout.page_loading_daysummary, null);			

			eventView.findViewById(R.id.autotracker_spinner).setVisibility(View.GONE);
			eventView.findViewById(R.id.autotracker_no_events_that_day).setVisibility(View.VISIBLE);
			((ViewPager) collection).addView(eventView,0);
		}else{
			eventView = View.inflate(mContext, R.layout.viewpage_day_summary, null);

			Summary summary = summaries.get(position);
			setupEventView(eventView, summary);

			((ViewPager) collection).addView(eventView,0);
		}
		return eventView;
	}
	/**
	 * Rebinds the shared view fields to the page currently being built, so they always point at
	 * the most recently instantiated page and are valid only during setupEventView.
	 */
	private void findViews(View rootView) {
		circleTextView = (ArcTextDisplayer) rootView.findViewById(R.id.summarybar_container);
		// Both fields are bound to the same summarybar_container view, once under each displayer
		// type.
		arcImageView = (ArcDisplayer) rootView.findViewById(R.id.summarybar_container);
		daySummaryTitle =  (TextView) rootView.findViewById(R.id.daySummaryTitle);
		caloriesIcon = (ImageView) rootView.findViewById(R.id.calories_icon);
		caloriesValueText = (TextView) rootView.findViewById(R.id.calories_value_text);
		distanceIcon = (ImageView) rootView.findViewById(R.id.distance_icon);
		distanceValueText =(TextView) rootView.findViewById(R.id.distance_value_text);
		timeValueText =(TextView) rootView.findViewById(R.id.time_value_text);
	}
	private TextView daySummaryCalories;
	private TextView daySummaryDistance;

	private void setupEventView(final View rootView, Summary s) {
		findViews(rootView);
		circleTextView.setDarkText(true, false);
		circleTextView.drawCoolFireball(ApplicationConfiguration.getBoolean("autotracker_day_view_draww_cool_fireball", true),false);

		float percent;

		String minutesAsString, minTidString;

		// Splits total minutes into hours and the remainder; for example 135 minutes gives minutes
		// 15 and timer 2, so the text becomes "2 t 15m", while 45 gives just "45m".
		int minutes = s.minutes % 60;
		int timer = (int) Math.floor(s.minutes / 60.0);

		if (minutes == 1)
			minutesAsString = "1m";
		else
			minutesAsString = minutes + "m";


		if (timer == 0)
			minTidString = minutesAsString;
		else if (timer == 1)
			minTidString = "1t " + minutesAsString;
		else
			minTidString = timer + " " + "t " + minutesAsString;

		// Five fields fill the arc completely; for example 3 fields give 0.6, and 7 fields give
		// 1.4, which is capped to 1.
		float totalmaxfields = 5;
		//Total procentfyld efter summen af dagens fields (5+ fields = 100%)
		percent = (float) s.fields/(float) totalmaxfields;

		//Maks 100%
		if (percent > 1f)
			percent = 1f;

		boolean titleInCaps = ApplicationConfiguration.getBoolean("AUTOTRACKER_TITLES_IN_CAPS", false);
		Context context = daySummaryTitle.getContext();

		switch (s.type) {
		case DAY:	
			setTitle(titleInCaps, context, R.string.at_samlet);
			{
				// Converts the field total into a value and unit pair shown in the circle; index 0
				// is the value and index 1 the unit.
				String[] fields = bonusPointCalculator.translateFieldsToEnergyburnWithUnit(s.fields);
				circleTextView.setDisplayedData(fields[0],  fields[1]);
				// Distance is summed from geo_distance_taken and divided by 1000 for the km label,
				// so 2500 becomes 2.5 with the one-decimal pattern.
				distanceValueText.setText(decimalFormatter.format(s.distance / 1000) + " km / "
						+ s.steps + mContext.getString(R.string._skridt));
				caloriesValueText .setText(decimalFormatter.format(s.fields));
				timeValueText.setText(minTidString);

			}
			break;

		case WALKING:
			setTitle(titleInCaps, context, R.string.at_gang);
			{
				String[] fields = bonusPointCalculator.translateFieldsToEnergyburnWithUnit(s.fields);

				circleTextView.setDisplayedData(fields[0],  fields[1]);
				distanceValueText.setText(decimalFormatter.format(s.distance / 1000) + " km / "
						+ s.steps + mContext.getString(R.string._skridt));
				caloriesValueText .setText(decimalFormatter.format(s.fields));
				timeValueText.setText(minTidString);

			}
			break;

		case RUNNING:		
			setTitle(titleInCaps, context, R.string.at_l_b);
			{
				String[] fields = bonusPointCalculator.translateFieldsToEnergyburnWithUnit(s.fields);

				circleTextView.setDisplayedData(fields[0],  fields[1]);
				distanceValueText.setText(decimalFormatter.format(s.distance / 1000) + " km / "
						+ s.steps + mContext.getString(R.string._skridt));
				caloriesValueText .setText(decimalFormatter.format(s.fields));
				timeValueText.setText(minTidString);

			}
			break;

		case CYCKLING:		
			setTitle(titleInCaps, context, R.string.at_cykling);
			{
				String[] fields = bonusPointCalculator.translateFieldsToEnergyburnWithUnit(s.fields);

				circleTextView.setDisplayedData(fields[0],  fields[1]);
				// Cycling omits the step count that the other types append.
				distanceValueText.setText(decimalFormatter.format(s.distance / 1000) + " km");
				caloriesValueText .setText(decimalFormatter.format(s.fields));
				timeValueText.setText(minTidString);

			}
			break;

		default:
			break;
		}


		// Zero fields set the arc to 0 directly, skipping the percent calculation.
		if (s.fields == 0.0){
			arcImageView.setPercent(0, true);
		}
		else{
			arcImageView.setPercent(percent, true);
		}
	}
	/**
	 * When the caps setting is on, the resolved string is uppercased in the default locale;
	 * otherwise the resource id is passed straight to the TextView.
	 */
	private void setTitle(boolean titleInCaps, Context context, int textResource) {
		if (!titleInCaps) {
			daySummaryTitle.setText(textResource);
		}
		else{
			daySummaryTitle.setText(context.getString(textResource).toUpperCase());
		}
	}


	@Override
	public void finishUpdate(View arg0) {
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View arg0) {
	}

	@Override
	public void destroyItem(View collection, int arg1, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's key object is its own root view, so identity comparison is enough.
		return view == ((View) object);
	}

	/**
	 * Returning POSITION_NONE makes the pager drop and recreate every page on
	 * notifyDataSetChanged, which replaces the loading page with the real summaries.
	 */
	@Override
	public int getItemPosition(Object object) {

		return POSITION_NONE;
	}

	/**
	 * Plain accumulator filled by buildSummaries; all totals start at zero and count records how
	 * many rows were added.
	 */
	public static class Summary {
		SummaryType type;
		int steps = 0;
		double fields = 0;
		double distance = 0;
		int count = 0;
		int minutes = 0;
	}

	/**
	 * Called on the UI thread from onPostExecute after the pager has been notified of the new
	 * data.
	 */
	public interface SummaryCreatedListener {
		public void summaryCreated();
	}
}
