package com.weltenex.modules.settings;

import static com.weltenex.host.Screens.start;
import static com.weltenex.host.Screens.startFromMenu;
import static com.weltenex.host.Screens.clickTab;
import static com.weltenex.host.Screens.text;
import static com.weltenex.host.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrolor.tools.StringTools;
import com.weltenex.Preferences;
import com.weltenex.R;
import com.weltenex.WelteNexApplication;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.dashboard_swipe.DashboardPagerAdapter;
import com.weltenex.host.AppHost;
import com.weltenex.login.LoginShinyActivity;
import com.weltenex.login.LoginTest;
import com.weltenex.vertical_viewpager.VerticalViewPager;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen's profile, goal and app pages, each used by a user the test signs up at the backend stand-in (so the
 * demo user stays as the other tests know it).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	@Rule
	public final TestRule host = AppHost.settling();

	/** "Indstillinger" from the menu opens the profile page, where a new first name is saved at the backend. */
	@Test
	public void theProfilePageSavesANewName() throws Exception {
		SettingsActivity settings = startFromMenu(LoginTest.signUpAndLogin("navn"), MFMenuItems.SETTINGS);
		idle();
		((EditText) settings.findViewById(R.id.editFirstname)).setText("Nina");
		settings.findViewById(R.id.btnSaveProfileData).performClick();
		waitForDialog(settings.getString(R.string.settings_profile_data_saved));
		assertEquals("Nina", text(settings, R.id.editFirstname));
		assertEquals("Nina", profile("navn").get("firstname").getAsString());
	}

	/** The dashboard's Deadline tile (on its last page, the diet page) opens the goal page, where a new desired weight is kept. */
	@Test
	public void theDeadlineTileOpensTheGoalPageWhichKeepsANewDesiredWeight() throws Exception {
		MFActivity dashboard = LoginTest.signUpAndLogin("maal");
		VerticalViewPager pages = (VerticalViewPager) dashboard.findViewById(R.id.dashboard_vertical_viewpager);
		idle();
		pages.setCurrentItem(DashboardPagerAdapter.moduleIds.length - 1);
		idle();
		assertEquals(dashboard.getString(R.string.kost), text(dashboard, R.id.dash_item_title));
		View tile = dashboard.findViewById(R.id.fragmentcontainer_weight_deadline);
		tile.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		tile.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		final SettingsActivity settings = start(shadowOf(dashboard).getNextStartedActivity(), SettingsActivity.class);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return settings.findViewById(R.id.spinnerGoal) != null && ((Spinner) settings.findViewById(R.id.spinnerGoal)).getAdapter() != null;
			}
		});
		((EditText) settings.findViewById(R.id.editDesiredWeight)).setText("65");
		((EditText) settings.findViewById(R.id.editDesiredTimeperiod)).setText("10");
		settings.findViewById(R.id.btnSaveGoal).performClick();
		waitForDialog(settings.getString(R.string._ndring_af_forl_b)).findViewById(R.id.btnPositive).performClick();
		waitForDialog(settings.getString(R.string.settings_goal_saved));
		assertEquals("7,5 kg", text(settings, R.id.txtDesiredWeightLoss));
		assertEquals(65, profile("maal").get("desired_weight").getAsDouble(), 0);
		assertEquals(10, profile("maal").get("timeframe").getAsInt());
	}

	/**
	 * The profile page changes the password; on the app page the e-mail flag is switched off at the backend and "Log ud" returns to
	 * the login screen with no current user, where the new password logs the user in.
	 */
	@Test
	public void aChangedPasswordLogsInAfterLoggingOut() throws Exception {
		MFActivity dashboard = LoginTest.signUpAndLogin("kode");
		final WelteNexApplication app = dashboard.app;
		SettingsActivity settings = startFromMenu(dashboard, MFMenuItems.SETTINGS);
		idle();
		settings.findViewById(R.id.btnChangePassword).performClick();
		Dialog change = ShadowDialog.getLatestDialog();
		((EditText) change.findViewById(R.id.editOldPassword)).setText("kode1234");
		((EditText) change.findViewById(R.id.editNewPassword)).setText("ny-kode");
		((EditText) change.findViewById(R.id.editNewPassword2)).setText("ny-kode");
		change.findViewById(R.id.btnPositive).performClick();
		waitForDialog(settings.getString(R.string.settings_profile_change_password_success));

		clickTab(settings, R.string.settings_tab_app);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// the page shows the settings it read: the read has ended, and no later answer resets the toggle
				return app.sharedPreferences().contains(Preferences.SETTINGS_EMAIL) && !app.webservice.areAnyCallsActive();
			}
		});
		((ToggleButton) settings.findViewById(R.id.chkEmail)).performClick();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !AppHost.backend().answer(request("settings", "kode", "ny-kode")).get("email").getAsBoolean();
			}
		});

		settings.findViewById(R.id.btnLogout).performClick();
		idle();
		assertFalse(app.profileManager.hasCurrentUser());
		assertTrue(settings.isFinishing());
		assertEquals(LoginShinyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		LoginTest.loginToDashboard("kode", "ny-kode");
		assertEquals("kode", app.profileManager.getCurrentUsername());
	}

	/** Deleting the user on the app page (password, then a yes) removes it at the backend and logs out. */
	@Test
	public void deletingTheUserRemovesItAtTheBackend() throws Exception {
		MFActivity dashboard = LoginTest.signUpAndLogin("slet");
		SettingsActivity settings = startFromMenu(dashboard, MFMenuItems.SETTINGS);
		idle();
		clickTab(settings, R.string.settings_tab_app);
		idle();
		settings.findViewById(R.id.btnDeleteUser).performClick();
		AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(password).getView()).setText("kode1234");
		password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForDialog(settings.getString(R.string.er_du_helt_sikker_)).findViewById(R.id.btnPositive).performClick();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !dashboard.app.profileManager.hasCurrentUser();
			}
		});
		assertEquals(settings.getString(R.string.profil_slettet_), ShadowToast.getTextOfLatestToast());
		assertEquals("login_failed", AppHost.backend().answer(request("loginProfile", "slet", "kode1234")).get("error_reason").getAsString());
	}

	/** The user's profile as the stand-in answers it to loginProfile. */
	private static JsonObject profile(String username) throws Exception {
		return AppHost.backend().answer(request("loginProfile", username, "kode1234"));
	}

	/** A request of the action as the app sends it for the user. */
	private static JsonObject request(String action, String username, String password) {
		return JsonParser.parseString("{action:" + action + ", username:" + username + ", password:" + StringTools.SHA1(password) + "}").getAsJsonObject();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the latest dialog is shown with the text, and returns it. */
	private static Dialog waitForDialog(final String text) throws Exception {
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text);
			}
		});
		return ShadowDialog.getLatestDialog();
	}
}
