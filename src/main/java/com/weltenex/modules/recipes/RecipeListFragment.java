/*
 * Lists the current partner's recipe articles sorted by title, optionally limited to the user's
 * favorites, to one category, or both, and optionally with a search field. The flags come from the
 * arguments in onCreate or setArguments, and each call rebuilds the adapter with createAdapter.
 * Search text goes through the adapter's filter. The favorites list is filtered again on resume.
 * Item clicks go to the host activity through Callbacks.
 */
package com.weltenex.modules.recipes;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.adapters.ContentAdapter;
import com.weltenex.content.HelpContent;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableRecipeArticles;
import com.weltenex.fragments.base.MFListFragment;
import com.weltenex.ui.ListSearchField;

public class RecipeListFragment extends MFListFragment 
		implements ListSearchField.ListSearchFieldListener, AdapterView.OnItemClickListener {

	public final static String EXTRA_ONLY_FAVORITES = "only_favorites";
	public final static String EXTRA_SEARCH = "search";
	public final static String EXTRA_CATEGORY_ID = "category_id";
	
	private boolean mOnlyFavorites = false;
	private boolean mSearch = false;
	/**
	 * -1 means no category condition; createAdapter filters only on non-negative ids.
	 */
	private long mCategoryId = -1;
	
	private Callbacks mListener;
	
	private ContentAdapter mAdapter;

	private ListSearchField mSearchField;
	
	boolean searchSet = false;
	
	public interface Callbacks {
		public void recipeClicked(long id);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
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

		// Without arguments no adapter is built here; one is created only when setArguments later
		// receives a bundle.
		if (getArguments() != null) {
			mOnlyFavorites = getArguments().getBoolean(EXTRA_ONLY_FAVORITES,
					mOnlyFavorites);
			mSearch = getArguments().getBoolean(EXTRA_SEARCH,
					mSearch);
			mCategoryId = getArguments().getLong(EXTRA_CATEGORY_ID, mCategoryId);
			createAdapter();
		}

		setHasOptionsMenu(true);
	}
	
	@Override
	public void setArguments(Bundle arguments) {
		// Keys missing from the bundle keep their current values, so flags add up across calls.
		// For example, a bundle holding only EXTRA_SEARCH leaves mOnlyFavorites and mCategoryId
		// unchanged.
		if (arguments != null) {
			mOnlyFavorites = arguments.getBoolean(EXTRA_ONLY_FAVORITES,
					mOnlyFavorites);
			mSearch = arguments.getBoolean(EXTRA_SEARCH,
					mSearch);
			mCategoryId = arguments.getLong(EXTRA_CATEGORY_ID, mCategoryId);
			
			createAdapter();
			
			if (mSearch) {
				// Runs on every call while mSearch is true, attaching and showing a field on the
				// list each time.
				mSearchField = ListSearchField.attachToList(getList(), this);
				mSearchField.show();
				searchSet = true;
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getList().setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		mListener.recipeClicked(id);
	}
	

	/**
	 * Keeps the last search text so onResume can run the same filter again.
	 */
	private CharSequence mCurrentQuery = null;
	@Override
	public void searchFieldTextChanged(CharSequence newText) {
		mCurrentQuery = newText;
		mAdapter.getFilter().filter(newText);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Runs the favorites query again with the last text on resume; before any typing the text
		// is null, the same value createAdapter filters with.
		if (mOnlyFavorites) {
			mAdapter.getFilter().filter(mCurrentQuery);
		}
	}

	private void createAdapter() {
		// 4 is the recipe content / favorite entity type
		mAdapter = new ContentAdapter(getActivity(), app, 4, 0, 1, 2);
		// Picks rows for the app's partner id, selects _id, title and rating, and matches search
		// text against the title.
		QueryBuilder qb = new QueryBuilder(TableRecipeArticles._CONTENT_URI)
				.wherePartnerId(app.getPartnerId())
				.select("_id", "title", "rating")
				.setSearchColumns("title")
				.orderBy("title");
			
		if (mOnlyFavorites) {
			// Adds a favorite condition for type 4 and the current user, matching the type the
			// details screen uses when it stores favorites.
			qb.whereFavorite(4, app.getUserId_2());
		}
		if (mCategoryId >= 0) {
			qb.whereColumnEquals("categoryId", mCategoryId);
		}
		
		mAdapter.setFilterQueryProvider(qb.createSearchFilterQueryProvider(getActivity()));

		// A null filter loads the full result of the query before any search text is typed.
		mAdapter.getFilter().filter(null);

		setListAdapter(mAdapter);

		boolean useRating = RecipeListActivity.useRatingForRecipes();

		// One config flag drives both the favorite and the rating markers, so they always show or
		// hide together.
		mAdapter.setFavoriteVisible(useRating);
		mAdapter.setRatingVisible(useRating);

		setEmptyViewText(R.string.kogebog_search_empty_result);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.help, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.help:
			// Only the favorites flag chooses the text; any list without it gets the in-category
			// help.
			HelpContent.HelpTextType helpTextToShow = mOnlyFavorites ? HelpContent.HelpTextType.OpskrifterFavoritesViewController : HelpContent.HelpTextType.OpskrifterInCategoryViewController; 
			app.content.help.ShowHelpText(getActivity(), helpTextToShow);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
}
