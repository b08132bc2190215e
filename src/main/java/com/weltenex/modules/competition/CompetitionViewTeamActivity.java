/*
 * Hosts CompetitionViewTeamFragment and hands it the team id from the launching intent under the
 * same key.
 */
package com.weltenex.modules.competition;

import android.os.Bundle;

import com.weltenex.activities.base.MFActivity;
import com.selrolor.tools.AndroidTools;

public class CompetitionViewTeamActivity extends MFActivity {
    public static final String EXTRA_TEAM_ID = "team_id";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra yields -1, which is passed on unchanged.
        this.setContentFragment(CompetitionViewTeamFragment.class,
                AndroidTools.createBundle(EXTRA_TEAM_ID, getIntent().getLongExtra(EXTRA_TEAM_ID, -1L)));
    }

    @Override
    public String getNameForStatistics() {
        return "Konkurrence: Vis hold";
    }
}
