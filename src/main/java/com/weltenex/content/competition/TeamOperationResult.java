package com.weltenex.content.competition;

import com.weltenex.content.sync.userdata.CompetitionSynchronizer;

/**
 * Result of a "competitionTeam" create/join/leave operation: the updated team list plus
 * whether the operation succeeded (the inherited alert carries the server's message if not).
 */
public class TeamOperationResult extends CompetitionSynchronizer.CompetitionTeamListResult {
	public boolean success = false;
}
