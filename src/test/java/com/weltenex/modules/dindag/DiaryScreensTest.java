package com.weltenex.modules.dindag;

import static com.weltenex.host.Screens.answerDialog;
import static com.weltenex.host.Screens.click;
import static com.weltenex.host.Screens.clickTab;
import static com.weltenex.host.Screens.rows;
import static com.weltenex.host.Screens.shownList;
import static com.weltenex.host.Screens.startFromMenu;
import static com.weltenex.host.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.host.AppHost;
import com.weltenex.login.LoginTest;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The diary screen ("Din dag" → Dagbog): the user's entries, written, edited and deleted through the screen. */
@RunWith(RobolectricTestRunner.class)
public class DiaryScreensTest {

	/** Two entries written, one edited and the other deleted: the list and the backend show the edited entry only. */
	@Test
	public void twoEntriesWrittenOneEditedOneDeleted() throws Exception {
		final DiaryActivity diary = startFromMenu((MFActivity) LoginTest.loginToDashboard(), MFMenuItems.DINDAG_DIARY);
		// Each write waits until the list shows its entry, so the second starts after the first is
		// saved.
		write(diary, "Første tur i skoven");
		write(diary, "Svømmede 500 meter");

		click(shownList(diary.getWindow().getDecorView(), "Første tur i skoven"), "Første tur i skoven");
		assertEquals("Første tur i skoven", text(diary.findViewById(R.id.layoutDiaryEntry), R.id.text));
		diary.findViewById(R.id.btnRediger).performClick();
		// The editor opens filled with the entry's current text.
		assertEquals("Første tur i skoven", text(diary, R.id.editText));
		((EditText) diary.findViewById(R.id.editText)).setText("Første tur i skoven, 5 km");
		diary.findViewById(R.id.btnGem).performClick();
		shownList(diary.getWindow().getDecorView(), "Første tur i skoven, 5 km");

		click(shownList(diary.getWindow().getDecorView(), "Svømmede 500 meter"), "Svømmede 500 meter");
		diary.findViewById(R.id.btnSlet).performClick();
		answerDialog(diary, R.string.din_dag_diary_slet_confirm, R.id.btnPositive);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				JsonObject deleted = entry("Svømmede 500 meter");
				// Deleting marks the entry with timestamp_deleted at the backend, not removing it;
				// the wait also needs the list to have dropped it.
				return deleted != null && deleted.has("timestamp_deleted") && !rows(shownList(diary)).toString().contains("Svømmede");
			}
		});
		assertTrue(rows(shownList(diary)).toString().contains("Første tur i skoven, 5 km"));
		assertFalse(entry("Første tur i skoven, 5 km").has("timestamp_deleted"));
		// The edit replaces the old text at the backend, leaving no entry with it.
		assertEquals(null, entry("Første tur i skoven"));
	}

	/** Writes the entry in the new entry tab, saves it and waits until the list shows it. */
	private static void write(DiaryActivity diary, String text) throws Exception {
		clickTab(diary, R.string.din_dag_diary_bottombar_indlaeg_nyt);
		((EditText) diary.findViewById(R.id.editText)).setText(text);
		diary.findViewById(R.id.btnGem).performClick();
		shownList(diary.getWindow().getDecorView(), text);
	}

	/** The demo user's diary entry with that text at the backend, or null. */
	private static JsonObject entry(String text) throws Exception {
		// Exact match, first found: the old text does not match the edited one.
		for (JsonElement e : AppHost.backend().userData("demo", "diary"))
			if (text.equals(e.getAsJsonObject().get("text").getAsString()))
				return e.getAsJsonObject();
		return null;
	}
}
