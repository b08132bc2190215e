/*
 * Click handler for a team row's join button: it looks up the row's team with scores by the row's
 * id and asks the competition content to join it, passing a CompetitionTeamJoinCallback that
 * refreshes this same adapter afterwards.
 */
package com.weltenex.modules.competition;

import android.view.View;

import com.weltenex.content.competition.CompetitionContent;

class CompetitionTeamJoinClickListener implements View.OnClickListener {
    final CompetitionViewTeamsFragment.CompetitionTeamAdapter adapter;
    final CompetitionViewTeamsFragment.CompetitionTeamAdapter.CompeteEntity item;

    CompetitionTeamJoinClickListener(CompetitionViewTeamsFragment.CompetitionTeamAdapter adapter, CompetitionViewTeamsFragment.CompetitionTeamAdapter.CompeteEntity item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        // Join the team of this row
        CompetitionContent.CompetitionTeamWithScores team = adapter.app.content.competition.getCompetitionTeamWithScoresFromId(adapter.context, item.id);
        // When no team matches the row id, the click does nothing and no request is made.
        if (team != null) {
            adapter.app.content.competition.joinTeam(adapter.context, team, new CompetitionTeamJoinCallback(this));
        }
    }
}
