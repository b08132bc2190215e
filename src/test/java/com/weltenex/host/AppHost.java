package com.weltenex.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.ISyncAdapter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.WindowManagerGlobal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weltenex.LoginProfile;
import com.weltenex.R;
import com.weltenex.WelteNexApplication;
import com.weltenex.auth.AccountAuthenticator;
import com.weltenex.backend.BackendStandIn;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.sync.SyncService;
import com.weltenex.providers.WelteNexContentProvider;
import com.weltenex.webservice.WebserviceManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The host side of a run: the backend stand-in on this machine, the setting that points the app at it,
 * and the system's sync manager, which hands requested syncs to the app's SyncService.
 */
public final class AppHost {

	private static BackendStandIn backend;

	/**
	 * Started once and shared by every test in the JVM; synchronized, so two callers cannot start
	 * two.
	 */
	public static synchronized BackendStandIn backend() throws Exception {
		if (backend == null) {
			backend = new BackendStandIn();
			backend.start();
		}
		return backend;
	}

	/**
	 * The application Robolectric created from the manifest, with its content provider created as Android does at
	 * start (Robolectric creates it only on first use), pointed at the backend stand-in. SyncService keeps its adapter,
	 * made with an earlier test's application, in a static: it is dropped, so that this application's syncs run.
	 */
	public static WelteNexApplication app() throws Exception {
		// The static is cleared through reflection, so the next bind of SyncService makes a new
		// adapter.
		Field adapter = SyncService.class.getDeclaredField("sSyncAdapter");
		adapter.setAccessible(true);
		adapter.set(null, null);
		WelteNexApplication app = (WelteNexApplication) RuntimeEnvironment.getApplication();
		// Acquiring and releasing a client creates the provider now.
		app.getContentResolver().acquireContentProviderClient(app.getString(R.string.content_provider_authority)).release();
		// Points the app's webservice at the local backend for this run.
		ApplicationConfiguration.WEBSERVICE_URL = backend().url();
		WebserviceManager.initializeJSONTask(app);
		return app;
	}

	/** The stand-in's answer to the request (a JSON object naming the action) sent as the logged-in user: what it keeps, read back. */
	public static JsonObject ask(String request) throws Exception {
		LoginProfile profile = ((WelteNexApplication) RuntimeEnvironment.getApplication()).profileManager.getCurrentLoginProfile();
		JsonObject json = JsonParser.parseString(request).getAsJsonObject();
		json.addProperty("username", profile.email);
		json.addProperty("password", profile.hashedPassword);
		return backend().answer(json);
	}

	/** Requests the upload sync that Android runs after a change of the app's content (its sync adapter supports uploading). */
	public static void requestUploadSync() {
		Bundle upload = new Bundle();
		upload.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
		ContentResolver.requestSync(AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(AccountAuthenticator.ACCOUNT_TYPE)[0],
				WelteNexContentProvider.AUTHORITY, upload);
	}

	/** Runs the syncs the app requested, through its SyncService, as the system's sync manager does. */
	public static void runRequestedSyncs() throws Exception {
		for (Account account : AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(AccountAuthenticator.ACCOUNT_TYPE)) {
			ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, WelteNexContentProvider.AUTHORITY);
			if (status == null || status.syncRequests == 0)
				continue;
			// Requests are cleared before the sync runs, so a sync requested during it is run on
			// the next call rather than lost.
			status.syncRequests = 0;
			Bundle extras = status.syncExtras;
			// A new SyncService each time; with the static cleared in app(), its adapter belongs
			// to this test's application.
			ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
					Robolectric.buildService(SyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter")));
			// startSync is called with the system uid, as from the sync manager. The uid is reset
			// in finally, so later binder calls are not made as system.
			ShadowBinder.setCallingUid(Process.SYSTEM_UID);
			try {
				adapter.startSync(null, WelteNexContentProvider.AUTHORITY, account, extras == null ? new Bundle() : extras);
			} finally {
				ShadowBinder.reset();
			}
		}
	}

	/** Lets the main looper, the background tasks and the requested syncs run until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// 30 s limit; each round idles the looper, runs requested syncs and sleeps 20 ms.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			runRequestedSyncs();
			Thread.sleep(20);
		}
		// A last idle runs what was posted while the condition became true, before the caller goes
		// on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs each test and then lets the background work it started (tasks, loaders, picture loads, syncs) end while its
	 * application lives: ended later, that work would post into the next test's main looper and reach this test's screens.
	 * The looper clock moves on too, since Picasso hands its finished pictures on in batches 200 ms apart and retries 500 ms
	 * after a failure. Then the test's windows are closed, as when the app's process ends, so that what still reaches their
	 * views (a picture, a loader's result) no longer lays them out with this test's resources.
	 */
	public static TestRule settling() {
		return (test, description) -> new Statement() {
			public void evaluate() throws Throwable {
				try {
					test.evaluate();
				} finally {
					long end = System.currentTimeMillis() + 30000;
					// Stops after five quiet rounds in a row (1.25 s of looper time) or after 30 s
					// of wall time. Any busy round resets the count to 0.
					for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; quiet = busy() ? 0 : quiet + 1) {
						shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
						runRequestedSyncs();
						Thread.sleep(20);
					}
					WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
					// With true, removeView closes each window at once rather than posting the
					// removal.
					for (String name : windows.getViewRootNames())
						windows.removeView(windows.getRootView(name), true);
				}
			}
		};
	}

	/** Whether the main looper has work due, or a worker thread of the app's tasks, loaders, pictures or syncs is running. */
	private static boolean busy() {
		if (!shadowOf(Looper.getMainLooper()).isIdle())
			return true;
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().matches("(Modern)?AsyncTask #.*|Picasso-.*|SyncAdapterThread-.*")
					&& (thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED))
				return true;
		return false;
	}

	private AppHost() {
	}
}
