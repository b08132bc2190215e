/*
 * Drives the smoking-stop screens end to end: cigarettes added through the pattern tab, a daily
 * count saved on "På vej", the stop status set in the status screen's side menu, and the savings
 * on the non-smoker screen. Backend rows and answers are read through AppHost.backend() and a
 * blocking webservice call. Each test first aligns SystemClock with the wall clock and sets the
 * default zone to Copenhagen, so the app's "today" matches the test's LocalDate.now(COPENHAGEN).
 * Sub-screens are built from Intents captured with getNextStartedActivity, and results are handed
 * back by hand through receiveResult.
 */
package com.weltenex.modules.rygestop;

import static com.weltenex.host.Screens.click;
import static com.weltenex.host.Screens.clickTab;
import static com.weltenex.host.Screens.rows;
import static com.weltenex.host.Screens.shownList;
import static com.weltenex.host.Screens.start;
import static com.weltenex.host.Screens.startFromMenu;
import static com.weltenex.host.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.host.AppHost;
import com.weltenex.login.LoginTest;
import com.weltenex.ui.WellbeingRadioGroup;
import com.weltenex.webservice.WebserviceManager;
import com.weltenex.webservice.json.JSONTask;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Smoking stop ("Din dag" → Rygestop): cigarettes in the pattern ("På vej" → Mønster), and the stop date ("Mit rygestop") with
 * what it saves from the cigarettes a day reported on "På vej".
 */
@RunWith(RobolectricTestRunner.class)
public class RygestopScreensTest {

	@Rule
	public final TestRule host = AppHost.settling();

	private static final ZoneId COPENHAGEN = ZoneId.of("Europe/Copenhagen");

	/** Two cigarettes registered today show in the day's pattern and reach the backend; one dated tomorrow is refused. */
	@Test
	public void cigarettesInThePatternReachTheBackend() throws Exception {
		// Code that reads SystemClock then sees the same instant as System.currentTimeMillis,
		// which the expected dates below are built from.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// Day boundaries in the app then match those the test computes with COPENHAGEN.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Copenhagen"));
		MFActivity dashboard = (MFActivity) LoginTest.loginToDashboard();
		RygestopMainActivity rygestop = startFromMenu(dashboard, MFMenuItems.DINDAG_RYGESTOP);

		click(shownList(rygestop), rygestop.getString(R.string.menu_rygestop_paa_vej));
		PaaVejActivity paaVej = start(shadowOf(rygestop).getNextStartedActivity(), PaaVejActivity.class);
		clickTab(paaVej, R.string.rygestop_paa_vej_tab_pattern);
		// The count taken before the adds lets the wait below check for exactly two new rows,
		// whatever the data already holds.
		final int before = AppHost.backend().userData("demo", "smoking").size();
		// Place and mood are 0-based positions, and the backend values come out one higher: place
		// 1 and mood 3 give placeid 2 and mood 4, while place 0 and mood 1 give placeid 1 and mood
		// 2, as asserted below.
		addCigarette(paaVej, 0, 15, 1, 3, false);
		addCigarette(paaVej, 0, 30, 0, 1, true);
		// Waiting for the row "00:30" means the second cigarette is listed, so both rows are
		// there.
		List<String> pattern = rows(shownList(paaVej.getWindow().getDecorView(), "00:30"));
		assertEquals(2, pattern.size());
		assertTrue(pattern.toString(), pattern.get(0).startsWith("00:15 #1 (På arbejdet)"));
		assertTrue(pattern.toString(), pattern.get(1).startsWith("00:30 #2 (Hjemme)"));

		AppHost.requestUploadSync();
		AppHost.waitFor(() -> AppHost.backend().userData("demo", "smoking").size() == before + 2);
		List<JsonObject> smoked = AppHost.backend().userData("demo", "smoking");
		// The last two rows are taken as the new ones, in the order they were added.
		JsonObject first = smoked.get(smoked.size() - 2), second = smoked.get(smoked.size() - 1);
		// Both sides are divided by 60000 to compare whole minutes, so seconds and milliseconds in
		// the stored time don't matter; the expected value is 00:15 today in Copenhagen.
		assertEquals(LocalDate.now(COPENHAGEN).atTime(0, 15).atZone(COPENHAGEN).toInstant().toEpochMilli() / 60000, first.get("timestamp_smoked").getAsLong() / 60000);
		assertEquals(4, first.get("mood").getAsInt());
		assertEquals(2, second.get("mood").getAsInt());
		assertEquals(2, first.get("placeid").getAsInt());
		assertEquals(1, second.get("placeid").getAsInt());
	}

