/*
 * Shows the exercise page of the dashboard. It sets the title, fills the bottom area with
 * fragments for today's bonus fields, today's planned fields and this week's activity, and rotates
 * a tip in the subtitle. loadPage must run before the other methods, because it stores the
 * subtitle and activity that setRandomAdvice, shrinkGrow and the click handlers use. The first tip
 * is a string resource, and later ones are random did-you-know rows for the partner and the
 * "Motion" category. A shrink, new tip and grow cycle repeats on a 15 second delay until stopPage
 * sets pageStopped.
 */
package com.weltenex.dashPageLoaders;

import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.QueryBuilder;
import com.weltenex.dashboard_swipe.fragments.FieldsActivityThisWeekFragment;
import com.weltenex.dashboard_swipe.fragments.TodaysBonusFieldsFragment;
import com.weltenex.dashboard_swipe.fragments.TodaysPlannedFieldsFragment;
import com.weltenex.dashboard_swipe_list.MotionSwipableListActivity;
import com.weltenex.database.tables.TableDidYouKnow;

import java.util.ArrayList;
import java.util.HashMap;

public class ExerciseLoader extends DashboardLoader {

	/**
	 * Reset to false by each loadPage, so the resource tip is shown first on every load.
	 */
	boolean hasFirstInfoTextBeenShown = false;
	TextView subtitle;
	MFActivity contextMFActivity;
	/**
	 * Read at the end of each shrink animation, so stopPage also halts a cycle that is already
	 * under way.
	 */
	boolean pageStopped = false;
	/**
	 * Created with the default constructor, so its runnables run on the looper of the thread that
	 * builds this loader.
	 */
	Handler handler = new Handler();
	/**
	 * Value matched against category_type in the tip query; null removes that condition.
	 */
	String mCategoryType;

	@Override
	public void loadPage(int moduleId, FragmentManager fragmentManager, MFActivity contextMFActivity, HashMap<Integer, ArrayList<Fragment>> fragmentChache, ViewGroup bottomContentContainer, final TextView title, final TextView subtitle) throws Exception {
		pageStopped = false;
		hasFirstInfoTextBeenShown= false;
		mCategoryType = "Motion";

		title.setVisibility(View.VISIBLE);
		subtitle.setVisibility(View.VISIBLE);

		this.subtitle = subtitle;
		this.contextMFActivity = contextMFActivity;
		LayoutInflater inflater = LayoutInflater.from(contextMFActivity);
		title.setText(R.string.motion);
		
		// The top back stack entry is popped at once and the old views are cleared before the
		// exercise layout is inflated.
		fragmentManager.popBackStackImmediate();
		bottomContentContainer.removeAllViews();
		View exerciseBottom = inflater.inflate(R.layout.dashbottom_exercise, bottomContentContainer, false);

		ViewGroup bonusFieldsContainer = (ViewGroup) exerciseBottom.findViewById(R.id.fragmentcontainer_bonus_fields);

		ViewGroup plannedFieldsContainer = (ViewGroup) exerciseBottom.findViewById(R.id.fragmentcontainer_planned_fields);

		ViewGroup daysTrainingContainer = (ViewGroup) exerciseBottom.findViewById(R.id.fragmentcontainer_days_training);

		bottomContentContainer.addView(exerciseBottom);

		// Fragments are added only if the cache has no entry for this module id; otherwise no
		// transaction is made.
		ArrayList<Fragment> dietFragments = fragmentChache.get(moduleId);

		if (dietFragments == null) {


			FragmentTransaction fragmentTransition = fragmentManager.beginTransaction();
			TodaysBonusFieldsFragment tTodaysBonusFieldsFragment = new TodaysBonusFieldsFragment(contextMFActivity.app);
			TodaysPlannedFieldsFragment weightLostFragment = new TodaysPlannedFieldsFragment(contextMFActivity.app);				
			FieldsActivityThisWeekFragment weightDeadlineFragment = new FieldsActivityThisWeekFragment(contextMFActivity.app);

			fragmentTransition.add(bonusFieldsContainer.getId(), tTodaysBonusFieldsFragment);
			fragmentTransition.add(plannedFieldsContainer.getId(), weightLostFragment);
			fragmentTransition.add(daysTrainingContainer.getId(), weightDeadlineFragment);
			fragmentTransition.commit();
		}

		setRandomAdvice(contextMFActivity, subtitle);

		handler.postDelayed(shrinkGrow, 15000);
	}

