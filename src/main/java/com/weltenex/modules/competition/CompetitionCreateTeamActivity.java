/*
 * Hosts the team-creation fragment for one competition and closes once a team has been created.
 * onCreate checks that the competition id extra exists and resolves to a competition, finishing
 * otherwise, then passes the intent's whole extras bundle to the fragment, which reads the same
 * key.
 */
package com.weltenex.modules.competition;

import android.os.Bundle;

import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.competition.CompetitionContent;

public class CompetitionCreateTeamActivity extends MFActivity implements CompetitionCreateTeamFragment.Callbacks
{
	public static final String EXTRA_COMPETITON_ID = "competition_id";

	private CompetitionContent.Competition mCompetition;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (!getIntent().hasExtra(EXTRA_COMPETITON_ID))
		{
			app.logError("CreateCompetitionTeamActivity.bundle has no extra named %s", EXTRA_COMPETITON_ID);
			finish();
			return;
		}

		long competitionId = getIntent().getLongExtra(EXTRA_COMPETITON_ID, -1);

		mCompetition = app.content.competition.getCompetitionFromId(this, competitionId);

		if (mCompetition == null)
		{
			app.logError("CreateCompetitionTeamActivity: No competition with id %d", competitionId);
			finish();
			return;
		}

		setContentFragment(CompetitionCreateTeamFragment.class, getIntent().getExtras());
	}

	@Override
	public void onCompetitionTeamCreated()
	{
		// Called through the fragment's callback only after the web service reports success.
		finish();
	}

	@Override
	public String getNameForStatistics()
	{
		return "Konkurrence: Opret nyt hold";
	}
}
