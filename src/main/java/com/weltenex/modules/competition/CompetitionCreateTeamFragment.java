/*
 * Lets the user name a new team in one competition and submit it to the web service. The
 * competition id arrives in the fragment arguments: onCreate loads the competition and enables the
 * options menu, onCreateView finds the two views, and onActivityCreated fills the label with the
 * competition title. The save menu item trims and checks the title, then calls
 * createNewCompetitionTeam with this fragment as the callback. Success is passed on to the host
 * activity, and errors are shown to the user.
 */
package com.weltenex.modules.competition;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.content.competition.CompetitionContent;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.MFEditText;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.dialogs.MFDialog;
import com.weltenex.webservice.WebserviceCallError;
import com.selrolor.tools.AndroidTools;

public class CompetitionCreateTeamFragment extends MFFragment implements CompetitionContent.CreateNewCompetitionTeamCallback
{
	private CompetitionContent.Competition mCompetition;

	private MFTextView txtLabelCompetitionName;
	private MFEditText edtTitle;

	private Callbacks mListener;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// The host activity must implement Callbacks, otherwise this cast throws
		// ClassCastException on attach.
		mListener = (Callbacks) activity;
	}

	public interface Callbacks
	{
		public void onCompetitionTeamCreated();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (!getArguments().containsKey(CompetitionCreateTeamActivity.EXTRA_COMPETITON_ID))
		{
			app.logError("CreateCompetitionTeamFragment.args has no key named %s", CompetitionCreateTeamActivity.EXTRA_COMPETITON_ID);
			return;
		}

		long competitionId = getArguments().getLong(CompetitionCreateTeamActivity.EXTRA_COMPETITON_ID, -1);

		mCompetition = app.content.competition.getCompetitionFromId(activity, competitionId);

		if (mCompetition == null)
		{
			app.logError("CreateCompetitionTeamActivity: No competition with id %d", competitionId);
			return;
		}

		// Reached only when the competition was found, so the save item appears only in that case.
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Runs after onCreateView, so findViews has already assigned the label set here.
		initializeViews();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_competition_team_create, null);

		findViews(rootView);

		return rootView;
	}

	private void initializeViews()
	{
		txtLabelCompetitionName.setText(getString(R.string.competition_create_team_label_competition_format, mCompetition.title));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// The item id R.id.add is what onOptionsItemSelected matches to trigger saving.
		menu.add(Menu.NONE, R.id.add, Menu.NONE, R.string.competition_create_team_save_option_title)
				.setIcon(AndroidTools.resolveAttribute(activity, R.attr.actionBarIconTick)).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.add)
		{
			saveClicked();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void saveClicked()
	{
		// Trimming first means a title made only of spaces counts as empty and is rejected with a
		// dialog instead of being sent.
		String title = edtTitle.getText().toString().trim();
		if (TextUtils.isEmpty(title))
		{
			MFDialog.showOKDialog(activity, R.string.competition_create_team_error_no_title);
		}
		else
		{
			app.content.competition.createNewCompetitionTeam(activity, mCompetition, title, this);
		}
	}

	@Override
	public void onCompetitionTeamCreated()
	{
		// Passes success to the host, which in CompetitionCreateTeamActivity finishes the screen.
		mListener.onCompetitionTeamCreated();
	}

	@Override
	public void onError(WebserviceCallError error)
	{
		app.informUserOfError(activity, error);
	}

	private void findViews(View rootView)
	{
		txtLabelCompetitionName = (MFTextView) rootView.findViewById(R.id.txtLabelCompetitionName);
		edtTitle = (MFEditText) rootView.findViewById(R.id.edtTitle);
	}

}
