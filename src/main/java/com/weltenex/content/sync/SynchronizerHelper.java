/*
 * Starts sync-adapter runs for the content provider's authority and reports their progress back
 * through a callback interface. A manual request builds an expedited, forced, manual extras Bundle
 * and, if a callback is given, registers a BroadcastReceiver that turns SyncAdapter status
 * broadcasts into callback calls. Only then does it ask ContentResolver to schedule the sync, so
 * broadcasts sent early in the run are not missed. Separate helpers replace or read the periodic
 * sync schedule of the current user account.
 */
package com.weltenex.content.sync;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.PeriodicSync;
import android.os.Bundle;

import com.weltenex.WelteNexApplication;
import com.weltenex.providers.WelteNexContentProvider;

import java.util.List;

public class SynchronizerHelper {

	public static boolean sIsSynchronizing = false;

	/**
	 * Receivers registered through Context.registerReceiver without a Handler run on the main
	 * thread, so these methods are called there. Progress is always reported against a maximum of
	 * 100.
	 */
	public static interface SynchronizeDataCallback {
		public void onSynchronizeDataStarted();

		public void onSynchronizeDataProgress(int progress, int maxProgress);

		public void onSynchronizeDataComplete();

		public void onSynchronizeDataFailure();
	}

	public static void synchronizeData(Context context, Account account, boolean showNotifications, final SynchronizeDataCallback callback) {
		Bundle syncBundle = new Bundle();

		// These standard framework flags ask for the sync to run promptly and to ignore backoff
		// and the user's auto-sync settings.
		syncBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		syncBundle.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, true);
		syncBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

		// Custom extra read by the sync adapter, not by the framework.
		syncBundle.putBoolean("show_notifications", showNotifications);

		// Each call with a callback registers a new receiver, which stays registered until a
		// full-sync broadcast with state 4 or 5 reaches it.
		if (callback != null) {
			context.registerReceiver(
					createBroadcastReceiver(callback),
					new IntentFilter(SyncAdapter.SyncBroadcast.ACTION)
			);
		}

		ContentResolver.requestSync(account, WelteNexContentProvider.AUTHORITY, syncBundle);
	}

	public static void synchronizeInitizialData(Context context, Account account, boolean showNotifications, SynchronizeDataCallback callback) {
		Bundle syncBundle = new Bundle();

		syncBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		syncBundle.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, true);
		syncBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

		syncBundle.putBoolean("show_notifications", showNotifications);
		// This extra key is the only difference from the Bundle built by synchronizeData.
		syncBundle.putBoolean("only_sync_initial", true);

		if (callback != null) {
			context.registerReceiver(
					createBroadcastReceiver(callback),
					new IntentFilter(SyncAdapter.SyncBroadcast.ACTION)
			);
		}

		ContentResolver.requestSync(account, WelteNexContentProvider.AUTHORITY, syncBundle);
	}

	public static BroadcastReceiver createBroadcastReceiver(final SynchronizeDataCallback callback) {
		return new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Only react to broadcasts of a full sync (sync type 1)
				if (intent.getAction().equals(SyncAdapter.SyncBroadcast.ACTION) && intent.getIntExtra("sync_type", 0) == 1) {
					int progress = intent.getIntExtra("progress", 0);
					// Progress from the intent is passed on as is against this fixed maximum, so a
					// broadcast carrying progress 40 reports 40 of 100.
					int maxProgress = 100;

					int syncState = intent.getIntExtra("state", 0);

					// 1 = started, 2/3 = in progress, 4 = completed, 5 = failed
					switch (syncState) {
						case 1:
							callback.onSynchronizeDataStarted();
							break;

						case 2:
						case 3:
							callback.onSynchronizeDataProgress(progress, maxProgress);
							break;

						case 4:
							callback.onSynchronizeDataComplete();
							// Removing the receiver ends callbacks for this request; any later
							// status broadcasts reach only other registered receivers.
							context.unregisterReceiver(this);
							break;

						case 5:
							callback.onSynchronizeDataFailure();
							context.unregisterReceiver(this);
							break;
					}
				}
			}
		};
	}

	public static void setPeriodicSync(WelteNexApplication application, long periodInSeconds) {
		List<PeriodicSync> periodicSyncs = ContentResolver.getPeriodicSyncs(application.profileManager.getCurrentUserAccount().account, WelteNexContentProvider.AUTHORITY);

		// All existing periodic syncs for this account and authority are removed first, whatever
		// their extras, so at most one is left after this method.
		for (PeriodicSync periodicSync : periodicSyncs) {
			ContentResolver.removePeriodicSync(periodicSync.account, periodicSync.authority, periodicSync.extras);
		}

		// A period of zero or less turns periodic syncing off: nothing is added, and automatic
		// sync is disabled below. For example, 3600 leaves one hourly entry with empty extras and
		// turns automatic sync on.
		if (periodInSeconds > 0) {
			ContentResolver.addPeriodicSync(application.profileManager.getCurrentUserAccount().account, WelteNexContentProvider.AUTHORITY, new Bundle(), periodInSeconds);
		}

		ContentResolver.setSyncAutomatically(application.profileManager.getCurrentUserAccount().account, WelteNexContentProvider.AUTHORITY, periodInSeconds > 0);
	}

	public static long getPeriodicSyncLength(WelteNexApplication application) {
		List<PeriodicSync> periodicSyncs = ContentResolver.getPeriodicSyncs(application.profileManager.getCurrentUserAccount().account, WelteNexContentProvider.AUTHORITY);

		// Returns 0 when no schedule exists. Otherwise it returns the first entry's period in
		// seconds, which is the only entry if the schedule was set through setPeriodicSync.
		if (periodicSyncs.size() == 0) {
			return 0;
		} else {
			PeriodicSync periodicSync = periodicSyncs.get(0);
			return periodicSync.period;
		}
	}
}
