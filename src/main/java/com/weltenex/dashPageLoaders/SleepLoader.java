/*
 * Builds the sleep dashboard page. loadPage sets a fixed title and subtitle, replaces the bottom
 * area with the sleep wellbeing overview layout, and adds a new SleepWellbeingFragment to it on
 * each load. The private helpers inflate other bottom layouts with wellbeing, health score and
 * body age fragments, or pick an info text: first a fixed string, then a random matching row from
 * the did-you-know table. Clicking the title opens the article list for the sleep category, using
 * the activity stored by loadPage.
 */
package com.weltenex.dashPageLoaders;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItem;
import com.weltenex.content.QueryBuilder;
import com.weltenex.dashboard_swipe.fragments.BodyAgeFragment;
import com.weltenex.dashboard_swipe.fragments.HealthScoreFragment;
import com.weltenex.dashboard_swipe.fragments.SleepWellbeingFragment;
import com.weltenex.dashboard_swipe.fragments.WellbeingFragment;
import com.weltenex.database.tables.TableDidYouKnow;
import com.weltenex.modules.videnom.ArticleListActivity;
import com.selrolor.tools.AndroidTools;

import java.util.ArrayList;
import java.util.HashMap;

public class SleepLoader extends DashboardLoader {

	MFActivity contextMFActivity;
	TextView subtitle;
	/**
	 * Reset on every loadPage so that the next getRandomVidsteDuAt call returns the fixed
	 * first-info text before any random ones.
	 */
	boolean hasFirstInfoTextBeenShown = false;

	@Override
	public void loadPage(int moduleId, FragmentManager fragmentManager, MFActivity contextMFActivity, HashMap<Integer, ArrayList<Fragment>> fragmentChache, ViewGroup bottomContentContainer, TextView title,
			TextView subtitle) throws Exception {
		hasFirstInfoTextBeenShown = false;
		title.setVisibility(View.VISIBLE);
		subtitle.setVisibility(View.VISIBLE);
		subtitle.setText(R.string.how_is_your_sleep_you_can_update_it_here);
		this.subtitle = subtitle;
		this.contextMFActivity = contextMFActivity;

		LayoutInflater inflater = LayoutInflater.from(contextMFActivity);

		title.setText(R.string.sleep);  
		fragmentManager.popBackStackImmediate();
		bottomContentContainer.removeAllViews();

		View smokeStopBottom = inflater.inflate(R.layout.dashbottom_overview_sleep_wellbeing, bottomContentContainer, false);
		ViewGroup bonusFieldsContainer = (ViewGroup) smokeStopBottom.findViewById(R.id.overview_container);
		// No fragment cache is checked here, so every load adds a fresh SleepWellbeingFragment.
		// Because commit is asynchronous, the layout can be added to the container after it and
		// the transaction still finds overview_container.
		FragmentTransaction fragmentTransition = fragmentManager.beginTransaction();
			SleepWellbeingFragment sleepWelbeingFragment = new SleepWellbeingFragment(contextMFActivity.app);
			fragmentTransition.add(bonusFieldsContainer.getId(), sleepWelbeingFragment);
			fragmentTransition.commit();
		bottomContentContainer.addView(smokeStopBottom);

	}

	private void setupBottom(int moduleId, FragmentManager fragmentManager, MFActivity contextMFActivity, HashMap<Integer, ArrayList<Fragment>> fragmentChache, ViewGroup bottomContentContainer,
			LayoutInflater inflater) {
		View dietBottom = inflater.inflate(R.layout.dashbottom_diet, bottomContentContainer, false);
		ViewGroup remaingFieldsContainer = (ViewGroup) dietBottom.findViewById(R.id.fragmentcontainer_remaining_fields);
		ViewGroup weightLostContainer = (ViewGroup) dietBottom.findViewById(R.id.fragmentcontainer_weight_lost);
		ViewGroup weightDeadlineContainer = (ViewGroup) dietBottom.findViewById(R.id.fragmentcontainer_weight_deadline);

		bottomContentContainer.addView(dietBottom);

		// The three fragments are created only when the cache has no list for moduleId, so a
		// cached module keeps whatever it already holds.
		ArrayList<Fragment> dietFragments = fragmentChache.get(moduleId);

		if (dietFragments == null) {
			FragmentTransaction fragmentTransition = fragmentManager.beginTransaction();
			WellbeingFragment wellBeingFragment = new WellbeingFragment(contextMFActivity.app);
			HealthScoreFragment healthScoreFragment = new HealthScoreFragment(contextMFActivity.app);
			BodyAgeFragment bodyAgeFragment = new BodyAgeFragment(contextMFActivity.app);

			fragmentTransition.add(remaingFieldsContainer.getId(), wellBeingFragment);
			fragmentTransition.add(weightLostContainer.getId(), healthScoreFragment);
			fragmentTransition.add(weightDeadlineContainer.getId(), bodyAgeFragment);

			fragmentTransition.commit();
		}
	}

