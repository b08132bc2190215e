/*
 * Runs a whole autotracker session with services started by hand, since the test plays the
 * system's part. It logs in, binds MovementConnectionService to the same controller that later
 * receives its starts, and switches tracking on with the GPS slider set to all. It pushes an
 * ON_FOOT result, then feeds three fused locations, each followed by 120 accelerometer samples,
 * spaced 21 s apart in real time. It waits until the backend holds the record, compares it with
 * the local tables, finds the row in the day overview, and edits it through the long-press dialog.
 * The shared map keeps each service's single instance across all starts.
 */
package com.weltenex.autotracker;

import static com.weltenex.host.Screens.start;
import static com.weltenex.host.Screens.startFromMenu;
import static com.weltenex.host.Screens.tab;
import static com.weltenex.host.Screens.text;
import static com.weltenex.host.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonObject;
import com.weltenex.WelteNexApplication;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.config.menu.MFMenuItem;
import com.weltenex.database.tables.TableActivitiesTaken;
import com.weltenex.database.tables.TableGeoActivityPoints;
import com.weltenex.day_overview.DayListBuilder;
import com.weltenex.day_overview.EditTrackedActivityDialog;
import com.weltenex.host.AppHost;
import com.weltenex.login.LoginTest;
import com.weltenex.movementautotracker.MovementConnectionService;
import com.weltenex.movementautotracker.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The autotracker, with Robolectric and the Play Services stand-ins playing the phone: switched on from the menu, a walk
 * fed through activity recognition, the accelerometer and the fused location is stored, synced and shown in the day
 * overview, and the walk changed in its edit dialog is saved. The phone has a screen of 360x640 dp (Robolectric's default
 * 320x470 leaves the edit dialog no room for its buttons).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AutoTrackerTest {

	/**
	 * Keyed by service class name; each controller is created once and kept, so a service keeps
	 * its state across starts and the binding.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private WelteNexApplication app;

	@Test
	public void aWalkIsTrackedStoredShownAndEdited() throws Exception {
		// Robolectric's clock is set to wall time, so app timestamps line up with the
		// System.currentTimeMillis values used below.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// Fixes the default zone so date computations do not depend on the machine running the
		// test.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Copenhagen"));
		MFActivity dashboard = (MFActivity) LoginTest.loginToDashboard();
		app = dashboard.app;
		// Runs the services that login started before the binding and the settings need them.
		runStartedServices();
		final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		// bindService now returns the binder of the controller kept in the map, so the bound and
		// the started MovementConnectionService are one instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MovementConnectionService.class),
				service(MovementConnectionService.class.getName()).get().onBind(null));

		// switched on from the menu, with the GPS on for all activities
		MFMenuItem autotracker = null;
		// Without a break, the last menu item opening AutoTrackerModulesActivity is kept; it stays
		// null if there is none.
		for (MFMenuItem item : ApplicationConfiguration.MENU)
			if (item.activityClass == AutoTrackerModulesActivity.class)
				autotracker = item;
		AutoTrackerModulesActivity tracker = startFromMenu(dashboard, autotracker);
		tab(tracker, R.string.indstillinger).performClick();
		// Runs the tab's fragment transaction now, so the settings views exist for findViewById.
		tracker.getSupportFragmentManager().executePendingTransactions();
		// the system starts the settings' service before it connects them to it
		runStartedServices();
		View gps = tracker.findViewById(R.id.gps_mode_slider);
		// A DOWN event at x = width - 1, y = 1 presses the slider's far right end; downTime,
		// eventTime and metaState are 0. The next assert shows that end selects the all-activities
		// title.
		gps.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, gps.getWidth() - 1, 1, 0));
		assertEquals(tracker.getString(R.string.gps_setting_all_title), text(tracker, R.id.gps_setting_title));
		tracker.findViewById(R.id.autotracker_enabled_state_button).performClick();
		// Idling runs what the click posted to the main looper before the toast and label are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(tracker.getString(R.string.autotracker_aktiveret), ShadowToast.getTextOfLatestToast());
		assertEquals(tracker.getString(R.string.aktiveret), text(tracker, R.id.autotracker_enabled_state_button));

		// a walk of a minute: 60 steps (a swing of the acceleration each 0.6 s) and three locations 33 m apart
		final long walkStart = System.currentTimeMillis();
		assertEquals(1, ActivityRecognition.ActivityRecognitionApi.pushResult(new ActivityRecognitionResult(
				Arrays.asList(new DetectedActivity(DetectedActivity.ON_FOOT, 90)), walkStart)));
		// Each poll also delivers services the app started meanwhile; the wait ends once some
		// accelerometer listener is registered.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				runStartedServices();
				return !sensors.getListeners().isEmpty();
			}
		});
		for (int i = 0; i < 3; i++) {
			Location location = new Location("fused");
			// Latitude grows 0.0003° per fix; at about 111 km per degree, that is about 33 m, so
			// the three fixes span about 67 m.
			location.setLatitude(55.6761 + i * 0.0003);
			location.setLongitude(12.5683);
			location.setAccuracy(5);
			location.setTime(System.currentTimeMillis());
			assertEquals(1, LocationServices.FusedLocationApi.pushLocation(location));
			// sample % 6 < 3 gives three samples at gravity + 6 and three at gravity - 6, one
			// swing per 6 samples. Timestamps step 100,000,000 ns (0.1 s), so a swing takes 0.6 s.
			// 120 samples make 20 swings per fix, 60 over the three fixes, and the timestamps run
			// continuously from 0 to 35.9 s.
			for (int sample = 0; sample < 20 * 6; sample++)
				sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
						.setValues(new float[] { 0, 0, SensorManager.GRAVITY_EARTH + (sample % 6 < 3 ? 6 : -6) })
						.setTimestamp((i * 120 + sample) * 100000000L).build());
			// Waits in real time until 21, 42 and 63 s after walkStart. Every 100 ms it runs
			// started services and the main looper, so each fix is handled before the next.
			while (System.currentTimeMillis() < walkStart + (i + 1) * 21000L) {
				runStartedServices();
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
		}
		// A STILL result follows the walk before the record is awaited.
		ActivityRecognition.ActivityRecognitionApi.pushResult(new ActivityRecognitionResult(
				Arrays.asList(new DetectedActivity(DetectedActivity.STILL, 90)), System.currentTimeMillis()));
		// The backend record must carry activity id 101 and a timestamp_start not before
		// walkStart.
		JsonObject synced = synced("timestamp_start", walkStart, 101);
		assertEquals(60, synced.get("steps").getAsInt());
		long listId = synced.get("list_id").getAsLong();
		Cursor walk = app.getContentResolver().query(TableActivitiesTaken._CONTENT_URI, null, "list_id = " + listId, null, null);
		assertTrue(walk.moveToFirst());
		assertEquals(60, walk.getInt(walk.getColumnIndex("steps")));
		// Backend distance and local geo_distance_taken must agree to within 0.01.
		assertEquals(synced.get("distance").getAsDouble(), walk.getDouble(walk.getColumnIndex("geo_distance_taken")), 0.01);
		walk.close();
		// Geo points are looked up by the backend list id; three are expected, one per pushed fix.
		Cursor points = app.getContentResolver().query(TableGeoActivityPoints._CONTENT_URI, null, "activity_parents_remote_id = " + listId, null, null);
		assertEquals(3, points.getCount());
		points.close();

		// shown in the day overview
		tab(tracker, R.string.mine_dage).performClick();
		tracker.getSupportFragmentManager().executePendingTransactions();
		ListView days = (ListView) tracker.findViewById(R.id.day_list);
		// If no row matches, position stays 0 and the row checks below run on the first row.
		int position = 0;
		for (int p = 0; p < days.getCount(); p++) {
			DayListBuilder.SummaryItem item = (DayListBuilder.SummaryItem) days.getItemAtPosition(p);
			if (item.trackedActivity != null && item.trackedActivity.remoteId == listId)
				position = p;
		}
		days.setSelection(position);
		// Advancing the main looper by a second lets the list scroll to the selection and lay out
		// the row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// getChildAt counts only visible children, so the first visible position is subtracted
		// from the adapter position.
		View row = days.getChildAt(position - days.getFirstVisiblePosition());
		// getAsInt cuts the JSON distance to whole metres; for example, 66.8 is shown as "66 m /
		// 60 skridt".
		assertTrue(texts(row), texts(row).contains("Gåtur") && texts(row).contains(synced.get("distance").getAsInt() + " m / 60 skridt"));

		// a long press opens the walk in the edit dialog, which saves it changed to a run
		((ViewGroup) row.findViewById(R.id.activity_pager)).getChildAt(0).performLongClick();
		// The long press started the edit dialog as an activity; its intent is taken from the
		// tracker's shadow.
		EditTrackedActivityDialog dialog = start(shadowOf(tracker).getNextStartedActivity(), EditTrackedActivityDialog.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// A height of zero would mean the button got no room in the layout.
		assertTrue(dialog.findViewById(R.id.activity_save).getHeight() > 0 && dialog.findViewById(R.id.activity_delete).getHeight() > 0);
		dialog.findViewById(R.id.activity_type_running_butoon).performClick();
		dialog.findViewById(R.id.activity_save).performClick();
		assertEquals(dialog.getString(R.string.aktivitet_opdateret), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isFinishing());
		// An upload sync is requested before polling the backend for the edited record.
		AppHost.requestUploadSync();
		// The list id only has to be at least listId, and the record must now carry activity id
		// 102.
		synced("list_id", listId, 102);
	}

	/**
	 * Waits until the backend holds an activity taken of that activity with the field at least {@code from} and the app's
	 * background tasks are done, and returns it.
	 */
	private JsonObject synced(final String field, final long from, final long activityId) throws Exception {
		// One-element array so the Callable can hand out the match; the last matching entry in the
		// backend's list is kept.
		final JsonObject[] walk = new JsonObject[1];
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				runStartedServices();
				for (JsonObject e : AppHost.backend().userData("demo", "activities"))
					if (e.has(field) && e.get(field).getAsLong() >= from && e.get("id").getAsLong() == activityId)
						walk[0] = e;
				// On Android, AsyncTask.THREAD_POOL_EXECUTOR is a ThreadPoolExecutor. The wait
				// also needs it to be idle, with no running or queued task, so later reads of
				// local tables see finished writes.
				ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
				return walk[0] != null && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
			}
		});
		return walk[0];
	}

	/** The system's part: hands each service the app started its start, one instance per service as the system keeps it. */
	private void runStartedServices() {
		Intent intent;
		// Re-polls until the queue is empty, so services started from within startCommand are
		// delivered in the same call.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
			service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, 1);
	}

	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> service(String name) {
		// Builds and creates each service lazily, only on its first use. A class name that does
		// not resolve becomes an AssertionError, which fails the test.
		if (!services.containsKey(name))
			try {
				services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		return services.get(name);
	}
}
