/*
 * Shows the user's medal, their points, how far they are from the next medal, and the full list of
 * medals. Cached data is drawn first, then a SocialScoresSynchronizer sync runs and the screen is
 * redrawn when it ends. refreshContent fetches the points and then the medals, and updateActivity
 * needs both. The next medal is the first one in sorted order that needs more points than the user
 * has.
 */
package com.weltenex.modules.competition.legacy;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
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

import java.util.Arrays;

/**
 * The user's medal, the points to the next medal and the list of medals (the social scores object).
 */
public class MedalsActivity extends MFActivity {
	private ImageView imgMedal;
	private MFTextView txtMedal;
	private MFTextView txtPoints;
	private MFTextView txtNextMedal;
	private ListView listMedals;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_legacy_competition_medals);
		actionBarSetTitle(R.string.dashboard_competition_medals_title);

		imgMedal = (ImageView) findViewById(R.id.imgMedal);
		txtMedal = (MFTextView) findViewById(R.id.txtMedal);
		txtPoints = (MFTextView) findViewById(R.id.txtMedalPoints);
		txtNextMedal = (MFTextView) findViewById(R.id.txtNextMedal);
		listMedals = (ListView) findViewById(R.id.listMedals);

		// Records this screen as visited.
		app.content.setActivityVisited(this.getClass());

		// Draws the existing data at once, so the screen is not empty while the sync runs.
		refreshContent();
		app.startSyncTask(new SyncDoneListener() {
			@Override
			public void syncDoneOrErrorMessage(String optionalErrorMessage) {
				// The redraw is skipped when the activity is already closing, since its views are
				// going away. It also runs after a failed sync, which then redraws the cached
				// data.
				if (!isFinishing()) {
					refreshContent();
				}
			}
		}, new SocialScoresSynchronizer(app));
	}

	private void refreshContent() {
		app.content.competition.scores.getPoints(this, new ScoresContent.GetPointsCallback() {
			@Override
			public void retrievedPoints(final ScoresContent.Points points) {
				// The medals are requested inside the points callback, so the final points value
				// is available when the medals arrive.
				app.content.competition.scores.getMedals(MedalsActivity.this, new ScoresContent.GetMedalsCallback() {
					@Override
					public void retrievedMedals(ScoresContent.MedalsInfo medals) {
						// If either lookup returns null, nothing is updated and the previous
						// content stays on screen.
						if (points != null && medals != null) {
							updateActivity(points.userTotal, medals);
						}
					}
				});
			}
		});
	}

	private void updateActivity(final int userPoints, ScoresContent.MedalsInfo medalsInfo) {
		imgMedal.setImageResource(ScoresContent.getMedalDrawable(medalsInfo.score));
		// The server's text is used when it is present; otherwise the resource text is shown.
		txtMedal.setText(TextUtils.isEmpty(medalsInfo.text) ? getString(medalsInfo.textRes) : medalsInfo.text);
		txtPoints.setText(getString(R.string.competition_medals_your_points_format, userPoints));

		// The array is cloned so that sorting does not reorder the one held by medalsInfo. The
		// order comes from Medal's own comparison.
		ScoresContent.MedalsInfo.Medal[] medals = medalsInfo.medals.clone();
		Arrays.sort(medals);

		ScoresContent.MedalsInfo.Medal nextMedal = null;
		for (ScoresContent.MedalsInfo.Medal medal : medals) {
			// The comparison is strict, so a medal is counted as won at exactly its points. With
			// 100 points and medals at 50, 100 and 200, the next medal is the one at 200, 100
			// points away.
			if (medal.points > userPoints) {
				nextMedal = medal;
				break;
			}
		}
		// Hidden when there are no medals; the text below is still set, but it is not visible.
		txtNextMedal.setVisibility(medals.length == 0 ? View.GONE : View.VISIBLE);
		if (nextMedal != null) {
			txtNextMedal.setText(getString(R.string.du_er_s_point_fra_at_opn_s_medaljen_, nextMedal.points - userPoints, nextMedal.text));
		} else {
			// Reached when no medal needs more points than the user has.
			txtNextMedal.setText(R.string.du_har_opn_et_den_h_jeste_medalje_flot_klaret_);
		}

		listMedals.setAdapter(new ArrayAdapter<ScoresContent.MedalsInfo.Medal>(this, R.layout.listitem_legacy_competition_medal, R.id.txtMedalName, medals) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView reuses rows and fills txtMedalName with the medal's toString,
				// which the next lines overwrite.
				View v = super.getView(position, convertView, parent);
				ScoresContent.MedalsInfo.Medal medal = getItem(position);
				((MFTextView) v.findViewById(R.id.txtMedalName)).setText(medal.text);
				((MFTextView) v.findViewById(R.id.txtMedalRequiredPoints)).setText(getString(R.string.competition_medals_points_format, medal.points));
				// medals not yet won are shown faded
				v.setAlpha(medal.points <= userPoints ? 1f : 0.5f);
				return v;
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
			// Opens the help text for this screen.
			app.content.help.ShowHelpText(this, HelpTextType.MedalsViewController);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public String getNameForStatistics() {
		// Fixed name for this screen in statistics.
		return "Konkurrence: Medaljer";
	}
}
