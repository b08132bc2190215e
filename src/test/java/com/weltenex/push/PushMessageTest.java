/*
 * Sends a push RECEIVE broadcast carrying a JSON "data" extra to the app and checks that
 * GcmIntentService is started. The test then runs that service by hand on the recorded intent and
 * expects exactly one notification. Its title must be the app's name and its text the "text" field
 * of the JSON.
 */
package com.weltenex.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.weltenex.WelteNexApplication;
import com.weltenex.login.LoginTest;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A push message as GCM delivers it: GcmBroadcastReceiver hands it to GcmIntentService, which shows it. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

	@Test
	public void aPushMessageShowsItsTextInANotification() throws Exception {
		WelteNexApplication app = (WelteNexApplication) LoginTest.loginToDashboard().getApplication();
		// Login starts services of its own, so they are cleared first; the next started service
		// read below is then the one the push caused.
		shadowOf(app).clearStartedServices();
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("data", "{\"text\":\"Husk at gå en tur i frokostpausen\"}");
		// The receiver runs only once the main looper is idled on the next line.
		app.sendOrderedBroadcast(message, null);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());

		// Robolectric only records a started service and does not run it, so the service is built
		// from that intent and handleIntent runs the message handling on this thread.
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals(WelteNexApplication.APP_NAME, shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Husk at gå en tur i frokostpausen", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
