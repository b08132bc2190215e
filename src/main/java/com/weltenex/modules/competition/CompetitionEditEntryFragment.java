/*
 * Shows a form for adding a new entry to a competition or for changing or removing an existing
 * entry. onCreate looks up the competition and the optional entry from the arguments, and
 * onCreateView fills the views from them. Whether mEntry is null decides the subtitle, the delete
 * button, the member chooser and which save call is made. mDate is set by the date picker and read
 * by save(). Save and delete both go through app.content.competition with this fragment as the
 * callback. That callback tells the host activity when the operation has finished, or turns the
 * save button back on if it fails.
 */
package com.weltenex.modules.competition;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.Toast;

import com.weltenex.R;
import com.weltenex.adapters.ActivityForMinutesAdapter;
import com.weltenex.adapters.UserSpinnerAdapter;
import com.weltenex.content.competition.CompetitionContent;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEditText;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.WebserviceCallError;
import com.selrolor.tools.DateTools;

import org.joda.time.DateTime;

/**
 * Creates an entry in a competition (argument "competition_id"), or edits or deletes one
 * (argument "edit_entry_id"). The team captain can register for any member of the team, and
 * minutes of an activity can be converted into steps.
 */
public class CompetitionEditEntryFragment extends MFFragment implements View.OnClickListener, CompetitionContent.CompetitionEntryOperationCallback {

	/**
	 * Argument holding the competition's id; it is read with a default of -1 when it is absent.
	 */
	public static final String EXTRA_COMPETITION_ID = "competition_id";
	/**
	 * The presence of this argument, not its value, puts the fragment into edit mode.
	 */
	public static final String EXTRA_EDIT_ENTRY_ID = "edit_entry_id";

	/**
	 * The host activity must implement this interface, because onAttach casts the activity to it.
	 */
	public interface Callbacks {
		void onCompetitionEntryCompleted();
	}

	private Callbacks mCallbacks;
	private CompetitionContent.Competition mCompetition;
	private CompetitionContent.CompetitionEntry mEntry;
	private DateTime mDate;

	private MFEditText edtValue, edtMinutes;
	private Spinner spinnerMember, spinnerActivity;
	private MFButton btnDate, btnSave;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement Callbacks.
		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mCompetition = app.content.competition.getCompetitionFromId(activity, getArguments().getLong(EXTRA_COMPETITION_ID, -1));
		// If the id is present but no entry is found, mEntry stays null and the form behaves as if
		// it were creating a new entry.
		if (getArguments().containsKey(EXTRA_EDIT_ENTRY_ID)) {
			mEntry = app.content.competition.getCompetitionEntryWithId(activity, getArguments().getLong(EXTRA_EDIT_ENTRY_ID));
		}
		// The starting date comes from the entry's timestamp when editing, and from the current
		// time otherwise.
		mDate = (mEntry != null) ? DateTools.millisCopenhagen(mEntry.timestampEntry) : DateTools.nowCopenhagen();

		// finish() does not stop the fragment's lifecycle, so onCreateView must check for a null
		// competition as well.
		if (mCompetition == null) {
			app.logError("CompetitionEditEntryFragment: No competition with id %d", getArguments().getLong(EXTRA_COMPETITION_ID, -1));
			activity.finish();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_competition_edit_entry, container, false);
		// Returns the bare layout without wiring any views or listeners, because the activity is
		// already finishing.
		if (mCompetition == null) {
			return rootView;
		}

		edtValue = (MFEditText) rootView.findViewById(R.id.edtEntryValue);
		edtMinutes = (MFEditText) rootView.findViewById(R.id.edtEntryMinutes);
		spinnerMember = (Spinner) rootView.findViewById(R.id.spinnerEntryMember);
		spinnerActivity = (Spinner) rootView.findViewById(R.id.spinnerEntryActivity);
		btnDate = (MFButton) rootView.findViewById(R.id.btnEntryDate);
		btnSave = (MFButton) rootView.findViewById(R.id.btnEntrySave);
		MFButton btnDelete = (MFButton) rootView.findViewById(R.id.btnEntryDelete);

		actionBarSetTitle(mCompetition.title);
		actionBarSetSubtitle(mEntry == null ? R.string.competition_edit_entry_title_new : R.string.competition_edit_entry_title_edit);

		CompetitionContent.CompetitionType type = mCompetition.getType(app);
		if (type != null) {
			((MFTextView) rootView.findViewById(R.id.txtEntryValueLabel)).setText(
					getString(R.string.competition_edit_entry_value_label_format, type.valueLabel, type.valueUnit));
		}
		if (mEntry != null) {
			// "%.0f" rounds to a whole number, so a stored value of 1234.6 is shown as "1235".
			edtValue.setText(String.format("%.0f", mEntry.value));
		}

