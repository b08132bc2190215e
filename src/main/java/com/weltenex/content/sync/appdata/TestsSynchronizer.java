/*
 * Downloads the test list from the "listTests" webservice, at most once every three days, into
 * local tables for the current partner. push and pull do nothing, so all work happens in
 * pullAfterBulk. That method replaces the partner's rows in the tests table, makes sure a "Motion"
 * quiz category exists, then upserts one quiz row per test under that category. The static-content
 * timestamp for CONTENT_ID is set after each of the two table writes. Any exception or error is
 * logged and swallowed, so the sync carries on.
 */
package com.weltenex.content.sync.appdata;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;

import com.weltenex.analytics.Log;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableQuizCategories;
import com.weltenex.database.tables.TableQuizzes;
import com.weltenex.database.tables.TableTestsTests;
import com.weltenex.modules.tests.TestsContent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestsSynchronizer extends AbstractSynchronizer
{
	public static final String CONTENT_ID = "tests_tests";
	
	/**
	 * 3600 * 24 * 3 = 259200 seconds.
	 */
	public static final long SECONDS_BEFORE_STALE = 3600 * 24 * 3;	// 3 days
	
	public TestsSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount,
			ContentProviderClient provider, SyncResult syncResult)
	{
		super(context, extras, userAccount, provider, syncResult);
	}
	
	@Override
	public SynchronizerType getType()
	{
		return SynchronizerType.Tests;
	}

	@Override
	public void push(SyncResult syncResult, BulkRequest bulkRequest)
			throws RemoteException
	{}

	@Override
	public void pull(SyncResult syncResult, BulkRequest bulkRequest)
			throws RemoteException
	{}

	@Override
	public void pullAfterBulk(SyncResult syncResult)
			throws RemoteException
	{
		// Both conditions must hold: with a null syncResult nothing is fetched, even when the
		// content is stale.
		if (getHelper().staticContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE)
				&& syncResult != null)
		{
			try {
				JSONObject resultObject = callWebservice(syncResult, "listTests");
				if (resultObject != null)
				{
					JSONArray tests = resultObject.optJSONArray("tests");
					
					//insert into the local tests table
					{
						// Sized to the test count, so each loop pass fills exactly one slot.
						ContentValues[] values = new ContentValues[tests.length()];
						
						for (int testIndex = 0; testIndex < tests.length(); testIndex++)
						{
							JSONObject test = tests.optJSONObject(testIndex);
							ContentValues v = new ContentValues();
							
							// optInt yields 0 when a test has no "id".
							v.put("_id", test.optInt("id"));
							v.put("partner_id", getUserAccount().partnerId);
							v.put("title", test.optString("title"));
							v.put("image_url", test.optString("image_url"));
							v.put("thumb_url", test.optString("thumb_url"));
							v.put("timestamp_modified", test.optLong("timestamp_modified"));
							// The full test object is kept as JSON alongside the extracted
							// columns.
							v.put("json", test.toString());
							values[testIndex] = v;
						}
						
						// Deleting the partner's rows before the insert drops tests the server no
						// longer lists; doing it after would wipe the new rows.
						new QueryBuilder(TableTestsTests._CONTENT_URI)
							.wherePartnerId(getUserAccount().partnerId)
							.delete(getProvider());

						getProvider().getContentResolver().bulkInsert(TableTestsTests._CONTENT_URI, values);
						// Set here, so if the category or quiz step below fails, the content still
						// counts as fresh for three days.
						getHelper().setStaticContentLastUpdatedNow(CONTENT_ID);
					}
					
					//create category for motion tests if not existent already
					int testsMotionCategoryId = TestsContent.getTestsMotionCategoryId(getUserAccount().partnerId);
					
					// Looks for the motion category by its derived id within this partner.
					Cursor c = new QueryBuilder(TableQuizCategories._CONTENT_URI)
						.wherePartnerId(getUserAccount().partnerId)
						.select("_id")
						.whereId((long) testsMotionCategoryId)
						.query(getProvider());
					
					// Inserted only when absent, so repeated syncs don't duplicate the category.
					if (c.getCount() == 0)
					{
						ContentValues v = new ContentValues(4);
						
						v.put("_id", testsMotionCategoryId);
						v.put("partner_id", getUserAccount().partnerId);
						v.put("image_url", "");
						v.put("name", "Motion");
						v.put("type", "TEST");
						getProvider().getContentResolver().insert(TableQuizCategories._CONTENT_URI, v);
					}
					
					// Closed after the count check; the cursor is not needed for the insert.
					c.close();
					
					//insert the tests into the local quizzes table
					{
						List<ContentValues> newQuizzes = new ArrayList<ContentValues>();
						
						for (int testIndex = 0; testIndex < tests.length(); testIndex++)
						{
							JSONObject test = tests.optJSONObject(testIndex);
							ContentValues v = new ContentValues(10);
							
							// The quiz id is derived from the partner and the test id, so the same
							// test always maps to the same quiz row.
							int quizId = TestsContent.getTestsMotionId(getUserAccount().partnerId, test.optInt("id"));
							// Quizzes are not deleted first; this flag asks for insert-or-replace,
							// so a re-sync overwrites rows with the same derived _id.
							v.put("__sql_insert_or_replace", true);
							v.put("_id", quizId);
							v.put("partner_id", getUserAccount().partnerId);
							v.put("categoryId", testsMotionCategoryId);
							v.put("title", test.optString("title"));
							// The quiz image uses the test's thumbnail URL, not its full image
							// URL.
							v.put("image_url", test.optString("thumb_url"));
							v.put("timestamp_modified", test.optLong("timestamp_modified"));
							v.put("type", "TEST");
							v.put("intro", "");
							v.put("rating", 0);
							newQuizzes.add(v);	
						}
						
						getProvider().getContentResolver().bulkInsert(TableQuizzes._CONTENT_URI, newQuizzes.toArray(new ContentValues[0]));
						getHelper().setStaticContentLastUpdatedNow(CONTENT_ID);
					}					
				}
			} catch (final Exception e) {
				// Exceptions are logged and not rethrown.
				Log.e("", "", e);
			} catch (final Throwable e) {
				// Catches errors too, so nothing thrown here leaves pullAfterBulk.
				Log.e("", "", e);
			}
		}
	}
}
