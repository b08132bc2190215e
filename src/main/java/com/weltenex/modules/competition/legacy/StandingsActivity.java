/*
 * Shows the team standings and the individual standings of the competition as two lists, with the
 * user's own row in bold. It draws the cached data first, then redraws after a
 * SocialScoresSynchronizer sync ends, unless the activity is finishing. Both lists use the same
 * adapter built by scoresAdapter.
 */
package com.weltenex.modules.competition.legacy;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.HelpContent.HelpTextType;
import com.weltenex.content.competition.legacy.ScoresContent;
import com.weltenex.content.sync.AsyncSyncTask.SyncDoneListener;
import com.weltenex.content.sync.userdata.SocialScoresSynchronizer;
import com.weltenex.ui.MFTextView;

/**
 * The competition's standings of the teams and of the individuals, the user's own in bold (the social scores object).
 */
public class StandingsActivity extends MFActivity {
	private MFTextView txtTitle;
	private MFTextView txtText;
	private ListView listStandings;
	private MFTextView txtIndividualTitle;
	private ListView listIndividual;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_legacy_competition_standings);
		actionBarSetTitle(R.string.dashboard_competition_standings_title);

		txtTitle = (MFTextView) findViewById(R.id.txtStandingsTitle);
		txtText = (MFTextView) findViewById(R.id.txtStandingsText);
		listStandings = (ListView) findViewById(R.id.listStandings);
		txtIndividualTitle = (MFTextView) findViewById(R.id.txtStandingsIndividualTitle);
		listIndividual = (ListView) findViewById(R.id.listStandingsIndividual);

		app.content.setActivityVisited(this.getClass());

		// Draws the cached standings before the sync starts.
		refreshContent();
		app.startSyncTask(new SyncDoneListener() {
			@Override
			public void syncDoneOrErrorMessage(String optionalErrorMessage) {
				// Skips the redraw when the activity is closing.
				if (!isFinishing()) {
					refreshContent();
				}
			}
		}, new SocialScoresSynchronizer(app));
	}

	private void refreshContent() {
		app.content.competition.scores.getStandings(this, new ScoresContent.GetStandingsCallback() {
			@Override
			public void retrievedStandings(ScoresContent.Standings standings) {
				// A null result leaves the previous lists and titles in place.
				if (standings != null) {
					txtTitle.setText(standings.titleTeam);
					txtText.setText(standings.text);
					// Team rows and individual rows use the same row layout.
					listStandings.setAdapter(scoresAdapter(standings.scores));
					txtIndividualTitle.setText(standings.titleIndividual);
					listIndividual.setAdapter(scoresAdapter(standings.individualScores));
				}
			}
		});
	}

	/**
	 * Row ids named for teams are also used for the individual list.
	 */
	private ArrayAdapter<ScoresContent.Score> scoresAdapter(ScoresContent.Score[] scores) {
		return new ArrayAdapter<ScoresContent.Score>(this, R.layout.listitem_competition_team_score, R.id.txtTeamName, scores) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				ScoresContent.Score score = getItem(position);
				MFTextView txtName = (MFTextView) v.findViewById(R.id.txtTeamName);
				// The row shows the place and the name, formatted together.
				txtName.setText(getString(R.string.competition_standings_place_format, score.place, score.name));
				// DEFAULT is set explicitly so that a reused row does not keep the bold style from
				// another score.
				txtName.setTypeface(score.myScore ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
				((MFTextView) v.findViewById(R.id.txtTeamScore)).setText(getString(R.string.competition_medals_points_format, score.score));
				return v;
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.help, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.help) {
			// Opens the help text for the standings screen.
			app.content.help.ShowHelpText(this, HelpTextType.CompetitionViewController);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public String getNameForStatistics() {
		// Fixed name for this screen in statistics.
		return "Konkurrence: Stilling";
	}
}
