/*
 * Click handler for a team row's leave button, the counterpart of
 * CompetitionTeamJoinClickListener: it looks up the row's team with scores by id and asks the
 * competition content to leave it, reporting back through a CompetitionTeamLeaveCallback built
 * from this listener.
 */
package com.weltenex.modules.competition;

import android.view.View;

import com.weltenex.content.competition.CompetitionContent;

class CompetitionTeamLeaveClickListener implements View.OnClickListener {
    final CompetitionViewTeamsFragment.CompetitionTeamAdapter adapter;
    final CompetitionViewTeamsFragment.CompetitionTeamAdapter.CompeteEntity item;

    CompetitionTeamLeaveClickListener(CompetitionViewTeamsFragment.CompetitionTeamAdapter adapter, CompetitionViewTeamsFragment.CompetitionTeamAdapter.CompeteEntity item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        // Leave the team of this row (the user's own team)
        CompetitionContent.CompetitionTeamWithScores team = adapter.app.content.competition.getCompetitionTeamWithScoresFromId(adapter.context, item.id);
        // When no team matches the row id, the click is ignored.
        if (team != null) {
            adapter.app.content.competition.leaveTeam(adapter.context, team, new CompetitionTeamLeaveCallback(this));
        }
    }
}
