/*
 * Shows one day's wellbeing questions, or sleep questions when the launching intent sets
 * SLEEP_REPORTING, as rows of radio groups that the user can fill in and save. onCreate reads the
 * current login profile, sets timePointer to today, builds the rows, and wires the date controls
 * and buttons. Moving between days rebuilds the rows and then loads that day's stored answers
 * through a callback. Saving stores the selected answers for timePointer's day, starts a sync, and
 * then shows either a generic confirmation or sleep feedback chosen by the average score.
 */
package com.weltenex.modules.dindag;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.dindag.WellbeingContent;
import com.weltenex.content.sync.AsyncSyncTask;
import com.weltenex.content.sync.userdata.WellbeingSynchronizer;
import com.weltenex.modules.maal_og_status.MinStatusActivity;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.WellbeingRadioGroup;
import com.weltenex.ui.dialogs.MFDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WellbeingActivity extends MFActivity {
	public static final String SLEEP_REPORTING = "SLEEP_REPORTING";
	
	/**
	 * Set to the current time in onCreate and never changed afterwards, so it marks "today", the
	 * latest day the user may pick.
	 */
	Time now = new Time();
	/**
	 * The day currently shown and saved. Both the arrows and the date picker move it, and only its
	 * Julian day is compared.
	 */
	Time timePointer = new Time();
	boolean reportSleep = false;
	SimpleDateFormat dateFormatter = new SimpleDateFormat("E, dd-MMM-yyyy", WelteNexApplication.getLocale());
	
	private LoginProfile loginProfile;
	private LinearLayout linearLayoutWellbeings;
	
	/**
	 * Links one inflated row to the question details it was built from, so a save can map each
	 * radio selection back to its valueId.
	 */
	private static class WellbeingLayout {
		public RelativeLayout outerLayout;
		public MFTextView label;
		public WellbeingRadioGroup radioGroup;
		public LoginProfile.WellbeingDetails details;
	}
	
	private WellbeingLayout[] wellbeingLayouts;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loginProfile = app.profileManager.getCurrentLoginProfile();
		// Without a logged-in profile there are no questions to show, so the activity closes
		// before any view is set up.
		if (loginProfile == null) {
			finish();
		} else {
			actionBarSetTitle(R.string.menu_dindag_velvaere);
			setContentView(R.layout.activity_din_dag_wellbeing);
			
			reportSleep = this.getIntent().getBooleanExtra(SLEEP_REPORTING, false);
			setupTitleAndIntro();
			
			linearLayoutWellbeings = (LinearLayout)findViewById(R.id.linearLayoutWellbeings);
			
			now.setToNow();
			timePointer.set(now.toMillis(true));
			
			fillWellbeings();
			setupDateChoosing();
			setupSaveAndStatusButtons();
		}
	}
	
	private void setupTitleAndIntro(){
		if(reportSleep){
			TextView tvTitle = (TextView) findViewById(R.id.txtTitle);
			TextView tvIntro = (TextView) findViewById(R.id.txtIntro);
			
			tvTitle.setText(R.string.din_dag_sleep_title);
			tvIntro.setText(R.string.din_dag_sleep_intro);
		}
	}

	
	private void setupDateChoosing(){
		TextView tvDate = (TextView) findViewById(R.id.date_textview);
		
		// Both branches set the same formatted text, so the label always shows timePointer's date.
		if(Time.getJulianDay(timePointer.toMillis(true), timePointer.gmtoff) == Time.getJulianDay(now.toMillis(true), now.gmtoff)){
			tvDate.setText(dateFormatter.format(new Date(timePointer.toMillis(true))));
		} else {
			tvDate.setText(dateFormatter.format(new Date(timePointer.toMillis(true))));
		}
		
		// Hiding the right arrow on or after today stops forward navigation into future days.
		if(Time.getJulianDay(timePointer.toMillis(true), timePointer.gmtoff) >= Time.getJulianDay(now.toMillis(true), now.gmtoff)){
			findViewById(R.id.wellbeing_day_arrow_right).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.wellbeing_day_arrow_right).setVisibility(View.VISIBLE);
		}
		
		findViewById(R.id.wellbeing_day_arrow_left).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Steps back one day by Julian day number, then redraws the date row and rebuilds
				// the questions for the new day.
				timePointer.setJulianDay(Time.getJulianDay(timePointer.toMillis(true), timePointer.gmtoff)-1);
				setupDateChoosing();
				fillWellbeings();
			}
		});
		
		findViewById(R.id.wellbeing_day_arrow_right).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				timePointer.setJulianDay(Time.getJulianDay(timePointer.toMillis(true), timePointer.gmtoff)+1);
				
				setupDateChoosing();
				fillWellbeings();
			}
		});
		
		tvDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DatePickerDialog dp = new DatePickerDialog(WellbeingActivity.this, new DatePickerDialog.OnDateSetListener(){
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Kept so the previous day can be restored if the picked date is rejected.
						long tempStamp = timePointer.toMillis(true);
						
						// Sets midnight of the picked date. Normalizing and then re-setting the
						// Julian day align timePointer to the start of that day.
						timePointer.set(0, 0, 0, dayOfMonth, monthOfYear, year);
						timePointer.normalize(true);
						timePointer.setJulianDay(Time.getJulianDay(timePointer.toMillis(true), timePointer.gmtoff));
						
						// A date after today is refused. Timing it back to tempStamp restores the
						// old day, while the redraw runs in both cases.
						if(Time.getJulianDay(timePointer.toMillis(true), timePointer.gmtoff) > Time.getJulianDay(now.toMillis(true), now.gmtoff)){
							Toast.makeText(WellbeingActivity.this, "V\u00E6lg en dag i fortiden", Toast.LENGTH_SHORT).show();
							timePointer.set(tempStamp);
							
							setupDateChoosing();
							fillWellbeings();
						}else{
							setupDateChoosing();
							fillWellbeings();
						}
						
					}
				}, timePointer.year, timePointer.month, timePointer.monthDay);
				dp.show();
			}
		});
	}
	
	private void setupSaveAndStatusButtons() {
		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSaveOptionClicked();
			}
		});
		
		findViewById(R.id.btnStatus).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The status screen opens with the graph type that matches the current mode, sleep
				// or general wellbeing.
				if(reportSleep){
					startActivity(new Intent(WellbeingActivity.this, MinStatusActivity.class)
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
							.putExtra("graphType", MinStatusActivity.GraphType.Sleep.toString()));
				} else {
					startActivity(new Intent(WellbeingActivity.this, MinStatusActivity.class)
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
							.putExtra("graphType", MinStatusActivity.GraphType.Wellbeing.toString()));
				}
			}
			
		});
	}
	
	/**
	 * Clears and re-inflates one row per question for the current mode, and replaces
	 * wellbeingLayouts so its indexes match the details array.
	 */
	private void fillWellbeings() {
		final LoginProfile.WellbeingDetails[] wellbeingDetails;
		
		if(reportSleep) {
			wellbeingDetails = loginProfile.getSleepWellbeingDetails();
		} else {
			wellbeingDetails = loginProfile.getWellbeingDetails();
		}
		
		if(this.linearLayoutWellbeings != null) {
			this.linearLayoutWellbeings.removeAllViews();
			wellbeingLayouts = new WellbeingLayout[wellbeingDetails.length];
			for (int i = 0; i < wellbeingDetails.length; i++) {
				WellbeingLayout layout = new WellbeingLayout();
				
				layout.details = wellbeingDetails[i];
				
				layout.outerLayout = (RelativeLayout)getLayoutInflater().inflate(R.layout.wellbeing_category, linearLayoutWellbeings, false);
				layout.label = (MFTextView)layout.outerLayout.findViewById(R.id.textWellbeingLabel);
				layout.label.setText(wellbeingDetails[i].question);
				layout.radioGroup = (WellbeingRadioGroup)layout.outerLayout.findViewById(R.id.wellbeingRadioGroup);
				layout.radioGroup.setTag(layout);
				
				
				linearLayoutWellbeings.addView(layout.outerLayout);
				wellbeingLayouts[i] = layout;
				
				// Every row except the last gets the spacing margin below it.
				if (i < wellbeingDetails.length-1) {
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)layout.outerLayout.getLayoutParams();
					lp.bottomMargin = (int)getResources().getDimension(R.dimen.din_dag_wellbeing_category_spacing);
				}
			}
			
			//Load this days config
			final LoginProfile.WellbeingDetails[] detailsSnapshot = wellbeingDetails;
			// Retrieves the stored answers for timePointer's day asynchronously. The map goes from
			// valueId to a 1-based score.
			app.content.din_dag.wellbeing.getDaysWellbeingValues(WellbeingActivity.this, timePointer,
				new WellbeingContent.GetDaysWellbeingValuesCallback() {
					@Override
					public void wellbeingValuesRetrieved(Map<Integer, Integer> daysWellbeingMap) {
						//set the values
						for (Integer key : daysWellbeingMap.keySet()) {
							for (int i = 0; i < detailsSnapshot.length; i++) {
								// Stored scores are 1-based and radio positions 0-based, so a
								// stored 3 selects position 2.
								if(detailsSnapshot[i].valueId == key)
									wellbeingLayouts[i].radioGroup.setSelectedNumber(daysWellbeingMap.get(key)-1);
							}
						}
					}
				});
			
		} else {
			Toast.makeText(this, "Error - reload", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Only rows with a selection of 0 or more are saved, each stored as selection+1 under its
	 * valueId. If no row has a selection, nothing is stored or synced.
	 */
	@SuppressLint("UseSparseArrays")
	public void onSaveOptionClicked() {
		//build map of wellbeing valueids and data
		final Map<Integer, Integer> valueMap = new HashMap<Integer, Integer>();
		for (WellbeingLayout layout : wellbeingLayouts) {
			int selection = layout.radioGroup.getSelectedNumber();
			if (selection >= 0) {
				valueMap.put(layout.details.valueId, selection+1);
			}
		}
		
		if (valueMap.size() != 0) {
			app.content.din_dag.wellbeing.storeWellbeingValuesForDay(this, valueMap, timePointer,
					new WellbeingContent.StoreWellbeingValuesCallback() {
						public void wellbeingValuesStored() {
							// The feedback dialog is shown only after the local store succeeds and
							// the sync finishes or reports an error.
							app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
								@Override
								public void syncDoneOrErrorMessage(String optionalErrorMessage) {
									if(reportSleep){
										LoginProfile.WellbeingFeedbackDetails[] sleepFeedbackDetails = loginProfile.getSleepWellbeingFeedbackDetails();
										
										
										// Averages the 1-based scores that were saved. For
										// example, answers of 3 and 4 give 3.5.
										Double avgWellbeing = 0.0;
										for (Integer key : valueMap.keySet()) {
											avgWellbeing += valueMap.get(key);
										}
										avgWellbeing /= valueMap.size();
										
										Integer findex = 0;
										
										// Picks the first feedback entry whose max_avg is above
										// the average. If none is, the last entry is kept. With
										// max_avg values 2.5, 4.0 and 5.0, an average of 3.5 stops
										// at index 1.
										for (int i = 0; i < sleepFeedbackDetails.length; i++) {
											final LoginProfile.WellbeingFeedbackDetails wBFDetail = sleepFeedbackDetails[i];
											findex = i;
											if (wBFDetail.max_avg > avgWellbeing) break;
										}
										
										Log.i("", "FEEDBACK INDEX:"+findex);
										
										MFDialog.showOKDialog(WellbeingActivity.this, 
												sleepFeedbackDetails[findex].title, 
												sleepFeedbackDetails[findex].text, 
												new Runnable() {public void run() {}});
										
										
									} else {
										MFDialog.showOKDialog(WellbeingActivity.this, null, getString(R.string.din_dag_wellbeing_updated), new Runnable() {
											@Override
											public void run() {}
										});
									}
								}
							}, new WellbeingSynchronizer(app));
						}
					}
			);
		}
	}
	
	@Override
	public String getNameForStatistics() {
		// Constant screen name reported to statistics, the same in both modes.
		return "Velv\u00E6re";
	}
}
