package com.weltenex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.weltenex.R;
import com.google.gson.JsonParser;
import com.selrolor.tools.StringTools;
import com.weltenex.WelteNexApplication;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.auth.ProfileManager;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.dashboard_swipe.SwipableDashboardActivity;
import com.weltenex.host.AppHost;
import com.weltenex.webservice.WebserviceManager;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the launcher screen logs a user in against the backend stand-in and opens the dashboard
 * (a screenshot of it is left in target/dashboard.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {

	@Rule
	public final TestRule host = AppHost.settling();

	/** Starts the launcher activity of the manifest, types the credentials and presses the login button. */
	static Activity launchAndLogin(WelteNexApplication app, String username, String password) throws Exception {
		return login(launch(app), username, password);
	}

	/** Starts the launcher activity of the manifest. */
	private static Activity launch(WelteNexApplication app) throws Exception {
		// The launcher comes from the manifest, not a fixed class, so a change of launcher
		// activity fails the check below.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// setup() runs the activity through create, start and resume, so the login fields exist
		// when this returns.
		Activity login = Robolectric.buildActivity(launcher, launch).setup().get();
		assertTrue(login instanceof LoginShinyActivity);
		return login;
	}

	/** Types the credentials into the login screen and presses its login button. */
	private static Activity login(Activity login, String username, String password) {
		((EditText) login.findViewById(R.id.login_id_field)).setText(username);
		((EditText) login.findViewById(R.id.login_password_field)).setText(password);
		// The click only starts the login and its outcome comes later, so callers wait for it.
		login.findViewById(R.id.login_button).performClick();
		return login;
	}

	/** Logs the demo user in and returns the dashboard that the login opened. */
	public static Activity loginToDashboard() throws Exception {
		return loginToDashboard("demo", "demo1234");
	}

	/** Logs the user in and returns the dashboard that the login opened. */
	public static Activity loginToDashboard(String username, String password) throws Exception {
		return dashboardAfter(launchAndLogin(AppHost.app(), username, password));
	}

	/** A user the test signs up at the stand-in (a weight loss goal, 168 cm, 72.5 kg), logged in from the app's start. */
	public static MFActivity signUpAndLogin(String username) throws Exception {
		// Gson parses leniently, so values may go unquoted. The username is pasted in unquoted and
		// must be one plain word; the email is quoted for its '@'. The signup carries the SHA-1 of
		// "kode1234" while the login below types the plain word, so both must change together.
		AppHost.backend().answer(JsonParser.parseString("{action:signup, username:" + username + ", email:'" + username
				+ "@example.com', password:" + StringTools.SHA1("kode1234") + ", firstname:Test, lastname:Bruger, birthday:315532800000,"
				+ " gender:female, height:168, weight:72.5, goal:1, motivation:2, smoking:false}").getAsJsonObject());
		return (MFActivity) loginToDashboard(username, "kode1234");
	}

	/** Waits until the login screen has finished and returns the dashboard that it opened. */
	private static Activity dashboardAfter(final Activity login) throws Exception {
		// The started intent is read only after the login screen is finishing.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		// getNextStartedActivity takes the intent off the queue, so each started activity can be
		// read once.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(SwipableDashboardActivity.class.getName(), next.getComponent().getClassName());
		// Robolectric does not run started intents, so the dashboard is built here from the
		// intent.
		return Robolectric.buildActivity(SwipableDashboardActivity.class, next).setup().get();
	}

	@Test
	public void goodLoginSyncsTheProfileAndOpensTheDashboard() throws Exception {
		Activity dashboard = loginToDashboard();
		WelteNexApplication app = (WelteNexApplication) dashboard.getApplication();
		assertTrue(app.profileManager.hasCurrentUser());
		assertEquals("demo", app.profileManager.getCurrentUsername());
		assertNotNull(app.profileManager.getCurrentLoginProfile().firstname);
		assertTrue(app.getUserId_2() > 0);

		// Ten rounds of 100 ms real sleep and 100 ms of main looper time, about 1 s of each, let
		// background work end and its posted UI updates run before the screenshot.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		View root = dashboard.getWindow().getDecorView();
		// The window must be laid out: a width or height of 0 makes createBitmap throw.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		FileOutputStream out = new FileOutputStream("target/dashboard.png");
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** A new session starts with the remembered user (autologin): launching the app again opens the dashboard, also offline. */
	@Test
	public void launchingAgainWithTheRememberedUserOpensTheDashboard() throws Exception {
		WelteNexApplication app = (WelteNexApplication) loginToDashboard().getApplication();
		// A new ProfileManager stands for a new session, so the remembered user has to come from
		// what the login stored.
		app.profileManager = new ProfileManager(app);
		dashboardAfter(launch(app));

		// Port 0 takes any free port; closing the socket leaves nothing listening there, so calls
		// to this URL are refused, as when offline.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		socket.close();
		ApplicationConfiguration.WEBSERVICE_URL = new URL("http", "127.0.0.1", socket.getLocalPort(), "/plugins/client/json");
		WebserviceManager.initializeJSONTask(app);
		dashboardAfter(launch(app));
	}

	/** A remembered user whose password was changed elsewhere gets the login screen at the next launch, where the new one logs in. */
	@Test
	public void aRememberedUserWhosePasswordIsRefusedGetsTheLoginScreen() throws Exception {
		// A user of its own, so the demo user's password stays unchanged.
		final WelteNexApplication app = (WelteNexApplication) signUpAndLogin("skiftet").getApplication();
		AppHost.ask("{action:loginProfileUpdate, new_password:" + StringTools.SHA1("ny1234") + "}");
		app.profileManager = new ProfileManager(app);
		Activity launcher = launch(app);
		// The refused password has to drop the remembered user before the screen is checked.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !app.profileManager.hasCurrentUser();
			}
		});
		assertFalse(launcher.isFinishing());
		dashboardAfter(login(launcher, "skiftet", "ny1234"));
	}

	@Test
	public void wrongPasswordStaysOnLoginWithTheError() throws Exception {
		final WelteNexApplication app = AppHost.app();
		final Activity login = launchAndLogin(app, "demo", "wrong");
		// The error toast comes only after the backend has answered, so it is waited for.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		assertEquals(app.getString(R.string.login_wrong_email_username_or_password), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertFalse(app.profileManager.hasCurrentUser());
	}

	@Test
	public void emptyFieldAsksForTheCredentials() throws Exception {
		WelteNexApplication app = AppHost.app();
		Activity login = launchAndLogin(app, "demo", "");
		// Read without waiting: the empty field has to be refused during the click itself.
		assertEquals(app.getString(R.string.login_email_or_username_password_required), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
	}
}
