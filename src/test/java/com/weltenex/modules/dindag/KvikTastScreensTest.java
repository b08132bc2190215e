/*
 * Drives the Kvik-tast screen from login to Min status under Robolectric. It sets both step
 * selectors and saves. It then checks the same two values in three places, in this order: the
 * backend's wellbeing rows for today, the screen when it is reopened from the menu, and the last
 * point of each Kviktast series in Min status. Each later check depends on the save having reached
 * the backend, so the backend wait comes before the screen is reopened.
 */
package com.weltenex.modules.dindag;

import static com.weltenex.host.Screens.startFromMenu;
import static com.weltenex.host.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.selrolor.ui.chart.LineChartView;
import com.weltenex.FlurryHelper;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.host.AppHost;
import com.weltenex.login.LoginTest;
import com.weltenex.modules.maal_og_status.MinStatusActivity;
import com.weltenex.ui.VerticalStepSelector;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Kvik-tast (Din dag → Kvik-tast) with the my-day details of the backend's data file: water (glas) and fruit (portioner, 1 a step). */
@RunWith(RobolectricTestRunner.class)
public class KvikTastScreensTest {

	/**
	 * Two values set and saved reach the backend (reportWellbeing), show again when the screen is opened anew, and are
	 * today's points of Min status' Kviktast graph.
	 */
	@Test
	public void twoValuesSavedReachTheBackendAndShowAgainOnReopeningAndInMinStatus() throws Exception {
		// Puts the emulated clock on wall-clock time, so the day the app stamps on its values is
		// the same day that LocalDate.now gives below.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Copenhagen"));
		MFActivity dashboard = (MFActivity) LoginTest.loginToDashboard();
		KvikTastActivity kvikTast = startFromMenu(dashboard, MFMenuItems.DINDAG_KVIKTAST);
		ViewGroup rows = (ViewGroup) kvikTast.findViewById(R.id.linearLayoutWellbeings);
		// The data file's my-day details give exactly two rows, water first and fruit second, and
		// the selector indices below rely on that order.
		assertEquals(2, rows.getChildCount());
		((VerticalStepSelector) rows.getChildAt(0).findViewById(R.id.stepSelector)).setStepSelected(5);
		((VerticalStepSelector) rows.getChildAt(1).findViewById(R.id.stepSelector)).setStepSelected(9);
		assertEquals("Vand 5 glas", texts(rows.getChildAt(0)));
		assertEquals("Frugt og grønt 9 portioner", texts(rows.getChildAt(1)));
		kvikTast.findViewById(R.id.btnSave).performClick();

		// Midnight of today in Copenhagen as epoch millis, which is the value the backend rows
		// carry in timestamp_day.
		final long today = LocalDate.now(ZoneId.of("Europe/Copenhagen")).atStartOfDay(ZoneId.of("Europe/Copenhagen")).toInstant().toEpochMilli();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				int found = 0;
				// A row counts when it belongs to today and carries one of the two saved pairs:
				// value_id 6 with value 5, or value_id 7 with value 9. Two hits mean both values
				// arrived.
				for (JsonObject w : AppHost.backend().userData("demo", "wellbeing"))
					if (w.get("timestamp_day").getAsLong() == today
							&& (w.get("value_id").getAsInt() == 6 && w.get("value").getAsInt() == 5 || w.get("value_id").getAsInt() == 7 && w.get("value").getAsInt() == 9))
						found++;
				return found == 2;
			}
		});
		// The save must also log its analytics event under the FlurryAgent tag.
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").toString().contains("event: " + FlurryHelper.EVENT_DIN_DAG_KVIK_TAST_SAVE));

		final ViewGroup reopened = (ViewGroup) startFromMenu(dashboard, MFMenuItems.DINDAG_KVIKTAST).findViewById(R.id.linearLayoutWellbeings);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return texts(reopened).equals("Vand 5 glas Frugt og grønt 9 portioner");
			}
		});

		MinStatusActivity status = startFromMenu(dashboard, MFMenuItems.STATUS_MY_STATUS);
		((Spinner) status.findViewById(R.id.spinnerFelter)).setSelection(MinStatusActivity.GRAPH_TYPES.indexOf(MinStatusActivity.GraphType.KvikTast));
		shadowOf(Looper.getMainLooper()).idle();
		// Each series is reduced to its label and the y of its last point, such as "Vand 5.0", so
		// the list compares today's points together with their legends.
		List<String> series = new ArrayList<String>();
		for (LineChartView.DataSeries line : ((LineChartView) status.findViewById(R.id.lineChart)).getGraphData().series)
			series.add(line.legendLabel + " " + line.points.get(line.points.size() - 1).y);
		assertEquals(Arrays.asList("Frugt og grønt 9.0", "Vand 5.0"), series);
	}
}
