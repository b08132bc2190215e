/*
 * Checks that the boot-completed broadcast restarts the movement tracking service when the
 * tracking setting is on. The test logs in, turns the setting on, clears the services recorded so
 * far, sends the broadcast and expects exactly one started service: MovementConnectionService with
 * the command "start".
 */
package com.weltenex.movementautotracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.weltenex.WelteNexApplication;
import com.weltenex.autotracker.AutoTrackerSettingsFragment;
import com.weltenex.login.LoginTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The phone's start (BOOT_COMPLETED) and the movement tracker. */
@RunWith(RobolectricTestRunner.class)
public class BootStartRecieverTest {

	/** With tracking on, the start of the phone starts the movement service again. */
	@Test
	public void bootWithTrackingOnRestartsTheMovementService() throws Exception {
		WelteNexApplication app = (WelteNexApplication) LoginTest.loginToDashboard().getApplication();
		app.content.putSettingInt(AutoTrackerSettingsFragment.TRACKING_ENABLED, 1);
		// Services started during login are dropped, so the checks below see only what the
		// broadcast starts.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Robolectric delivers the broadcast on the main looper, so the looper must be idled
		// before the started services are read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MovementConnectionService.class.getName(), started.getComponent().getClassName());
		assertEquals("start", started.getStringExtra("command"));
		assertNull(shadowOf(app).getNextStartedService());
	}
}