	private void setupBastardBottomModule(int moduleId, FragmentManager fragmentManager, MFActivity callerActivity, HashMap<Integer, ArrayList<Fragment>> fragmentChache, ViewGroup bottomContentContainer,
			LayoutInflater inflater) {
		View smokeStopBottom = inflater.inflate(R.layout.dashbottom_wellbeing_no_bodyage, bottomContentContainer, false);
		ViewGroup fragmentContainer1 = (ViewGroup) smokeStopBottom.findViewById(R.id.fragmentcontainer1);
		ViewGroup fragmentContainer2 = (ViewGroup) smokeStopBottom.findViewById(R.id.fragmentcontainer2);
		bottomContentContainer.addView(smokeStopBottom);

		FragmentTransaction fragmentTransition = fragmentManager.beginTransaction();

		// The app comes from the contextMFActivity field, which loadPage sets, so this helper
		// needs loadPage to have run first.
		WellbeingFragment wellBeingFragment = new WellbeingFragment(contextMFActivity.app, false);
		HealthScoreFragment healthScoreFragment = new HealthScoreFragment(contextMFActivity.app);

		fragmentTransition.add(fragmentContainer1.getId(), wellBeingFragment);
		fragmentTransition.add(fragmentContainer2.getId(), healthScoreFragment);

		fragmentTransition.commit();

	}

	public static String capitalize(final String s) {
		// Upper-cases the first character and lower-cases the rest, e.g. "sLEEP" gives "Sleep". An
		// empty string is returned unchanged, and null throws a NullPointerException at
		// s.length().
		return s.length() != 0 ? s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase() : s;
	}

	@Override
	public void stopPage() {

	}

	@Override
	public void runSubtitleClickAction() {

	}

	/**
	 * Category filter for the random info query; setting it to null drops the category condition
	 * and draws from all of the partner's rows.
	 */
	String mCategoryType = "Velvaere";

	private String getRandomVidsteDuAt(MFActivity contextMFActivity) {
		String title;
		if (!hasFirstInfoTextBeenShown) {
			hasFirstInfoTextBeenShown = true;
			title = contextMFActivity.getString(R.string.dash_weelbeing_first_info_text);
		} else {
			// ORDER BY RANDOM() with limit 1 lets the database pick one random row. The category
			// condition is added afterward on the same builder, before query runs.
			QueryBuilder qb = new QueryBuilder(TableDidYouKnow._CONTENT_URI).select("text").wherePartnerId(contextMFActivity.app.getPartnerId()).orderBy("RANDOM()").limit("1");
			if (mCategoryType != null) {
				qb.whereColumnEquals("category_type", mCategoryType);
			}
			// Stays empty when no row matches, so callers get "" rather than null.
			title = "";
			Cursor c = qb.query(contextMFActivity);
			if (c.getCount() > 0) {
				c.moveToFirst();
				title = c.getString(0);
			}
			c.close();
		}
		return title;
	}

	@Override
	public void runTitleClickAction() {
		// Opens the article list in a new task, filtered to category_type "SovGodt", with 10308
		// and R.string.sleep passed to MFMenuItem.FromActivity; this needs contextMFActivity from
		// loadPage.
		contextMFActivity.startActivityInNewTask(MFMenuItem.FromActivity(10308, R.string.sleep, ArticleListActivity.class, AndroidTools.createBundle("category_type",
				"SovGodt")));
	}

	@Override
	public void runImageClickAction() {
	}

}
