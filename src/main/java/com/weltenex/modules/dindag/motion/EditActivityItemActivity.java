/*
 * Hosts EditActivityItemFragment with the launching intent's extras. It finishes with RESULT_OK or
 * RESULT_OK_ADD_MORE depending on which fragment callback fires, so the caller can tell "done"
 * apart from "add another".
 */
package com.weltenex.modules.dindag.motion;

import android.os.Bundle;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;

public class EditActivityItemActivity extends MFActivity implements EditActivityItemFragment.Callbacks {
	
    /**
     * The value 2 differs from Android's RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int RESULT_OK_ADD_MORE = 2;
	public static final String EXTRA_ACTIVITY_TAKEN_ID = "activity_taken_id";

	@Override
	public String getNameForStatistics() {
		return "Motion: Tilføj/Rediger";
	}
	
	@Override
	public void onEditActivityItemCompleted() {
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	public void onEditActivityItemCompletedAddMore() {
		setResult(RESULT_OK_ADD_MORE);
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentFragment(EditActivityItemFragment.class, getIntent().getExtras());
		actionBarSetTitle(R.string.din_dag_motion);
	}

}
