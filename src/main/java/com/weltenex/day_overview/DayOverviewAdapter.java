/*
 * Binds the day overview list, first asking DayListBuilder for the rows of timePointer's day.
 * getItemViewType maps each SummaryItem's flags to one of six row types, and getView inflates or
 * recycles a holder for that type and passes it to one setup method per type. timePointer,
 * summaryActivePage, activities and weekDataManager are shared state. The day-chooser arrows shift
 * timePointer, rebuild activities and move weekDataManager, while the top summary's pager and
 * graph tabs switch weekDataManager's source type. Every rebuild ends with notifyDataSetChanged so
 * the list binds the new rows.
 */
package com.weltenex.day_overview;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltenex.analytics.Log;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.dashboard_swipe.views.HorizontalPageIndicatorView;
import com.weltenex.graphs.WeekDataManager;
import com.weltenex.graphs.WeekGraphView;
import com.weltenex.movementautotracker.R;
import com.weltenex.tools.BonusPointCalculator;
import com.selrolor.tools.DateTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;

/**
 * Adapter used to create the views for the day overview list.
 * The items are created by DayListBuilder, each SummaryItem with a ViewHolder is recycled, and the content is 
 *  mapped in getView()
 *
 */
public class DayOverviewAdapter extends BaseAdapter {
	Handler handler = new Handler();
	/**
	 * Midnight of the day being shown; the day-chooser arrows replace it by one day either way,
	 * and setupDayChoosing compares it with today's midnight by exact millis.
	 */
	public DateTime timePointer;
	Context context;
	ArrayList<DayListBuilder.SummaryItem> activities = new ArrayList<DayListBuilder.SummaryItem>();
	LayoutInflater inflater;
	ContentResolver resolver;
	BonusPointCalculator bonusPointCalculator;
	WeekDataManager weekDataManager;
	/**
	 * Index of the selected top-summary page, kept on the adapter so a rebound or recycled summary
	 * row reopens on the same page.
	 */
	public int summaryActivePage = 0;

	// Constants describing the different view holders
	public static final int TYPE_SUMMARY = 0;
	public static final int TYPE_DAY_CHOOSING = 1;
	public static final int TYPE_ACTIVITY = 2;
	public static final int TYPE_TIMELINE_START = 3;
	public static final int TYPE_TIMELINE_END = 4;
	public static final int TYPE_TIMELINE_MIDDLE = 5;

	// Dataformats
	static SimpleDateFormat dateFormat = new SimpleDateFormat("E, dd MMM yyyy");
	static SimpleDateFormat dateFormatMINUTES = new SimpleDateFormat("HH:mm");
	static SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm");
	static DecimalFormatter decimalFormatter = new DecimalFormatter("#.#");

	/**
	 * With a null context the constructor returns at once, so activities stays the empty initial
	 * list and getCount reports 0. The week graph gets its own BonusPointCalculator built from the
	 * same app, separate from the one used for the rows, and is moved to a new day through
	 * setTime.
	 */
	public DayOverviewAdapter(Context context, BonusPointCalculator bonusPointCalculator, DateTime timePointer) {
		if(context == null)
			return;
		
		this.context = context;
		resolver = context.getContentResolver();
		inflater = LayoutInflater.from(context);
		this.bonusPointCalculator = bonusPointCalculator;
		this.timePointer = timePointer;
		weekDataManager = new WeekDataManager(context, this.timePointer, new BonusPointCalculator(bonusPointCalculator.app));
		activities = DayListBuilder.getSummaryItems(context, resolver, this.timePointer, bonusPointCalculator);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return activities.size();
	}

	@Override
	public DayListBuilder.SummaryItem getItem(int position) {
		return activities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover the six TYPE_ constants 0 to 5, since the list requires every value returned
		// by getItemViewType to be below this count.
		return 6;
	}

