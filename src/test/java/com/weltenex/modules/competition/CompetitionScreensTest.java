package com.weltenex.modules.competition;

import static com.weltenex.host.Screens.rows;
import static com.weltenex.host.Screens.shownList;
import static com.weltenex.host.Screens.start;
import static com.weltenex.host.Screens.startFromMenu;
import static com.weltenex.host.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.host.AppHost;
import com.weltenex.login.LoginTest;
import com.weltenex.modules.competition.legacy.MedalsActivity;
import com.weltenex.modules.competition.legacy.PointsActivity;
import com.weltenex.modules.competition.legacy.StandingsActivity;
import com.weltenex.modules.competition.legacy.TaskActivity;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The competition screens SEB reaches: the legacy standings, points and medals (Konkurrence menu), from the social scores of the
 * backend's data file (stubs/com/weltenex/backend/backend-data.json, action "userSocialScores"), and the weekly task ("getTask").
 * CompetitionEditEntryActivity is not reached with SEB's configuration: it is opened only from the entries tab of a
 * competition, and the competitions are never synced (CompetitionSynchronizer reads "sync.competition.enabled", which SEB
 * does not set).
 */
@RunWith(RobolectricTestRunner.class)
public class CompetitionScreensTest {

	@Rule
	public final TestRule host = AppHost.settling();

	/** The user's points, the points to the next medal and the medals in their order, those not yet won faded. */
	@Test
	public void medalsShowThePointsTheNextMedalAndTheMedals() throws Exception {
		MFActivity dashboard = (MFActivity) LoginTest.loginToDashboard();
		// The menu call only records the intent; start builds the MedalsActivity from it.
		dashboard.startActivityInNewTask(MFMenuItems.COMPETITION_LEGACY_MEDALS);
		final Activity medals = start(shadowOf(dashboard).getNextStartedActivity(), MedalsActivity.class);

		final ListView list = (ListView) medals.findViewById(R.id.listMedals);
		// The adapter arrives once the scores are loaded; 3 rows are the three medals.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 3;
			}
		});
		assertEquals("Medaljer", text(medals, R.id.txtMedal));
		assertEquals(medals.getString(R.string.competition_medals_your_points_format, 180), text(medals, R.id.txtMedalPoints));
		// 70 is the gap from the user's 180 points to Sølv at 250.
		assertEquals(medals.getString(R.string.du_er_s_point_fra_at_opn_s_medaljen_, 70, "Sølv"), text(medals, R.id.txtNextMedal));

		String[] names = { "Bronze", "Sølv", "Guld" };
		int[] points = { 100, 250, 500 };
		// The bound 3 must match the lengths of names and points.
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(names[i], text(row, R.id.txtMedalName));
			assertEquals(medals.getString(R.string.competition_medals_points_format, points[i]), text(row, R.id.txtMedalRequiredPoints));
			// With 180 points only Bronze (100) is won, so only row 0 is at full alpha and the
			// others are faded to 0.5.
			assertEquals(i == 0 ? 1f : 0.5f, row.getAlpha(), 0.001f);
		}
	}

	/** Stilling lists the teams and the individuals with their places and points, the user's own in bold. */
	@Test
	public void standingsListTheTeamsAndTheIndividuals() throws Exception {
		StandingsActivity standings = startFromMenu((MFActivity) LoginTest.loginToDashboard(), MFMenuItems.COMPETITION_LEGACY_STANDINGS);
		ListView teams = shownList(standings.getWindow().getDecorView(), "Hold Nord");
		assertEquals("Holdkonkurrence", text(standings, R.id.txtStandingsTitle));
		// Highest points first; each row reads points, place and name.
		assertEquals(Arrays.asList("1420 point 1. Hold Syd", "1240 point 2. Hold Nord"), rows(teams));
		// Hold Nord, second with 1240 points, is the user's team (1240 in the points test) and so
		// the bold one; the leader stays plain.
		assertEquals(Typeface.DEFAULT, ((TextView) teams.getAdapter().getView(0, null, teams).findViewById(R.id.txtTeamName)).getTypeface());
		assertEquals(Typeface.DEFAULT_BOLD, ((TextView) teams.getAdapter().getView(1, null, teams).findViewById(R.id.txtTeamName)).getTypeface());

		assertEquals("Individuel konkurrence", text(standings, R.id.txtStandingsIndividualTitle));
		// Dorte Demo with 180 points is the demo user, the same total as on the medals and points
		// screens.
		assertEquals(Arrays.asList("260 point 1. Bente Berg", "180 point 2. Dorte Demo", "90 point 3. Carl Clausen"),
				rows((ListView) standings.findViewById(R.id.listStandingsIndividual)));
	}

	/** Point shows the user's and the team's points today, this week, this month and in all. */
	@Test
	public void pointsShowTheUsersAndTheTeamsPoints() throws Exception {
		final PointsActivity points = startFromMenu((MFActivity) LoginTest.loginToDashboard(), MFMenuItems.COMPETITION_LEGACY_POINTS);
		// The points arrive after the screen opens; an empty text means not loaded yet.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(points, R.id.txtPointsUser).length() > 0;
			}
		});
		assertEquals("Dine point", text(points, R.id.txtPointsUserTitle));
		// The figures never decrease: 20 ≤ 60 ≤ 140 ≤ 180. The team's 1240 is Hold Nord's total in
		// the standings.
		assertEquals("I dag: 20 point\nDenne uge: 60 point\nDenne måned: 140 point\nI alt: 180 point", text(points, R.id.txtPointsUser));
		assertEquals("Holdets point", text(points, R.id.txtPointsTeamTitle));
		assertEquals("I dag: 110 point\nDenne uge: 430 point\nDenne måned: 980 point\nI alt: 1240 point", text(points, R.id.txtPointsTeam));
	}

	/** The weekly task, accepted and answered "Ja", is reported to the backend as completed (5) and shown as answered. */
	@Test
	public void theTasksAnswerIsReportedAndShownAsAnswered() throws Exception {
		final TaskActivity task = startFromMenu((MFActivity) LoginTest.loginToDashboard(), MFMenuItems.COMPETITION_LEGACY_TASK);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The accept and answer buttons show only once the task has loaded.
				return task.findViewById(R.id.buttonContainer).getVisibility() == View.VISIBLE;
			}
		});
		task.findViewById(R.id.btnAccept).performClick();
		// Accepting alone is reported as status 1, before any answer.
		waitForReportedStatus(1);

		Spinner choices = (Spinner) task.findViewById(R.id.spinnerChoice);
		choices.setSelection(0);
		assertEquals("Ja", choices.getSelectedItem().toString());
		task.findViewById(R.id.btnGem).performClick();
		waitForReportedStatus(5);
		assertEquals(task.getString(R.string.competition_task_answer_saved), text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.txtMessage));
		assertEquals(View.VISIBLE, task.findViewById(R.id.txtChoice).getVisibility());
		assertEquals("Ja", text(task, R.id.txtChoice));
	}

	/**
	 * The status is null until the first report, so the wait needs both the null check and the
	 * value.
	 */
	private static void waitForReportedStatus(final int status) throws Exception {
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return AppHost.backend().taskStatus("demo", 1) != null && AppHost.backend().taskStatus("demo", 1).getAsInt() == status;
			}
		});
	}
}
