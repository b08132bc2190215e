/*
 * Hosts the screen for adding a food to one day: a search fragment fills the screen, and picking a
 * food pushes an edit fragment on top of it. The date comes from the launching intent, and without
 * it the activity finishes at once. When the edit fragment finishes, the activity either closes or
 * pops back to the search for another item.
 */
package com.weltenex.modules.dindag.kost;

import android.os.Bundle;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.selrolor.tools.AndroidTools;
import com.selrolor.tools.DateTools;

import org.joda.time.DateMidnight;

public class AddFoodActivity extends MFActivity implements FindFoodFragment.Callbacks, EditFoodItemFragment.Callbacks {
	public static final String EXTRA_DATE = "date";
	
	private DateMidnight mDate;
	private FindFoodFragment mFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getIntent() != null && getIntent().hasExtra(EXTRA_DATE)) {
			long midnightTimestamp = getIntent().getLongExtra(EXTRA_DATE, -1);
			// The raw extra is converted by DateTools before use, so mDate always holds the
			// helper's normalized midnight.
			mDate = DateTools.midnightMillisCopenhagen(midnightTimestamp);
			
			mFragment = (FindFoodFragment)setContentFragment(FindFoodFragment.class, null);
			
			actionBarSetTitle(R.string.din_dag_kost);
			actionBarSetSubtitle(R.string.din_dag_kost_tilfoej_madvare);
		} else {
			finish();
		}
	}
	
	@Override
	public void foodItemClicked(long foodId) {
		// The edit fragment gets the chosen food and the same day as millis, under the keys
		// "food_id" and "date".
		addContentFragment(EditFoodItemFragment.class, AndroidTools.createBundle("food_id", foodId, "date", mDate.getMillis()));
	}
	
	@Override
	public void subtitleChanged(CharSequence subTitle) {
		actionBarSetSubtitle(subTitle == null ? getString(R.string.din_dag_kost_tilfoej_madvare) : subTitle);
	}

	@Override
	public void onEditFoodItemCompleted() {
		finish();
	}

	@Override
	public void onEditFoodItemCompletedAddMore() {
		// Pops the edit fragment so the user lands back on the search list with the same date.
		getSupportFragmentManager().popBackStackImmediate();
	}
	
	@Override
	public void onBackPressed() {
		if (mFragment != null) {
			mFragment.onResume();
		}
		
		// The edit fragment is popped first; only if none is stacked does the search fragment get
		// to handle back, and only if both decline does the activity close.
		if (!popContentFragment() && !mFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public String getNameForStatistics() {
		return "Kost: Tilf\u00F8j madvare";
	}
}
