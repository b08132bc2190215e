/*
 * Shows the overview dashboard page: one OverviewFragment in the bottom area, a title, and a
 * subtitle that rotates through four string resources. loadPage adds a new fragment on every call,
 * attaches the layout, and posts shrinkGrow 15 seconds out. shrinkGrow shrinks the subtitle and
 * calls runSubtitleClickAction, which changes the text and re-posts shrinkGrow, so the rotation
 * repeats until stopPage sets pageStopped and removes the callback. 100 ms after loading, a check
 * hides the subtitle and cancels the rotation if the title's top is 0.
 */
package com.weltenex.dashPageLoaders;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.analytics.Log;
import com.weltenex.dashboard_swipe.fragments.OverviewFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class OverviewLoader extends DashboardLoader {
	MFActivity contextMFActivity;
	LayoutInflater inflater;
	TextView subtitle;
	FragmentManager fragmentManager;

	/**
	 * Static, so the index carries over between loads and instances.
	 */
	static int activeSubitle = 0;
	/**
	 * Checked when the shrink animation ends so a stop during the animation halts the cycle.
	 */
	boolean pageStopped = false;
	Handler handler = new Handler();

	@Override
	public void loadPage(int moduleId, FragmentManager fragmentManager, MFActivity contextMFActivity, HashMap<Integer, ArrayList<Fragment>> fragmentChache, ViewGroup bottomContentContainer, final TextView title,
			final TextView subtitle) throws Exception {
		// Reset so a page stopped earlier rotates again after reloading.
		pageStopped = false;
		this.subtitle = subtitle;
		this.contextMFActivity = contextMFActivity;

		this.inflater = LayoutInflater.from(contextMFActivity);

		title.setText(R.string.overblik);

		this.fragmentManager = fragmentManager;

		fragmentManager.popBackStackImmediate();
		bottomContentContainer.removeAllViews();
		
		View dietBottom = inflater.inflate(R.layout.dashbottom_overview_viewpager, bottomContentContainer, false);
		ViewGroup bonusFieldsContainer = (ViewGroup) dietBottom.findViewById(R.id.overview_container);
		// A new OverviewFragment is added on every load, with no cache lookup.
		FragmentTransaction fragmentTransition = fragmentManager.beginTransaction();
		OverviewFragment tTodaysBonusFieldsFragment = new OverviewFragment(contextMFActivity.app);
		fragmentTransition.add(bonusFieldsContainer.getId(), tTodaysBonusFieldsFragment);
		
		// commit() runs the transaction later on the main thread, so dietBottom is already in the
		// hierarchy when the fragment is attached.
		fragmentTransition.commit();
		bottomContentContainer.addView(dietBottom);

		// If we have already swiped round once and returned to the view, the subtitle must remain the last one
		 subtitle.setText(subTitleIntoTexts[activeSubitle]);
		
		// The first rotation happens 15 seconds after loading.
		handler.postDelayed(shrinkGrow, 15 * 1000);
		
		//check if the title is to high up, and does not shows completly, if true, hide the subtitle
		Handler checkPositionHandler = new Handler();
		// The 100 ms delay gives the layout time to position the title before getTop() is read.
		checkPositionHandler.postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				Log.i("POSITION", "title pos: " + title.getTop());
				// A top of 0 means the title sits at the container's upper edge; the subtitle is
				// hidden and its animation and pending rotation are dropped.
				if(title.getTop() == 0)
				{
					//the title is to high up, set subtitle to invisible
					subtitle.setVisibility(View.GONE);
					subtitle.clearAnimation();
					handler.removeCallbacks(shrinkGrow);
				}
			}
		}, 100);
		
					
	}

	public static final String USE_SLEEP_INSTEAD_OF_BODYAGE = "USE_SLEEP_INSTEAD_OF_BODYAGE";

	@Override
	public void stopPage() {
		pageStopped = true;

		handler.removeCallbacks(shrinkGrow);

	}

	@Override
	public void runSubtitleClickAction() {
		// Example: from index 3 of the four texts it wraps back to 0.
		activeSubitle = (activeSubitle + 1) % subTitleIntoTexts.length;
		subtitle.setText(subTitleIntoTexts[activeSubitle]);
		// Removing the callback before posting keeps a single pending rotation and restarts the
		// 15-second wait after a click.
		handler.removeCallbacks(shrinkGrow);
		handler.postDelayed(shrinkGrow, 15 * 1000);
	}

	// Shrinks the subtitle, switches to the next text and grows it back
	Runnable shrinkGrow = new Runnable() {
		@Override
		public void run() {
			Animation shirnk = AnimationUtils.loadAnimation(contextMFActivity, R.anim.scale_shrink);
			shirnk.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					// Without this check, a stopped page would keep advancing and re-posting
					// itself.
					if (pageStopped) {
						subtitle.clearAnimation();
						return;
					}
					// Changes the text while it is shrunk and schedules the next cycle.
					runSubtitleClickAction();
					Animation grow = AnimationUtils.loadAnimation(contextMFActivity, R.anim.scale_grow);
					grow.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {
						}

						public void onAnimationRepeat(Animation animation) {
						}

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
	 * Rotation order; the index wraps at this length.
	 */
	int[] subTitleIntoTexts = { R.string.overview_subtitle1, R.string.overview_subtitle2, R.string.overview_subtitle3, R.string.overview_subtitle4 };

	@Override
	public void runTitleClickAction() {

	}

	@Override
	public void runImageClickAction() {

	}

}
