/*
 * Lets the user add a recorded exercise to the day passed in the date extra. A search fragment is
 * shown first. Picking an item pushes an edit fragment that gets that item's id and the day's
 * millis. Saving either closes the screen or pops back to the search to add another.
 */
package com.weltenex.modules.dindag.motion;

import android.os.Bundle;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.selrolor.tools.AndroidTools;
import com.selrolor.tools.DateTools;

import org.joda.time.DateMidnight;

public class AddActivityActivity extends MFActivity implements FindActivityFragment.Callbacks, EditActivityItemFragment.Callbacks {
    private FindActivityFragment mFragment;
    public static final String EXTRA_DATE = "date";
    private DateMidnight mDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a date there is no day to add to, so the screen closes at once and mDate and
        // mFragment stay null.
        if (getIntent() == null || !getIntent().hasExtra(EXTRA_DATE))
            finish();
        else {
            long midnightTimestamp = getIntent().getLongExtra(EXTRA_DATE, -1);
            mDate = DateTools.midnightMillisCopenhagen(midnightTimestamp);
            mFragment = (FindActivityFragment) setContentFragment(FindActivityFragment.class, null);
            actionBarSetTitle(R.string.din_dag_motion);
            actionBarSetSubtitle(R.string.din_dag_motion_tilfoej_aktivitet);
        }
    }

    @Override
    public void onEditActivityItemCompleted() {
        finish();
    }

    @Override
    public void onEditActivityItemCompletedAddMore() {
        // Removes the edit fragment so the search list shows again, with the same mDate kept for
        // the next pick.
        getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public void activityItemClicked(long id) {
        // The edit fragment only receives the picked id and the stored day's millis, so every item
        // added from this screen lands on that one day.
        addContentFragment(EditActivityItemFragment.class, AndroidTools.createBundle(
                "activity_id", id,
                EXTRA_DATE, mDate.getMillis()
        ));
    }

    @Override
    public String getNameForStatistics() {
        return "Motion: Tilføj aktivitet";
    }

    @Override
    public void subtitleChanged(CharSequence newSubtitle) {
        // A null subtitle from a fragment puts back this screen's default "add activity" subtitle.
        actionBarSetSubtitle(newSubtitle == null ? getString(R.string.din_dag_motion_tilfoej_aktivitet) : newSubtitle);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order: first a pushed edit fragment is popped, then the search
        // fragment may consume it, and only if neither does is the activity closed.
        if (!popContentFragment()) {
            if (!mFragment.onBackPressed())
                super.onBackPressed();
        }
    }
}
