/*
 * Shows the user's and the team's points for today, this week, this month and in total. The data
 * comes from one getPoints call, made once from the cache and once more after a
 * SocialScoresSynchronizer sync ends, unless the activity is finishing.
 */
package com.weltenex.modules.competition.legacy;

import android.os.Bundle;
import android.text.Html;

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
 * The user's and the team's points today, this week, this month and in all (the social scores object).
 */
public class PointsActivity extends MFActivity {
	private MFTextView txtUserTitle;
	private MFTextView txtUser;
	private MFTextView txtTeamTitle;
	private MFTextView txtTeam;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_legacy_competition_points);
		actionBarSetTitle(R.string.dashboard_competition_points_title);

		txtUserTitle = (MFTextView) findViewById(R.id.txtPointsUserTitle);
		txtUser = (MFTextView) findViewById(R.id.txtPointsUser);
		txtTeamTitle = (MFTextView) findViewById(R.id.txtPointsTeamTitle);
		txtTeam = (MFTextView) findViewById(R.id.txtPointsTeam);

		app.content.setActivityVisited(this.getClass());

		// Draws the cached points before the sync starts.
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
		app.content.competition.scores.getPoints(this, new ScoresContent.GetPointsCallback() {
			@Override
			public void retrievedPoints(ScoresContent.Points points) {
				// A null result leaves the previous text in place.
				if (points != null) {
					// The title text is HTML, so Html.fromHtml turns it into styled text.
					txtUserTitle.setText(Html.fromHtml(points.userHtmlText));
					// Fills the format string with today, this week, this month and total, in that
					// order; the team line below uses the same order.
					txtUser.setText(getString(R.string.competition_points_format, points.userToday, points.userThisWeek, points.userThisMonth, points.userTotal));
					txtTeamTitle.setText(Html.fromHtml(points.teamHtmlText));
					txtTeam.setText(getString(R.string.competition_points_format, points.teamToday, points.teamThisWeek, points.teamThisMonth, points.teamTotal));
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.help, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.help) {
			// Opens the help text for the points screen.
			app.content.help.ShowHelpText(this, HelpTextType.PointsViewController);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public String getNameForStatistics() {
		// Fixed name for this screen in statistics.
		return "Konkurrence: Point";
	}
}
