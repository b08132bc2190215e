/*
 * Shows one competition as a row of tabs, each a fragment that gets the competition id in its
 * arguments. onCreate reads the id from the intent and loads the competition, finishing the screen
 * if the extra is absent or no competition matches. Only then does createTabs add tabs in a fixed
 * order, leaving out some tabs depending on the competition's state, and translate the requested
 * starting tab into the position that tab actually received. Clicking a team in the teams fragment
 * opens that team in its own activity.
 */
package com.weltenex.modules.competition;

import android.content.Intent;
import android.os.Bundle;

import com.weltenex.R;
import com.weltenex.activities.base.MFTabActivity;
import com.weltenex.content.competition.CompetitionContent;
import com.selrolor.tools.AndroidTools;

public class CompetitionActivity extends MFTabActivity implements CompetitionViewTeamsFragment.Callbacks
{
	/**
	 * The TAB_ constants name which tab a caller asks for through EXTRA_STARTING_TAB; they are not
	 * positions, because each tab's position depends on which optional tabs createTabs adds.
	 */
	private static final int TAB_FIRST = 0;
	public static final int TAB_ENTRIES = 1;
	public static final int TAB_DETAILS = 2;
	public static final int TAB_STATUS = 3;
	public static final int TAB_STANDINGS = 4;
	public static final int TAB_TEAMS = 5;

	public static final String EXTRA_COMPETITON_ID = "competition_id";
	public static final String EXTRA_STARTING_TAB = "starting_tab";

	private CompetitionContent.Competition mCompetition;

	private static int getStartingTab(Intent data)
	{
		// A null intent opens on details, while an intent without the extra yields TAB_FIRST,
		// which matches no case in createTabs, so the first tab stays selected.
		return (data == null) ? TAB_DETAILS : data.getIntExtra(EXTRA_STARTING_TAB, TAB_FIRST);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (!getIntent().hasExtra(EXTRA_COMPETITON_ID))
		{
			app.logError("CompetitionViewDetailsActivity.bundle has no extra named %s", EXTRA_COMPETITON_ID);
			finish();
			return;
		}

		long competitionId = getIntent().getLongExtra(EXTRA_COMPETITON_ID, -1);

		mCompetition = app.content.competition.getCompetitionFromId(this, competitionId);

		if (mCompetition == null)
		{
			app.logError("CompetitionViewDetailsActivity: No competition with id %d", competitionId);
			finish();
			return;
		}

		// Reached only after both checks pass, because createTabs and every add*Tab method read
		// mCompetition.
		createTabs();
	}

	private void createTabs()
	{
		int startingTab = getStartingTab(getIntent());

		// Each tabNo variable records the position its tab was added at; if that tab is not added,
		// the variable stays 0.
		int currentTab = 0, tabNoStandings = 0, tabNoInfo = 0, tabNoTeams = 0, tabNoEntries = 0, tabNoStatus = 0;

		CompetitionContent.CompetitionTeam myTeam = mCompetition.getMyTeam(app);

		// The entries tab exists only while the competition is running and the user has a team.
		// Example: with it and a status tab, the positions are entries 0, details 1, status 2,
		// teams 3, standings 4; with neither, they are details 0, teams 1, standings 2.
		if (mCompetition.started && !mCompetition.closed && myTeam != null)
		{
			addEnterTab(myTeam.id);

			tabNoEntries = currentTab;
			++currentTab;
		}

		addInfoTab();

		tabNoInfo = currentTab;
		++currentTab;

		if (mCompetition.valueEnd != null)
		{
			addStatusTab();

			tabNoStatus = currentTab;
			++currentTab;
		}

		addTeamsTab();

		tabNoTeams = currentTab;
		++currentTab;

		addStandingsTab();

		tabNoStandings = currentTab;
		++currentTab;

		int tabToSelect = TAB_FIRST;

		switch (startingTab)
		{
		case TAB_DETAILS:
			tabToSelect = tabNoInfo;
			break;
		case TAB_TEAMS:
			tabToSelect = tabNoTeams;
			break;
		case TAB_ENTRIES:
			tabToSelect = tabNoEntries;
			break;
		case TAB_STATUS:
			tabToSelect = tabNoStatus;
			break;
		case TAB_STANDINGS:
			tabToSelect = tabNoStandings;
			break;
		}

		// Position 0 is already showing, so only later positions are selected; a request for a tab
		// that was not added arrives here as 0 and leaves the first tab shown.
		if (tabToSelect > TAB_FIRST)
			selectTab(tabToSelect, false);
	}

	private void addEnterTab(long teamId)
	{
		addTab(R.string.competition_view_tab_entries, CompetitionViewMyTeamEntriesFragment.class,
				AndroidTools.createBundle(EXTRA_COMPETITON_ID, mCompetition.id));
	}

	private void addInfoTab()
	{
		addTab(R.string.competition_view_tab_details, CompetitionViewDetailsFragment.class,
				AndroidTools.createBundle(EXTRA_COMPETITON_ID, mCompetition.id));

	}

	private void addStatusTab()
	{
		addTab(R.string.competition_view_tab_map, CompetitionViewStatusFragment.class,
				AndroidTools.createBundle(EXTRA_COMPETITON_ID, mCompetition.id));
	}

	private void addStandingsTab()
	{
		addTab(R.string.competition_view_tab_standings, CompetitionViewStandingsFragment.class,
				AndroidTools.createBundle(EXTRA_COMPETITON_ID, mCompetition.id));
	}

	private void addTeamsTab()
	{
		addTab(R.string.competition_view_tab_choose_team, CompetitionViewTeamsFragment.class,
				AndroidTools.createBundle(EXTRA_COMPETITON_ID, mCompetition.id));
	}

	@Override
	public void onTeamClicked(long teamId)
	{
		Intent i = new Intent(CompetitionActivity.this, CompetitionViewTeamActivity.class);

		// The team id is passed under the literal key team_id.
		i.putExtra("team_id", teamId);

		startActivity(i);
	}

	@Override
	public void onTeamJoinLeft(Long leftTeamId)
	{
		// do nothing
	}

	@Override
	public String getNameForStatistics()
	{
		// A fixed label reported for statistics, the same whichever tab is shown.
		return "Konkurrence - vis detaljer";
	}
}
