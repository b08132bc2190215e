/*
 * Hosts EditFoodItemFragment, handing it the launching intent's extras, which include the
 * food-eaten id when an entry is edited. When the fragment completes, the activity finishes with a
 * result code that tells the caller whether the user wants to add another item.
 */
package com.weltenex.modules.dindag.kost;

import android.os.Bundle;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;

public class EditFoodItemActivity extends MFActivity implements EditFoodItemFragment.Callbacks {
    public static final String EXTRA_FOOD_EATEN_ID = "food_eaten_id";

    @Override
    public String getNameForStatistics() {
        return "Kost: Tilføj/Rediger";
    }

    @Override
    public void onEditFoodItemCompleted() {
        setResult(RESULT_OK);
        finish();
    }
    /**
     * Chosen to differ from RESULT_OK and RESULT_CANCELED, so the caller can tell "add another"
     * apart from a plain save.
     */
    public static final int RESULT_OK_ADD_MORE = 2;
    @Override
    public void onEditFoodItemCompletedAddMore() {
        setResult(RESULT_OK_ADD_MORE);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentFragment(EditFoodItemFragment.class,getIntent().getExtras());
        actionBarSetTitle(R.string.din_dag_kost);
    }
}
