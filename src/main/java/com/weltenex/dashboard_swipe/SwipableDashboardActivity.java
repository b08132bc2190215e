/*
 * Shows the dashboard as a vertical pager of module pages, with a title, a subtitle and a content
 * area that follow whichever page is closest to the current scroll. The pager's scroll callback
 * measures the scroll offset against precomputed page start offsets and calls loadPage when the
 * nearest page changes. loadPage stops the previous loader, picks a loader by module id, lets it
 * fill the title, subtitle and bottom container, and rebinds the title and subtitle touch handlers
 * to it. When the right-menu settings close with the shared changed flag set, the adapter,
 * indicator and page offsets are rebuilt.
 */
package com.weltenex.dashboard_swipe;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFMainActivity;
import com.weltenex.analytics.Log;
import com.weltenex.dashPageLoaders.CompetitionLoader;
import com.weltenex.dashPageLoaders.DashboardLoader;
import com.weltenex.dashPageLoaders.DietLoader;
import com.weltenex.dashPageLoaders.ExerciseLoader;
import com.weltenex.dashPageLoaders.MyDayLoader;
import com.weltenex.dashPageLoaders.MyWeekLoader;
import com.weltenex.dashPageLoaders.OverviewLoader;
import com.weltenex.dashPageLoaders.SleepLoader;
import com.weltenex.dashPageLoaders.SmokeStopLoader;
import com.weltenex.dashPageLoaders.WellbeingLoader;
import com.weltenex.dashboard_swipe.views.DashRootView;
import com.weltenex.dashboard_swipe.views.VerticalPageIndicatorView;
import com.weltenex.modules.dashboard.old.OldDashboardSettingsFragment;
import com.weltenex.vertical_viewpager.VerticalViewPager;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.HashMap;

