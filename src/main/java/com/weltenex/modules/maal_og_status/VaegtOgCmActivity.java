/*
 * Collects weight, waist and hip measurements, plus kondital and fat percent when a configuration
 * flag is on, and reports them. Listeners set up by prepareEditText parse each edit text into a
 * nullable Double field as the user types. On save, validateInputBeforeReporting walks those
 * fields through a chain of yes/no dialogs for out-of-range values, reports every non-null value
 * and clears the inputs. It then schedules refreshLastEnteredValues to show the new previous
 * values. Leaving through back or the status button goes through checkValuesSaved, which asks for
 * confirmation while any field still holds a value.
 */
package com.weltenex.modules.maal_og_status;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.weltenex.LoginProfile;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.analytics.Log;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.MeasurementsContent;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEditText;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.dialogs.MFDialog;
import com.selrolor.ui.UITools;
import com.squareup.picasso.Picasso;

import org.json.JSONException;

public class VaegtOgCmActivity extends MFActivity {
	
	/**
	 * Converted to pixels once in onCreate and stored in mEditTextWidth.
	 */
	private static final int EDITTEXT_WIDTH_DP = 80;
	private static final int EDITTEXT_TOP_MARGIN = -5;
	private static final int LAST_VALUE_ENTERED_SPACING_DP = 4;	

	private MFTextView txtLabelVaegt;
	private MFTextView txtLabelLastEnteredVaegt;
	private MFTextView lastEnteredVaegt;
	private MFEditText editVaegt;
	
	private MFTextView txtLabelTalje;
	private MFTextView txtLabelLastEnteredTalje;
	private MFTextView lastEnteredTalje;
	private MFEditText editTalje;
	
	private MFTextView txtLabelHofte;
	private MFTextView txtLabelLastEnteredHofte;
	private MFTextView lastEnteredHofte;
	private MFEditText editHofte;
	
	private MFTextView txtLabelKondital;
	private MFTextView txtLabelLastEnteredKondital;
	private MFTextView txtLastEnteredKondital;
	private MFEditText editKondital;
	
	private MFTextView txtLabelFatPercent;
	private MFTextView txtLabelLastEnteredFatPercent;
	private MFTextView txtLastEnteredFatPercent;
	private MFEditText editFatPercent;
	
	private View questionMarkHofte;
	private View questionMarkTalje;
	
	private int mEditTextWidth;
	private int mQuestionMarkRadius;
	
	private MFButton btnGoToStatus;
	private MFButton btnSave;
	
	private ImageView imgBg;
	
	private LinearLayout outerLayout;
	
	/**
	 * Read once in onCreate before initializeViews. When false, the kondital and fat-percent views
	 * are never looked up and stay null, so every use of them checks this flag first.
	 */
	private boolean mEnableKonditalAndFatPercent = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.mEditTextWidth = (int) UITools.DpToPixelsScreenSize(this, EDITTEXT_WIDTH_DP);
		// Must be read before initializeViews, because it decides which views are looked up and
		// prepared.
		this.mEnableKonditalAndFatPercent = ApplicationConfiguration.getBoolean("maal_og_status.status.enable_kondital_fat_percent", false);
		
		actionBarSetTitle(R.string.maal_og_status_vaegt_og_cm);
		actionBarSetSubtitle(R.string.maal_og_status_vaegt_og_cm_indtast_dine_maal);
		
		setContentView(R.layout.activity_maal_og_status_vaegt_og_cm);
		
		// fit() with centerCrop() scales the background to the ImageView's measured bounds,
		// cropping whichever dimension overflows.
		Picasso.with(this).load(R.drawable.cm_body_bg).fit().centerCrop().into((ImageView) findViewById(R.id.imgBg));
		
		initializeViews();
		
		// Must come after initializeViews, because the callback writes into the last-entered views
		// it looks up.
		refreshLastEnteredValues();
		