	/** Get the view holder type, based on the item at position */
	@Override
	public int getItemViewType(int position) {
		DayListBuilder.SummaryItem item = getItem(position);
		// Flags are tested in this order; an activity row has every flag false and falls through
		// to TYPE_ACTIVITY.
		return (item.isTopSummary ? TYPE_SUMMARY
				: (item.isDayChooser ? TYPE_DAY_CHOOSING 
				: (item.isMiddleTimelineDivider ? TYPE_TIMELINE_MIDDLE 
				: (item.isStartTimelineDivider ? TYPE_TIMELINE_START 
				: (item.isEndTimelineDivider ? TYPE_TIMELINE_END 
				: TYPE_ACTIVITY)))));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		int type = getItemViewType(position);
		Log.i("", "ViewHolder : " + type);
		// A row view is inflated only when the list offers none to recycle; the holder is stored
		// as the view's tag so later binds skip the findViewById lookups.
		if (convertView == null) {
			switch (type) {
			// Create the correct viewholder based on type
			case TYPE_SUMMARY:
				viewHolder = new ViewHolderTopSummary();
				convertView = inflater.inflate(R.layout.listitem_dayactivity_topsummary, null);

				// Summary ViewPager
				((ViewHolderTopSummary) viewHolder).summaryPager = (ViewPager) convertView.findViewById(R.id.activity_summary_pager);
				((ViewHolderTopSummary) viewHolder).pageIndicator = (HorizontalPageIndicatorView) convertView.findViewById(R.id.activity_action_pager_indicator);
				((ViewHolderTopSummary) viewHolder).topRightSwipeIcon = (ImageView) convertView.findViewById(R.id.swipe_indicator_icon);

				// Graph & buttons
				((ViewHolderTopSummary) viewHolder).weekGraph = (WeekGraphView) convertView.findViewById(R.id.weekGraphView);
				((ViewHolderTopSummary) viewHolder).caloriesButton = convertView.findViewById(R.id.graphCalories);
				((ViewHolderTopSummary) viewHolder).caloriesRadioButton = (ImageView) convertView.findViewById(R.id.graphRadioCalories);
				((ViewHolderTopSummary) viewHolder).timeButton = convertView.findViewById(R.id.graphTime);
				((ViewHolderTopSummary) viewHolder).timeRadioButton = (ImageView) convertView.findViewById(R.id.graphRadioTime);
				((ViewHolderTopSummary) viewHolder).distanceButton = convertView.findViewById(R.id.graphDistance);
				((ViewHolderTopSummary) viewHolder).distanceRadioButton = (ImageView) convertView.findViewById(R.id.graphRadioDistance);
				break;

			case TYPE_DAY_CHOOSING:
				viewHolder = new ViewHolderDayChooser();
				convertView = inflater.inflate(R.layout.listitem_dayactivity_daychooser, null);
				((ViewHolderDayChooser) viewHolder).dateText = (TextView) convertView.findViewById(R.id.what_day_text);
				((ViewHolderDayChooser) viewHolder).leftArrow = (ImageView) convertView.findViewById(R.id.choose_day_left);
				((ViewHolderDayChooser) viewHolder).rightArrow = (ImageView) convertView.findViewById(R.id.choose_day_right);
				break;

			case TYPE_ACTIVITY:
				viewHolder = new ViewHolderTrackedActivity();
				convertView = inflater.inflate(R.layout.listitem_activity_taken_autotracker, null);
				((ViewHolderTrackedActivity) viewHolder).activityPager = ((ViewPager) convertView.findViewById(R.id.activity_pager));
				((ViewHolderTrackedActivity) viewHolder).timestampStart = ((TextView) convertView.findViewById(R.id.timestamp_start));
				((ViewHolderTrackedActivity) viewHolder).timestampDuration = ((TextView) convertView.findViewById(R.id.time_duration));
				break;

			// Start and end dividers share one layout and holder class; setupStartOrEndDivider
			// decides which padding and image appear.
			case TYPE_TIMELINE_START:
			case TYPE_TIMELINE_END:
				viewHolder = new ViewHolderEndOrStartTimeline();
				convertView = inflater.inflate(R.layout.autotracker_timeline_start_end, null);
				((ViewHolderEndOrStartTimeline) viewHolder).timelineEndPadding = convertView.findViewById(R.id.timeline_end_padding);
				((ViewHolderEndOrStartTimeline) viewHolder).timelineImage = (ImageView) convertView.findViewById(R.id.timeline_image);
				((ViewHolderEndOrStartTimeline) viewHolder).timelineStartPadding = convertView.findViewById(R.id.timeline_start_padding);
				break;

			case TYPE_TIMELINE_MIDDLE:
				viewHolder = new ViewHolderMiddleTimeline();
				convertView = inflater.inflate(R.layout.autotracker_timeline_divider, null);
				((ViewHolderMiddleTimeline) viewHolder).timelineImage = (ImageView) convertView.findViewById(R.id.timeline_image);
				break;
			}

			convertView.setTag(viewHolder);
		} else {
			// The list only recycles a view into a position with the same getItemViewType, so the
			// tag holds the holder subclass that the casts below expect.
			viewHolder = (ViewHolder) convertView.getTag();
		}

		DayListBuilder.SummaryItem item = getItem(position);

		// Populate the views in a unique method per view holder.
		if (item.isTopSummary)
			setupTopSummary((ViewHolderTopSummary) viewHolder);

		if (item.isDayChooser)
			setupDayChoosing((ViewHolderDayChooser) viewHolder);

		if (item.isEndTimelineDivider || item.isStartTimelineDivider)
			setupStartOrEndDivider((ViewHolderEndOrStartTimeline) viewHolder, item.isStartTimelineDivider);

		if (item.isMiddleTimelineDivider)
			setupMiddleDivider((ViewHolderMiddleTimeline) viewHolder);

		if (item.trackedActivity != null)
			setupActivity((ViewHolderTrackedActivity) viewHolder, item);

		return convertView;
	}

