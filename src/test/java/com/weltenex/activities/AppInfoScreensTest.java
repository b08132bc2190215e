/*
 * Drives the login screen under Robolectric. Each test resolves the package's launcher activity,
 * clicks one of its buttons and starts the activity that click asked for. The About test compares
 * the shown name with the application label and the version line with the version format filled
 * with "1.0". The two forgot-password tests type a login id, wait for the answer dialog carrying
 * the forgot-password title, press its positive button and check whether the screen finishes.
 */
package com.weltenex.activities;

import static com.weltenex.host.Screens.start;
import static com.weltenex.host.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.weltenex.R;
import com.weltenex.WelteNexApplication;
import com.weltenex.host.AppHost;
import com.weltenex.ui.dialogs.MFDialog;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The screens the login screen's buttons open: About and Forgot password. */
@RunWith(RobolectricTestRunner.class)
public class AppInfoScreensTest {

	/**
	 * JUnit requires a rule field to be public.
	 */
	@Rule
	public final TestRule host = AppHost.settling();

	/** Starts the launcher activity, clicks the button with the given id and starts the activity that the click asked for. */
	private static <T extends Activity> T openFromLogin(int buttonId, Class<T> expected) throws Exception {
		WelteNexApplication app = AppHost.app();
		// The launcher is read from the package's launch intent, so the test follows whichever
		// activity the manifest marks as launcher.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so its buttons exist and
		// take clicks.
		Activity login = Robolectric.buildActivity(launcher, launch).setup().get();
		login.findViewById(buttonId).performClick();
		// The click only records the intent on the shadow; getNextStartedActivity takes it, and
		// Screens.start is given it with the expected class.
		return start(shadowOf(login).getNextStartedActivity(), expected);
	}

	/** Types the login id, sends the request and waits for the dialog with the stand-in's answer. */
	private static MFDialog requestNewPassword(final ForgotPasswordActivity screen, String loginId) throws Exception {
		((EditText) screen.findViewById(R.id.editForgotPasswordLoginId)).setText(loginId);
		screen.findViewById(R.id.btnForgotPasswordSend).performClick();
		final String title = screen.getString(R.string.forgot_password_title);
		// A one-element array lets the anonymous Callable hand its result out, since inner classes
		// may only read effectively final locals.
		final MFDialog[] answer = new MFDialog[1];
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Every dialog Robolectric recorded as shown is scanned without a break, so if
				// several showing dialogs carry the title, the last one in the list is kept.
				for (Dialog dialog : ShadowDialog.getShownDialogs())
					if (dialog.isShowing() && dialog instanceof MFDialog
							&& title.equals(((TextView) dialog.findViewById(R.id.txtTitle)).getText().toString()))
						answer[0] = (MFDialog) dialog;
				return answer[0] != null;
			}
		});
		return answer[0];
	}

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString();
	}

	@Test
	public void aboutShowsTheAppNameAndVersion() throws Exception {
		AboutActivity about = openFromLogin(R.id.info_button, AboutActivity.class);
		assertFalse(about.isFinishing());
		String name = text(about, R.id.txtAboutAppName);
		assertFalse(name.isEmpty());
		assertEquals(about.getApplicationInfo().loadLabel(about.getPackageManager()).toString(), name);
		assertEquals(about.getString(R.string.about_app_version_format, "1.0"), text(about, R.id.txtAboutAppVersion));
	}

	@Test
	public void forgotPasswordOfAKnownUserIsSentAndClosesTheScreen() throws Exception {
		ForgotPasswordActivity screen = openFromLogin(R.id.forgot_password, ForgotPasswordActivity.class);
		MFDialog answer = requestNewPassword(screen, "demo@example.com");
		assertEquals(screen.getString(R.string.forgot_password_sent), message(answer));
		answer.findViewById(R.id.btnPositive).performClick();
		// After a successful send, the positive button closes the screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void forgotPasswordOfAnUnknownUserShowsTheErrorAndStays() throws Exception {
		ForgotPasswordActivity screen = openFromLogin(R.id.forgot_password, ForgotPasswordActivity.class);
		MFDialog answer = requestNewPassword(screen, "nobody");
		// The message is compared literally with the text the backend answers for an unknown
		// login.
		assertEquals("Ukendt brugernavn eller e-mailadresse", message(answer));
		answer.findViewById(R.id.btnPositive).performClick();
		// After an error, the screen stays open for another try.
		assertFalse(screen.isFinishing());
	}
}
