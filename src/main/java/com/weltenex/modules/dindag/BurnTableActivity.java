/*
 * Shows a list of burn activities, and for the one the user taps plus the minutes typed in, shows
 * the energy burned and how many 250 kJ portions it equals. The list click and the minutes field
 * share two fields: the selected activity and the minute count. Both handlers store their value
 * and then call recalculateBurn, so either can come first. On creation a sync with
 * ActivityBurnSynchronizer is also started.
 */
package com.weltenex.modules.dindag;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.weltenex.LoginProfile;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.dindag.BurnTableContent;
import com.weltenex.content.sync.AsyncSyncTask;
import com.weltenex.content.sync.appdata.ActivityBurnSynchronizer;
import com.weltenex.ui.MFEditText;
import com.weltenex.ui.MFTextView;

public class BurnTableActivity extends MFActivity implements AdapterView.OnItemClickListener {

    private MFEditText edtMinutes;
    private MFTextView txtTitle;
    private MFTextView txtEnergyConsumption;
    private ListView list;

    private BurnAdapter activityAdapter;

    private BurnTableContent.BurnActivity mCurrentBurnActivity = null;
    /**
     * A value of -1 marks minutes that are missing or can't be parsed, and recalculateBurn shows
     * the empty text for any negative value.
     */
    private int mAmountMinutes = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_burn_table);
        actionBarSetTitle(R.string.burn_table_title);

        findViews();
        initializeViews();

        // The done listener ignores its result, so the list keeps the activities loaded in
        // initializeViews.
        app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
            @Override
            public void syncDoneOrErrorMessage(String optionalErrorMessage) { }
        }, new ActivityBurnSynchronizer(app));
    }

    private void findViews() {
        txtTitle = (MFTextView) findViewById(R.id.txtTitle);
        edtMinutes = (MFEditText) findViewById(R.id.edtMinutes);
        txtEnergyConsumption = (MFTextView) findViewById(R.id.txtEnergyConsumption);
        list = (ListView) findViewById(R.id.list);
    }

    private void initializeViews() {
        activityAdapter = new BurnAdapter(this, app.content.din_dag.activityBurn.getBurnActivities(this));
        list.setAdapter(activityAdapter);
        list.setOnItemClickListener(this);

        edtMinutes.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed so " 30 " parses to 30. An empty or non-numeric entry throws
                // and resets the count to -1. An entry of "-5" parses, but it is then treated like
                // a missing value.
                String text = edtMinutes.getText().toString().trim();
                try {
                    mAmountMinutes = Integer.parseInt(text);
                } catch (NumberFormatException e) {
                    mAmountMinutes = -1;
                }

                recalculateBurn();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // notifyDataSetChanged makes getView run again so the highlight moves to the tapped row.
        mCurrentBurnActivity = activityAdapter.getItem(position);

        activityAdapter.notifyDataSetChanged();
        recalculateBurn();
    }

    private void recalculateBurn() {
        // Nothing is updated until an activity has been chosen, even if minutes were typed first.
        if (mCurrentBurnActivity != null) {
            txtTitle.setText(mCurrentBurnActivity.label);

            if (mAmountMinutes < 0) {
                txtEnergyConsumption.setText(R.string.burn_table_energy_consumption_empty_text);
            }
            else {
                // Without a logged-in profile the calories can't be calculated, so the empty text
                // is shown instead.
                LoginProfile loginProfile = app.profileManager.getCurrentLoginProfile();
                if (loginProfile == null) {
                    txtEnergyConsumption.setText(R.string.burn_table_energy_consumption_empty_text);
                    return;
                }

                // With 100 kcal, the kJ branch shows "418.4 kJ" (100 × 4.184), and servings is
                // 418.4 / 250 = 1.6736, whichever unit the profile uses.
                double caloriesUsed = mCurrentBurnActivity.calculateCaloriesUsed(loginProfile, mAmountMinutes);
                String energyUnit;
                if (loginProfile.energyUnitUseKJ) {
                    // String.format uses the default locale, so the decimal separator may be a
                    // comma.
                    energyUnit = String.format("%.1f kJ", 4.184 * caloriesUsed);
                } else {
                    energyUnit = String.format("%.1f kcal", caloriesUsed);
                }

                // Energy in kJ expressed in portions of 250 kJ
                double servings = (caloriesUsed * 4.184) / 250;
                // The format string receives the unit text and the servings count as its two
                // arguments.
                String energyConsumption =
                        getResources().getString(R.string.burn_table_energy_consumption_format,
                                energyUnit, servings);
                txtEnergyConsumption.setText(energyConsumption);
            }
        }
    }

    private class BurnAdapter extends ArrayAdapter<BurnTableContent.BurnActivity> {

        public BurnAdapter(Context context, BurnTableContent.BurnActivity[] objects) {
            super(context, R.layout.listitem_simple, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MFTextView v = (MFTextView) super.getView(position, convertView, parent);
            // Items are compared by reference, which matches because mCurrentBurnActivity is taken
            // from this adapter's own items.
            if (getItem(position) == mCurrentBurnActivity) {
                v.setTextColor(Color.WHITE);
                v.setBackgroundColor(getContext().getResources().getColor(R.color.secondary_color));
            }
            else {
                // Rows that aren't selected return to the list's normal text colours and a
                // transparent background, so a reused view drops an old highlight.
                v.setTextColor(getContext().getResources().getColorStateList(R.drawable.listitem_text_color));
                v.setBackgroundColor(Color.TRANSPARENT);
            }

            return v;
        }
    }

    @Override
    public String getNameForStatistics() {
        // A fixed name is returned for statistics, whatever the current selection is.
        return "Forbrændingstabel";
    }
}