	/**
	 * Setting up a single row, showing the content of a activity taken.
	 */
	private void setupActivity(ViewHolderTrackedActivity holder, DayListBuilder.SummaryItem item) {
		// duration is positive only when a stored end time lies after the start; for example an
		// end of 0 with a positive start gives a negative duration and the in-progress text. A
		// finished row shows manualMinutes, not the timestamp difference.
		long duration = item.trackedActivity.timestampEnd - item.trackedActivity.timestampStart;
		double durationMinutes = ((double) duration / 1000d) / 60d;

		// Setup the gray text with duration or "igang" (in progress)
		if (duration > 0)
			holder.timestampDuration.setText("(" + item.trackedActivity.manualMinutes + " min)");
		else
			holder.timestampDuration.setText("(igang)");

		// Show the timestamp of the beginning of the activity
		holder.timestampStart.setText(dateFormatter.format(new Date(item.trackedActivity.timestampStart)));
		
		// Set up the page adapters
		holder.activityPager.setAdapter(new ActivityStatusAndSettingsPageAdapter(item.trackedActivity, bonusPointCalculator, context, false));
	}

	private void setupMiddleDivider(ViewHolderMiddleTimeline holder) {
		holder.timelineImage.setImageResource(R.drawable.timeline_repeat_full);
	}

	/**
	 * Both paddings' visibility and the image are set in each branch, so the row's look depends
	 * only on isStartDivider.
	 */
	private void setupStartOrEndDivider(ViewHolderEndOrStartTimeline holder, boolean isStartDivider) {
		holder.timelineImage.setImageResource(R.drawable.timeline_start);
		if (isStartDivider) {
			// Start divider - show the start padding, hide the end padding
			holder.timelineStartPadding.setVisibility(View.VISIBLE);
			holder.timelineImage.setImageResource(R.drawable.timeline_start);
			holder.timelineEndPadding.setVisibility(View.GONE);
		} else {
			// End divider
			holder.timelineStartPadding.setVisibility(View.GONE);
			holder.timelineImage.setImageResource(R.drawable.timeline_end);
			holder.timelineEndPadding.setVisibility(View.VISIBLE);
		}
	}

	// --------- TOP SUMMARY ---------
	public void setupTopSummary(final ViewHolderTopSummary vh) {


		// The callback runs once the pager adapter reports its summaries created: it resizes the
		// page indicator, hides the indicator and swipe icon when there is at most one page, and
		// moves indicator and pager to summaryActivePage. Example: with 3 pages and
		// summaryActivePage 2, the indicator shows three pages with the third active.
		final DaySummaryViewPagerAdapter topSummaryAdapter = 
				new DaySummaryViewPagerAdapter(timePointer, bonusPointCalculator, context, 
						new DaySummaryViewPagerAdapter.SummaryCreatedListener() {
							@Override public void summaryCreated() {
								if(vh.summaryPager!= null) {
									vh.pageIndicator.setPages(vh.summaryPager.getAdapter().getCount());

									// Update the page indicaor
									if(vh.summaryPager.getAdapter().getCount() <= 1)
									{
										vh.pageIndicator.setVisibility(View.GONE);
										vh.topRightSwipeIcon.setVisibility(View.GONE);
									}
									else
									{
										vh.topRightSwipeIcon.setVisibility(View.VISIBLE);
										vh.pageIndicator.setVisibility(View.VISIBLE);
									}

									vh.pageIndicator.setActivePage(summaryActivePage);
									vh.summaryPager.setCurrentItem(summaryActivePage);
								}
							}
						});

		vh.summaryPager.setAdapter(topSummaryAdapter);

		// Sets a page count straight away; summaryCreated sets it again once the summaries exist.
		vh.pageIndicator.setPages(topSummaryAdapter.getCount());

		// update the weekGraph progress as the user scrolls between the different progresses.
		vh.summaryPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageSelected(int index) {
				// Stored on the adapter so the choice outlives this row's rebinding; the selected
				// summary's type goes to the week graph with a null source type.
				summaryActivePage = index;
				vh.pageIndicator.setActivePage(index);
				weekDataManager.setSourceType(null, topSummaryAdapter.summaries.get(summaryActivePage).type);
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {}

		});

		// Update the graph when the user clicks on the tabs (calories, time, distance)
		vh.weekGraph.setWeekGraphDataProvider(weekDataManager);
		// Each tab turns its own radio image on and the other two off, then switches
		// weekDataManager to its source type with a null summary type.
		vh.caloriesButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				vh.caloriesRadioButton.setImageResource(R.drawable.radio_button_at_on);
				vh.timeRadioButton.setImageResource(R.drawable.radio_button_at_off);
				vh.distanceRadioButton.setImageResource(R.drawable.radio_button_at_off);

