/*
 * Drives the exercise screens as the demo user. One test adds 30 minutes of running, checks the
 * stored row and the dashboard's bonus, then edits the entry and follows "add more" into the
 * search screen. The other test checks which activities each add button lists, adds one of each
 * and declines a delete. It also opens an entry id that matches no activity. The helpers add,
 * bonusOnDashboard and chooseMinutes repeat the taps both tests need and wait for the screens
 * before reading them.
 */
package com.weltenex.modules.dindag.motion;

import static com.weltenex.host.Screens.answerDialog;
import static com.weltenex.host.Screens.click;
import static com.weltenex.host.Screens.clickTab;
import static com.weltenex.host.Screens.rows;
import static com.weltenex.host.Screens.shownList;
import static com.weltenex.host.Screens.start;
import static com.weltenex.host.Screens.startFromMenu;
import static com.weltenex.host.Screens.swipeDashboardTo;
import static com.weltenex.host.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.host.AppHost;
import com.weltenex.login.LoginTest;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The exercise screen ("Din dag" → Motion): an activity added and edited, and the day's bonus on the dashboard's Motion page. */
@RunWith(RobolectricTestRunner.class)
public class MotionScreensTest {

	@Rule
	public final TestRule host = AppHost.settling();

	/** 30 minutes of running reach the backend and add their bonus on the Motion page; after an edit, "Tilføj mere? → Ja" opens the add screen. */
	@Test
	public void anAddedActivitysBonusShowsOnTheDashboardAndAddMoreAfterAnEditOpensTheAddScreen() throws Exception {
		// Sets the emulated clock to the host's current time and pins the time zone, so "today"
		// and its boundaries are fixed.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Copenhagen"));
		MFActivity dashboard = (MFActivity) LoginTest.loginToDashboard();
		// Read first, because the demo user may already have a bonus for the day.
		double before = bonusOnDashboard(dashboard);

		MotionActivity motion = startFromMenu(dashboard, MFMenuItems.DINDAG_MOTION);
		clickTab(motion, R.string.s_g);
		ListView categories = shownList(motion.getWindow().getDecorView(), "Styrke");
		// The category list must show exactly these two rows, in this order.
		assertEquals(Arrays.asList("Kondition", "Styrke"), rows(categories));
		click(categories, "Kondition");
		click(shownList(motion.getWindow().getDecorView(), "Løb"), "Løb");
		EditActivityItemActivity add = start(shadowOf(motion).getNextStartedActivity(), EditActivityItemActivity.class);
		chooseMinutes(add, 30);
		add.findViewById(R.id.btnTilfoej).performClick();
		// "No" to adding more returns to the exercise screen.
		answerDialog(add, R.string.din_dag_motion_tilfoej_flere_question, R.id.btnNegative);
		List<JsonObject> activities = AppHost.backend().userData("demo", "activities");
		JsonObject running = activities.get(activities.size() - 1);
		// The last stored activity is the one just added, with its id, the chosen 30 minutes and
		// level 2.
		assertEquals(102, running.get("id").getAsInt());
		assertEquals(30, running.get("minutes").getAsInt());
		assertEquals(2, running.get("level").getAsInt());

		// Leaves the Motion page, so that bonusOnDashboard swipes to it again and reads it anew.
		swipeDashboardTo(dashboard, R.string.kost);
		// For example, a profile weight of 125 gives 30 * 400 * 125 / 187500 = 8.
		double earned = 30 * 400 * dashboard.app.profileManager.getCurrentLoginProfile().weight / 187500;
		// The 0.1 tolerance allows for the page showing the bonus rounded.
		assertEquals(before + earned, bonusOnDashboard(dashboard), 0.1);

		clickTab(motion, R.string.dagens_aktivitet);
		click(shownList(motion.getWindow().getDecorView(), "30 min. Løb"), "30 min. Løb");
		// Kept because the edit's result must be handed back to the exercise screen with this same
		// intent.
		Intent editIntent = shadowOf(motion).getNextStartedActivity();
		EditActivityItemActivity edit = start(editIntent, EditActivityItemActivity.class);
		chooseMinutes(edit, 45);
		// For an entry already taken, the button carries the save-changes label.
		assertEquals(motion.getString(R.string.gem_aendring), text(edit, R.id.btnTilfoej));
		edit.findViewById(R.id.btnTilfoej).performClick();
		answerDialog(edit, R.string.din_dag_motion_tilfoej_flere_question, R.id.btnPositive);
		// The result is delivered by hand; the exercise screen then starts the add screen for
		// "Yes".
		shadowOf(motion).receiveResult(editIntent, shadowOf(edit).getResultCode(), null);
		AddActivityActivity more = start(shadowOf(motion).getNextStartedActivity(), AddActivityActivity.class);
		((EditText) more.findViewById(R.id.list_search_field)).setText("Lø");
		final ListView found = shownList(more.getWindow().getDecorView(), "Løb");
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(found).size() == 1;
			}
		});
	}

	/** "Tilføj øvelse" finds the repetition exercises and "Tilføj aktivitet" the minute activities; each is added to the day, a delete that is declined leaves the exercise's button usable, and the screen of an exercise that is gone shows none. */
	@Test
	public void theAddButtonsFindTheirKindOfActivity() throws Exception {
		// This test does not set the clock or time zone; it only adds and opens entries.
		MotionActivity motion = startFromMenu((MFActivity) LoginTest.loginToDashboard(), MFMenuItems.DINDAG_MOTION);
		// The repetition button finds only the one exercise under Styrke, while the minute button
		// finds three activities under Kondition.
		add(motion, R.id.btnAddRepActivity, "Styrke", "Armbøjninger", Arrays.asList("Armbøjninger"));
		add(motion, R.id.btnAddActivity, "Kondition", "Gang", Arrays.asList("Cykling", "Gang", "Løb"));
		clickTab(motion, R.string.dagens_aktivitet);
		shownList(motion.getWindow().getDecorView(), "Gang");
		click(shownList(motion.getWindow().getDecorView(), "Armbøjninger"), "Armbøjninger");
		EditActivityItemActivity edit = start(shadowOf(motion).getNextStartedActivity(), EditActivityItemActivity.class);
		edit.findViewById(R.id.btnTilfoej).performClick();
		// Declining the delete must leave the button enabled, as the next line checks.
		answerDialog(edit, R.string.din_dag_motion_aktivitet_slet_aktivitet_bekraeft, R.id.btnNegative);
		assertTrue(edit.findViewById(R.id.btnTilfoej).isEnabled());
		// With id 999, which matches no activity, the fragment is expected to build no view.
		Intent gone = new Intent(motion, EditActivityItemActivity.class).putExtra("activity_taken_id", 999L);
		assertNull(start(gone, EditActivityItemActivity.class).getSupportFragmentManager().findFragmentByTag(EditActivityItemFragment.class.getName()).getView());
	}

	/** Taps the week page's add button, the category and the activity, and adds it with the add screen's button. */
	private static void add(MotionActivity motion, int button, String category, String activity, List<String> shown) throws Exception {
		// Each add starts from the week page, where both buttons are.
		clickTab(motion, R.string.aktivitet);
		motion.findViewById(button).performClick();
		click(shownList(motion.getWindow().getDecorView(), category), category);
		ListView found = shownList(motion.getWindow().getDecorView(), activity);
		// The row count must match exactly; rows are compared with contains, in order, because a
		// row may hold more than the name.
		assertEquals(shown.size(), rows(found).size());
		for (int i = 0; i < shown.size(); i++)
			assertTrue(rows(found).get(i).contains(shown.get(i)));
		// Tapping the row starts the edit screen, which is picked up as the next started activity.
		click(found, activity);
		EditActivityItemActivity add = start(shadowOf(motion).getNextStartedActivity(), EditActivityItemActivity.class);
		add.findViewById(R.id.btnTilfoej).performClick();
		answerDialog(add, R.string.din_dag_motion_tilfoej_flere_question, R.id.btnNegative);
	}

	/** Swipes the dashboard to its Motion page and reads "Aktivitet i dag: … bonus" once the page shows it. */
	private static double bonusOnDashboard(final MFActivity dashboard) throws Exception {
		swipeDashboardTo(dashboard, R.string.motion);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the view exists and its text ends with " bonus", because a text read
				// too early may be missing or half filled.
				return dashboard.findViewById(R.id.fragmentcontainer_bonus_fields).findViewById(R.id.circletext_text_2) != null
						&& text(dashboard.findViewById(R.id.fragmentcontainer_bonus_fields), R.id.circletext_text_2).endsWith(" bonus");
			}
		});
		// For example, "12,3 bonus" becomes "12.3" and parses as 12.3.
		return Double.parseDouble(text(dashboard.findViewById(R.id.fragmentcontainer_bonus_fields), R.id.circletext_text_2).replace(" bonus", "").replace(',', '.'));
	}

	/**
	 * The spinner position is used directly as the minute count, so position 30 must mean 30
	 * minutes; the looper is then idled so that the selection is handled before the button is
	 * pressed.
	 */
	private static void chooseMinutes(EditActivityItemActivity screen, int minutes) {
		((Spinner) screen.findViewById(R.id.spinnerItemMinutter)).setSelection(minutes);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
