/*
 * Drives a new user's sign-up from the launcher's login screen to the dashboard under Robolectric.
 * The login activity starts the paged sign-up for a result. Each page is filled through its
 * buttons and the dialogs they open, then left with next(), which waits until the following page's
 * title shows. Robolectric does not carry the result back by itself, so the test hands the
 * sign-up's result to the login activity and then starts whatever activity login opened next as
 * the dashboard. Last, it checks the dashboard's modules and the current login profile.
 */
package com.weltenex.modules.signup.paged;

import static com.weltenex.host.Screens.clickInDialog;
import static com.weltenex.host.Screens.start;
import static com.weltenex.host.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.weltenex.LoginProfile;
import com.weltenex.R;
import com.weltenex.WelteNexApplication;
import com.weltenex.dashboard_swipe.DashboardPagerAdapter;
import com.weltenex.dashboard_swipe.ModuleIds;
import com.weltenex.dashboard_swipe.SwipableDashboardActivity;
import com.weltenex.host.AppHost;
import com.weltenex.login.LoginShinyActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The sign-up of a new user from the login screen ("Jeg er ny"), page by page, to the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class SignupScreensTest {

	/**
	 * A signup code, personal data (SEB asks no smoking question), goal and core data create the user at the stand-in; the
	 * app logs the user in and opens the dashboard, without the smoking-stop page for a user of unknown smoking.
	 */
	@Test
	public void aNewUserSignsUpWithACodeAndLandsOnTheDashboard() throws Exception {
		WelteNexApplication app = AppHost.app();
		// The launch intent of the app's own package opens the screen a tap on the launcher icon
		// would, which is expected to be LoginShinyActivity.
		final LoginShinyActivity login = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), LoginShinyActivity.class);
		login.findViewById(R.id.button_im_new).performClick();
		// The sign-up is started for a result, so its intent is read from
		// getNextStartedActivityForResult; the same intent object is needed at the end, where
		// receiveResult matches the result to this request.
		Intent signupIntent = shadowOf(login).getNextStartedActivityForResult().intent;
		final SignupPagedActivity signup = start(signupIntent, SignupPagedActivity.class);
		// Nothing on the first page is touched until its title shows.
		waitForPage(signup, R.string.velkommen_);

		// The code is typed into the alert dialog's own view, and the wait checks that the OK
		// handler wrote it into groupcode_value_txt before the page is left.
		signup.findViewById(R.id.button_groupcode).performClick();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("SEB2015");
		clickInDialog("OK");
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(signup, R.id.groupcode_value_txt).equals("SEB2015");
			}
		});
		next(signup, R.string.personlig_data);

		((EditText) signup.findViewById(R.id.height_value_txt)).setText("178");
		((EditText) signup.findViewById(R.id.weight_value_txt)).setText("80");
		// Choosing a gender is followed by a date picker, which the next line reaches as the
		// latest dialog; DatePicker months count from 0, so 4 is May.
		signup.findViewById(R.id.button_gender).performClick();
		clickInDialog("Mand");
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1980, 4, 17);
		clickInDialog("OK");
		// then the problem areas are asked for
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		clickInDialog("Motion");
		clickInDialog("OK");
		next(signup, R.string.m_ls_tning_og_motivation);

		// Both the main goal and the answer behind button_dialog are picked from list dialogs.
		signup.findViewById(R.id.button_goal_main).performClick();
		clickInDialog("Få mere energi");
		signup.findViewById(R.id.button_dialog).performClick();
		clickInDialog("Meget");
		next(signup, R.string.stamdata);

		((EditText) signup.findViewById(R.id.email_value_txt)).setText("karen@example.com");
		((EditText) signup.findViewById(R.id.password_value_txt)).setText("karen123");
		((EditText) signup.findViewById(R.id.username_value_txt)).setText("karen");
		// Team and user type are chosen in dialogs, as on the earlier pages.
		signup.findViewById(R.id.button_team).performClick();
		clickInDialog("Hold Syd");
		signup.findViewById(R.id.button_usertype).performClick();
		clickInDialog("Medarbejder");
		// On the last page the arrow asks for confirmation and then submits; the sign-up activity
		// finishes once the user is created.
		signup.findViewById(R.id.next_arrow).performClick();
		clickInDialog("Ja");
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return signup.isFinishing();
			}
		});

		// Passes the sign-up's result code and data to the login activity by hand, as the system
		// would when the sign-up closes.
		shadowOf(login).receiveResult(signupIntent, shadowOf(signup).getResultCode(), shadowOf(signup).getResultIntent());
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		// Login finishes after the result and starts the dashboard, which must stay open.
		Activity dashboard = start(shadowOf(login).getNextStartedActivity(), SwipableDashboardActivity.class);
		assertFalse(dashboard.isFinishing());
		// Every module id is compared with the smoking module, and a failure prints the whole
		// array.
		for (int module : DashboardPagerAdapter.moduleIds)
			assertFalse(Arrays.toString(DashboardPagerAdapter.moduleIds), module == ModuleIds.MODULE_SMOKING);

		// the profile the stand-in answers for the new user holds what was typed and chosen
		LoginProfile profile = app.profileManager.getCurrentLoginProfile();
		assertEquals("karen", profile.username);
		assertEquals("karen@example.com", profile.email);
		// A delta of 0 makes the height and weight comparisons exact.
		assertEquals(178, profile.height, 0);
		assertEquals(80, profile.weight, 0);
		assertTrue(profile.genderMale);
		// goalId is boxed, so it is compared with a boxed 2, the id this test expects for the goal
		// "Få mere energi".
		assertEquals(Integer.valueOf(2), profile.goalId);
		assertEquals(32, profile.teamId);
		// A null smoker is the unknown smoking state that leaves out the smoking-stop page.
		assertNull(profile.smoker);
	}

	/** Presses the next arrow and waits until the page with that title is shown. */
	private static void next(SignupPagedActivity signup, int titleRes) throws Exception {
		signup.findViewById(R.id.next_arrow).performClick();
		waitForPage(signup, titleRes);
	}

	private static void waitForPage(final SignupPagedActivity signup, final int titleRes) throws Exception {
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The title is compared with the string resolved by the activity, so titleRes must
				// be a string resource.
				return text(signup, R.id.top_text).equals(signup.getString(titleRes));
			}
		});
	}
}
