/*
 * Lists the partner's quizzes of the type given by the intent, ordered by rank_priority, through a
 * cursor loader. Clicking one starts an activity chosen by the sign of the row id and passes that
 * id as the quiz id extra. Only the test type gets the test title; every other value gets the quiz
 * title.
 */
package com.weltenex.modules.tests;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;

import com.weltenex.R;
import com.weltenex.activities.base.MFListActivity;
import com.weltenex.adapters.IconTextAdapter;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableQuizzes;

/**
 * Lists the quizzes of one type (extra {@link #EXTRA_QUIZ_TYPE}: "QUIZ" or "TEST"); a quiz opens in
 * {@link QuizActivity}, a motion test (local negative id, see {@link TestsContent}) in {@link TestsMotionActivity}.
 */
public class QuizListActivity extends MFListActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	public static final String EXTRA_QUIZ_TYPE = "quiz_type";

	private static final int LOADER_QUIZZES = 0;

	private IconTextAdapter adapter;
	private String quizType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		quizType = getIntent().getStringExtra(EXTRA_QUIZ_TYPE);
		// Any other value, including a missing extra (null), gets the quiz title. equals is called
		// on the constant, so a null quizType does not throw here.
		actionBarSetTitle(TableQuizzes.QUIZ_TYPE_TEST.equals(quizType) ? R.string.menu_tests_test_yourself : R.string.menu_tests_quiz);

		adapter = new IconTextAdapter(this, 0, 1, 2);
		getList().setAdapter(adapter);
		getList().setOnItemClickListener(this);

		getSupportLoaderManager().initLoader(LOADER_QUIZZES, null, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Example: id -3 opens TestsMotionActivity and id 7 opens QuizActivity. Both receive the
		// id under QuizActivity.EXTRA_QUIZ_ID.
		Intent i = new Intent(this, id < 0 ? TestsMotionActivity.class : QuizActivity.class);
		i.putExtra(QuizActivity.EXTRA_QUIZ_ID, id);
		startActivity(i);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Rows are limited to the current partner and to a type column equal to quizType, and
		// sorted by rank_priority ascending.
		return new QueryBuilder(TableQuizzes._CONTENT_URI)
				.select("_id", "title", "image_url")
				.wherePartnerId(app.getPartnerId())
				.whereColumnEquals("type", quizType)
				.orderBy("rank_priority")
				.createCursorLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	@Override
	public String getNameForStatistics() {
		return "Quizzes";
	}
}
