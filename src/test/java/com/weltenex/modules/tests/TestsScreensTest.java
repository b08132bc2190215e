package com.weltenex.modules.tests;

import static com.weltenex.host.Screens.click;
import static com.weltenex.host.Screens.rows;
import static com.weltenex.host.Screens.shownList;
import static com.weltenex.host.Screens.start;
import static com.weltenex.host.Screens.startFromMenu;
import static com.weltenex.host.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.host.AppHost;
import com.weltenex.login.LoginTest;
import com.weltenex.seb.modules.tests.ui.SEBQuizProgressBar;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The Tests menu's health test, quizzes and "Test dig selv", from the backend's data file
 * (stubs/com/weltenex/backend/backend-data.json: getQuiz SUNDHEDSSCORE, whose best answers add up to 1000 points as the
 * app's score / 10 = percent expects; listQuizzes2 QUIZ and TEST; listTests for the motion tests).
 */
@RunWith(RobolectricTestRunner.class)
public class TestsScreensTest {

	@Rule
	public final TestRule host = AppHost.settling();

	/** The dashboard's health-score box opens the health test; its answers give 250 + 500 points, shown as 75 % and sent. */
	@Test
	public void healthScoreBoxRunsTheHealthTestAndSendsIt() throws Exception {
		final MFActivity dashboard = (MFActivity) LoginTest.loginToDashboard();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return dashboard.findViewById(R.id.overview_healthscore_container) != null;
			}
		});
		dashboard.findViewById(R.id.overview_healthscore_container).performClick();
		// The box starts the test through the application, so the started intent is read from it,
		// not from the dashboard.
		QuizActivity test = start(shadowOf(dashboard.getApplication()).getNextStartedActivity(), QuizActivity.class);
		assertTrue(((FrameLayout) test.findViewById(R.id.progressContainer)).getChildAt(0) instanceof SEBQuizProgressBar);
		assertEquals("Hvor mange dage om ugen er du fysisk aktiv i mindst 30 minutter?", text(test, R.id.txtTitle));

		List<JsonObject> sent = resultsSentAfter(test, 50012, 50022);
		// The answers give 250 + 500 = 750 points; 750 / 10 = 75 %.
		assertEquals("Din sundhedsscore er 75 %\nGodt gået", text(test, R.id.txtTitle));
		assertEquals("SUNDHEDSSCORE", sent.get(0).get("type").getAsString());
		assertEquals("[{\"questionId\":5001,\"answerId\":50012},{\"questionId\":5002,\"answerId\":50022}]", sent.get(0).get("answers").toString());
	}

	/** Quiz lists the quizzes; Kostquiz, both answers right, ends with its text for 2 points and is sent. */
	@Test
	public void quizFromTheMenuRunsToItsResultText() throws Exception {
		Activity quizzes = startFromMenu((MFActivity) LoginTest.loginToDashboard(), MFMenuItems.TESTS_QUIZ);
		ListView list = shownList(quizzes);
		// The list shows only Kostquiz; the TEST entries show under Test dig selv.
		assertEquals(Arrays.asList("Kostquiz"), rows(list));
		click(list, "Kostquiz");
		QuizActivity quiz = start(shadowOf(quizzes).getNextStartedActivity(), QuizActivity.class);

		List<JsonObject> sent = resultsSentAfter(quiz, 10112, 10122);
		assertEquals("Flot!", text(quiz, R.id.txtTitle));
		assertEquals(101, sent.get(0).get("id").getAsInt());
		assertEquals("[{\"questionId\":1011,\"answerId\":10112},{\"questionId\":1012,\"answerId\":10122}]", sent.get(0).get("answers").toString());
	}

	/** Test dig selv lists the tests and the motion tests; a test ends with the text of the answer chosen most. */
	@Test
	public void testYourselfListsTheTestsAndRunsOne() throws Exception {
		Activity tests = startFromMenu((MFActivity) LoginTest.loginToDashboard(), MFMenuItems.TESTS_TEST_YOURSELF);
		ListView list = shownList(tests.getWindow().getDecorView(), "Konditionstest");
		assertTrue(rows(list).contains("Hvilken motionstype er du?"));
		click(list, "Hvilken motionstype er du?");
		QuizActivity test = start(shadowOf(tests).getNextStartedActivity(), QuizActivity.class);

		resultsSentAfter(test, 20112, 20122);
		// The result is the text of the answer chosen most.
		assertEquals("Du er en holdspiller", text(test, R.id.txtTitle));
	}

	/**
	 * Test dig selv's motion tests run on the timer after its 3-2-1 countdown: Konditionstest counts up and shows the time at
	 * Stop, Knæløft counts its 10 seconds down and shows them when it ends by itself.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)	// the timer view sizes its text by measuring it
	public void testYourselfRunsTheMotionTestsOnTheTimer() throws Exception {
		Activity tests = startFromMenu((MFActivity) LoginTest.loginToDashboard(), MFMenuItems.TESTS_TEST_YOURSELF);
		ListView list = shownList(tests.getWindow().getDecorView(), "Knæløft");
		TestsMotionActivity kondition = openAndStart(tests, list, "Konditionstest");
		long stop = System.currentTimeMillis() + 1000;
		runTimerWhile(() -> System.currentTimeMillis() < stop);
		// No time is shown while the timer counts.
		assertEquals("", text(kondition, R.id.txtResult));
		kondition.findViewById(R.id.btnStart).performClick();
		// About one second ran. Any time from 0:01 to 0:09, with hundredths, allows for a slow
		// machine.
		assertTrue(text(kondition, R.id.txtResult), text(kondition, R.id.txtResult).matches("Din tid: 0:0[1-9],\\d\\d"));

		TestsMotionActivity knaeloeft = openAndStart(tests, list, "Knæløft");
		assertEquals("Løb på stedet med høje knæløft, til tiden er gået.", text(knaeloeft, R.id.txtText));
		// Knæløft ends by itself; the result stays empty until then.
		runTimerWhile(() -> text(knaeloeft, R.id.txtResult).isEmpty());
		// A test that ends by itself shows its full time.
		assertEquals("Din tid: 0:10,00", text(knaeloeft, R.id.txtResult));
	}

	/** Opens the motion test from the list, presses Start and lets the 3-2-1 countdown run until the timer counts. */
	private static TestsMotionActivity openAndStart(Activity tests, ListView list, String title) throws Exception {
		click(list, title);
		TestsMotionActivity test = start(shadowOf(tests).getNextStartedActivity(), TestsMotionActivity.class);
		assertEquals(title, test.getSupportActionBar().getTitle().toString());
		TextView button = (TextView) test.findViewById(R.id.btnStart);
		button.performClick();
		// The button stays disabled during the 3-2-1 countdown, then turns into Stop.
		runTimerWhile(() -> !button.isEnabled());
		assertEquals("Stop", button.getText().toString());
		return test;
	}

	/** Lets the timer run while the condition holds (at most 20 s): it posts its ticks on the main looper and measures the wall clock's time. */
	private static void runTimerWhile(Callable<Boolean> condition) throws Exception {
		// The loop sleeps 20 ms of real time and advances the main looper 20 ms. The timer reads
		// the wall clock but ticks on the looper, so both must move. After 20 s it returns, and
		// the assertions that follow fail.
		for (long end = System.currentTimeMillis() + 20000; condition.call() && System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Chooses the answers one question after the other and waits for the results the stand-in receives then. */
	private static List<JsonObject> resultsSentAfter(QuizActivity quiz, int... answerIds) throws Exception {
		final int before = AppHost.backend().userData("demo", "quizResults").size();
		for (int answerId : answerIds) {
			// Each answer's view id is its answer id, so answers are given in the order the
			// questions come.
			quiz.findViewById(answerId).performClick();
			quiz.findViewById(R.id.btnNext).performClick();
		}
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return AppHost.backend().userData("demo", "quizResults").size() > before;
			}
		});
		List<JsonObject> all = AppHost.backend().userData("demo", "quizResults");
		// Only the results received during these answers are returned.
		return all.subList(before, all.size());
	}
}
