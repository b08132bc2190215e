/*
 * Presents one tracked activity as a single pager page. The page shows its name, a geo-data
 * marker, an image, a distance and steps line, and an energy-burn and fields line. getCount is
 * fixed at 1, so the pager builds position 0, which inflates the status layout and fills it
 * through setupActivityView. Any other position would only inflate the edit layout, without
 * filling it. When separateView is false, a tap opens the map screen if geo points exist and a
 * long press opens the edit dialog. When it is true, no listeners are set and the
 * timeline-continue image is hidden.
 */
package com.weltenex.day_overview;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weltenex.autotracker.AutoTrackerActivityMapActivity;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.movementautotracker.R;
import com.weltenex.tools.BonusPointCalculator;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ActivityStatusAndSettingsPageAdapter extends PagerAdapter {

	private ImageView activityTimelineContinue;
	private ImageView activityHasGeoImage;
	private ImageView activityImage;
	private LinearLayout activityDetailsContainer;
	private ImageView activityDistanceImage;
	private TextView activityName;
	private RelativeLayout distanceContainer;
	private TextView activityDistanceText;
	private ImageView activityCaloriesImage;
	private TextView activityCaloriesText;
	private View possibleViewFiller;
	private RelativeLayout caloriesContainer;

	DecimalFormatter decimalFormatter = new DecimalFormatter("#.#");
	BonusPointCalculator bonusPointCalculator;
	TrackedActivity activity;
	Context mContext;
	/**
	 * Chooses between the interactive timeline row (false: click handlers attached) and a
	 * standalone page (true: no handlers, timeline-continue image hidden).
	 */
	boolean separateView;

	public ActivityStatusAndSettingsPageAdapter(TrackedActivity activity,
			BonusPointCalculator bonusPointCalculator, Context context,
			boolean createSeparateView) {
		super();

		this.bonusPointCalculator = bonusPointCalculator;
		this.activity = activity;
		mContext = context;
		separateView = createSeparateView;
	}

	@Override
	public int getCount() {

		return 1;
	}

	@Override
	public Object instantiateItem(View collection, int position) {

		View eventView;

		// Position 0 is the filled status page. The edit layout is inflated only for other
		// positions and is added without any data bound to it.
		if (position == 0) {
			eventView = View.inflate(mContext,
					R.layout.page_autotracker_activity, null);

			setupActivityView(eventView);
			((ViewPager) collection).addView(eventView, 0);

		} else {
			eventView = View.inflate(mContext,
					R.layout.page_autotracker_activity_edit, null);

			((ViewPager) collection).addView(eventView, 0);

		}

		return eventView;
	}

	/**
	 * Rebinds every view field to the views of rootView. It must run before those fields are
	 * touched in setupActivityView.
	 */
	private void findViews(View rootView) {
		activityImage = (ImageView) rootView.findViewById(R.id.activity_image);
		activityHasGeoImage = (ImageView) rootView
				.findViewById(R.id.activity_has_geo_image);
		activityDetailsContainer = (LinearLayout) rootView
				.findViewById(R.id.activity_details_container);
		activityName = (TextView) rootView.findViewById(R.id.activity_name);
		distanceContainer = (RelativeLayout) rootView
				.findViewById(R.id.distance_container);
		activityDistanceImage = (ImageView) rootView
				.findViewById(R.id.activity_distance_image);
		activityDistanceText = (TextView) rootView
				.findViewById(R.id.activity_distance_text);
		caloriesContainer = (RelativeLayout) rootView
				.findViewById(R.id.calories_container);
		activityCaloriesImage = (ImageView) rootView
				.findViewById(R.id.activity_calories_image);
		activityCaloriesText = (TextView) rootView
				.findViewById(R.id.activity_calories_text);
		possibleViewFiller = rootView.findViewById(R.id.possible_view_filler);
		activityTimelineContinue = (ImageView) rootView
				.findViewById(R.id.activity_timeline_continue);
	}

	private void setupActivityView(final View eventView) {

		findViews(eventView);

		String nameAndSteps = getActivityName();

		activityName.setText(nameAndSteps);

		// Geo points are looked up by both the local entry id and the remote id. The icon reflects
		// the state when the page is built.
		if (AutoTrackerActivityMapActivity.hasGeoPoints(
				mContext.getContentResolver(), activity.entryId,
				activity.remoteId)) {
			activityHasGeoImage.setVisibility(View.VISIBLE);
		} else {
			activityHasGeoImage.setVisibility(View.GONE);
		}

		// The image is only requested when a URL is present; otherwise the image view keeps
		// whatever its layout gives it.
		if (activity.imageUrl != null) {
			ImageLoader.getInstance().displayImage(activity.imageUrl,
					activityImage);
		}

		String distanceString = getDistanceString();
		if (distanceString == null) {
			distanceContainer.setVisibility(View.GONE);
		} else {
			distanceContainer.setVisibility(View.VISIBLE);
			activityDistanceText.setText(distanceString);
		}

		String speedString = getSpeedString();
		if (speedString == null) {
			caloriesContainer.setVisibility(View.GONE);
		} else {
			caloriesContainer.setVisibility(View.VISIBLE);
			activityCaloriesText.setText(speedString);
		}

		// Only rows inside the day timeline get tap and long-press behaviour.
		if (!separateView) {
			eventView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checked again at tap time, so geo points stored after the page was built
					// still open the map.
					if (AutoTrackerActivityMapActivity.hasGeoPoints(
							mContext.getContentResolver(), activity.entryId,
							activity.remoteId)) {

						Intent editActivityIntent = new Intent(mContext,
								AutoTrackerActivityMapActivity.class);

						editActivityIntent.putExtra("entryId", activity.entryId);
						editActivityIntent.putExtra("remoteId",
								activity.remoteId);
						mContext.startActivity(editActivityIntent);

					} else {
						// A duration of 0 is Toast.LENGTH_SHORT.
						Toast.makeText(mContext, "Ingen geo punkter.", 0)
								.show();
					}
				}
			});

			eventView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// The edit dialog receives only entryId. Returning true consumes the long
					// press, so the tap handler does not also fire.
					Intent editActivityIntent = new Intent(
							mContext,
							com.weltenex.day_overview.EditTrackedActivityDialog.class);

					editActivityIntent.putExtra("entryId", activity.entryId);
					mContext.startActivity(editActivityIntent);

					return true;
				}
			});
		} else {
			activityTimelineContinue.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the text for the calories row: the energy burn worked out from bonusFields, a slash,
	 * then bonusFields formatted with the "#.#" pattern followed by " felter".
	 */
	private String getSpeedString() {
		return bonusPointCalculator.translateFieldsToEnergyburn(
				activity.bonusFields) + " / " + decimalFormatter.format(
				activity.bonusFields) + " felter";
	}

	/**
	 * The distance is truncated to whole metres and steps are appended only when positive. For
	 * example, 1234.7 m with 350 steps gives "1234 m / 350 skridt", 1234.7 m with 0 steps gives
	 * "1234 m", and a null distance gives "moot".
	 */
	private String getDistanceString() {
		return activity.distance == null ? "moot" : (int) activity.distance
				.doubleValue()
				+ " m"
				+ (activity.steps > 0 ? " / " + activity.steps + " skridt" : "");
	}

	/**
	 * Returns the stored name unchanged; setupActivityView uses it as the page title.
	 */
	public String getActivityName() {
		return activity.name;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// As in the chooser adapter, the page object is the view itself.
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
		return null;
	}

	private static final double RUNNING_SPEED_PIVOT = 10;

	@Override
	public void startUpdate(View container) {
	}
}
