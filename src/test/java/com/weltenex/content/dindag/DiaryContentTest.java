/*
 * Creates a diary entry through DiaryContent and waits until its sync listener is called. The
 * entry is then checked locally (remote id set, remote_state 0) and in the backend's diaryList
 * answer. Next, a second account and a diary row for it are written straight through the content
 * provider. The query that the diary list uses must list only the logged-in user's entry.
 */
package com.weltenex.content.dindag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.sync.AsyncSyncTask;
import com.weltenex.database.tables.TableDiary;
import com.weltenex.database.tables.TableUserAccounts;
import com.weltenex.host.AppHost;
import com.weltenex.login.LoginTest;
import com.weltenex.webservice.WebserviceManager;
import com.weltenex.webservice.json.JSONTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Diary entries: written through DiaryContent and the content provider, synced to the backend, read per user. */
@RunWith(RobolectricTestRunner.class)
public class DiaryContentTest {

	/** The texts of the diary list as DiaryActivity's loader queries it (the user's rows, not deleted, newest first). */
	private static List<String> diaryList(WelteNexApplication app) {
		// The user filter leaves out other accounts' rows, and rows with remote_state 4 are left
		// out as well.
		Cursor cursor = new QueryBuilder(TableDiary._CONTENT_URI)
				.select(TableDiary._ALL_FIELDS)
				.whereUserId(app.getUserId_2())
				.whereRemoteStateNotEquals(4)
				.orderBy(String.format("%s DESC", "timestamp_created"))
				.query(app);
		List<String> texts = new ArrayList<String>();
		while (cursor.moveToNext())
			texts.add(cursor.getString(cursor.getColumnIndex(TableDiary.TEXT)));
		cursor.close();
		return texts;
	}

	@Test
	public void newEntryIsSyncedAndListedOnlyForItsUser() throws Exception {
		final WelteNexApplication app = (WelteNexApplication) LoginTest.loginToDashboard().getApplication();
		// Stays null until the listener is called, so any non-null value ends the wait below.
		final String[] syncDone = new String[1];
		app.content.din_dag.diary.createDiaryEntry(app, "Gik en lang tur", new AsyncSyncTask.SyncDoneListener() {
			public void syncDoneOrErrorMessage(String optionalErrorMessage) {
				syncDone[0] = optionalErrorMessage;
			}
		});
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return syncDone[0] != null;
			}
		});
		assertEquals("", syncDone[0]);

		// the pull after the push replaced the local row by the backend's, with its remote id
		Cursor row = new QueryBuilder(TableDiary._CONTENT_URI).whereUserId(app.getUserId_2())
				.whereColumnEquals(TableDiary.TEXT, "Gik en lang tur").query(app);
		assertTrue(row.moveToFirst());
		assertFalse(row.isNull(row.getColumnIndex(TableDiary.REMOTE_ID)));
		assertEquals(0, row.getInt(row.getColumnIndex("remote_state")));
		row.close();

		// The list is fetched straight from the backend with the current profile's email and
		// hashed password, independent of the local table.
		JSONObject request = JSONTask.StandardRequest("diaryList",
				"username", app.profileManager.getCurrentLoginProfile().email,
				"password", app.profileManager.getCurrentLoginProfile().hashedPassword);
		JSONArray remote = WebserviceManager.callBlocking(app, request).getJSONArray("diary");
		List<String> remoteTexts = new ArrayList<String>();
		for (int i = 0; i < remote.length(); i++)
			remoteTexts.add(remote.getJSONObject(i).getString("text"));
		assertTrue(remoteTexts.contains("Gik en lang tur"));

		// an entry of another user of this device is in the table, but not in this user's list
		long otherUserId = app.getUserId_2() + 1;
		ContentValues account = new ContentValues();
		account.put("partner_id", app.getPartnerId());
		account.put("user_id", otherUserId);
		account.put(TableUserAccounts.USERNAME, "anden");
		account.put(TableUserAccounts.HASHED_PASSWORD, "x");
		account.put(TableUserAccounts.LOGIN_PROFILE_JSON, "{}");
		app.getContentResolver().insert(TableUserAccounts._CONTENT_URI, account);
		ContentValues entry = new ContentValues();
		entry.put("user_id", otherUserId);
		entry.put(TableDiary.TEXT, "Andens dagbog");
		entry.put(TableDiary.TIMESTAMP_CREATED, System.currentTimeMillis());
		// With remote_state 0, the not-4 filter keeps this row, so only the user filter can hide
		// it from the list.
		entry.put("remote_state", 0);
		app.getContentResolver().insert(TableDiary._CONTENT_URI, entry);
		// Proves the row is in the table, so its absence from the list below comes from the user
		// filter.
		assertEquals(1, new QueryBuilder(TableDiary._CONTENT_URI).ignoreNoIds()
				.whereColumnEquals(TableDiary.TEXT, "Andens dagbog").queryCount(app));

		List<String> list = diaryList(app);
		assertTrue(list.contains("Gik en lang tur"));
		assertFalse(list.contains("Andens dagbog"));
	}
}
