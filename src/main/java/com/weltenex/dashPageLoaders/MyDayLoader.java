/*
 * Fills the dashboard's bottom area with a layout holding four fragment containers, sets the title
 * and shows one of three rotating subtitle texts. loadPage builds the views, adds the fragments
 * when the cache has no list for the module, and posts shrinkGrow 15 seconds out. When it fires,
 * shrinkGrow animates the subtitle out and calls runSubtitleClickAction, which advances the text
 * and re-posts shrinkGrow, so the rotation keeps repeating by itself. stopPage breaks the loop by
 * setting pageStopped and removing the pending callback.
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
import com.weltenex.dashboard_swipe.fragments.RemainingDietFieldsFragment;
import com.weltenex.dashboard_swipe.fragments.TodaysBonusFieldsFragment;
import com.weltenex.dashboard_swipe.fragments.TrainingExercisesFragment;
import com.weltenex.dashboard_swipe.fragments.WellbeingFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class MyDayLoader extends DashboardLoader{
	
	MFActivity contextMFActivity;
	TextView subtitle;
	boolean hasFirstInfoTextBeenShown = false;
	
	/**
	 * Static, so the current subtitle index is shared by all instances and survives reloading the
	 * page.
	 */
	static int activeSubitle = 0;
	/**
	 * Read by the shrink animation's end listener, so a stop that arrives mid-animation still ends
	 * the cycle.
	 */
	boolean pageStopped = false;
	/**
	 * A no-argument Handler runs its callbacks on the looper of the thread that created the
	 * loader.
	 */
	Handler handler = new Handler();
	
	@Override
	public void loadPage(int moduleId, FragmentManager fragmentManager,
			MFActivity contextMFActivity,
			HashMap<Integer, ArrayList<Fragment>> fragmentChache,
			ViewGroup bottomContentContainer, TextView title, final TextView subtitle) throws Exception {
		// Cleared on every load so a page that was stopped before can rotate its subtitle again.
		pageStopped = false;
		hasFirstInfoTextBeenShown = false;
		title.setVisibility(View.VISIBLE);
		subtitle.setVisibility(View.VISIBLE);
		this.subtitle = subtitle;
		this.contextMFActivity = contextMFActivity;
		
		LayoutInflater inflater = LayoutInflater.from(contextMFActivity);
		
		title.setText(R.string.min_dag);
		
		fragmentManager.popBackStackImmediate();
		bottomContentContainer.removeAllViews();
		
		// attachToRoot is false here; the view is attached explicitly by addView once its
		// containers have been looked up.
		View myDayBottom = inflater.inflate(R.layout.dashbottom_diet, bottomContentContainer, false);
		
		View topContainer = (ViewGroup)myDayBottom.findViewById(R.id.dash_item_top_container);
		topContainer.setVisibility(View.VISIBLE);
		ViewGroup remaingFieldsContainer = (ViewGroup)myDayBottom.findViewById(R.id.fragmentcontainer_remaining_fields);
		ViewGroup weightLostContainer = (ViewGroup)myDayBottom.findViewById(R.id.fragmentcontainer_weight_lost);
		ViewGroup weightDeadlineContainer = (ViewGroup)myDayBottom.findViewById(R.id.fragmentcontainer_weight_deadline);
		bottomContentContainer.addView(myDayBottom);
		
		ArrayList<Fragment> dietFragments = fragmentChache.get(moduleId);
		
		
		// The fragments are created and added only when the cache holds no list for moduleId;
		// otherwise the existing ones are kept.
		if (dietFragments == null) {
			
			FragmentTransaction fragmentTransition = fragmentManager.beginTransaction();
			TrainingExercisesFragment trainingExercisesFragment = new TrainingExercisesFragment(contextMFActivity.app);
			WellbeingFragment wellBeingFragment = new WellbeingFragment(contextMFActivity.app, true);
			wellBeingFragment.hideCircleText3 = false;
			RemainingDietFieldsFragment remainingFieldFragment = new RemainingDietFieldsFragment(contextMFActivity.app, true);
			TodaysBonusFieldsFragment bonusFieldsFragment = new TodaysBonusFieldsFragment(contextMFActivity.app, true); 
						
			// Each fragment goes into the container whose ID it is given, so changing a container
			// ID in the layout moves that fragment.
			fragmentTransition.add(topContainer.getId(), trainingExercisesFragment);
			fragmentTransition.add(remaingFieldsContainer.getId(), wellBeingFragment);
			fragmentTransition.add(weightLostContainer.getId(), remainingFieldFragment);
			fragmentTransition.add(weightDeadlineContainer.getId(), bonusFieldsFragment);
			
			fragmentTransition.commit();
		}
		// Uses the stored index, so a page reloaded after two rotations starts on the third text.
		subtitle.setText(subTitleIntoTexts[activeSubitle]);
		// Rotation starts 15 seconds after the page loads.
		handler.postDelayed(shrinkGrow, 15 * 1000);
	}

    /**
     * Example: "hELLO" gives "Hello"; an empty string is returned unchanged, and null throws a
     * NullPointerException at s.length().
     */
    public static String capitalize(final String s) {
        return s.length() != 0 ? s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase() : s;
    }

	@Override
	public void stopPage() {
		pageStopped = true;
		// Only cancels a pending post; a shrink that is already running is handled by the
		// pageStopped check.
		handler.removeCallbacks(shrinkGrow);
		
	}

	@Override
	public void runSubtitleClickAction() {
		// Wraps with the array length: index 2 of the three texts goes back to 0.
		activeSubitle = (activeSubitle + 1) % subTitleIntoTexts.length;
		subtitle.setText(subTitleIntoTexts[activeSubitle]);
		// Removing the callback before posting keeps a single pending rotation, so a click
		// restarts the 15-second wait.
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
					// Once stopped, the text is not advanced and grow is not started, which ends
					// the loop.
					if (pageStopped) {
						subtitle.clearAnimation();
						return;
					}
					// Advances the text while it is shrunk and re-posts the next rotation.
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
	 * Order of the subtitle rotation; the index wraps at its length.
	 */
	int[] subTitleIntoTexts = {R.string.overview_subtitle1,R.string.overview_subtitle3,R.string.overview_subtitle4}; 
	@Override
	public void runTitleClickAction() {
		
	}

	@Override
	public void runImageClickAction() {
		
	}



}
