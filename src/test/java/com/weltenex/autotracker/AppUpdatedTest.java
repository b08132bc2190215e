/*
 * Logs in and stores a push id. It then broadcasts MY_PACKAGE_REPLACED and idles the main looper
 * so the receiver handles it. The stored push id must then be gone, and the next started service
 * must be GcmRegisterService with DO_REGISTRATION set.
 */
package com.weltenex.autotracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.weltenex.WelteNexApplication;
import com.weltenex.login.LoginTest;
import com.weltenex.push.GcmBroadcastReceiver;
import com.weltenex.push.GcmRegisterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app replaced by an update (MY_PACKAGE_REPLACED, received by SEB's AppUpdatedBroadcastReciever). */
@RunWith(RobolectricTestRunner.class)
public class AppUpdatedTest {

	/** The update forgets the push id and starts the push registration again. */
	@Test
	public void anUpdateClearsThePushIdAndRegistersAgain() throws Exception {
		WelteNexApplication app = (WelteNexApplication) LoginTest.loginToDashboard().getApplication();
		app.content.putSetting(GcmRegisterService.CLOUD_ID_KEY, "gcm-before-the-update");
		// Services started during login are cleared, so the next started service can only come
		// from the broadcast.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		// Broadcasts are delivered on the main looper; idling it runs the receiver before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(GcmBroadcastReceiver.getCurrentCloudId(app));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmRegisterService.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra(GcmRegisterService.DO_REGISTRATION, false));
	}
}
