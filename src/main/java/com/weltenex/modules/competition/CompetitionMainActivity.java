/*
 * Shows the competition list and opens a details screen when a competition is picked, passing its
 * id in an Intent extra. On creation it shows the list fragment, then starts a background sync of
 * competition data.
 */
package com.weltenex.modules.competition;

import android.content.Intent;
import android.os.Bundle;

import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.competition.CompetitionContent;
import com.weltenex.content.sync.AsyncSyncTask;
import com.weltenex.content.sync.userdata.CompetitionSynchronizer;

public class CompetitionMainActivity extends MFActivity implements CompetitionListFragment.Callbacks {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		//Show the competition list
		setContentFragment(CompetitionListFragment.class, null);
		
		// Synchronize competitions data:
		app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
			@Override				
			public void syncDoneOrErrorMessage(String optionalErrorMessage) {
			}
		}, new CompetitionSynchronizer(app));
	}

	@Override
	public String getNameForStatistics() {
		return "Konkurrence";
	}


	@Override
	public void onCompetitionSelected(CompetitionContent.Competition competition) {
		// CompetitionViewDetailsFragment uses this same key to read the competition id from its
		// arguments.
		Intent i = new Intent(this, CompetitionActivity.class);
		i.putExtra(CompetitionViewDetailsFragment.EXTRA_COMPETITION_ID,  competition.id);
		startActivity(i);
	}


}