public class SwipableDashboardActivity extends MFMainActivity implements
		VerticalViewPager.OnPageChangeListener, SwipableDashboardSettingsFragment.Callbacks, OldDashboardSettingsFragment.Callbacks {

	public static final int ANIMATION_SUBTITLE_CHANGE_MILLIS = 15000;
	/**
	 * Static, so it is shared by every instance of this activity; it stays 0 until the first
	 * layout pass reports the pager height.
	 */
	public static int viewPagerHeight = 0;
	VerticalViewPager viewPager;
	TextView title, subTitle;
	Context mContext = this;
	/**
	 * Top pixel offset of each page (page i starts at viewPagerHeight * i); empty until the first
	 * layout, so scroll handling before that always resolves to page 0.
	 */
	ArrayList<Integer> pageStarts = new ArrayList<Integer>();
	DashboardPagerAdapter pagerAdapter;
	ViewGroup contentContainer;
	ViewGroup bottomContentContainer;
	VerticalPageIndicatorView verticalPageIndicator;
	public int activePage = 0;
	OverviewLoader overviewLoader = new OverviewLoader();
	DietLoader dietLoader = new DietLoader();
	SmokeStopLoader smokeStopLoader = new SmokeStopLoader();
	WellbeingLoader wellbeingLoader = new WellbeingLoader();
	MyWeekLoader myWeekLoader = new MyWeekLoader();
	CompetitionLoader competitionLoader = new CompetitionLoader();
	ExerciseLoader exerciseLoader = new ExerciseLoader();
	MyDayLoader myDayLoader = new MyDayLoader();
	SleepLoader sleepLoader = new SleepLoader();
	HashMap<Integer, ArrayList<Fragment>> moduleFragmentsChache = new HashMap<Integer, ArrayList<Fragment>>();
	FragmentManager fragmentManager;
	public static final String CONFIG_SMOKE_STOP_IS_PRESENT_BY_DEFAULT_IF_YOU_SMOKE = "CONFIG_SMOKE_STOP_IS_PRESENT_BY_DEFAULT_IF_YOU_SMOKE";
	/**
	 * Signed distance to the nearest page from the previous scroll callback, compared with the new
	 * one to detect when the nearest page has changed.
	 */
	int savedRealDistanceToClosestPage = 0;
	/**
	 * Set by the first back press and cleared on pause, so leaving needs two presses while the
	 * activity stays in front.
	 */
	boolean backPressed = false;
	Handler clickDelayHandler = new Handler();
	DashRootView root;
	/**
	 * The loader that currently owns the header and content; stopped before another one takes
	 * over.
	 */
	DashboardLoader activeLoader = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_swipe_dashboard);
        activateUniversalNotificationsForLegacyActionBarIfLegacyActionBarIsEnabled();
		root = (DashRootView) findViewById(R.id.dash_root);
		viewPager = (VerticalViewPager) findViewById(R.id.dashboard_vertical_viewpager);
		title = (TextView) findViewById(R.id.dash_item_title);
		subTitle = (TextView) findViewById(R.id.dash_item_subtitle);
		verticalPageIndicator = (VerticalPageIndicatorView) findViewById(R.id.vertical_page_indicator);
		contentContainer = (ViewGroup) findViewById(R.id.dash_items_container);
		bottomContentContainer = (ViewGroup) findViewById(R.id.dash_item_content_container);

		VerticalViewPager.setInstance(viewPager);
		pagerAdapter = new DashboardPagerAdapter(this);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		viewPager.setOffscreenPageLimit(0);
		fragmentManager = getSupportFragmentManager();

		// The pager has no height until it is laid out, so page offsets are computed once in the
		// first layout callback and the listener then removes itself.
		viewPager.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						viewPager.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						viewPagerHeight = viewPager.getHeight();
						for (int i = 0; i < pagerAdapter.getCount(); i++) {
							pageStarts.add(viewPagerHeight * i);
						}
					}
				});
		loadPage(0);

        // The settings menu is added only when there is more than one front-page module; with one
        // module the page indicator is hidden instead.
        if (WelteNexApplication.frontpageModules.length > 1) {
            SwipableDashboardSettingsFragment fragment = (SwipableDashboardSettingsFragment) setRightMenuFragment(SwipableDashboardSettingsFragment.class, null,
                    new SlidingMenu.OnClosedListener() {
                        @Override
                        public void onClosed() {
                            // hasChanged is a static flag set by the settings fragment; it is
                            // cleared here so one batch of edits triggers only one rebuild.
                            if (SwipableDashboardSettingsFragment.hasChanged) {
                                dashboardItemOrderChanged();
                                SwipableDashboardSettingsFragment.hasChanged = false;
                            }
                        }
                    });
        } else {
            verticalPageIndicator.setVisibility(View.GONE);
        }

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

		// Finds the page start nearest to the pager's scrollY and keeps the signed distance to it
		// (positive when scrolled past that start).
		int shortestDistanceToClosestPage = Integer.MAX_VALUE;
		int realDistanceToClosestPage = 0;
		int currentPos = viewPager.getScrollY();
		int closestPage = 0;

		for (int i = 0; i < pageStarts.size(); i++) {
			int absDistance = Math.abs(pageStarts.get(i) - currentPos);
			if (shortestDistanceToClosestPage > absDistance) {
				shortestDistanceToClosestPage = absDistance;
				realDistanceToClosestPage = currentPos - pageStarts.get(i);
				closestPage = i;
			}
		}

		// Only switch between pages if scrolled long enough
		if (Math.abs(savedRealDistanceToClosestPage
				+ (realDistanceToClosestPage * -1)) > viewPagerHeight / 3.0f) {
			Log.i("", "PAGESWITCH: " + closestPage);
			loadPage(closestPage);
		}

		savedRealDistanceToClosestPage = realDistanceToClosestPage;

		// Fades the content as it moves away from a page start and reaches zero at a quarter page.
		// With a height of 1200 and a distance of 150: 1 - 150/1200*4 = 0.5.
		float alphaFactor = 1.0f - (float) Math.abs(realDistanceToClosestPage)
				/ viewPagerHeight * 4.0f;
		// A zero-length animation that fills after acts here as a way to set the container's alpha
		// at once.
		AlphaAnimation fade = new AlphaAnimation(0.0f, alphaFactor);

		fade.setDuration(0);
		fade.setFillAfter(true);

		contentContainer.startAnimation(fade);

	}

	public void onPause() {
		super.onPause();
		backPressed = false;
	}

	public void onBackPressed() {
		if (!backPressed) {
			backPressed = true;
			Toast.makeText(
					this,
					getString(R.string.tryk_tilbage_igen_for_at_g_ud_af_life,
							getString(R.string.app_name)),
					Toast.LENGTH_SHORT).show();
		} else
			super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restores the pager position and reloads its page, so the page's loader runs again on
		// every resume.
		viewPager.setCurrentItem(activePage);
		loadPage(activePage);
		verticalPageIndicator.setPages(pagerAdapter.getCount());
	}

	/**
	 * Every step is inside the outer try, so a failure logs and leaves the header as the last step
	 * left it.
	 */
	private void loadPage(int closestPage) {
		try{
		subTitle.setVisibility(View.VISIBLE);
		verticalPageIndicator.setActivePage(closestPage);
		// activePage is stored before the loader runs, so onResume restores this page even when
		// loading fails.
		activePage = closestPage;
		
		int moduleId = pagerAdapter.getModuleId(closestPage);

		// The previous loader is stopped inside its own try, so an error there does not block
		// loading the new page.
		try{
		if (activeLoader != null)
			activeLoader.stopPage();
		}catch(Exception e){Log.e("", "", e);}

		activeLoader = null;

		// Module ids 0 to 8 each map to one preallocated loader; any other id leaves activeLoader
		// null, so the call below throws and the outer catch logs it.
		switch (moduleId) {
		case 0:
			activeLoader = overviewLoader;
			break;
		case 1:
			activeLoader = smokeStopLoader;
			break;
		case 2:
			activeLoader = exerciseLoader;
			break;
		case 3:
			activeLoader = competitionLoader;
			break;
		case 4:
			activeLoader = wellbeingLoader;
			break;
		case 5:
			activeLoader = myWeekLoader;
			break;
		case 6:
			activeLoader = dietLoader;
			break;
		case 7:
			activeLoader = myDayLoader;
			break;
		case 8:
			activeLoader = sleepLoader;
			break;
		}

		activeLoader.loadPage(moduleId, fragmentManager, this,
				moduleFragmentsChache, bottomContentContainer, title,
				subTitle);

		// Clicking the subtitle runs the active loader's subtitle action
		subTitle.setOnTouchListener(new View.OnTouchListener() {
			boolean registeringTouch = false;
			float eventX = 0;
			float eventY = 0;
			// Integer division that is fixed when the listener is created: a height of 1200 gives
			// 30 px, while a height of 0 (before layout) gives 0, so any movement cancels the tap.
			float triggerDistance = viewPagerHeight / 40;

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
					subTitle.setBackgroundResource(R.drawable.dash_transp_grey_clicked_topSection);
					Log.i("", "subtitle: DOWN");
					registeringTouch = true;
					eventX = event.getX();
					eventY = event.getY();
				} else if (event.getAction() == android.view.MotionEvent.ACTION_MOVE) {
					Log.i("", "subtitle: MOVE");
					// Movement beyond the threshold on either axis rewrites this event as a
					// cancel, so the cancel branch below resets the background and the release no
					// longer counts as a tap.
					if (Math.abs(eventX - event.getX()) > triggerDistance
							|| Math.abs(eventY - event.getY()) > triggerDistance) {
						event.setAction(android.view.MotionEvent.ACTION_CANCEL);
						subTitle.setBackgroundResource(R.drawable.dash_transp_grey_clicked_topSection);
						registeringTouch = false;
					}
				} else
					Log.i("", "subtitle: SOMETHING");

				if (event.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
					subTitle.setBackgroundResource(R.drawable.dash_transp_grey_topSection);
					Log.i("", "subtitle: CANCEL");
				}

				if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
					subTitle.setBackgroundResource(R.drawable.dash_transp_grey_topSection);

					if (registeringTouch) {
						if (activeLoader != null)
							clickDelayHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (!viewPager.pagerClicked)
										activeLoader.runSubtitleClickAction();
								}
							}, 100);
					}

				}

				// Returning true consumes every event, so the subtitle receives the whole gesture
				// through to the release.
				return true;
			}
		});

		// Clicking the title runs the active loader's title action
		title.setOnTouchListener(new View.OnTouchListener() {
			boolean registeringTouch = false;
			float eventX = 0;
			float eventY = 0;
			float triggerDistance = viewPagerHeight / 40;

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
					title.setBackgroundResource(R.drawable.dash_transp_grey_clicked_topSection);
					Log.i("", "subtitle: DOWN");
					registeringTouch = true;
					eventX = event.getX();
					eventY = event.getY();
				} else if (event.getAction() == android.view.MotionEvent.ACTION_MOVE) {
					Log.i("", "subtitle: MOVE");
					if (Math.abs(eventX - event.getX()) > triggerDistance
							|| Math.abs(eventY - event.getY()) > triggerDistance) {
						event.setAction(android.view.MotionEvent.ACTION_CANCEL);
						title.setBackgroundResource(R.drawable.dash_transp_grey_clicked_topSection);
						registeringTouch = false;
					}
				} else
					Log.i("", "subtitle: SOMETHING");

				if (event.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
					title.setBackgroundResource(R.drawable.dash_transp_grey_topSection);
					Log.i("", "subtitle: CANCEL");
				}

				if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
					title.setBackgroundResource(R.drawable.dash_transp_grey_topSection);

					if (registeringTouch) {
						if (activeLoader != null)
							clickDelayHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									if (!viewPager.pagerClicked)
										activeLoader.runTitleClickAction();
								}
							}, 100);
					}
				}

				return true;
			}
		});
		}catch(Exception e){Log.e("", "", e);}
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public String getNameForStatistics() {
		return null;
	}

	@Override
	public void dashboardItemOrderChanged() {
		// A new adapter picks up the stored module order; the view is then reset to page 0.
		pagerAdapter = new DashboardPagerAdapter(this);
		viewPager.setAdapter(pagerAdapter);
		verticalPageIndicator.setPages(pagerAdapter.getCount());
		loadPage(0);
		activePage = 0;
		viewPager.setCurrentItem(activePage);
		pageStarts.clear();
		// Uses the pager's current height, which is already known here because the pager was laid
		// out before the settings menu could change anything.
		viewPagerHeight = viewPager.getHeight();
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			pageStarts.add(viewPagerHeight * i);
		}
		
		// Posts itself to run again. Counting from 0: the first post rebuilds and sets the counter
		// to 1, the second rebuilds and sets it to 2, the third resets it to 0, so one call gives
		// three rebuilds in total.
		Handler updateAgainHandler = new Handler();
		updateAgainHandler.post(new Runnable(){
			@Override
			public void run() {
				if(changeHackCounter <= 1){
					dashboardItemOrderChanged();
					changeHackCounter++;
				} else {
					changeHackCounter = 0;
				}
			}
		});
	}
	int changeHackCounter = 0;
}
