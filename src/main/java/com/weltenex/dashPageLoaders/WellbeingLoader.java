/*
 * Fills the wellbeing dashboard page by setting the title, starting the rotating subtitle tips and
 * placing wellbeing fragments in the bottom container. If configuration hides the body-age menu
 * item or it cannot be found, a two-fragment layout without body age is used. Otherwise a
 * three-fragment layout adds a body-age fragment. Tips start with a fixed intro text and continue
 * with random did-you-know rows for this page's category, swapped every 15 seconds by a
 * shrink-and-grow animation. The rotation runs until stopPage sets pageStopped and removes the
 * queued runnable.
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
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.QueryBuilder;
import com.weltenex.dashboard_swipe.fragments.BodyAgeFragment;
import com.weltenex.dashboard_swipe.fragments.HealthScoreFragment;
import com.weltenex.dashboard_swipe.fragments.WellbeingFragment;
import com.weltenex.dashboard_swipe_list.WellbeingSwipableListActivity;
import com.weltenex.database.tables.TableDidYouKnow;
import com.weltenex.resources.ConfigurationManager;

import java.util.ArrayList;
import java.util.HashMap;

public class WellbeingLoader extends DashboardLoader {
	TextView subtitle;
	boolean hasFirstInfoTextBeenShown = false;
	Handler handler = new Handler();
	MFActivity contextMFActivity;
	/**
	 * Fixed at construction, and limits the tip query to rows with this category_type value.
	 */
	String mCategoryType = "Velvaere";
	boolean pageStopped = false;

	@Override
	public void loadPage(int moduleId, final FragmentManager fragmentManager, final MFActivity contextMFActivity,
			HashMap<Integer, ArrayList<Fragment>> fragmentChache, final ViewGroup bottomContentContainer,
			TextView title, TextView subtitle) throws Exception {

		// Reset on each load so the intro text comes first again and a page stopped earlier
		// rotates again.
		hasFirstInfoTextBeenShown = false;
		pageStopped = false;
		title.setVisibility(View.VISIBLE);
		subtitle.setVisibility(View.VISIBLE);

		this.subtitle = subtitle;
		this.contextMFActivity = contextMFActivity;

		final LayoutInflater inflater = LayoutInflater.from(contextMFActivity);

		title.setText(R.string.velv_re);
		// Pops the top back-stack entry synchronously before the bottom container is cleared and
		// refilled.
		fragmentManager.popBackStackImmediate();

		bottomContentContainer.removeAllViews();

		setRandomAdvice(contextMFActivity, subtitle);
		handler.postDelayed(shrinkGrow, 15000);

		// if menu item "Bodyage" hidden or not available
		if (ConfigurationManager.hideBodyage
				|| ApplicationConfiguration.getMenuItemFromNameRes(R.string.menu_tests_bodyage, contextMFActivity.app) == null) {
			// Layout with two containers, wellbeing and health score, and no body age.
			setupBastardBottomModule(moduleId, fragmentManager, contextMFActivity, fragmentChache, bottomContentContainer, inflater);
		} else {
			// Layout with three containers: wellbeing, health score and body age.
			setupBottom(moduleId, fragmentManager, contextMFActivity, fragmentChache, bottomContentContainer, inflater);

		}

	}

	/**
	 * Places the wellbeing, health score and body-age fragments in the three containers of the
	 * diet layout.
	 */
	private void setupBottom(int moduleId, final FragmentManager fragmentManager, MFActivity contextMFActivity,
			HashMap<Integer, ArrayList<Fragment>> fragmentChache, final ViewGroup bottomContentContainer, LayoutInflater inflater) {
		// setup layout
		View dietBottom = inflater.inflate(R.layout.dashbottom_diet, bottomContentContainer, false);
		ViewGroup remaingFieldsContainer = (ViewGroup) dietBottom.findViewById(R.id.fragmentcontainer_remaining_fields);
		ViewGroup weightLostContainer = (ViewGroup) dietBottom.findViewById(R.id.fragmentcontainer_weight_lost);
		ViewGroup weightDeadlineContainer = (ViewGroup) dietBottom.findViewById(R.id.fragmentcontainer_weight_deadline);
		// The view is added before the transaction, so its containers are already in the hierarchy
		// when the fragments attach.
		bottomContentContainer.addView(dietBottom);

		// Load fragments
		ArrayList<Fragment> dietFragments = fragmentChache.get(moduleId);
		// Fragments are added only when the cache holds no list for moduleId. With a cached list
		// the layout is still added but gets no fragments here, and this method never stores
		// anything in the cache.
		if (dietFragments == null) {
			// set fragments
			FragmentTransaction fragmentTransition = fragmentManager.beginTransaction();
			WellbeingFragment wellBeingFragment = new WellbeingFragment(contextMFActivity.app);
			HealthScoreFragment healthScoreFragment = new HealthScoreFragment(contextMFActivity.app);
			BodyAgeFragment bodyAgeFragment = new BodyAgeFragment(contextMFActivity.app);

			fragmentTransition.add(remaingFieldsContainer.getId(), wellBeingFragment);
			fragmentTransition.add(weightLostContainer.getId(), healthScoreFragment);
			fragmentTransition.add(weightDeadlineContainer.getId(), bodyAgeFragment);

			// end transition
			fragmentTransition.commit();
		}
	}

	private void setupBastardBottomModule(int moduleId, final FragmentManager fragmentManager, MFActivity contextMFActivity,
			HashMap<Integer, ArrayList<Fragment>> fragmentChache, final ViewGroup bottomContentContainer, LayoutInflater inflater) {
		// setup layout
		View smokeStopBottom = inflater.inflate(R.layout.dashbottom_wellbeing_no_bodyage, bottomContentContainer, false);
		ViewGroup fragmentContainer1 = (ViewGroup) smokeStopBottom.findViewById(R.id.fragmentcontainer1);
		ViewGroup fragmentContainer2 = (ViewGroup) smokeStopBottom.findViewById(R.id.fragmentcontainer2);
		bottomContentContainer.addView(smokeStopBottom);

		// set fragments
		FragmentTransaction fragmentTransition = fragmentManager.beginTransaction();

		// The second constructor argument is false only in this layout without body age.
		WellbeingFragment wellBeingFragment = new WellbeingFragment(((MFActivity) contextMFActivity).app, false);
		HealthScoreFragment healthScoreFragment = new HealthScoreFragment(((MFActivity) contextMFActivity).app);
		fragmentTransition.add(fragmentContainer1.getId(), wellBeingFragment);
		fragmentTransition.add(fragmentContainer2.getId(), healthScoreFragment);

		// end transition
		fragmentTransition.commit();
	}

	/**
	 * Builds the subtitle from the next tip and restarts the 15-second timer, so a tap also delays
	 * the next automatic swap.
	 */
	private void setRandomAdvice(MFActivity contextMFActivity, TextView subtitle) {

		// '.. at' becomes the Danish phrase and '.. that' the English one. Each capitalize call
		// then lower-cases everything after the first letter, so '.. at X' ends as 'Vidste du at
		// x'.
		String firstLetterCapsText = capitalize(capitalize(getRandomVidsteDuAt(contextMFActivity).replace(".. at", "Vidste du at").trim())
				.replace(".. that", "Did you know that").trim());
		subtitle.setText(Html.fromHtml(firstLetterCapsText));
		// Drops any queued swap before posting a new one 15 seconds out.
		handler.removeCallbacks(shrinkGrow);
		handler.postDelayed(shrinkGrow, 15000);

	}

	// shrinks the subtitle, swaps in a new advice and grows it back
	Runnable shrinkGrow = new Runnable() {
		@Override
		public void run() {
			// The cycle continues because setRandomAdvice, called when the shrink ends, posts this
			// runnable again. The grow animation's listener does nothing.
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
					// Returning here means a stopped page gets no new tip and no further
					// rescheduling.
					if (pageStopped) {
						subtitle.clearAnimation();
						return;
					}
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

	/**
	 * Upper-cases the first character and lower-cases the rest, so 'gOOD Day' gives 'Good day'. An
	 * empty string is returned unchanged, and null throws.
	 */
	public static String capitalize(String s) {
		if (s.length() == 0)
			return s;
		return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
	}

	/**
	 * The first call after loadPage returns the fixed intro string. Later calls fetch one random
	 * row's text for the partner id and category, falling back to an empty string when nothing
	 * matches.
	 */
	private String getRandomVidsteDuAt(MFActivity contextMFActivity) {

		String vidsteduat;

		if (!hasFirstInfoTextBeenShown) {
			hasFirstInfoTextBeenShown = true;
			vidsteduat = contextMFActivity.getString(R.string.dash_weelbeing_first_info_text);
		} else {
			QueryBuilder qb = new QueryBuilder(TableDidYouKnow._CONTENT_URI).select("text")
					.wherePartnerId(contextMFActivity.app.getPartnerId()).orderBy("RANDOM()").limit("1");
			if (mCategoryType != null)
				qb.whereColumnEquals("category_type", mCategoryType);

			vidsteduat = "";
			Cursor c = qb.query(contextMFActivity);
			if (c.getCount() > 0) {
				c.moveToFirst();
				vidsteduat = c.getString(0);
			}
			// Closed on both paths, including when the query returned no rows.
			c.close();
		}

		return vidsteduat;
	}

	@Override
	public void stopPage() {
		pageStopped = true;
		// Only the queued runnable is removed. A running shrink animation still ends and sees
		// pageStopped.
		handler.removeCallbacks(shrinkGrow);
	}

	@Override
	public void runImageClickAction() {

	}

	@Override
	public void runSubtitleClickAction() {
		// Shows a new tip at once and restarts the 15-second timer.
		setRandomAdvice(contextMFActivity, subtitle);
	}

	@Override
	public void runTitleClickAction() {
		Intent articleListIntent = new Intent(contextMFActivity, WellbeingSwipableListActivity.class);
		// The extra holds the string resource id, an int, not the text itself.
		articleListIntent.putExtra("ARTICLE_TOP", R.string.menu_wellbeing);
		contextMFActivity.startActivity(articleListIntent);
	}

}
