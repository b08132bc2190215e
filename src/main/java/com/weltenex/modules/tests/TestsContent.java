package com.weltenex.modules.tests;

import android.content.Context;
import android.database.Cursor;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.tests.QuizContent;
import com.weltenex.database.tables.TableTestsTests;

import org.json.JSONException;
import org.json.JSONObject;

public class TestsContent {

	/*
	 * The motion tests ("listTests", table tests_tests) are also shown as quizzes of type TEST in one
	 * local "Motion" quiz category. The server's quiz and category ids are positive, so the local ids
	 * made for these are negative; they include the partner id because the quiz tables are keyed by id
	 * alone (partner ids are expected below PARTNER_ID_RANGE).
	 */
	private static final int PARTNER_ID_RANGE = 1000;
	private static final int TESTS_MOTION_CATEGORY_ID_BASE = -20000;	// clear of QuizContent.QUIZ_CATEGORY_FAVORITE_ID

	public final QuizContent quiz;

	public TestsContent(WelteNexApplication app) {
		this.quiz = new QuizContent(app);
	}

	/**
	 * Id of the local quiz category that holds the partner's motion tests.
	 */
	public static int getTestsMotionCategoryId(int partnerId) {
		return TESTS_MOTION_CATEGORY_ID_BASE - partnerId;
	}

	/**
	 * Id of the local quiz that stands for the partner's motion test with the given (server) test id.
	 */
	public static int getTestsMotionId(int partnerId, int testId) {
		return -1 - (testId * PARTNER_ID_RANGE + partnerId);
	}

	/**
	 * The stored JSON (tests_tests) of the partner's motion test that the local quiz id stands for.
	 */
	public static JSONObject getTestsMotionJson(Context context, int partnerId, long testsMotionId) {
		Cursor c = new QueryBuilder(TableTestsTests._CONTENT_URI)
				.select(TableTestsTests.JSON)
				.wherePartnerId(partnerId)
				.whereId((-1 - testsMotionId - partnerId) / PARTNER_ID_RANGE)
				.query(context);
		try {
			c.moveToFirst();
			return new JSONObject(c.getString(0));
		} catch (JSONException e) {
			throw new IllegalStateException(e);	// stored by TestsSynchronizer from a JSON object
		} finally {
			c.close();
		}
	}
}
