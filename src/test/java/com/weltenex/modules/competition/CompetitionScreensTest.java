package com.weltenex.modules.competition;

import static com.weltenex.host.Screens.start;
import static com.weltenex.host.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.host.AppHost;
import com.weltenex.login.LoginTest;
import com.weltenex.modules.competition.legacy.MedalsActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The competition screens SEB reaches: the legacy medals (Konkurrence menu), from the social scores of the backend's data file
 * (stubs/com/weltenex/backend/backend-data.json, action "userSocialScores").
 * CompetitionEditEntryActivity is not reached with SEB's configuration: it is opened only from the entries tab of a
 * competition, and the competitions are never synced (CompetitionSynchronizer reads "sync.competition.enabled", which SEB
 * does not set).
 */
@RunWith(RobolectricTestRunner.class)
public class CompetitionScreensTest {

	/** The user's points, the points to the next medal and the medals in their order, those not yet won faded. */
	@Test
	public void medalsShowThePointsTheNextMedalAndTheMedals() throws Exception {
		MFActivity dashboard = (MFActivity) LoginTest.loginToDashboard();
		dashboard.startActivityInNewTask(MFMenuItems.COMPETITION_LEGACY_MEDALS);
		final Activity medals = start(shadowOf(dashboard).getNextStartedActivity(), MedalsActivity.class);

		final ListView list = (ListView) medals.findViewById(R.id.listMedals);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 3;
			}
		});
		assertEquals("Medaljer", text(medals, R.id.txtMedal));
		assertEquals(medals.getString(R.string.competition_medals_your_points_format, 180), text(medals, R.id.txtMedalPoints));
		assertEquals(medals.getString(R.string.du_er_s_point_fra_at_opn_s_medaljen_, 70, "Sølv"), text(medals, R.id.txtNextMedal));

		String[] names = { "Bronze", "Sølv", "Guld" };
		int[] points = { 100, 250, 500 };
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(names[i], text(row, R.id.txtMedalName));
			assertEquals(medals.getString(R.string.competition_medals_points_format, points[i]), text(row, R.id.txtMedalRequiredPoints));
			assertEquals(i == 0 ? 1f : 0.5f, row.getAlpha(), 0.001f);
		}
	}
}
