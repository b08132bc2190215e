/*
 * An Android screen that records one smoked cigarette. It stores a timestamp, a place, a necessity
 * and a wellbeing mood. onCreate wires the views, seeds the timestamp from the intent extra or
 * from the current Copenhagen time, shows it on the date and time buttons, and asks the content
 * layer for the place and necessity choices. Those choices arrive later through
 * smokingPatternChoicesRetrieved. The date and time pickers each rewrite
 * currentRegistrationTimestamp and then refresh the buttons. The save button stores the entry and
 * returns the saved timestamp to the caller.
 */
package com.weltenex.modules.rygestop;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.HelpContent;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.WellbeingRadioGroup;
import com.selrolor.tools.DateTools;

import org.joda.time.DateTime;

public class AddCigaretteActivity extends MFActivity implements RygestopContent.RetrieveSmokingPatternChoicesCallback, View.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

	public static final String EXTRA_TIMESTAMP = "timestamp";

	private ArrayAdapter<RygestopContent.CigaretteNecessity> adapterNecessity;
	private ArrayAdapter<RygestopContent.CigaretteSmokingPlace> adapterSituation;
	private MFButton btnDate;
	private MFButton btnTime;
	private MFButton btnGem;
	private WellbeingRadioGroup wellbeingRadioGroup;
	private Spinner spinnerSituation;
	private Spinner spinnerNecessity;

	/**
	 * The single moment being edited. Both pickers modify it, and it is the value saved and
	 * returned.
	 */
	private DateTime currentRegistrationTimestamp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rygestop_add_cigarette);

		// figure out activity header text
		actionBarSetTitle(R.string.rygestop_pattern);
		actionBarSetSubtitle(R.string.rygestop_pattern_create_new);

		initializeViews();

		// initialize timestamp
		if (getIntent().hasExtra(EXTRA_TIMESTAMP)) {
			long timestamp = getIntent().getLongExtra(EXTRA_TIMESTAMP, -1);
			currentRegistrationTimestamp = DateTools.millisCopenhagen(timestamp);
		} else {
			currentRegistrationTimestamp = DateTools.nowCopenhagen();
		}

		// This must run after initializeViews, because it writes text onto btnDate and btnTime.
		updateTimestamp();

		// Until the callback fills the adapters, both spinners are empty, so pressing save in that
		// window does nothing.
		app.content.rygestop.getSmokingPatternChoices(this, this);
	}

	private void initializeViews() {
		btnDate = (MFButton) findViewById(R.id.btnDate);
		btnTime = (MFButton) findViewById(R.id.btnTime);

		spinnerSituation = (Spinner) findViewById(R.id.spinnerSituation);
		// The adapter starts empty and gets its items from smokingPatternChoicesRetrieved.
		adapterSituation = new ArrayAdapter<RygestopContent.CigaretteSmokingPlace>(this, R.layout.spinneritem_simple, R.id.txt);
		adapterSituation.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
		spinnerSituation.setAdapter(adapterSituation);

		wellbeingRadioGroup = (WellbeingRadioGroup) findViewById(R.id.wellbeingRadioGroup);

		spinnerNecessity = (Spinner) findViewById(R.id.spinnerNecessity);
		adapterNecessity = new ArrayAdapter<RygestopContent.CigaretteNecessity>(this, R.layout.spinneritem_simple, R.id.txt);
		adapterNecessity.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
		spinnerNecessity.setAdapter(adapterNecessity);

		btnGem = (MFButton) findViewById(R.id.btnGem);

		btnDate.setOnClickListener(this);
		btnTime.setOnClickListener(this);
		btnGem.setOnClickListener(this);
	}

	@Override
	public void smokingPatternChoicesRetrieved(RygestopContent.CigaretteNecessity[] necessities, RygestopContent.CigaretteSmokingPlace[] places) {
		// Each list is cleared before filling, so a repeated callback replaces the entries instead
		// of duplicating them.
		adapterNecessity.clear();
		for (RygestopContent.CigaretteNecessity necessity : necessities)
			adapterNecessity.add(necessity);

		adapterSituation.clear();
		for (RygestopContent.CigaretteSmokingPlace place : places)
			adapterSituation.add(place);
	}

	@Override
	public void onClick(final View view) {
		if (view == btnDate) {
			// Android's date picker counts months from 0 while Joda counts from 1. For example,
			// March (3) is passed as 2, and onDateSet adds the 1 back.
			DatePickerDialog dpd = new DatePickerDialog(this, this, currentRegistrationTimestamp.getYear(), currentRegistrationTimestamp.getMonthOfYear() - 1, currentRegistrationTimestamp.getDayOfMonth());
			dpd.setTitle(R.string.datepicker_dialog_select_date);
			dpd.show();
		} else if (view == btnTime) {
			// The true flag asks for the 24-hour clock, matching the HH:mm text on the button.
			TimePickerDialog tpd = new TimePickerDialog(this, this, currentRegistrationTimestamp.getHourOfDay(), currentRegistrationTimestamp.getMinuteOfHour(), true);
			tpd.show();
		} else if (view == btnGem) {
			RygestopContent.CigaretteSmokingPlace situation = (RygestopContent.CigaretteSmokingPlace) spinnerSituation.getSelectedItem();
			// The stored mood is one more than the group's selected number. For example, a
			// selected number of 0 is saved as 1.
			int mood = wellbeingRadioGroup.getSelectedNumber() + 1;
			RygestopContent.CigaretteNecessity cn = (RygestopContent.CigaretteNecessity) spinnerNecessity.getSelectedItem();
			// No entry is saved unless both spinners have a selection.
			if (situation == null || cn == null)
				return;
			app.content.rygestop.createSmokingPatternEntry(this, currentRegistrationTimestamp.getMillis(), situation.id, mood, cn.id);
			Toast.makeText(this, R.string.rygestop_pattern_cigarette_registered, Toast.LENGTH_SHORT).show();

			Intent resultData = new Intent();
			// The caller gets back the saved moment in milliseconds, under the same key that
			// onCreate reads.
			resultData.putExtra(EXTRA_TIMESTAMP, currentRegistrationTimestamp.getMillis());
			this.setResult(RESULT_OK, resultData);
			finish();
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// current time in the Copenhagen timezone, used to reject dates later than today
		DateTime now = DateTools.nowCopenhagen();
		// The picked date is combined with the current time of day, so choosing today is never
		// later than now. Any future date is rejected. Only the date part is checked here, and the
		// stored time of day is left untouched.
		DateTime newTime = DateTools.nowCopenhagen().withYear(year).withMonthOfYear(monthOfYear + 1).withDayOfMonth(dayOfMonth);
		if (newTime.isAfter(now))
			Toast.makeText(this, R.string.rygestop_pattern_no_registration_later_than_today, Toast.LENGTH_LONG).show();
		else {

			// set date
			currentRegistrationTimestamp = currentRegistrationTimestamp.withYear(year).withMonthOfYear(monthOfYear + 1).withDayOfMonth(dayOfMonth);

			updateTimestamp();
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) {
		// set time
		currentRegistrationTimestamp = currentRegistrationTimestamp.withHourOfDay(hour).withMinuteOfHour(minute);

		updateTimestamp();
	}

	/** Updates the current timestamp text on the two buttons. */
	private void updateTimestamp() {
		// This is a fallback so the formatting below never works on a null timestamp.
		if (currentRegistrationTimestamp == null) {
			currentRegistrationTimestamp = DateTools.nowCopenhagen();
		}

		// Only calendar dates are compared, so any time today shows the "today" label rather than
		// a formatted date.
		if (currentRegistrationTimestamp.toLocalDate().compareTo(DateTools.nowCopenhagen().toLocalDate()) == 0) {
			btnDate.setText(R.string.rygestop_pattern_today);
		} else {
			// The pattern gives a two-digit day, a dot, the abbreviated month name and a two-digit
			// year.
			btnDate.setText(currentRegistrationTimestamp.toString("dd. MMM yy"));
		}

		btnTime.setText(currentRegistrationTimestamp.toString("HH:mm"));
	}

	// #region Actionbar

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		this.getSupportMenuInflater().inflate(R.menu.help, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled = false;

		// Only the help item is handled here. Every other item goes to the base activity.
		if (menuItem.getItemId() == R.id.help) {
			app.content.help.ShowHelpText(this, HelpContent.HelpTextType.RygestopPatternRegistration);
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(menuItem);
		}

		return handled;
	}

	// #endregion

	@Override
	public String getNameForStatistics() {
		return "Rygestop: På vej: Registrer cigaret"; // This name is entirely for the statistics.
	}
}
