/*
 * One Robolectric test runs a body-age quiz end to end. It fixes the clock and time zone, logs in
 * and counts the quiz results the backend already holds. It opens the start screen through an
 * ActivityController so it can be paused while the questions run and resumed afterwards. After two
 * answers it works out the expected body age from the profile by the same point rules and waits
 * for the start screen to show it. It then checks the uploaded answers at the backend and checks
 * that the same result shows again after logging out and back in.
 */
package com.weltenex.modules.tests;

import static com.weltenex.host.Screens.clickTab;
import static com.weltenex.host.Screens.start;
import static com.weltenex.host.Screens.startFromMenu;
import static com.weltenex.host.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.google.gson.JsonObject;
import com.weltenex.LoginProfile;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.host.AppHost;
import com.weltenex.login.LoginTest;
import com.weltenex.modules.settings.SettingsActivity;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Body age ("Tests" → Kropsalder): the questions answered, the body age shown and the answers at the backend. */
@RunWith(RobolectricTestRunner.class)
public class BodyageScreensTest {

	/**
	 * Exercise 5-7 days a week (+2 years) and smoking (-5) with the profile's age, gender and overweight give the body age
	 * that the start screen shows; the upload sync takes the answers to the backend, whose score shows the same body age
	 * after "Log ud" and a new login.
	 */
	@Test
	public void theAnswersGiveTheBodyAgeShownAndReachTheBackend() throws Exception {
		// Sets Android's system clock to the JVM's current time, and the fixed time zone keeps
		// date-based values the same on any machine.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Copenhagen"));
		MFActivity dashboard = (MFActivity) LoginTest.loginToDashboard();
		// Counting earlier results lets a new upload be found even when the backend already has
		// some.
		final int before = AppHost.backend().userData("demo", "quizResults").size();
		dashboard.startActivityInNewTask(MFMenuItems.TESTS_BODYAGE);
		// A controller instead of start() allows the pause and resume around the questions, as
		// when another screen covers the start screen and then closes.
		ActivityController<BodyageStartActivity> controller = Robolectric.buildActivity(BodyageStartActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup();
		final BodyageStartActivity bodyage = controller.get();
		bodyage.findViewById(R.id.btnStart).performClick();
		controller.pause();
		BodyageMainActivity questions = start(shadowOf(bodyage).getNextStartedActivity(), BodyageMainActivity.class);
		assertEquals("Hvor mange dage om ugen motionerer du?", text(questions, R.id.txtTitle));
		answer(questions, "5-7 dage");
		assertEquals("Ryger du?", text(questions, R.id.txtTitle));
		answer(questions, "Ja");
		// The last answer closes the questions screen.
		assertTrue(questions.isFinishing());

		// Resuming the start screen is what makes it show the new result.
		controller.resume();
		LoginProfile profile = dashboard.app.profileManager.getCurrentLoginProfile();
		// Overweight is the weight above a BMI of 25 for the profile's height.
		double overweight = profile.weight - 25 * Math.pow(profile.height / 100, 2);
		// Worked example: the answers give 2 − 5 = −3; age 45 gives +2, male gives −3 and an
		// overweight of 9 gives −2, so −6 points and a body age of 45 + 6 = 51.
		int points = 2 - 5 + (profile.getAge() >= 51 ? 4 : profile.getAge() >= 30 ? 2 : 0) + (profile.genderMale ? -3 : 4)
				+ (overweight > 22.5 ? -8 : overweight > 13.5 ? -4 : overweight >= 4.5 ? -2 : 0);
		final String age = bodyage.getString(R.string.tests_bodyage_result_format, profile.getAge() - points);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(bodyage, R.id.txtResult).equals(age);
			}
		});

		AppHost.requestUploadSync();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Any growth over the earlier count means the upload reached the backend.
				return AppHost.backend().userData("demo", "quizResults").size() > before;
			}
		});
		List<JsonObject> results = AppHost.backend().userData("demo", "quizResults");
		// The last result is taken as the one just uploaded.
		JsonObject result = results.get(results.size() - 1);
		assertEquals("BODYAGE", result.get("type").getAsString());
		// The exact JSON fixes both the question ids and the chosen answer ids, in answer order.
		assertEquals("[{\"questionId\":6001,\"answerId\":60013},{\"questionId\":6002,\"answerId\":60021}]", result.get("answers").toString());

		SettingsActivity settings = startFromMenu(dashboard, MFMenuItems.SETTINGS);
		clickTab(settings, R.string.settings_tab_app);
		// Logs out through the app tab of the settings screen.
		settings.findViewById(R.id.btnLogout).performClick();
		// Seeing the same text after a new login shows that the result outlasts the logout.
		final BodyageStartActivity again = startFromMenu((MFActivity) LoginTest.loginToDashboard(), MFMenuItems.TESTS_BODYAGE);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(again, R.id.txtResult).equals(age);
			}
		});
	}

	/** Checks the answer with that text, as a tap on it does, and presses "Næste". */
	private static void answer(BodyageMainActivity questions, String text) {
		ViewGroup answers = (ViewGroup) questions.findViewById(R.id.answersContainer);
		for (int i = 0; i < answers.getChildCount(); i++)
			if (((RadioButton) answers.getChildAt(i)).getText().toString().equals(text))
				answers.getChildAt(i).performClick();
		questions.findViewById(R.id.btnNext).performClick();
		// Running the main looper's pending tasks lets the next question, or the finish, happen
		// before the caller reads the title.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
