/*
 * Tab-based version of the recipe list screen. onCreate adds three tabs, each with a fragment
 * class and a fixed argument bundle. It picks between the top-level set and the category set by
 * whether the intent holds a non-negative category id. Recipe clicks open RecipeActivity, and
 * category clicks start this activity again with the chosen id.
 */
package com.weltenex.modules.recipes;

import android.content.Intent;
import android.os.Bundle;

import com.weltenex.R;
import com.weltenex.activities.base.MFTabActivity;
import com.weltenex.config.ApplicationConfiguration;
import com.selrolor.tools.AndroidTools;

public class RecipeListActivityOld extends MFTabActivity implements
		RecipeCategoryListFragment.Callbacks, RecipeListFragment.Callbacks {

	public final static String EXTRA_CATEGORY_ID = "category_id";

	// Whether recipes show a star rating instead of an "Add favorite" button.
	public final static String CONFIG_USE_RATING_FOR_RECIPES = "recipes.use_rating_for_recipes";
	/**
	 * Same key and same default of true as RecipeListActivity.useRatingForRecipes.
	 */
	public static final boolean useRatingForRecipes() {
		return ApplicationConfiguration.getBoolean(CONFIG_USE_RATING_FOR_RECIPES, true);
	}

	private long mCategoryId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent() != null) {
			mCategoryId = getIntent()
					.getLongExtra(EXTRA_CATEGORY_ID, mCategoryId);
		}
		
		if (mCategoryId < 0) {
			// The bundles are given to addTab up front, so each tab's arguments are fixed when the
			// activity is created.
			addTab(R.string.kogebog_categories_title,
					RecipeCategoryListFragment.class, null);
			addTab(R.string.favoritter, RecipeListFragment.class, 
					AndroidTools.createBundle(RecipeListFragment.EXTRA_ONLY_FAVORITES, true));
			addTab(R.string.soeg, RecipeListFragment.class, 
					AndroidTools.createBundle(RecipeListFragment.EXTRA_SEARCH, true));
		} else {
			addTab(R.string.menu_recipes, RecipeListFragment.class, 
					AndroidTools.createBundle(RecipeListFragment.EXTRA_CATEGORY_ID, mCategoryId));
			addTab(R.string.favoritter, RecipeListFragment.class, 
					AndroidTools.createBundle(RecipeListFragment.EXTRA_ONLY_FAVORITES, true, RecipeListFragment.EXTRA_CATEGORY_ID, mCategoryId));
			addTab(R.string.soeg, RecipeListFragment.class, 
					AndroidTools.createBundle(RecipeListFragment.EXTRA_SEARCH, true, RecipeListFragment.EXTRA_CATEGORY_ID, mCategoryId));
		}
	}

	@Override
	public void recipeClicked(long id) {
		Intent i = new Intent(this, RecipeActivity.class);
		i.putExtra(RecipeDetailsFragment.EXTRA_RECIPE_ID, id);
		// Started without a request code, so this screen gets no result back from RecipeActivity.
		startActivity(i);
	}

	@Override
	public void recipeCategoryClicked(long id) {
		Intent i = new Intent(this, getClass());
		// Uses RecipeListActivity's constant, which holds the same "category_id" string that
		// onCreate here reads.
		i.putExtra(RecipeListActivity.EXTRA_CATEGORY_ID, id);
		startActivity(i);
	}
	
	@Override
	public String getNameForStatistics() {
		return "Kogebog";
	}
}
