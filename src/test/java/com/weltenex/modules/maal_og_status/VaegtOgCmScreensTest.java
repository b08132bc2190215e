package com.weltenex.modules.maal_og_status;

import static com.weltenex.host.Screens.answerDialog;
import static com.weltenex.host.Screens.startFromMenu;
import static com.weltenex.host.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.auth.AccountAuthenticator;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.host.AppHost;
import com.weltenex.login.LoginTest;
import com.weltenex.providers.WelteNexContentProvider;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The weight and measurements screen ("Mål og status" → Vægt og cm): the day's weight and waist, and the last ones entered. */
@RunWith(RobolectricTestRunner.class)
public class VaegtOgCmScreensTest {

	/**
	 * One day in milliseconds: 86 400 000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * Weight and waist entered yesterday and today reach the backend on their days and the screen shows the last ones; a weight
	 * over the limit brings the app's message and, answered no, is not reported.
	 */
	@Test
	public void weightAndWaistOnTwoDaysAndAWeightOverTheLimitRefused() throws Exception {
		MFActivity dashboard = (MFActivity) LoginTest.loginToDashboard();
		long yesterday = System.currentTimeMillis() - DAY;
		// Joda's clock is moved a day back so the first save is stored on yesterday's day.
		DateTimeUtils.setCurrentMillisFixed(yesterday);
		try {
			save(startFromMenu(dashboard, MFMenuItems.STATUS_WEIGHT_MEASUREMENTS), "74,5", "88");
			// Keyed by value id: waist 88 is stored under 1 and weight 74.5 under 3. The typed
			// "74,5" is stored as 74.5. The TreeMap keeps the ids in order, so the string is
			// stable.
			assertEquals("{1=88.0, 3=74.5}", values(yesterday).toString());
		} finally {
			DateTimeUtils.setCurrentMillisSystem();
		}

		// A screen opened after the restore shows yesterday's values as the last ones entered.
		final VaegtOgCmActivity screen = startFromMenu(dashboard, MFMenuItems.STATUS_WEIGHT_MEASUREMENTS);
		shows(screen, R.id.weight_previous, previous(screen, 74.5, R.string.unit_kg));
		shows(screen, R.id.talje_previous, previous(screen, 88, R.string.unit_cm));
		save(screen, "73,8", "87");
		assertEquals("{1=87.0, 3=73.8}", values(System.currentTimeMillis()).toString());
		shows(screen, R.id.weight_previous, previous(screen, 73.8, R.string.unit_kg));
		shows(screen, R.id.talje_previous, previous(screen, 87, R.string.unit_cm));

		((EditText) screen.findViewById(R.id.weight_edittext)).setText("350");
		screen.findViewById(R.id.btnSave).performClick();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog.isShowing() && ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString()
						.equals(screen.getString(R.string.maal_og_status_vaegt_og_cm_weight_high_format, 300));
			}
		});
		// "No" refuses the weight.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnNegative).performClick();
		// The sync still runs, so any report of 350 would have reached the backend before the
		// check below.
		uploadSync(screen);
		// The refused weight stays in the field.
		assertEquals("350", text(screen, R.id.weight_edittext));
		// Today's values must still be 87 and 73.8.
		assertEquals("{1=87.0, 3=73.8}", values(System.currentTimeMillis()).toString());
		shows(screen, R.id.weight_previous, previous(screen, 73.8, R.string.unit_kg));
	}

	/** Types the weight and the waist, saves, closes the app's confirmation and lets the upload sync run, as Android does after the change. */
	private static void save(VaegtOgCmActivity screen, String weight, String waist) throws Exception {
		((EditText) screen.findViewById(R.id.weight_edittext)).setText(weight);
		((EditText) screen.findViewById(R.id.talje_edittext)).setText(waist);
		screen.findViewById(R.id.btnSave).performClick();
		answerDialog(screen, R.string.maal_og_status_vaegt_og_cm_dine_maal_er_opdaterede, R.id.btnPositive);
		uploadSync(screen);
	}

	/** Requests and runs the upload sync that Android starts after the provider's change. */
	private static void uploadSync(Context context) throws Exception {
		Bundle upload = new Bundle();
		upload.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
		// Requests an upload sync for every account of the app's type. runRequestedSyncs then
		// carries them out.
		for (Account account : AccountManager.get(context).getAccountsByType(AccountAuthenticator.ACCOUNT_TYPE))
			ContentResolver.requestSync(account, WelteNexContentProvider.AUTHORITY, upload);
		AppHost.runRequestedSyncs();
	}

	/** The screen's line for the last value entered, as the app formats it. */
	private static String previous(VaegtOgCmActivity screen, double value, int unitRes) {
		// "%.2f" gives two decimals in the default locale: 74.5 becomes "74.50", followed by a
		// space and the unit.
		return String.format(screen.getString(R.string.forrige_) + "%.2f", value) + " " + screen.getString(unitRes);
	}

	/** Waits (letting the screen's one second refresh delay pass) until the TextView with that id shows the text. */
	private static void shows(final VaegtOgCmActivity screen, final int id, final String shown) throws Exception {
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each try moves the main looper 500 ms, so the screen's one-second delay has
				// passed after two tries.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				return text(screen, id).equals(shown);
			}
		});
	}

	/** The demo user's measurements at the backend on the day (Copenhagen) of that instant, by value id, once it has some. */
	private static Map<Long, Double> values(long instant) throws Exception {
		// Midnight starting the Copenhagen day of the instant, in milliseconds, is compared with
		// timestamp_day.
		final long day = Instant.ofEpochMilli(instant).atZone(ZoneId.of("Europe/Copenhagen")).toLocalDate().atStartOfDay(ZoneId.of("Europe/Copenhagen")).toInstant().toEpochMilli();
		final Map<Long, Double> values = new TreeMap<Long, Double>();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				for (JsonElement e : AppHost.backend().userData("demo", "measurements")) {
					JsonObject value = e.getAsJsonObject();
					// The map fills across tries, and a later value for the same id replaces the
					// earlier one.
					if (value.get("timestamp_day").getAsLong() == day)
						values.put(value.get("value_id").getAsLong(), value.get("value").getAsDouble());
				}
				// Two ids, the weight and the waist, mean both values have arrived.
				return values.size() >= 2;
			}
		});
		return values;
	}
}
