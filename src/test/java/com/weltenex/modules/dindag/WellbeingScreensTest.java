/*
 * Tests the wellbeing screen. One test answers the three questions by touch, saves twice, and
 * checks the backend and the dashboard's average. The other checks the day navigation after a date
 * is picked in another time zone. The helpers share the flow: tap sends a real down/up touch pair
 * to the dot group, save clicks save and answers the confirmation before idling the main looper,
 * and todaysValues reads the backend's rows for today into a map keyed by value id.
 */
package com.weltenex.modules.dindag;

import static com.weltenex.host.Screens.answerDialog;
import static com.weltenex.host.Screens.startFromMenu;
import static com.weltenex.host.Screens.swipeDashboardTo;
import static com.weltenex.host.Screens.text;
import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.host.AppHost;
import com.weltenex.login.LoginTest;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** The wellbeing screen ("Din dag" → Velvære): today's answers to the profile's wellbeing questions and the dashboard's Velvære page. */
@RunWith(RobolectricTestRunner.class)
public class WellbeingScreensTest {

	/** Three values reported and one changed: the backend keeps today's values, the dashboard's Velvære page shows their average. */
	@Test
	public void threeValuesReportedAndOneChangedMakeTheDashboardsAverage() throws Exception {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Copenhagen"));
		final MFActivity dashboard = (MFActivity) LoginTest.loginToDashboard();
		WellbeingActivity wellbeing = startFromMenu(dashboard, MFMenuItems.DINDAG_VELVAERE);
		ViewGroup questions = (ViewGroup) wellbeing.findViewById(R.id.linearLayoutWellbeings);
		assertEquals(3, questions.getChildCount());
		assertEquals("Hvordan er dit humør i dag?", text(questions.getChildAt(0), R.id.textWellbeingLabel));

		// Answers 4, 2 and 3, then changes the third answer to 5 after the first save, so the
		// second save must replace 3 with 5 at the backend.
		tap(questions.getChildAt(0), 4);
		tap(questions.getChildAt(1), 2);
		tap(questions.getChildAt(2), 3);
		save(wellbeing);
		tap(questions.getChildAt(2), 5);
		save(wellbeing);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Compares value ids 1 to 3 only, because subMap's upper bound 4 is exclusive; any
				// other value ids of the day are ignored.
				return "{1=4, 2=2, 3=5}".equals(todaysValues().subMap(1L, 4L).toString());
			}
		});

		swipeDashboardTo(dashboard, R.string.velv_re);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The average of 4, 2 and 5 is 11/3 ≈ 3.67, which the page shows with one decimal
				// and a comma as "3,7".
				return text(dashboard.findViewById(R.id.fragmentcontainer_remaining_fields), R.id.circletext_text_2).equals("3,7");
			}
		});
	}

	/** Yesterday picked in the date picker, in a time zone west of Copenhagen, is the day shown: today's arrow to the next day appears. */
	@Test
	public void yesterdayPickedInTheDatePickerIsShown() throws Exception {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		TimeZone before = TimeZone.getDefault();
		try {
			// New York is behind Copenhagen, so the local date can differ from the Copenhagen day.
			// The previous default zone is restored in finally so later tests keep it.
			TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
			WellbeingActivity wellbeing = startFromMenu((MFActivity) LoginTest.loginToDashboard(), MFMenuItems.DINDAG_VELVAERE);
			// While the screen shows today, the arrow to the next day is hidden.
			assertEquals(View.INVISIBLE, wellbeing.findViewById(R.id.wellbeing_day_arrow_right).getVisibility());
			wellbeing.findViewById(R.id.date_textview).performClick();
			LocalDate yesterday = LocalDate.now(ZoneId.of("America/New_York")).minusDays(1);
			DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// DatePicker months are zero-based, hence getMonthValue() - 1.
			picker.updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Lets the main looper run the date-change work before the arrow is checked.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			assertEquals(View.VISIBLE, wellbeing.findViewById(R.id.wellbeing_day_arrow_right).getVisibility());
		} finally {
			TimeZone.setDefault(before);
		}
	}

	/** Taps the question's dot with that value (1-5), as a finger does. */
	private static void tap(View question, int value) {
		View dots = question.findViewById(R.id.wellbeingRadioGroup);
		// Splits the group into five equal slots and puts x at the centre of the slot for the
		// value. For example, width 500 and value 4 give 500·7/10 = 350, the middle of 300 to 400.
		float x = dots.getWidth() * (2 * value - 1) / 10f;
		long time = SystemClock.uptimeMillis();
		// Both events share the down time, and the up follows 50 ms later at the same point, so
		// the group sees a tap rather than a drag.
		dots.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, dots.getHeight() / 2f, 0));
		dots.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, dots.getHeight() / 2f, 0));
	}

	/** Presses save and closes the app's confirmation. */
	private static void save(WellbeingActivity wellbeing) throws Exception {
		wellbeing.findViewById(R.id.btnSave).performClick();
		answerDialog(wellbeing, R.string.din_dag_wellbeing_updated, R.id.btnPositive);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** The demo user's wellbeing values of today at the backend, by value id. */
	private static TreeMap<Long, Long> todaysValues() throws Exception {
		// Keeps only rows stamped with today's Copenhagen midnight; a later row with the same
		// value id overwrites an earlier one in the map.
		long today = LocalDate.now(ZoneId.of("Europe/Copenhagen")).atStartOfDay(ZoneId.of("Europe/Copenhagen")).toInstant().toEpochMilli();
		TreeMap<Long, Long> values = new TreeMap<Long, Long>();
		for (JsonElement e : AppHost.backend().userData("demo", "wellbeing")) {
			JsonObject value = e.getAsJsonObject();
			if (value.get("timestamp_day").getAsLong() == today)
				values.put(value.get("value_id").getAsLong(), value.get("value").getAsLong());
		}
		return values;
	}
}
