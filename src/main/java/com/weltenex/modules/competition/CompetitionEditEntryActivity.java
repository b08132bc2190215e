/*
 * Hosts the fragment for creating or editing a competition entry, passing it the competition id
 * and an optional entry id. Whether the entry id extra is present decides between editing and
 * creating, both for the fragment arguments and for the statistics name. When the fragment reports
 * completion, the soft keyboard is hidden and the activity finishes.
 */
package com.weltenex.modules.competition;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.weltenex.activities.base.MFActivity;
import com.selrolor.tools.AndroidTools;

public class CompetitionEditEntryActivity extends MFActivity implements CompetitionEditEntryFragment.Callbacks
{
	public static final String EXTRA_EDIT_ENTRY_ID = "edit_entry_id";
	public static final String EXTRA_COMPETITION_ID = "competition_id";

	private Long getEditEntryId()
	{
		// Returns null rather than -1 when the extra is missing, which marks a new entry.
		return (getIntent() != null && getIntent().hasExtra(EXTRA_EDIT_ENTRY_ID)) ? getIntent().getLongExtra(EXTRA_EDIT_ENTRY_ID, -1) : null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentFragment(CompetitionEditEntryFragment.class,
				AndroidTools.createBundle(EXTRA_COMPETITION_ID, getIntent().getLongExtra(EXTRA_COMPETITION_ID, -1), EXTRA_EDIT_ENTRY_ID, getEditEntryId()));
	}

	@Override
	public void onCompetitionEntryCompleted()
	{
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden through a focused view's window token; with no focus, the
		// activity just finishes.
		View focus = getCurrentFocus();
		if (focus != null)
			inputManager.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		finish();
	}

	@Override
	public String getNameForStatistics()
	{
		return (getEditEntryId() == null) ? "Konkurrence: Opret indtastning" : "Konkurrence: Rediger indtastning";
	}
}
