package com.weltenex.modules.maal_og_status;

import static com.weltenex.host.Screens.click;
import static com.weltenex.host.Screens.clickTab;
import static com.weltenex.host.Screens.rows;
import static com.weltenex.host.Screens.shownList;
import static com.weltenex.host.Screens.startFromMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.host.AppHost;
import com.weltenex.login.LoginTest;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The goals screen ("Mål og status" → Mål): goals made from the predefined ones of the backend's data file. */
@RunWith(RobolectricTestRunner.class)
public class GoalsScreensTest {

	/**
	 * One day in milliseconds: 86 400 000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/** Two goals created from the predefined ones with their periods, one deleted by a long press: the list and the backend follow. */
	@Test
	public void twoPredefinedGoalsCreatedAndOneDeleted() throws Exception {
		final GoalsActivity goals = startFromMenu((MFActivity) LoginTest.loginToDashboard(), MFMenuItems.STATUS_GOALS);
		// Period position 0 gives a 7-day goal and position 1 a 14-day goal, as checked below.
		create(goals, 0, "Jeg vil spise morgenmad hver dag", 0);
		create(goals, 1, "Jeg vil gå 10.000 skridt om dagen", 1);
		List<String> rows = rows(shownList(goals.getWindow().getDecorView(), "Jeg vil spise morgenmad hver dag"));
		assertTrue(rows.toString(), rows.toString().contains("Jeg vil gå 10.000 skridt om dagen"));
		JsonObject breakfast = goal("Jeg vil spise morgenmad hver dag");
		// The span between creation and end must be exactly 7 × DAY, to the millisecond.
		assertEquals(7 * DAY, breakfast.get("timestamp_end").getAsLong() - breakfast.get("timestamp_created").getAsLong());
		JsonObject steps = goal("Jeg vil gå 10.000 skridt om dagen");
		assertEquals(14 * DAY, steps.get("timestamp_end").getAsLong() - steps.get("timestamp_created").getAsLong());

		// A long press opens a dialog whose list offers "Slet".
		longPress(shownList(goals.getWindow().getDecorView(), "Jeg vil spise morgenmad hver dag"), "Jeg vil spise morgenmad hver dag");
		click(shownList(ShadowDialog.getLatestDialog().getWindow().getDecorView(), goals.getString(R.string.slet)), goals.getString(R.string.slet));
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// the list reloads 250 ms after the goals table changed: let the main looper's clock move on
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
				// The remaining goal's text is used to find the list, because the deleted goal's
				// text no longer shows in it.
				return goal("Jeg vil spise morgenmad hver dag").has("timestamp_deleted")
						&& !rows(shownList(goals.getWindow().getDecorView(), "Jeg vil gå 10.000 skridt")).toString().contains("morgenmad");
			}
		});
		// Deleting one goal must leave the other unmarked at the backend.
		assertFalse(goal("Jeg vil gå 10.000 skridt om dagen").has("timestamp_deleted"));
	}

	/** Presses the first row that shows the text long, as a finger does. */
	private static void longPress(ListView list, String text) {
		List<String> rows = rows(list);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).contains(text)) {
				// Calls the listener directly with a freshly made row view. The index from rows()
				// is passed as the adapter position.
				list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				// Runs the posted work so the dialog is showing before the caller fetches it with
				// ShadowDialog.getLatestDialog().
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no row " + text + " in " + rows);
	}

	/** Chooses the category, the predefined goal and the period (by position) in the new goal tab and creates the goal. */
	private static void create(final GoalsActivity goals, int category, String text, int period) throws Exception {
		clickTab(goals, R.string.maal_og_status_goals_tab_new_goal);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The category spinner is filled from the backend's data, so the test waits until
				// it has items.
				return goals.findViewById(R.id.spinnerCategory) != null && ((Spinner) goals.findViewById(R.id.spinnerCategory)).getCount() > 0;
			}
		});
		((Spinner) goals.findViewById(R.id.spinnerCategory)).setSelection(category);
		// Lets the category selection refill the goal spinner before it is searched.
		shadowOf(Looper.getMainLooper()).idle();
		Spinner goal = (Spinner) goals.findViewById(R.id.spinnerGoal);
		// If several items match, the last one is selected; if none match, the assertion below
		// fails.
		for (int i = 0; i < goal.getCount(); i++)
			if (goal.getItemAtPosition(i).toString().equals(text))
				goal.setSelection(i);
		assertEquals(text, goal.getSelectedItem().toString());
		((Spinner) goals.findViewById(R.id.spinnerPeriod)).setSelection(period);
		goals.findViewById(R.id.btnOpret).performClick();
		shownList(goals.getWindow().getDecorView(), text);
	}

	/** The demo user's goal with that text at the backend. */
	private static JsonObject goal(String text) throws Exception {
		// Deleted goals are included here, and the first goal with that text is returned.
		for (JsonElement g : AppHost.backend().userData("demo", "goals"))
			if (text.equals(g.getAsJsonObject().get("text").getAsString()))
				return g.getAsJsonObject();
		throw new AssertionError("no goal " + text);
	}
}