		// Save our currently browsed activity so we can navigate back to it later on. 
		app.content.setActivityVisited(this.getClass());
	}
	
	private void initializeViews() {
		outerLayout = (LinearLayout)findViewById(R.id.outerLayout);
		
		// GONE rather than INVISIBLE, so the hidden container takes no layout space when the flag
		// is off.
		View kondifatContainer = findViewById(R.id.kondifat_container);
		
		if (mEnableKonditalAndFatPercent) {
			kondifatContainer.setVisibility(View.VISIBLE);
		} else {
			kondifatContainer.setVisibility(View.GONE);
		}
		
		txtLabelVaegt = (MFTextView) findViewById(R.id.txtLabelWeight);
		txtLabelLastEnteredVaegt = (MFTextView) findViewById(R.id.weight_previous);
		lastEnteredVaegt = (MFTextView) findViewById(R.id.weight_previous);
		editVaegt = (MFEditText) findViewById(R.id.weight_edittext);

		txtLabelTalje = (MFTextView) findViewById(R.id.txtLabelTalje);
		txtLabelLastEnteredTalje = (MFTextView) findViewById(R.id.talje_previous);
		lastEnteredTalje = (MFTextView) findViewById(R.id.talje_previous);
		editTalje = (MFEditText) findViewById(R.id.talje_edittext);

		txtLabelHofte = (MFTextView) findViewById(R.id.txtLabelHofte);
		txtLabelLastEnteredHofte = (MFTextView) findViewById(R.id.hofte_previous);
		lastEnteredHofte = (MFTextView) findViewById(R.id.hofte_previous);
		editHofte = (MFEditText) findViewById(R.id.hofte_edittext);

		prepareLabel(txtLabelVaegt);
		prepareLabel(txtLabelTalje);
		prepareLabel(txtLabelHofte);
		
		prepareLastEntered(txtLabelLastEnteredVaegt);
		prepareLastEntered(txtLabelLastEnteredTalje);
		prepareLastEntered(txtLabelLastEnteredHofte);
		
		prepareLastEntered(lastEnteredVaegt);
		prepareLastEntered(lastEnteredTalje);
		prepareLastEntered(lastEnteredHofte);

		prepareEditText(editVaegt);
		prepareEditText(editTalje);
		prepareEditText(editHofte);
		
		// Only looked up when enabled, so the containers hidden above are never wired to
		// listeners.
		if (mEnableKonditalAndFatPercent) {
			txtLabelKondital = (MFTextView) findViewById(R.id.txtLabelKondital);
			txtLabelLastEnteredKondital = (MFTextView) findViewById(R.id.kondital_previous);
			txtLastEnteredKondital = (MFTextView) findViewById(R.id.kondital_previous);
			editKondital = (MFEditText) findViewById(R.id.kondital_edittext);

			txtLabelFatPercent = (MFTextView) findViewById(R.id.txtLabelFatpercent);
			txtLabelLastEnteredFatPercent = (MFTextView) findViewById(R.id.fatpercent_previous);
			txtLastEnteredFatPercent = (MFTextView) findViewById(R.id.fatpercent_previous);
			editFatPercent = (MFEditText) findViewById(R.id.fatpercent_edittext);
		}

		if (mEnableKonditalAndFatPercent) {
			prepareLabel(txtLabelKondital);
			prepareLabel(txtLabelFatPercent);
			prepareLastEntered(txtLabelLastEnteredKondital);
			prepareLastEntered(txtLabelLastEnteredFatPercent);
			prepareLastEntered(txtLastEnteredKondital);
			prepareLastEntered(txtLastEnteredFatPercent);
			prepareEditText(editKondital);
			prepareEditText(editFatPercent);
		}
		
		btnGoToStatus = (MFButton) findViewById(R.id.btnGoToStatus);
		btnGoToStatus.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// The Runnable runs at once when no value is entered; otherwise it is handed to
				// the unsaved-values dialog.
				checkValuesSaved(new Runnable() {					
					@Override
					public void run() {
						Intent i = new Intent(VaegtOgCmActivity.this, MinStatusActivity.class);
						// Passes the enum constant's name as a string extra under the key
						// graphType.
						i.putExtra("graphType", MinStatusActivity.GraphType.Weight.toString());
						startActivity(i);
					}
				});
			}
		});
		
		btnSave = (MFButton) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				btnSaveClicked();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Deferring through checkValuesSaved lets the user cancel leaving while values are
		// unsaved.
		checkValuesSaved(new Runnable() {			
			@Override
			public void run() {
				// The qualified VaegtOgCmActivity.super reaches MFActivity's implementation from
				// inside the anonymous Runnable. Calling onBackPressed() here would re-enter this
				// override and show the dialog again.
				VaegtOgCmActivity.super.onBackPressed();
			}
		});
	}
	
	private void checkValuesSaved(Runnable runIfSaved) {
		// "Saved" means all five fields are null. A successful report clears every edit text, and
		// its watcher sets the matching field back to null, so right after saving this passes
		// straight through.
		if (weight == null && waist == null && hip == null && kondital == null && fatPercent == null) {
			runIfSaved.run();
		}
		else {
			MFDialog.showYesNoDialog(
					VaegtOgCmActivity.this, 
					R.string.maal_og_status_vaegt_og_cm_unsaved_dialog_title, 
					R.string.maal_og_status_vaegt_og_cm_unsaved_dialog_content, 
					runIfSaved, null);
		}
	}
	
	/**
	 * Tjek om brugeren har indtastet en vægt større end 300, en talje større end 160 eller mindre end 40, en hofte større end 250 eller mindre end 40 samt evt. kondital og fedtprocent 
	 * @param step the first check to run; the checks before it have already been confirmed by the user
	 */
	private void validateInputBeforeReporting(final int step) {
		int WEIGHT_HIGH_THRESHOLD = 300;
		int WAIST_HIGH_THRESHOLD = 160;
		int WAIST_LOW_THRESHOLD = 40;
		int HIP_HIGH_THRESHOLD = 250;
		int HIP_LOW_THRESHOLD = 40;
		
		// Each check has an index from 0 to 8 and runs only when step is at most that index.
		// Confirming a dialog re-enters with the next index, so the checks already confirmed are
		// skipped. Example: weight 320 and waist 30 from step 0 shows the weight dialog and
		// returns. A yes re-enters at step 1, where the waist-high check passes and the waist-low
		// check shows its dialog. A second yes re-enters at step 3 and reaches reporting. Because
		// each dialog branch returns, nothing is reported until every triggered check is
		// confirmed.
		if (weight != null && step <= 0 && weight > WEIGHT_HIGH_THRESHOLD) {
			String text = getString(R.string.maal_og_status_vaegt_og_cm_weight_high_format, WEIGHT_HIGH_THRESHOLD);
			
			MFDialog.showYesNoDialog(VaegtOgCmActivity.this, null, text, new Runnable() {				
				@Override
				public void run() {
					validateInputBeforeReporting(1);
				}
			}, null);
			
			return;
		}
		
		// A null value skips both of its checks entirely; the step indexes still line up because
		// they are fixed per check.
		if (waist != null) {
			if (step <= 1 && waist > WAIST_HIGH_THRESHOLD) {
				String text = getString(R.string.maal_og_status_vaegt_og_cm_waist_high_format, WAIST_HIGH_THRESHOLD);
				
				MFDialog.showYesNoDialog(VaegtOgCmActivity.this, null, text, new Runnable() {				
					@Override
					public void run() {
						validateInputBeforeReporting(2);
					}
				}, null);
				
				return;
			}
			
			if (step <= 2 && waist < WAIST_LOW_THRESHOLD) {
				String text = getString(R.string.maal_og_status_vaegt_og_cm_waist_low_format, WAIST_LOW_THRESHOLD);
				
				MFDialog.showYesNoDialog(VaegtOgCmActivity.this, null, text, new Runnable() {				
					@Override
					public void run() {
						validateInputBeforeReporting(3);
					}
				}, null);
				
				return;
			}
		}
		
		if (hip != null) {
			if (step <= 3 && hip > HIP_HIGH_THRESHOLD) {
				String text = getString(R.string.maal_og_status_vaegt_og_cm_hip_high_format, HIP_HIGH_THRESHOLD);
				
				MFDialog.showYesNoDialog(VaegtOgCmActivity.this, null, text, new Runnable() {				
					@Override
					public void run() {
						validateInputBeforeReporting(4);
					}
				}, null);
				
				return;
			}
			
			if (step <= 4 && hip < HIP_LOW_THRESHOLD) {
				String text = getString(R.string.maal_og_status_vaegt_og_cm_hip_low_format, HIP_LOW_THRESHOLD);
				
				MFDialog.showYesNoDialog(VaegtOgCmActivity.this, null, text, new Runnable() {				
					@Override
					public void run() {
						validateInputBeforeReporting(5);
					}
				}, null);
				
				return;
			}
		}
		
		// Compared against the class constants, 15 to 70 for kondital and 5 to 60 for fat percent.
		if (kondital != null) {
			if (step <= 5 && kondital > KONDITAL_HIGH_THRESHOLD) {
				String text = getString(R.string.maal_og_status_vaegt_og_cm_kondital_high_format, KONDITAL_HIGH_THRESHOLD);
				
				MFDialog.showYesNoDialog(VaegtOgCmActivity.this, null, text, new Runnable() {				
					@Override
					public void run() {
						validateInputBeforeReporting(6);
					}
				}, null);
				
				return;
			}
			
			if (step <= 6 && kondital < KONDITAL_LOW_THRESHOLD) {
				String text = getString(R.string.maal_og_status_vaegt_og_cm_kondital_low_format, KONDITAL_LOW_THRESHOLD);
				
				MFDialog.showYesNoDialog(VaegtOgCmActivity.this, null, text, new Runnable() {				
					@Override
					public void run() {
						validateInputBeforeReporting(7);
					}
				}, null);
				
				return;
			}
		}
		
		if (fatPercent != null) {
			if (step <= 7 && fatPercent > FAT_PERCENT_HIGH_THRESHOLD) {
				String text = getString(R.string.maal_og_status_vaegt_og_cm_fat_percent_high_format, FAT_PERCENT_HIGH_THRESHOLD);
				
				MFDialog.showYesNoDialog(VaegtOgCmActivity.this, null, text, new Runnable() {				
					@Override
					public void run() {
						validateInputBeforeReporting(8);
					}
				}, null);
				
				return;
			}
			
			if (step <= 8 && fatPercent < FAT_PERCENT_LOW_THRESHOLD) {
				String text = getString(R.string.maal_og_status_vaegt_og_cm_fat_percent_low_format, FAT_PERCENT_LOW_THRESHOLD);
				
				MFDialog.showYesNoDialog(VaegtOgCmActivity.this, null, text, new Runnable() {				
					@Override
					public void run() {
						validateInputBeforeReporting(9);
					}
				}, null);
				
				return;
			}
		}
		
		// Weight is also written into the current login profile's raw JSON. The profile is then
		// rebuilt from that JSON and the hashed password and stored again.
		if (weight != null) {
			try {
				LoginProfile oldProfile = app.profileManager.getCurrentLoginProfile();
				if (oldProfile != null && oldProfile.raw != null) {
					// JSONObject.put throws JSONException for NaN or infinite doubles, which
					// Double.parseDouble accepts from text such as "NaN". Such a value is only
					// logged, and the measurement is still reported below.
					oldProfile.raw.put("weight", (double) weight);
					app.profileManager.updateCurrentLoginProfile(new LoginProfile(oldProfile.raw, oldProfile.hashedPassword));
				}
			} catch (JSONException e) {
				Log.e("", "", e);
			}
			
			app.content.measurements.reportMeasurement(this, 3, weight, null);
			
			// Must come after reportMeasurement. Setting empty text fires onTextChanged, which
			// fails to parse "" and sets weight to null.
			editVaegt.setText("");
		}
		
		if (waist != null) {			
			app.content.measurements.reportMeasurement(this, 1, waist, null);
			
			editTalje.setText("");
		}
		
		if (hip != null) {			
			app.content.measurements.reportMeasurement(this, 2, hip, null);
			
			editHofte.setText("");
		}
		
		if (kondital != null) {			
			app.content.measurements.reportMeasurement(this, 11, kondital, null);
			
			editKondital.setText("");
		}
		
		if (fatPercent != null) {			
			app.content.measurements.reportMeasurement(this, 8, fatPercent, null);
			
			editFatPercent.setText("");
		}
		
		// The Handler is created on the UI thread, so the refresh runs there 1000 ms later. The OK
		// dialog below is shown immediately, without waiting for it.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() { // sleep for a little while to delay new lastEnteredValues.
			@Override
			public void run() {
				refreshLastEnteredValues();				
			}
		}, 1000);
		
		MFDialog.showOKDialog(this, R.string.maal_og_status_vaegt_og_cm_dine_maal_er_opdaterede);
	}
	
	private static final int WEIGHT_HIGH_THRESHOLD = 300;
	private static final int WAIST_LOW_THRESHOLD = 40;
	private static final int WAIST_HIGH_THRESHOLD = 160;
	private static final int HIP_LOW_THRESHOLD = 40;
	private static final int HIP_HIGH_THRESHOLD = 250;
	private static final int KONDITAL_LOW_THRESHOLD = 15;
	private static final int KONDITAL_HIGH_THRESHOLD = 70;
	private static final int FAT_PERCENT_LOW_THRESHOLD = 5;
	private static final int FAT_PERCENT_HIGH_THRESHOLD = 60;
	
	/**
	 * Null means the matching edit text is empty or does not parse as a number. These fields are
	 * written only by updateValueFromEditText.
	 */
	private Double weight = null;
	private Double waist = null;
	private Double hip = null;
	private Double kondital = null;
	private Double fatPercent = null;
	
	private int nextId = 1357975;
	
	/**
	 * With nothing entered, the save button does nothing; otherwise validation starts from the
	 * first check.
	 */
	private void btnSaveClicked() {
		
		if (weight == null && waist == null && hip == null && kondital == null && fatPercent == null) {
			return;
		}
		
		validateInputBeforeReporting(0);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if (Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD) {
		} else {
		}
	}
		
	
	private void prepareLabel(MFTextView txt) {
	}
	
	private void prepareLastEntered(MFTextView txt) {
	}
	
	/**
	 * The text watcher keeps the field in step with every keystroke. Losing focus parses the same
	 * text again.
	 */
	private void prepareEditText(MFEditText edit) {
		edit.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateValueFromEditText(edit);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					updateValueFromEditText(edit);
				}
			}
		});
	}
	
	/**
	 * Commas are turned into dots first, so "72,5" parses as 72.5. Empty or invalid text throws
	 * NumberFormatException, leaving val null, which clears the matching field.
	 */
	private void updateValueFromEditText(MFEditText edit) {
		
		Double val = null;
		
		try
		{
			val = Double.parseDouble(edit.getText().toString().replace(',', '.'));
		}catch (NumberFormatException e)
		{
			
		}
		
		// The edit text is matched against the stored views to pick the field to write. An
		// unmatched view changes no field.
		if (edit.equals(editVaegt)) {
			weight = val;
		} else if (edit.equals(editTalje)){
			waist = val;
		} else if (edit.equals(editHofte)){
			hip = val;
		} else if (mEnableKonditalAndFatPercent && edit.equals(editKondital)){
			kondital = val;
		} else if (mEnableKonditalAndFatPercent && edit.equals(editFatPercent)){
			fatPercent = val;
		}
	}
	
	
	private void refreshLastEnteredValues() {
		// The result arrives through a callback carrying many last-entered values. Only weight,
		// hip, waist and, when enabled, kondital and fat percent are shown.
		app.content.measurements.getLastEnteredValues(this, new MeasurementsContent.GetLastEnteredValuesCallback() {			
			@Override
			public void lastEnteredValuesRetrieved(Double weight, Double waist,	Double hip, Double systoliskBlodtryk, Double diastoliskBlodtryk, 
					Double fedtProcent, Double blodSukker, Double kondital,	Double totalKolesterol, Double hDLKolesterol, Double lDLKolesterol, 
					Double triglycerid,	Double sundhedspoint) {

				updateMeasurement(weight, txtLabelLastEnteredVaegt, lastEnteredVaegt, R.string.unit_kg);
				updateMeasurement(hip, txtLabelLastEnteredHofte, lastEnteredHofte, R.string.unit_cm);
				updateMeasurement(waist, txtLabelLastEnteredTalje, lastEnteredTalje, R.string.unit_cm);
				
				if (mEnableKonditalAndFatPercent) {
					// Unit 0 means no unit suffix is appended.
					updateMeasurement(kondital, txtLabelLastEnteredKondital, txtLastEnteredKondital, 0);
					updateMeasurement(fedtProcent, txtLabelLastEnteredFatPercent, txtLastEnteredFatPercent, R.string.unit_percent);
				}
			}
			
			// A null value hides both views. Otherwise the value is formatted with two decimals in
			// the default locale after the "forrige" prefix string, then followed by the unit.
			// Example: 72.456 with R.string.unit_kg becomes the prefix, then "72.46", a space and
			// the unit text.
			private void updateMeasurement(Double value, MFTextView label, MFTextView valueText, int unitRes) {
				if (value == null) {
					label.setVisibility(View.GONE);
					valueText.setVisibility(View.GONE);
				}
				else {
					label.setVisibility(View.VISIBLE);
					valueText.setVisibility(View.VISIBLE);
					
					String valueString = String.format(getString(R.string.forrige_) + "%.2f", value);
					
					if (unitRes != 0) {
						valueString = String.format("%s %s", valueString, getString(unitRes));
					}
					
					valueText.setText(valueString);
				}
			}
		});
	}
	
	
	private void logVerbose(String message, Object... formatArgs) {
		// The message is formatted with String.format before logging under the class's tag.
		Log.v("VaegtOgCmActivity", String.format(message, formatArgs));
	}
	
	@Override
	public String getNameForStatistics() {
		return "Vægt og cm";
	}
}
