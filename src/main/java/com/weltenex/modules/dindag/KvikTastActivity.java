/*
 * Shows one row per my-day detail of the current login profile, each with an icon, a label, a
 * value text and a vertical step selector. The user can then set and save today's wellbeing
 * values. A step maps to a value as valueMin + step * valueStep, and the inverse (value -
 * valueMin) / valueStep, using integer division, turns recommended, maximum and stored values back
 * into steps. The details and selectors arrays are filled in onCreate before the async load
 * callback and the save click read them by the same index.
 */
package com.weltenex.modules.dindag;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.weltenex.FlurryHelper;
import com.weltenex.LoginProfile;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.dindag.WellbeingContent;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.VerticalStepSelector;

import java.util.HashMap;
import java.util.Map;

/**
 * Kvik-tast: today's values of the profile's my-day details, one step selector each, stored as wellbeing values.
 */
public class KvikTastActivity extends MFActivity {

	/**
	 * Parallel to selectors: selectors[i] edits details[i], and both arrays have the same length.
	 */
	private LoginProfile.MyDayDetails[] details;
	private VerticalStepSelector[] selectors;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBarSetTitle(R.string.menu_dindag_kviktast);
		setContentView(R.layout.activity_din_dag_wellbeing);
		((View) findViewById(R.id.date_textview).getParent()).setVisibility(View.GONE);
		findViewById(R.id.btnStatus).setVisibility(View.GONE);

		details = app.profileManager.getCurrentLoginProfile().getMyDayDetails();
		selectors = new VerticalStepSelector[details.length];
		LinearLayout rows = (LinearLayout) findViewById(R.id.linearLayoutWellbeings);
		for (int i = 0; i < details.length; i++) {
			final LoginProfile.MyDayDetails d = details[i];
			View row = getLayoutInflater().inflate(R.layout.kviktast_category, rows, false);
			((ImageView) row.findViewById(R.id.imgIcon)).setImageResource(d.imageRes);
			((MFTextView) row.findViewById(R.id.txtName)).setText(d.label);
			final MFTextView value = (MFTextView) row.findViewById(R.id.txtValue);
			selectors[i] = (VerticalStepSelector) row.findViewById(R.id.stepSelector);
			selectors[i].setStepSelectedListener(new VerticalStepSelector.StepSelectedListener() {
				@Override
				public void stepSelected(VerticalStepSelector view, int step) {
					// Example: with valueMin 0, valueStep 5 and step 3, the text becomes "15 "
					// followed by the value label.
					value.setText((d.valueMin + step * d.valueStep) + " " + d.valueLabel);
				}
			});
			// Integer division rounds down, so with min 0, step 5 and recommended 12 the
			// recommended step is 2; a max of 100 gives step max 20.
			selectors[i].setStepRecommended((d.valueRecommended - d.valueMin) / d.valueStep);
			selectors[i].setStepMax((d.valueMax - d.valueMin) / d.valueStep);
			rows.addView(row);
		}

		// Values arrive after the rows exist; a detail whose valueId is missing from the map keeps
		// its selector's current step.
		app.content.din_dag.wellbeing.getTodaysWellbeingValues(this, new WellbeingContent.GetTodaysWellbeingValuesCallback() {
			@Override
			public void todaysWellbeingValuesRetrieved(Map<Integer, Integer> values) {
				for (int i = 0; i < details.length; i++)
					if (values.containsKey(details[i].valueId))
						selectors[i].setStepSelected((values.get(details[i].valueId) - details[i].valueMin) / details[i].valueStep);
			}
		});

		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@SuppressLint("UseSparseArrays")
			@Override
			public void onClick(View v) {
				app.flurry.logEvent(FlurryHelper.EVENT_DIN_DAG_KVIK_TAST_SAVE);
				Map<Integer, Integer> values = new HashMap<Integer, Integer>();
				// Every detail is stored, including ones the user never touched, at whatever step
				// its selector holds.
				for (int i = 0; i < details.length; i++)
					values.put(details[i].valueId, details[i].valueMin + selectors[i].getStepSelected() * details[i].valueStep);
				// No completion callback is passed, so nothing here reacts to the store finishing
				// or failing.
				app.content.din_dag.wellbeing.storeWellbeingValues(KvikTastActivity.this, values, null);
			}
		});
	}

	@Override
	public String getNameForStatistics() {
		return "Kvik tast";
	}
}
