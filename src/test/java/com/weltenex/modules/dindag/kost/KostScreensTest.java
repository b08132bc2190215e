/*
 * Drives the diet screens the way a user would. It logs in as the demo user, adds foods through
 * the search tab and deletes one from the day list. It checks the result in three places: the
 * backend's stored food rows, the day list's total and the dashboard's Kost page. Each step waits
 * with AppHost.waitFor until the screen shows the expected text before it moves on.
 */
package com.weltenex.modules.dindag.kost;

import static com.weltenex.host.Screens.answerDialog;
import static com.weltenex.host.Screens.click;
import static com.weltenex.host.Screens.clickTab;
import static com.weltenex.host.Screens.shownList;
import static com.weltenex.host.Screens.start;
import static com.weltenex.host.Screens.startFromMenu;
import static com.weltenex.host.Screens.swipeDashboardTo;
import static com.weltenex.host.Screens.text;
import static com.weltenex.host.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.host.AppHost;
import com.weltenex.login.LoginTest;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The diet screen ("Din dag" → Kost): food eaten today, the day's total and the dashboard's Kost page. */
@RunWith(RobolectricTestRunner.class)
public class KostScreensTest {

	/** Two foods eaten, one deleted: the backend, the day list's total and the dashboard's Kost page count what is left, and the deleted one's screen opened again shows no food. */
	@Test
	public void aDeletedFoodNoLongerCountsInTheDayTotalNorOnTheDashboard() throws Exception {
		// Sets the emulated clock to the host's current time, so the foods fall on today's date.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// Pins the time zone so day boundaries are the same on every machine that runs the test.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Copenhagen"));
		final MFActivity dashboard = (MFActivity) LoginTest.loginToDashboard();
		final KostActivityLegacy kost = startFromMenu(dashboard, MFMenuItems.DINDAG_KOST);
		clickTab(kost, R.string.dagens_mad);
		// The total is parsed only after the view exists and shows text.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return kost.findViewById(R.id.txtDayListTotal) != null && !text(kost, R.id.txtDayListTotal).isEmpty();
			}
		});
		// The screen writes a decimal comma, so "4,5" becomes "4.5" and parses as 4.5.
		double before = Double.parseDouble(text(kost, R.id.txtDayListTotal).replace(',', '.'));

		eat(kost, "Frugt", "Banan", "3");
		eat(kost, "Brød og gryn", "Rugbrød, 1 skive", "2");
		List<JsonObject> food = AppHost.backend().userData("demo", "food");
		// The second-to-last row is the banana and the last is the bread, in the order they were
		// eaten; the banana's amount of 3 shows up in "green".
		assertEquals(3, food.get(food.size() - 2).get("green").getAsDouble(), 0);
		// Kept so the same row can be checked again after the delete.
		final long breadId = food.get(food.size() - 1).get("list_id").getAsLong();
		assertEquals(2, food.get(food.size() - 1).get("blue").getAsDouble(), 0);

		clickTab(kost, R.string.dagens_mad);
		// Opening the bread from the day list yields editBread, which is reused at the end to open
		// the deleted food's screen.
		click(shownList(kost.getWindow().getDecorView(), "Rugbrød"), "Rugbrød");
		Intent editBread = shadowOf(kost).getNextStartedActivity();
		final EditFoodItemActivity edit = start(editBread, EditFoodItemActivity.class);
		// For a food already eaten, the add button carries the delete label.
		assertEquals(kost.getString(R.string.slet), text(edit, R.id.btnTilfoej));
		edit.findViewById(R.id.btnTilfoej).performClick();
		answerDialog(edit, R.string.din_dag_kost_slet_madvare_bekraeft, R.id.btnPositive);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return edit.isFinishing();
			}
		});
		clickTab(kost, R.string.dagens_mad);
		// Only the banana is left, so the total is the old one plus 3; for example, 4.5 before
		// gives "7,5" if the formatter writes a decimal comma as the screen does.
		final String left = new DecimalFormatter("#.#").format(before + 3);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(kost, R.id.txtDayListTotal).equals(left);
			}
		});
		// The deleted row keeps its place in the backend list, so the index from before still
		// finds the bread.
		JsonObject bread = AppHost.backend().userData("demo", "food").get(food.size() - 1);
		assertEquals(breadId, bread.get("list_id").getAsLong());
		assertTrue(bread.has("timestamp_deleted"));
		// The sum of amount and blue must be 0 for the deleted row.
		assertEquals(0, bread.get("amount").getAsDouble() + bread.get("blue").getAsDouble(), 0);

		swipeDashboardTo(dashboard, R.string.kost);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The Kost page's sentence must carry the same total as the day list.
				return texts(dashboard.findViewById(R.id.fragmentcontainer_remaining_fields)).startsWith("Du har spist " + left + " felter");
			}
		});
		// the deleted food's screen, opened again as from the history, shows no food
		assertNull(start(editBread, EditFoodItemActivity.class).getSupportFragmentManager().findFragmentByTag(EditFoodItemFragment.class.getName()).getView());
	}

	/** Chooses the food in the search tab's category, enters the amount, adds it and declines to add more. */
	private static void eat(KostActivityLegacy kost, String category, String name, String amount) throws Exception {
		// Each call starts from the search tab, because the previous call leaves the screen
		// elsewhere.
		clickTab(kost, R.string.s_g);
		click(shownList(kost.getWindow().getDecorView(), category), category);
		click(shownList(kost.getWindow().getDecorView(), name), name);
		EditFoodItemActivity edit = start(shadowOf(kost).getNextStartedActivity(), EditFoodItemActivity.class);
		((EditText) edit.findViewById(R.id.edtItemAntal)).setText(amount);
		edit.findViewById(R.id.btnTilfoej).performClick();
		// Declining "add more" ends the adding for this food.
		answerDialog(edit, R.string.din_dag_kost_tilfoej_mere_question, R.id.btnNegative);
	}
}
