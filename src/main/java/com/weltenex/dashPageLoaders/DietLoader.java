/*
 * Shows the diet page of the dashboard. It sets the title, fills the bottom area with fragments
 * for remaining fields, weight lost and weight deadline, and rotates a tip in the subtitle.
 * loadPage stores the subtitle and activity in fields that setRandomAdvice, shrinkGrow and the
 * click handlers read later, so loadPage must run first. The first tip comes from a string
 * resource, and later tips are random rows of the did-you-know table for the partner and the
 * "Kost" category. About every 15 seconds the subtitle shrinks, gets a new tip and grows back,
 * until stopPage sets pageStopped.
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
import com.weltenex.dashboard_swipe.fragments.RemainingDietFieldsFragment;
import com.weltenex.dashboard_swipe.fragments.WeightDeadlineFragment;
import com.weltenex.dashboard_swipe.fragments.WeightLostFragment;
import com.weltenex.dashboard_swipe_list.KostSwipableListAcitivity;
import com.weltenex.database.tables.TableDidYouKnow;

import java.util.ArrayList;
import java.util.HashMap;

public class DietLoader extends DashboardLoader {
	/**
	 * Stays false until the fixed first tip has been returned; loadPage resets it, so each load
	 * starts with that tip again.
	 */
	boolean hasFirstInfoTextBeenShown = false;
	TextView subtitle;
	MFActivity contextMFActivity;
	/**
	 * Set by stopPage and read when a shrink animation ends, so a cycle already under way stops
	 * instead of changing the tip.
	 */
	boolean pageStopped = false;
	/**
	 * Built with the no-argument constructor, so posts run on the looper of the thread that
	 * creates the loader.
	 */
	Handler handler = new Handler();
	/**
	 * Category the tip query filters on; when null the query has no category filter.
	 */
	String mCategoryType;

	@Override
	public void loadPage(int moduleId, FragmentManager fragmentManager, MFActivity contextMFActivity, HashMap<Integer, ArrayList<Fragment>> fragmentChache, ViewGroup bottomContentContainer, final TextView title, final TextView subtitle) throws Exception {
		pageStopped = false;
		hasFirstInfoTextBeenShown= false;
		mCategoryType = "Kost";
		title.setVisibility(View.VISIBLE);
		subtitle.setVisibility(View.VISIBLE);
		
		this.subtitle = subtitle;
		this.contextMFActivity = contextMFActivity;

		LayoutInflater inflater = LayoutInflater.from(contextMFActivity);
		title.setText(R.string.kost);
		
		// Pops the top back stack entry at once, and the container is emptied, before this page's
		// layout goes in.
		fragmentManager.popBackStackImmediate();
		bottomContentContainer.removeAllViews();
		// Inflated with attachToRoot false and added by hand below, after its fragment containers
		// are looked up.
		View dietBottom = inflater.inflate(R.layout.dashbottom_diet, bottomContentContainer, false);

		ViewGroup remaingFieldsContainer = (ViewGroup) dietBottom.findViewById(R.id.fragmentcontainer_remaining_fields);
		ViewGroup weightLostContainer = (ViewGroup) dietBottom.findViewById(R.id.fragmentcontainer_weight_lost);
		ViewGroup weightDeadlineContainer = (ViewGroup) dietBottom.findViewById(R.id.fragmentcontainer_weight_deadline);

		bottomContentContainer.addView(dietBottom);

		ArrayList<Fragment> dietFragments = fragmentChache.get(moduleId);

		// Fragments are added only when the cache has no list for this module id; a cached module
		// gets no new fragments here.
		if (dietFragments == null) {
			FragmentTransaction fragmentTransition = fragmentManager.beginTransaction();
			RemainingDietFieldsFragment remainingFieldFragment = new RemainingDietFieldsFragment(contextMFActivity.app);
			WeightLostFragment weightLostFragment = new WeightLostFragment(contextMFActivity.app);				
			WeightDeadlineFragment weightDeadlineFragment = new WeightDeadlineFragment(contextMFActivity.app);

			fragmentTransition.add(remaingFieldsContainer.getId(), remainingFieldFragment);
			fragmentTransition.add(weightLostContainer.getId(), weightLostFragment);
			fragmentTransition.add(weightDeadlineContainer.getId(), weightDeadlineFragment);
			fragmentTransition.commit();
		}

		setRandomAdvice(contextMFActivity, subtitle);
		
		handler.postDelayed(shrinkGrow, 15000);
	}

	private void setRandomAdvice(MFActivity contextMFActivity,
			TextView subtitle) {
		// The tip has ".. at" and ".. that" replaced by lead-in phrases, with a trim and
		// capitalize after each step, then is parsed as HTML so markup in the tip renders.
		subtitle.setText(Html.fromHtml(capitalize(capitalize(getRandomVidsteDuAt(contextMFActivity).replace(".. at", "Vidste du at").trim()).replace(".. that", "Did you know that").trim())));
		// Removing before posting leaves one pending run from this call and restarts the 15 s wait
		// whenever the tip changes.
		handler.removeCallbacks(shrinkGrow);
		handler.postDelayed(shrinkGrow, 15000);
	}
	
	/**
	 * Upper-cases the first character and lower-cases the rest, e.g. "hELLO World" becomes "Hello
	 * world"; an empty string comes back unchanged, and s must not be null.
	 */
	public static String capitalize(String s) {
	    return (s.length() == 0) ? s : s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
	}
	
	private String getRandomVidsteDuAt(MFActivity contextMFActivity) {
		String randomVidsteDuAt = "";
		
		// The first call after loadPage returns the resource text and flips the flag, so later
		// calls read the database.
		if (!hasFirstInfoTextBeenShown) {
			hasFirstInfoTextBeenShown= true;
			randomVidsteDuAt = contextMFActivity.getString(R.string.dash_diet_first_info_text);
		} else {
			QueryBuilder qb = new QueryBuilder(TableDidYouKnow._CONTENT_URI)
			.select("text").wherePartnerId(contextMFActivity.app.getPartnerId()).orderBy("RANDOM()").limit("1");

			if (mCategoryType != null) {
				qb.whereColumnEquals("category_type", mCategoryType);
			}
			
			Cursor c = qb.query(contextMFActivity);

			// An empty result leaves the empty string, which capitalize returns unchanged.
			if (c.getCount() > 0) {
				c.moveToFirst();
				randomVidsteDuAt = c.getString(0);
			}

			c.close();
		}

		return randomVidsteDuAt;


	}


	/**
	 * One cycle shrinks the subtitle, swaps in a new tip when the shrink ends, then grows it back;
	 * setRandomAdvice posts the next cycle.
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
					// Checked only after the shrink ends, because stopPage may have run while it
					// played.
					if (pageStopped) {
						subtitle.clearAnimation();
						return;
					}
					// Also posts the next cycle 15 s from now.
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
		// Removes only pending runs; an animation already playing sees the flag when it ends.
		pageStopped = true;
		handler.removeCallbacks(shrinkGrow);
	}

	@Override
	public void runTitleClickAction() {
		Intent articleListIntent = new Intent(contextMFActivity, KostSwipableListAcitivity.class);
		// The extra carries the menu string resource id as an int, not the text.
		articleListIntent.putExtra("ARTICLE_TOP", R.string.menu_kost);
		contextMFActivity.startActivity(articleListIntent);
		
	}

	@Override
	public void runSubtitleClickAction() {
		// Shows a new tip now and restarts the 15 s timer.
		setRandomAdvice(contextMFActivity, subtitle);
	}

	@Override
	public void runImageClickAction() {

		
	}

}