		// The captain registers for any member of the team
		CompetitionContent.CompetitionTeamWithScores team = mCompetition.getMyTeam(app);
		// The chooser appears only for new entries, and only when the user is the captain of their
		// own team.
		boolean chooseMember = mEntry == null && team != null && team.captainId == app.getUserId_2();
		rootView.findViewById(R.id.layoutEntryMember).setVisibility(chooseMember ? View.VISIBLE : View.GONE);
		if (chooseMember) {
			UserSpinnerAdapter memberAdapter = new UserSpinnerAdapter(activity, team.getMembers(app));
			spinnerMember.setAdapter(memberAdapter);
			// A negative position is clamped to 0, so the first member is selected when the
			// current user is not found in the list.
			spinnerMember.setSelection(Math.max(0, memberAdapter.getPositionForUserId(app.getUserId_2())));
		}

		// Minutes of an activity converted into steps
		CompetitionContent.CompetitionStepActivity[] stepActivities = CompetitionContent.getStepActivities(activity);
		// The layout is hidden when there are no step activities, but an adapter is still set so
		// the spinner is never left without one.
		rootView.findViewById(R.id.layoutEntryActivity).setVisibility(stepActivities.length > 0 ? View.VISIBLE : View.GONE);
		spinnerActivity.setAdapter(new ActivityForMinutesAdapter(activity, stepActivities));
		edtMinutes.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				Integer minutes = edtMinutes.getTextAsInt();
				CompetitionContent.CompetitionStepActivity stepActivity = (CompetitionContent.CompetitionStepActivity) spinnerActivity.getSelectedItem();
				if (minutes != null && stepActivity != null) {
					// Overwrites any value the user typed, for example 30 minutes at 100 steps per
					// minute gives "3000". Only edits to the minutes trigger this, so changing the
					// activity alone does not recalculate the value.
					edtValue.setText(Integer.toString(minutes * stepActivity.steps_pr_minute));
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		// The delete button is only offered when an existing entry is being edited.
		btnDelete.setVisibility(mEntry != null ? View.VISIBLE : View.GONE);
		btnDelete.setOnClickListener(this);
		btnDate.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		// Shows the initial mDate before the user picks a date.
		updateDateButton();

		return rootView;
	}

	private void updateDateButton() {
		btnDate.setText(DateTools.formatDateFullShort(mDate));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnEntryDate) {
			chooseDate();
		} else if (id == R.id.btnEntrySave) {
			save();
		} else if (id == R.id.btnEntryDelete) {
			MFDialog.showYesNoDialog(activity,
					R.string.competition_view_my_team_entries_remove_dialog_title,
					R.string.competition_view_my_team_entries_remove_dialog_content,
					R.string.competition_view_my_team_entries_remove_dialog_button_yes, new Runnable() {
						public void run() {
							// A delete reports back through the same onCompetitionEntryCompleted
							// and onError methods as a save does.
							app.content.competition.deleteCompetitionEntry(activity, mEntry, CompetitionEditEntryFragment.this);
						}
					},
					R.string.competition_view_my_team_entries_remove_dialog_button_no, null);
		}
	}

	private void chooseDate() {
		// DatePicker months start at 0 and Joda months at 1, hence the -1 and +1: March is passed
		// as 2 and comes back as 2, which becomes 3.
		DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// withDate changes only the day, month and year, so the time of day from the
				// original date is kept.
				mDate = mDate.withDate(year, monthOfYear + 1, dayOfMonth);
				updateDateButton();
			}
		}, mDate.getYear(), mDate.getMonthOfYear() - 1, mDate.getDayOfMonth());
		// Days after today cannot be chosen.
		dialog.getDatePicker().setMaxDate(DateTools.nowCopenhagen().getMillis());
		dialog.show();
	}

	private void save() {
		// A missing, zero or negative value is rejected, for example "0" shows the toast and
		// nothing is sent.
		Double value = edtValue.getTextAsDouble();
		if (value == null || value <= 0) {
			Toast.makeText(activity, R.string.competition_edit_entry_error_no_value, Toast.LENGTH_SHORT).show();
			return;
		}

		// Disabled to prevent a second submit. It is turned back on only in onError, because on
		// success the host handles completion.
		btnSave.setEnabled(false);
		if (mEntry == null) {
			// The member spinner only has items when the captain chooser was set up, so otherwise
			// a null user id is sent.
			Long userId = (spinnerMember.getSelectedItem() != null) ? spinnerMember.getSelectedItemId() : null;
			app.content.competition.createCompetitionEntry(activity, mCompetition.id, userId, mDate, value, this);
		} else {
			// An update changes only the date and the value, not the member.
			app.content.competition.updateCompetitionEntry(activity, mEntry, mDate, value, this);
		}
	}

	@Override
	public void onCompetitionEntryCompleted() {
		mCallbacks.onCompetitionEntryCompleted();
	}

	@Override
	public void onError(WebserviceCallError error) {
		// Turns the save button back on so the user can retry after seeing the error.
		btnSave.setEnabled(true);
		app.informUserOfError(activity, error);
	}
}