				weekDataManager.setSourceType(WeekDataManager.SourceType.CALORIES, null);
			}
		});

		vh.timeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v) {
				vh.caloriesRadioButton.setImageResource(R.drawable.radio_button_at_off);
				vh.timeRadioButton.setImageResource(R.drawable.radio_button_at_on);
				vh.distanceRadioButton.setImageResource(R.drawable.radio_button_at_off);

				weekDataManager.setSourceType(WeekDataManager.SourceType.TIME, null);
			}
		});

		vh.distanceButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v) {
				vh.caloriesRadioButton.setImageResource(R.drawable.radio_button_at_off);
				vh.timeRadioButton.setImageResource(R.drawable.radio_button_at_off);
				vh.distanceRadioButton.setImageResource(R.drawable.radio_button_at_on);

				weekDataManager.setSourceType(WeekDataManager.SourceType.DISTANCE, null);
			}
		});

		// Marks the tab matching the manager's current source type at bind time, so a rebind after
		// a day change keeps the chosen tab shown.
		if(weekDataManager.sourceType == WeekDataManager.SourceType.CALORIES)
			vh.caloriesRadioButton.setImageResource(R.drawable.radio_button_at_on);

		if(weekDataManager.sourceType == WeekDataManager.SourceType.TIME)
			vh.timeRadioButton.setImageResource(R.drawable.radio_button_at_on);

		if(weekDataManager.sourceType == WeekDataManager.SourceType.DISTANCE)
			vh.distanceRadioButton.setImageResource(R.drawable.radio_button_at_on);
	}

	/**
	 * Common base type stored as each row view's tag; getView casts it to the subclass for the
	 * row's type.
	 */
	public static abstract class ViewHolder {
	}

	public static class ViewHolderTrackedActivity extends ViewHolder {
		ViewPager activityPager;
		TextView timestampStart;
		TextView timestampDuration;
	}

	public static class ViewHolderTopSummary extends ViewHolder {
		ViewPager summaryPager;
		WeekGraphView weekGraph;
		ImageView caloriesRadioButton, timeRadioButton, distanceRadioButton;
		View caloriesButton, timeButton, distanceButton;
		HorizontalPageIndicatorView pageIndicator;
		ImageView topRightSwipeIcon;
	}

	public static class ViewHolderDayChooser extends ViewHolder {
		TextView dateText;
		ImageView leftArrow, rightArrow;
	}

	/**
	 * Used by both TYPE_TIMELINE_START and TYPE_TIMELINE_END rows.
	 */
	public static class ViewHolderEndOrStartTimeline extends ViewHolder {
		ImageView timelineImage;
		View timelineEndPadding, timelineStartPadding;
	}

	public static class ViewHolderMiddleTimeline extends ViewHolder {
		ImageView timelineImage;
	}

	/**
	 * Setting up the row showing the day chooser
	 */
	public void setupDayChoosing(ViewHolderDayChooser vh) {
		try {
			// Set up the correct date
			vh.dateText.setText(dateFormat.format(new Date(timePointer.getMillis())));

			// If the daypointer is today, disable the day bumping to tomorrow (or future?!)
			DateTime todayPointer = DateTools.midnightTodayCopenhagen().toDateTime();
			if (timePointer.getMillis() == todayPointer.getMillis()) {
				vh.rightArrow.setImageDrawable(null);
				vh.rightArrow.setEnabled(false);
			} else {
				vh.rightArrow.setImageResource(R.drawable.arrow_next_autotracker);
				vh.rightArrow.setEnabled(true);
			}

			// Set up listeners so the user can choose day
			vh.rightArrow.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) {
					// The calculator gets the new date before the builder calls getBonusPoints on
					// it, then the week graph moves, and notifyDataSetChanged rebinds every row,
					// including this chooser with its new date and arrow state.
					timePointer = timePointer.plusDays(1);
					bonusPointCalculator.setDate(timePointer);
					activities = DayListBuilder.getSummaryItems(context, resolver, timePointer, bonusPointCalculator);
					weekDataManager.setTime(timePointer);
					notifyDataSetChanged();
				}
			});
			vh.leftArrow.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					// Same steps as the right arrow, one day back; nothing here limits how far
					// back the user can go.
					timePointer = timePointer.minusDays(1);
					bonusPointCalculator.setDate(timePointer);
					activities = DayListBuilder.getSummaryItems(context, resolver, timePointer, bonusPointCalculator);
					weekDataManager.setTime(timePointer);
					notifyDataSetChanged();
				}
			});
		} catch (Exception e) {
			Log.e("", "", e);
		}
	}

}