	private void setRandomAdvice(MFActivity contextMFActivity,
			TextView subtitle) {
		// Each lead-in marker is swapped for a phrase, then trimmed and capitalized, and the
		// result is parsed as HTML so tags in the tip are rendered.
		subtitle.setText(Html.fromHtml(capitalize(capitalize(getRandomVidsteDuAt(contextMFActivity).replace(".. at", "Vidste du at").trim()).replace(".. that", "Did you know that").trim())));
		// Cancels any pending cycle before posting, so changing the tip restarts the 15 s wait.
		handler.removeCallbacks(shrinkGrow);
		handler.postDelayed(shrinkGrow, 15000);
	}

	/**
	 * Keeps only the first character upper-case, e.g. "mOVE More" becomes "Move more"; an empty
	 * string is returned unchanged, and s must not be null.
	 */
	public static String capitalize(String s) {
		return (s.length() == 0) ? s : s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
	}

	private String getRandomVidsteDuAt(MFActivity contextMFActivity) {
		String randomVidsteDuAt = "";

		// The first call returns the resource text and sets the flag, so each later call queries
		// the database.
		if ( ! hasFirstInfoTextBeenShown) {
			hasFirstInfoTextBeenShown= true;
			randomVidsteDuAt = contextMFActivity.getString(R.string.dash_exercise_first_info_text);
		} else {

			// Asks for the text column of one random row for the current partner.
			QueryBuilder qb = new QueryBuilder(TableDidYouKnow._CONTENT_URI)
			.select("text").wherePartnerId(contextMFActivity.app.getPartnerId()).orderBy("RANDOM()").limit("1");

			if (mCategoryType != null) {
				qb.whereColumnEquals("category_type", mCategoryType);
			}

			Cursor c = qb.query(contextMFActivity);

			// With no matching row the method returns the empty string.
			if (c.getCount() > 0) {
				c.moveToFirst();
				randomVidsteDuAt = c.getString(0);
			}

			c.close();
		}

		return randomVidsteDuAt;

	}


	/**
	 * Shrinks the subtitle, sets a new tip when that ends, then grows it back; the next cycle is
	 * posted from setRandomAdvice.
	 */
	Runnable shrinkGrow = new Runnable() {

		@Override
		public void run() {
			Animation shirnk = AnimationUtils.loadAnimation(contextMFActivity, R.anim.scale_shrink);
			shirnk.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The flag is checked after the shrink because stopPage may run while it
					// plays.
					if (pageStopped) {
						subtitle.clearAnimation();
						return;
					}
					// Besides changing the text, this posts the next cycle 15 s later.
					setRandomAdvice(contextMFActivity, subtitle);
					Animation grow = AnimationUtils.loadAnimation(contextMFActivity, R.anim.scale_grow);
					grow.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {

						}
					});
					subtitle.startAnimation(grow);
				}
			});

			subtitle.startAnimation(shirnk);
		}
	};

	@Override
	public void stopPage() {
		// Pending runs are removed here; a running animation stops itself through the flag.
		pageStopped = true;
		handler.removeCallbacks(shrinkGrow);
	}

	@Override
	public void runTitleClickAction() {
		Intent articleListIntent = new Intent(contextMFActivity, MotionSwipableListActivity.class);
		// The extra is the menu string resource id, passed as an int.
		articleListIntent.putExtra("ARTICLE_TOP", R.string.menu_motion);
		contextMFActivity.startActivity(articleListIntent);
	}

	@Override
	public void runSubtitleClickAction() {
		// Replaces the tip right away and restarts the 15 s timer.
		setRandomAdvice(contextMFActivity, subtitle);
	}

	@Override
	public void runImageClickAction() {


	}

}
