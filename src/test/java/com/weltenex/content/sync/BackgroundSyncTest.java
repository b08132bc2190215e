/*
 * Logs in, removes the active network and records 12 cigarettes on the "På vej" screen. It waits
 * until the screen shows that entry and checks that the backend does not yet hold 12 for today.
 * The network is then restored, SyncAdapter's status broadcasts are recorded, and a sync of the
 * app's account is requested for the provider's authority. The broadcasts must start with
 * STATE_STARTING and end with STATE_COMPLETE, and the backend must then hold 12 for today.
 */
package com.weltenex.content.sync;

import static com.weltenex.host.Screens.click;
import static com.weltenex.host.Screens.shownList;
import static com.weltenex.host.Screens.start;
import static com.weltenex.host.Screens.startFromMenu;
import static com.weltenex.host.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.auth.AccountAuthenticator;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.host.AppHost;
import com.weltenex.login.LoginTest;
import com.weltenex.modules.rygestop.PaaVejActivity;
import com.weltenex.modules.rygestop.RygestopMainActivity;
import com.weltenex.providers.WelteNexContentProvider;
import com.selrolor.tools.DateTools;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account's sync, as the system runs it in the background (SyncService, SyncAdapter). */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {

	/**
	 * The day's cigarettes ("Rygestop" → "På vej") saved without a network stay on the phone; once online, the account's
	 * sync takes them to the backend and its status broadcasts run from "starting" to "complete".
	 */
	@Test
	public void anEntryMadeOfflineIsPushedByTheAccountsSyncLater() throws Exception {
		// Aligns Robolectric's clock with wall time before any timestamps are made.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// keptToday compares against Copenhagen's midnight, so the default zone is set to match.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Copenhagen"));
		MFActivity dashboard = (MFActivity) LoginTest.loginToDashboard();
		ConnectivityManager connectivity = (ConnectivityManager) dashboard.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// The original NetworkInfo is kept for restoring; null makes getActiveNetworkInfo report
		// no network.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		RygestopMainActivity rygestop = startFromMenu(dashboard, MFMenuItems.DINDAG_RYGESTOP);
		click(shownList(rygestop), rygestop.getString(R.string.menu_rygestop_paa_vej));
		final PaaVejActivity paaVej = start(shadowOf(rygestop).getNextStartedActivity(), PaaVejActivity.class);
		((Spinner) paaVej.findViewById(R.id.spinnerAntalCigaretter)).setSelection(12);
		// Spinner position 12 is expected to mean 12 cigarettes: both the shown text and the
		// backend value checked later are 12.
		paaVej.findViewById(R.id.btnGem).performClick();
		// Built from the same resources as the screen, with quantity 12 picking the plural form.
		final String shown = paaVej.getString(R.string.rygestop_daglig_forbrug_sidst_indtastet) + " "
				+ paaVej.getResources().getQuantityString(R.plurals.rygestop_daglig_forbrug_antal_cigaretter_format, 12, 12);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(paaVej, R.id.txtRygningSidstIndtastet).equals(shown);
			}
		});
		// Either there is no value for today yet, or there is one other than 12.
		assertTrue(keptToday() == null || keptToday().get("value").getAsInt() != 12);

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// The receiver is registered before the sync is requested, so the first broadcast is not
		// missed.
		final List<Integer> states = new ArrayList<Integer>();
		dashboard.getApplication().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getIntExtra(SyncAdapter.SyncBroadcast.EXTRA_STATE, 0));
			}
		}, new IntentFilter(SyncAdapter.SyncBroadcast.ACTION));
		// The first account of the authenticator's type is the one used, with no sync extras.
		ContentResolver.requestSync(AccountManager.get(dashboard).getAccountsByType(AccountAuthenticator.ACCOUNT_TYPE)[0], WelteNexContentProvider.AUTHORITY, new Bundle());
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// FAILED also ends the wait, so a failed sync shows up in the asserts below
				// instead of running until the wait gives up.
				return states.contains(SyncAdapter.SyncBroadcast.STATE_COMPLETE) || states.contains(SyncAdapter.SyncBroadcast.STATE_FAILED);
			}
		});
		// The first state recorded must be the start, and the last one the completion.
		assertEquals(SyncAdapter.SyncBroadcast.STATE_STARTING, (int) states.get(0));
		assertEquals(SyncAdapter.SyncBroadcast.STATE_COMPLETE, (int) states.get(states.size() - 1));
		// If the backend still has no entry, keptToday returns null and this line throws, which
		// fails the test.
		assertEquals(12, keptToday().get("value").getAsInt());
	}

	/** The day's cigarettes (wellbeing value 11) the backend keeps for the demo user today, or null. */
	private static JsonObject keptToday() throws Exception {
		// Returns the first demo wellbeing entry with value_id 11 whose timestamp_day equals
		// today's Copenhagen midnight in milliseconds.
		for (JsonObject value : AppHost.backend().userData("demo", "wellbeing"))
			if (value.get("value_id").getAsInt() == 11 && value.get("timestamp_day").getAsLong() == DateTools.midnightTodayCopenhagen().getMillis())
				return value;
		return null;
	}
}
