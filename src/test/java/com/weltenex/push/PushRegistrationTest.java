package com.weltenex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.weltenex.WelteNexApplication;
import com.weltenex.host.AppHost;
import com.weltenex.login.LoginTest;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Push registration: the dashboard registers the device's GCM token with the backend. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

	/** After the login the backend holds the device token, and the app keeps it as registered without an error shown. */
	@Test
	public void theDashboardRegistersTheDeviceTokenWithTheBackend() throws Exception {
		final WelteNexApplication app = (WelteNexApplication) LoginTest.loginToDashboard().getApplication();
		// The login starts other services too; those before the registration service are skipped.
		Intent register = shadowOf(app).getNextStartedService();
		while (!register.getComponent().getClassName().equals(GcmRegisterService.class.getName()))
			register = shadowOf(app).getNextStartedService();
		// Run by hand, since Robolectric only records started services.
		Robolectric.buildService(GcmRegisterService.class, register).create().startCommand(0, 1);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return GcmBroadcastReceiver.getCurrentCloudId(app) != null;
			}
		});
		// The token has the form gcm-<sender id>:<package>, and the backend holds the same one for
		// demo.
		assertEquals("gcm-" + GcmRegisterService.SENDER_ID + ":" + app.getPackageName(), GcmBroadcastReceiver.getCurrentCloudId(app));
		assertEquals(GcmBroadcastReceiver.getCurrentCloudId(app), AppHost.backend().pushToken("demo"));
		// No toast at all was shown, so no registration error either.
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
