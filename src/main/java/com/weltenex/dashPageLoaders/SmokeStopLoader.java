/*
 * Fills the smoking-cessation dashboard page. It sets the title, asks the app's rygestop content
 * for the user's smoking status, and from that status picks which fragments go into the bottom
 * container. The subtitle first shows a fixed intro text and then random tips from the
 * did-you-know table, swapped every 15 seconds by a shrink-and-grow animation. loadPage must run
 * before the click actions or the runnable, because it stores the subtitle view and activity they
 * use. stopPage halts the rotation by setting pageStopped and removing the queued runnable.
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
import com.weltenex.dashboard_swipe.fragments.SmokestopAfterCompletionOverviewFragment;
import com.weltenex.dashboard_swipe.fragments.SmokestopCutDownQuittingFragment;
import com.weltenex.dashboard_swipe.fragments.SmokestopSavingsCompressedFragment;
import com.weltenex.dashboard_swipe.fragments.SmokestopTodaysCigsFragment;
import com.weltenex.dashboard_swipe_list.SmokestopSwipableListActivity;
import com.weltenex.database.tables.TableDidYouKnow;
import com.weltenex.modules.rygestop.RygestopContent;
import com.selrolor.tools.DateTools;

import java.util.ArrayList;
import java.util.HashMap;

public class SmokeStopLoader extends DashboardLoader {
	TextView subtitle;
	/**
	 * Reset in loadPage so each page load shows the fixed intro text before any random tip.
	 */
	boolean hasFirstInfoTextBeenShown = false;
	/**
	 * Set by stopPage and checked when the shrink animation ends, so a stopped page neither loads
	 * a new tip nor starts the grow animation.
	 */
	boolean pageStopped = false;
	Handler handler = new Handler();
	MFActivity contextMainMFActivity;
	/**
	 * loadPage sets this before any tip query runs, so tips are limited to rows with this
	 * category_type value.
	 */
	String mCategoryType;

	@Override
	public void loadPage(int moduleId, final FragmentManager fragmentManager, final MFActivity contextMFActivity,
			HashMap<Integer, ArrayList<Fragment>> fragmentChache, final ViewGroup bottomContentContainer,
			TextView title, TextView subtitle) throws Exception {

		// Resetting here means a reload starts with the intro text and a live rotation, even after
		// an earlier stopPage.
		hasFirstInfoTextBeenShown = false;
		pageStopped = false;
		mCategoryType = "Rygestop";
		title.setVisibility(View.VISIBLE);
		subtitle.setVisibility(View.VISIBLE);

		this.subtitle = subtitle;
		this.contextMainMFActivity = contextMFActivity;

		final LayoutInflater inflater = LayoutInflater.from(contextMFActivity);

		title.setText(R.string.rygestop);
		// Pops the top back-stack entry synchronously before the bottom container is cleared and
		// refilled.
		fragmentManager.popBackStackImmediate();

		bottomContentContainer.removeAllViews();

		contextMFActivity.app.content.rygestop.getSmokingStatus(contextMFActivity, new RygestopContent.RetrieveSmokingStatusCallback() {

			@Override
			public void smokingStatusRetrieved(RygestopContent.SmokingStatus status) {
				// A null status adds no bottom fragments, so the container stays empty because it
				// was cleared above.
				if (status == null)
					return;

				// Status values other than 0, 1 and 2 match no case and leave the bottom container
				// empty.
				switch (status.status) {

				case 0:
				case 1: {
					loadCutDownOrDecidingFragments(fragmentManager, bottomContentContainer, inflater, status);
					break;
				}
				case 2: {
					// The comparison is strict, so a quit day equal to today's Copenhagen midnight
					// counts as reached. With midnight M, a timestampDay of M gives false and
					// shows the savings overview, while M plus one day gives true and keeps the
					// cut-down fragments.
					boolean hasFutureQuitDate = DateTools.midnightTodayCopenhagen().getMillis() < status.timestampDay;
					if (hasFutureQuitDate) {
						loadCutDownOrDecidingFragments(fragmentManager, bottomContentContainer, inflater, status);
					} else {
						loadSavingsAndQuitFragments(fragmentManager, bottomContentContainer, inflater, status);
					}
					break;
				}
				}
			}

			@SuppressWarnings("unused")
			private void loadSavingsAndQuitFragmentsOld(FragmentManager fragmentManager,
					ViewGroup bottomContentContainer, LayoutInflater inflater, RygestopContent.SmokingStatus status) {

				// setup layout
				View smokeStopBottom = inflater.inflate(R.layout.dashbottom_smokestop, bottomContentContainer, false);
				ViewGroup fragmentContainer1 = (ViewGroup) smokeStopBottom.findViewById(R.id.fragmentcontainer1);
				ViewGroup fragmentContainer2 = (ViewGroup) smokeStopBottom.findViewById(R.id.fragmentcontainer2);
				bottomContentContainer.addView(smokeStopBottom);

				// set fragments
				FragmentTransaction fragmentTransition = fragmentManager.beginTransaction();

				SmokestopSavingsCompressedFragment savingsCompressedFragment = new SmokestopSavingsCompressedFragment(
						((MFActivity) contextMainMFActivity).app, status);
				SmokestopCutDownQuittingFragment cutDownQuittingFragment = new SmokestopCutDownQuittingFragment(
						((MFActivity) contextMainMFActivity).app, status);
				fragmentTransition.add(fragmentContainer1.getId(), savingsCompressedFragment);
				fragmentTransition.add(fragmentContainer2.getId(), cutDownQuittingFragment);

				// end transition
				fragmentTransition.commit();
			}

			// Shows a single overview fragment in the after-quitting layout once the quit day has
			// arrived.
			private void loadSavingsAndQuitFragments(FragmentManager fragmentManager, ViewGroup bottomContentContainer,
					LayoutInflater inflater, RygestopContent.SmokingStatus status) {

				// setup layout
				View smokeStopBottom = inflater.inflate(R.layout.dashbottom_overview_aftersmokestop,
						bottomContentContainer, false);

				ViewGroup bonusFieldsContainer = (ViewGroup) smokeStopBottom.findViewById(R.id.overview_container);
				
				// set fragments
				FragmentTransaction fragmentTransition = fragmentManager.beginTransaction();

				SmokestopAfterCompletionOverviewFragment smokestopDoneFragment = new SmokestopAfterCompletionOverviewFragment(
						((MFActivity) contextMainMFActivity).app, status);
				fragmentTransition.add(bonusFieldsContainer.getId(), smokestopDoneFragment);

				// end transition
				fragmentTransition.commit();

				// The view is added after commit. commit only schedules the transaction on the
				// main thread, so the container is already in the hierarchy when the fragment
				// attaches.
				bottomContentContainer.addView(smokeStopBottom);
			}

			// Places the today's-cigarettes and cut-down/quitting fragments in the two containers.
			// Used for statuses 0 and 1, and for status 2 while the quit date lies in the future.
			private void loadCutDownOrDecidingFragments(FragmentManager fragmentManager,
					ViewGroup bottomContentContainer, LayoutInflater inflater, RygestopContent.SmokingStatus status) {

				// setup layout
				View smokeStopBottom = inflater.inflate(R.layout.dashbottom_smokestop, bottomContentContainer, false);
				ViewGroup fragmentContainer1 = (ViewGroup) smokeStopBottom.findViewById(R.id.fragmentcontainer1);
				ViewGroup fragmentContainer2 = (ViewGroup) smokeStopBottom.findViewById(R.id.fragmentcontainer2);
				bottomContentContainer.addView(smokeStopBottom);

				// set fragments
				FragmentTransaction fragmentTransition = fragmentManager.beginTransaction();

				SmokestopTodaysCigsFragment todaysCigsFragment = new SmokestopTodaysCigsFragment(
						((MFActivity) contextMainMFActivity).app, status);
				SmokestopCutDownQuittingFragment cutDownQuittingFragment = new SmokestopCutDownQuittingFragment(
						((MFActivity) contextMainMFActivity).app, status);
				fragmentTransition.add(fragmentContainer1.getId(), todaysCigsFragment);
				fragmentTransition.add(fragmentContainer2.getId(), cutDownQuittingFragment);

				// end transition
				fragmentTransition.commit();

			}
		});

		setRandomAdvice(contextMFActivity, subtitle);
		handler.postDelayed(shrinkGrow, 15000);

	}

	/**
	 * Builds the subtitle from the next tip and restarts the 15-second timer, so a manual refresh
	 * also delays the next automatic swap.
	 */
	private void setRandomAdvice(MFActivity contextMFActivity, TextView subtitle) {

		// Each '.. at' becomes the Danish phrase and each '.. that' the English one. Each
		// capitalize call upper-cases the first letter and lower-cases the rest, so '.. at X'
		// becomes 'Vidste du at x'. An empty tip stays empty.
		String firstLetterCapsText = capitalize(capitalize(getRandomVidsteDuAt(contextMFActivity).replace(".. at", "Vidste du at").trim())
				.replace(".. that", "Did you know that").trim());
		// The text is parsed as HTML, so markup in a tip is rendered rather than shown literally.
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
			Animation shirnk = AnimationUtils.loadAnimation(contextMainMFActivity, R.anim.scale_shrink);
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
					setRandomAdvice(contextMainMFActivity, subtitle);
					Animation grow = AnimationUtils.loadAnimation(contextMainMFActivity, R.anim.scale_grow);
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
	 * Upper-cases the first character and lower-cases all the rest, so 'hELLO World' gives 'Hello
	 * world'. An empty string is returned as is, and a null argument throws.
	 */
	public static String capitalize(String s) {
		if (s.length() == 0)
			return s;
		return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
	}


	/**
	 * The first call after loadPage returns the fixed intro string. Later calls query the text of
	 * one random row for the app's partner id and this category, and return an empty string when
	 * no row matches.
	 */
	private String getRandomVidsteDuAt(MFActivity contextMFActivity) {

		String vidsteduat;

		if (!hasFirstInfoTextBeenShown) {
			hasFirstInfoTextBeenShown = true;
			vidsteduat = contextMFActivity.getString(R.string.dash_smokestop_first_info_text);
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
			// The cursor is closed on both paths, including when it held no rows.
			c.close();
		}

		return vidsteduat;
	}

	@Override
	public void stopPage() {
		// Only the queued runnable is removed. An animation that is already running still ends,
		// and its listener then sees this flag.
		pageStopped = true;
		handler.removeCallbacks(shrinkGrow);
	}

	@Override
	public void runImageClickAction() {

	}

	@Override
	public void runSubtitleClickAction() {
		// Shows a new tip at once and restarts the 15-second timer.
		setRandomAdvice(contextMainMFActivity, subtitle);
	}

	@Override
	public void runTitleClickAction() {
		Intent articleListIntent = new Intent(contextMainMFActivity, SmokestopSwipableListActivity.class);
		// The extra carries the string resource id, an int, not the text itself.
		articleListIntent.putExtra("ARTICLE_TOP", R.string.menu_rygestop);
		contextMainMFActivity.startActivity(articleListIntent);
	}

}