	/** 15 cigarettes a day and a stop date ten days back show 150 cigarettes and their price (the data file's 3 kr. each) saved. */
	@Test
	public void aStopTenDaysBackAt15ADayShows150CigarettesAndTheMoneySaved() throws Exception {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Copenhagen"));
		RygestopMainActivity hub = startFromMenu((MFActivity) LoginTest.loginToDashboard(), MFMenuItems.DINDAG_RYGESTOP);

		click(shownList(hub), hub.getString(R.string.menu_rygestop_paa_vej));
		PaaVejActivity paaVej = start(shadowOf(hub).getNextStartedActivity(), PaaVejActivity.class);
		((Spinner) paaVej.findViewById(R.id.spinnerAntalCigaretter)).setSelection(15);
		paaVej.findViewById(R.id.btnGem).performClick();
		final long today = LocalDate.now(COPENHAGEN).atStartOfDay(COPENHAGEN).toInstant().toEpochMilli();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Polls until a wellbeing row with value_id 11 and value 15 exists for the start
				// of today in Copenhagen.
				for (JsonObject w : AppHost.backend().userData("demo", "wellbeing"))
					if (w.get("value_id").getAsInt() == 11 && w.get("timestamp_day").getAsLong() == today && w.get("value").getAsInt() == 15)
						return true;
				return false;
			}
		});

		click(shownList(hub), hub.getString(R.string.menu_rygestop_rygestop));
		final StatusActivity status = start(shadowOf(hub).getNextStartedActivity(), StatusActivity.class);
		status.getSlidingMenu().showSecondaryMenu();
		// The settings controls are looked up in the fragment tagged "right-menu" after the
		// secondary menu is opened.
		final View settings = status.getSupportFragmentManager().findFragmentByTag("right-menu").getView();
		final Spinner wish = (Spinner) settings.findViewById(R.id.spinnerWish);
		// The status choices load after the menu opens, so the spinner must have items before it
		// is scanned.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return wish.getCount() > 0;
			}
		});
		// There is no break, so if several entries had the quit id the last one would stay
		// selected.
		for (int i = 0; i < wish.getCount(); i++)
			if (((RygestopContent.SmokingStatusChoice) wish.getItemAtPosition(i)).id == RygestopContent.SMOKINGSTATUS_QUIT)
				wish.setSelection(i);
		settings.findViewById(R.id.btnDate).performClick();
		// Ten days at 15 a day gives the 150 cigarettes checked at the end; 150 at 3 kr. each
		// gives 450 kr.
		LocalDate stop = LocalDate.now(COPENHAGEN).minusDays(10);
		answerDatePicker(stop);
		settings.findViewById(R.id.btnGem).performClick();
		// until the stand-in's answer to the new status is stored
		final RygestopContent.SmokingStatus[] stored = new RygestopContent.SmokingStatus[1];
		// The callback writes into a one-element array because the anonymous class can't assign a
		// local; each poll asks again until savings are above zero.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				status.app.content.rygestop.getSmokingStatus(status, new RygestopContent.RetrieveSmokingStatusCallback() {
					public void smokingStatusRetrieved(RygestopContent.SmokingStatus s) {
						stored[0] = s;
					}
				});
				return stored[0] != null && stored[0].savingsCigarettes > 0;
			}
		});

		// Asks the backend directly, so both the quit status and a timestamp_day equal to the
		// start of the stop day are checked where they are stored.
		JSONObject kept = WebserviceManager.callBlocking(status, JSONTask.StandardRequest("smokingStatus"));
		assertEquals(RygestopContent.SMOKINGSTATUS_QUIT, kept.getInt("status"));
		assertEquals(stop.atStartOfDay(COPENHAGEN).toInstant().toEpochMilli(), kept.getLong("timestamp_day"));

		click(shownList(hub), hub.getString(R.string.menu_rygestop_non_smoker));
		final NonSmokerActivity nonSmoker = start(shadowOf(hub).getNextStartedActivity(), NonSmokerActivity.class);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The view can be missing while the screen builds, so it is checked for null
				// before its text is compared.
				return nonSmoker.findViewById(R.id.txtSavedCigarettes) != null
						&& text(nonSmoker, R.id.txtSavedCigarettes).equals(nonSmoker.getString(R.string.rygestop_non_smoker_approx_cigarettes_format, "150"));
			}
		});
		assertEquals(nonSmoker.getString(R.string.rygestop_non_smoker_approx_kroner_format, "450"), text(nonSmoker, R.id.txtSavedMoney));
	}

	/**
	 * Registers a cigarette at that time today with the place at that position and that mood (0-4) from the pattern's
	 * add menu; first, if asked, tries tomorrow's date, which is refused.
	 */
	private static void addCigarette(PaaVejActivity paaVej, int hour, int minute, int place, int mood, boolean tryTomorrow) {
		// clickMenuItem returns false when the menu has no handled add item, which fails the test
		// here.
		assertTrue(shadowOf(paaVej).clickMenuItem(R.id.add));
		Intent intent = shadowOf(paaVej).getNextStartedActivity();
		AddCigaretteActivity add = start(intent, AddCigaretteActivity.class);
		if (tryTomorrow) {
			add.findViewById(R.id.btnDate).performClick();
			answerDatePicker(LocalDate.now(COPENHAGEN).plusDays(1));
			// A future date is refused with a toast, and the date button keeps reading today.
			assertEquals(add.getString(R.string.rygestop_pattern_no_registration_later_than_today), ShadowToast.getTextOfLatestToast());
			assertEquals(add.getString(R.string.rygestop_pattern_today), text(add, R.id.btnDate));
		}
		add.findViewById(R.id.btnTime).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The time set here reaches the screen only through the positive button's listener.
		time.updateTime(hour, minute);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((Spinner) add.findViewById(R.id.spinnerSituation)).setSelection(place);
		((WellbeingRadioGroup) add.findViewById(R.id.wellbeingRadioGroup)).setSelectedNumber(mood);
		add.findViewById(R.id.btnGem).performClick();
		assertEquals(add.getString(R.string.rygestop_pattern_cigarette_registered), ShadowToast.getTextOfLatestToast());
		// Robolectric doesn't return results by itself, so the add screen's result code and Intent
		// are passed to the pattern screen, and idling lets it refresh its list.
		shadowOf(paaVej).receiveResult(intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the date in the date picker shown last and presses its OK button. */
	private static void answerDatePicker(LocalDate date) {
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog counts months from 0 while LocalDate counts from 1, so March (3) is
		// passed as 2.
		picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
