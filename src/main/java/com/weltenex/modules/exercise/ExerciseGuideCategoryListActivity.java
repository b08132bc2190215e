/*
 * Lists the exercise guide categories, newest order taken from their order_by column, using a
 * cursor loader feeding an IconTextAdapter. Tapping a row starts ExerciseGuideListActivity with
 * that row's _id as the category id. The loader callbacks keep the adapter's cursor in step with
 * the loader, and the adapter gets null on reset.
 */
package com.weltenex.modules.exercise;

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
import com.weltenex.database.tables.TableExerciseGuideCategories;

/**
 * Lists the exercise guide categories; a category opens its guides in {@link ExerciseGuideListActivity}.
 */
public class ExerciseGuideCategoryListActivity extends MFListActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	/**
	 * This is the only loader this activity starts.
	 */
	private static final int LOADER_CATEGORIES = 0;

	private IconTextAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		actionBarSetTitle(R.string.menu_exercise_guide);
		setEmptyViewText(R.string.exercise_guide_categories_empty);

		adapter = new IconTextAdapter(this, 0, 1, 2);
		getList().setAdapter(adapter);
		getList().setOnItemClickListener(this);

		getSupportLoaderManager().initLoader(LOADER_CATEGORIES, null, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, ExerciseGuideListActivity.class);
		// The row id is a long, but it is narrowed to an int because the guide list reads this
		// extra with getIntExtra.
		i.putExtra(ExerciseGuideListActivity.EXTRA_CATEGORY_ID, (int) id);
		startActivity(i);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Rows are selected as _id, name and image_url and sorted by the order_by column.
		return new QueryBuilder(TableExerciseGuideCategories._CONTENT_URI)
				.select("_id", "name", "image_url")
				.ignoreNoIds()
				.orderBy("order_by")
				.createCursorLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the loader's cursor before the loader releases it.
		adapter.swapCursor(null);
	}

	@Override
	public String getNameForStatistics() {
		return "Øvelsesguide";
	}
}
