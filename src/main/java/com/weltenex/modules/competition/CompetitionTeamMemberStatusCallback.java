/*
 * Shows a member's competition status in a team row: the total score, and how long ago the last
 * workout was, or a no-entries text when there is no workout date.
 */
package com.weltenex.modules.competition;

import com.weltenex.R;
import com.weltenex.content.competition.CompetitionContent;
import com.selrolor.tools.DateTools;

import org.joda.time.DateTime;

class CompetitionTeamMemberStatusCallback implements CompetitionContent.OnGetMemberStatusInTeamCallback {
    final CompetitionViewTeamsFragment.CompetitionTeamAdapter adapter;
    final CompetitionViewTeamsFragment.CompetitionTeamAdapter.ViewHolder vh;

    CompetitionTeamMemberStatusCallback(CompetitionViewTeamsFragment.CompetitionTeamAdapter adapter, CompetitionViewTeamsFragment.CompetitionTeamAdapter.ViewHolder vh) {
        this.adapter = adapter;
        this.vh = vh;
    }

    @Override
    public void onGetMemberStatusInTeam(double totalScore, DateTime lastWorkoutDate) {
        // The score is rounded to a whole number with grouping separators of the default locale,
        // e.g. 12345.6 becomes "12,346" in English.
        vh.txtStatus.setText(String.format("%,.0f", totalScore));
        String lastEntryTime;
        if (lastWorkoutDate == null)
            lastEntryTime = adapter.context.getString(R.string.competition_view_team_member_no_entries);
        else
            lastEntryTime = DateTools.getRelativeTimespanString(lastWorkoutDate.getMillis());
        vh.txtLastEntry.setText(lastEntryTime);
    }
}
