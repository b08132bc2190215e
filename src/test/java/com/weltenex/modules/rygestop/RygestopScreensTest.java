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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Smoking stop ("Din dag" → Rygestop): cigarettes in the pattern ("På vej" → Mønster) and the stop date ("Mit rygestop"). */
@RunWith(RobolectricTestRunner.class)
public class RygestopScreensTest {

	private static final ZoneId COPENHAGEN = ZoneId.of("Europe/Copenhagen");

	/**
	 * Two cigarettes registered today show in the day's pattern, one dated tomorrow is refused; a stop date ten days ago
	 * makes "Mit rygestop" count up, and the save sends the status, the date and the cigarettes to the backend.
	 */
	@Test
	public void cigarettesAndTheStopDateReachTheBackend() throws Exception {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Copenhagen"));
		MFActivity dashboard = (MFActivity) LoginTest.loginToDashboard();
		RygestopMainActivity rygestop = startFromMenu(dashboard, MFMenuItems.DINDAG_RYGESTOP);

		click(shownList(rygestop), rygestop.getString(R.string.menu_rygestop_paa_vej));
		PaaVejActivity paaVej = start(shadowOf(rygestop).getNextStartedActivity(), PaaVejActivity.class);
		clickTab(paaVej, R.string.rygestop_paa_vej_tab_pattern);
		addCigarette(paaVej, 0, 15, 1, 3, false);
		addCigarette(paaVej, 0, 30, 0, 1, true);
		List<String> pattern = rows(shownList(paaVej.getWindow().getDecorView(), "00:30"));
		assertEquals(2, pattern.size());
		assertTrue(pattern.toString(), pattern.get(0).startsWith("00:15 #1 (På arbejdet)"));
		assertTrue(pattern.toString(), pattern.get(1).startsWith("00:30 #2 (Hjemme)"));

		click(shownList(rygestop), rygestop.getString(R.string.menu_rygestop_rygestop));
		final StatusActivity status = start(shadowOf(rygestop).getNextStartedActivity(), StatusActivity.class);
		final Spinner wish = (Spinner) status.findViewById(R.id.spinnerWish);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return wish.getCount() == 3;
			}
		});
		wish.setSelection(2);
		LocalDate stop = LocalDate.now(COPENHAGEN).minusDays(10);
		status.findViewById(R.id.btnDate).performClick();
		answerDatePicker(stop);
		status.findViewById(R.id.btnGem).performClick();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(status, R.id.txtStatusTitle).equals(status.getString(R.string.rygestop_status_countup_quit));
			}
		});
		JSONObject kept = WebserviceManager.callBlocking(status, JSONTask.StandardRequest("smokingStatus"));
		assertEquals(2, kept.getInt("status"));
		assertEquals(stop.atStartOfDay(COPENHAGEN).toInstant().toEpochMilli(), kept.getLong("timestamp_day"));
		List<JsonObject> smoked = AppHost.backend().userData("demo", "smoking");
		JsonObject first = smoked.get(smoked.size() - 2), second = smoked.get(smoked.size() - 1);
		assertEquals(LocalDate.now(COPENHAGEN).atTime(0, 15).atZone(COPENHAGEN).toInstant().toEpochMilli() / 60000, first.get("timestamp_smoked").getAsLong() / 60000);
		assertEquals(4, first.get("mood").getAsInt());
		assertEquals(2, second.get("mood").getAsInt());
		assertEquals(2, first.get("placeid").getAsInt());
		assertEquals(1, second.get("placeid").getAsInt());
	}

	/**
	 * Registers a cigarette at that time today with the place at that position and that mood (0-4) from the pattern's
	 * add menu; first, if asked, tries tomorrow's date, which is refused.
	 */
	private static void addCigarette(PaaVejActivity paaVej, int hour, int minute, int place, int mood, boolean tryTomorrow) {
		assertTrue(shadowOf(paaVej).clickMenuItem(R.id.add));
		Intent intent = shadowOf(paaVej).getNextStartedActivity();
		AddCigaretteActivity add = start(intent, AddCigaretteActivity.class);
		if (tryTomorrow) {
			add.findViewById(R.id.btnDate).performClick();
			answerDatePicker(LocalDate.now(COPENHAGEN).plusDays(1));
			assertEquals(add.getString(R.string.rygestop_pattern_no_registration_later_than_today), ShadowToast.getTextOfLatestToast());
			assertEquals(add.getString(R.string.rygestop_pattern_today), text(add, R.id.btnDate));
		}
		add.findViewById(R.id.btnTime).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(hour, minute);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((Spinner) add.findViewById(R.id.spinnerSituation)).setSelection(place);
		((WellbeingRadioGroup) add.findViewById(R.id.wellbeingRadioGroup)).setSelectedNumber(mood);
		add.findViewById(R.id.btnGem).performClick();
		assertEquals(add.getString(R.string.rygestop_pattern_cigarette_registered), ShadowToast.getTextOfLatestToast());
		shadowOf(paaVej).receiveResult(intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the date in the date picker shown last and presses its OK button. */
	private static void answerDatePicker(LocalDate date) {
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
