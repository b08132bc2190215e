/*
 * Creates two reminders through the new-reminder tab, deletes one with a long press, and checks
 * the list against the backend's non-deleted reminders. create selects the tab, waits for the
 * spinners' data, and picks category, message and repetition by their shown text with select and
 * position. It returns once the list shows the message.
 */
package com.weltenex.modules.maal_og_status;

import static com.weltenex.host.Screens.click;
import static com.weltenex.host.Screens.rows;
import static com.weltenex.host.Screens.shownList;
import static com.weltenex.host.Screens.startFromMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.host.AppHost;
import com.weltenex.login.LoginTest;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Reminders (Mål og status → Påmindelser) with the categories, messages and repetitions of the backend's data file. */
@RunWith(RobolectricTestRunner.class)
public class ReminderScreensTest {

	/** Two reminders made on the "Ny påmindelse" tab show in the list; the one deleted by a long press leaves the list and the backend. */
	@Test
	public void twoRemindersAreCreatedAndTheDeletedOneLeavesListAndBackend() throws Exception {
		// Wall-clock time and a fixed zone make the app's times today's times in Copenhagen.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Copenhagen"));
		RemindersActivity reminders = startFromMenu((MFActivity) LoginTest.loginToDashboard(), MFMenuItems.STATUS_REMINDERS);
		create(reminders, "Kost", "Husk dit frugt og grønt", "Hver dag");
		create(reminders, "Motion", "Tag en gåtur", "Hver uge");

		final ListView list = shownList(reminders.getWindow().getDecorView(), "Husk dit frugt og grønt");
		String both = rows(list).toString();
		// Each row shows the message, "kl." with a time, and the repetition after a slash.
		assertTrue(both, both.contains("Tag en gåtur kl. ") && both.contains("/ Hver uge") && both.contains("/ Hver dag"));
		// Adapter positions include the header views, and the row picked is the Husk one whether
		// it lies first or second.
		int row = list.getHeaderViewsCount() + (rows(list).get(0).contains("Husk") ? 0 : 1);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
		String delete = reminders.getString(R.string.slet);
		// The long press opens a dialog whose list holds the Slet entry.
		click(shownList(ShadowDialog.getLatestDialog().getWindow().getDecorView(), delete), delete);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !rows(list).toString().contains("Husk dit frugt og grønt");
			}
		});
		// Reminders with timestamp_deleted are left out, so left holds only what the list should
		// show.
		List<String> left = new ArrayList<String>();
		for (JsonObject reminder : AppHost.backend().userData("demo", "reminders"))
			if (!reminder.has("timestamp_deleted"))
				left.add(reminder.get("text").getAsString());
		// The backend and the list must agree both in count and in which reminder survived.
		assertEquals(rows(list).size(), left.size());
		assertTrue(left.toString(), left.contains("Tag en gåtur"));
		assertFalse(left.toString(), left.contains("Husk dit frugt og grønt"));
		assertTrue(rows(list).toString(), rows(list).toString().contains("Tag en gåtur"));
	}

	/** Chooses the category, message and repetition on the new-reminder tab and presses "Opret"; waits until the list tab shows it. */
	private static void create(final RemindersActivity reminders, String category, final String message, String repetition) throws Exception {
		// Tab 1 is the new-reminder tab; its spinners fill later, so the test waits for them.
		reminders.getSupportActionBar().getTabAt(1).select();
		final Spinner categories = (Spinner) reminders.findViewById(R.id.spinnerCategory);
		final Spinner repetitions = (Spinner) reminders.findViewById(R.id.spinnerRepetition);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return categories.getCount() > 0 && repetitions.getCount() > 0;
			}
		});
		select(categories, category);
		final Spinner messages = (Spinner) reminders.findViewById(R.id.spinnerReminder);
		// The message spinner's items depend on the chosen category, so the test waits for the
		// message after setting the category.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return position(messages, message) >= 0;
			}
		});
		select(messages, message);
		select(repetitions, repetition);
		reminders.findViewById(R.id.btnOpret).performClick();
		shownList(reminders.getWindow().getDecorView(), message);
	}

	private static void select(Spinner spinner, String text) {
		spinner.setSelection(position(spinner, text));
	}

	/** The position of the item that shows the text, or -1. */
	private static int position(Spinner spinner, String text) {
		// Compares each item's toString exactly, so the text must match in full, and the first
		// match wins.
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemAtPosition(i).toString().equals(text))
				return i;
		return -1;
	}
}
