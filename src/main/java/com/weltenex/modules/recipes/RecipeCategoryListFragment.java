/*
 * Lists the current partner's recipe categories, sorted by their ORDER_BY column, from a cursor
 * loader into an IconTextAdapter. The hosting activity must implement Callbacks; onAttach enforces
 * this, and a tap passes the row id to it. The fragment also adds a help item to the options menu.
 */
package com.weltenex.modules.recipes;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.adapters.IconTextAdapter;
import com.weltenex.content.HelpContent;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableRecipeCategories;
import com.weltenex.fragments.base.MFListFragment;

/**
 * Lists the recipe categories; a tap is passed on to the hosting activity's {@link Callbacks}.
 */
public class RecipeCategoryListFragment extends MFListFragment
		implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	/**
	 * Set in onAttach; onItemClick relies on it being the host activity.
	 */
	private Callbacks mListener;
	private IconTextAdapter mAdapter;

	/**
	 * Contract for the host activity, which decides what a category tap opens.
	 */
	public interface Callbacks {
		public void recipeCategoryClicked(long id);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement Callbacks fails at attach time with a message naming both
		// classes.
		try {
			mListener = (Callbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(String.format(
					"%s must implement %s.Callbacks", activity.getClass()
							.getName(), getClass().getName()));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAdapter = new IconTextAdapter(getActivity(), 0, 1, 2);
		setListAdapter(mAdapter);
		setOnItemClickListener(this);
		setEmptyViewText(R.string.recipe_screen_categories_empty);

		// Without this call onCreateOptionsMenu is not called and the help item is missing.
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 0 is the only one here; initLoader reuses an existing loader with that id
		// instead of starting a new query.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only categories for the current partner are queried, so other partners' rows never reach
		// the list.
		return new QueryBuilder(TableRecipeCategories._CONTENT_URI)
				.select(TableRecipeCategories.ID, TableRecipeCategories.NAME, TableRecipeCategories.IMAGE_URL)
				.wherePartnerId(app.getPartnerId())
				.orderBy(TableRecipeCategories.ORDER_BY)
				.createCursorLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The id passed on is the list row id supplied by the adapter.
		mListener.recipeCategoryClicked(id);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.help, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.help) {
			// Shows the help text for the category list and consumes the click.
			app.content.help.ShowHelpText(getActivity(), HelpContent.HelpTextType.OpskrifterCategoriesViewController);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
