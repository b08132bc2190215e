package com.weltenex.modules.rygestop;

import static com.weltenex.host.Screens.click;
import static com.weltenex.host.Screens.shownList;
import static com.weltenex.host.Screens.start;
import static com.weltenex.host.Screens.startFromMenu;
import static com.weltenex.host.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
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

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Smoking stop (Din dag → Rygestop): what a stop saves, from the cigarettes a day reported on "På vej". */
@RunWith(RobolectricTestRunner.class)
public class RygestopScreensTest {
	private static final ZoneId COPENHAGEN = ZoneId.of("Europe/Copenhagen");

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
				for (JsonObject w : AppHost.backend().userData("demo", "wellbeing"))
					if (w.get("value_id").getAsInt() == 11 && w.get("timestamp_day").getAsLong() == today && w.get("value").getAsInt() == 15)
						return true;
				return false;
			}
		});

		click(shownList(hub), hub.getString(R.string.menu_rygestop_rygestop));
		final StatusActivity status = start(shadowOf(hub).getNextStartedActivity(), StatusActivity.class);
		status.getSlidingMenu().showSecondaryMenu();
		final View settings = status.getSupportFragmentManager().findFragmentByTag("right-menu").getView();
		final Spinner wish = (Spinner) settings.findViewById(R.id.spinnerWish);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return wish.getCount() > 0;
			}
		});
		for (int i = 0; i < wish.getCount(); i++)
			if (((RygestopContent.SmokingStatusChoice) wish.getItemAtPosition(i)).id == RygestopContent.SMOKINGSTATUS_QUIT)
				wish.setSelection(i);
		settings.findViewById(R.id.btnDate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		LocalDate stop = LocalDate.now(COPENHAGEN).minusDays(10);
		picker.updateDate(stop.getYear(), stop.getMonthValue() - 1, stop.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		settings.findViewById(R.id.btnGem).performClick();
		// until the stand-in's answer to the new status is stored
		final RygestopContent.SmokingStatus[] stored = new RygestopContent.SmokingStatus[1];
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

		click(shownList(hub), hub.getString(R.string.menu_rygestop_non_smoker));
		final NonSmokerActivity nonSmoker = start(shadowOf(hub).getNextStartedActivity(), NonSmokerActivity.class);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return nonSmoker.findViewById(R.id.txtSavedCigarettes) != null
						&& text(nonSmoker, R.id.txtSavedCigarettes).equals(nonSmoker.getString(R.string.rygestop_non_smoker_approx_cigarettes_format, "150"));
			}
		});
		assertEquals(nonSmoker.getString(R.string.rygestop_non_smoker_approx_kroner_format, "450"), text(nonSmoker, R.id.txtSavedMoney));
	}
}
