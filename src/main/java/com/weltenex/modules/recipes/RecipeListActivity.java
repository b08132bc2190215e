/*
 * Bottom-bar recipe screen whose three tabs depend on the intent's category id. With no id it
 * shows categories, favorites and search; with an id it shows that category's recipes, favorites
 * in it and search in it. Each tab's Runnable hands its fragment arguments through setArguments.
 * Choosing a category starts a new instance of this activity for that category. Choosing a recipe
 * opens RecipeActivity for a result, and a RESULT_OK reply can pick a tab by index.
 */
package com.weltenex.modules.recipes;

import android.content.Intent;
import android.os.Bundle;

import com.weltenex.R;
import com.weltenex.activities.base.MFBottomBarActivity;
import com.weltenex.config.ApplicationConfiguration;
import com.selrolor.tools.AndroidTools;

import java.util.ArrayList;

public class RecipeListActivity extends MFBottomBarActivity
		implements RecipeCategoryListFragment.Callbacks,
		RecipeListFragment.Callbacks {

	public final static String EXTRA_CATEGORY_ID = "category_id";

	// Whether recipes show a star rating; when set, the recipe details
	// screen hides its "Add favorite" button.
	public final static String CONFIG_USE_RATING_FOR_RECIPES = "recipes.use_rating_for_recipes";

	/**
	 * Returns true when the key is absent, so by default the favorite button on the details screen
	 * stays hidden.
	 */
	public static final boolean useRatingForRecipes() {
		return ApplicationConfiguration.getBoolean(
				CONFIG_USE_RATING_FOR_RECIPES, true);
	}

	/**
	 * Any negative value, not only -1, selects the top-level tab set in onCreate.
	 */
	private long mCategoryId = -1;

	/**
	 * Each fragment is created once per activity instance, and both branches reuse the favorites
	 * and search fragments.
	 */
	RecipeCategoryListFragment categoryListFragment = new RecipeCategoryListFragment();
	RecipeListFragment recipeListFragment = new RecipeListFragment();
	RecipeListFragment recipeListFavFragment = new RecipeListFragment();
	RecipeListFragment recipeListSearchFragment = new RecipeListFragment();

	ArrayList<TabElement> tabElements;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent() != null) {
			mCategoryId = getIntent().getLongExtra(EXTRA_CATEGORY_ID,
					mCategoryId);
		}

		tabElements = new ArrayList<TabElement>();

		if (mCategoryId < 0) {
			{
				TabElement e = new TabElement();
				// This tab has no clickAction, so this activity never passes arguments to the
				// category list.
				e.fragment = categoryListFragment;
				e.titleRes = R.string.kogebog_categories_title;

				e.iconResPassive = R.drawable.botnav_categories_off;
				e.iconResSelected = R.drawable.botnav_categories_on;
				tabElements.add(e);
			}
			{
				TabElement e = new TabElement();
				e.fragment = recipeListFavFragment;
				e.titleRes = R.string.favoritter;
				e.clickAction = new Runnable() {
					@Override
					public void run() {
						recipeListFavFragment
								.setArguments(AndroidTools.createBundle(
										RecipeListFragment.EXTRA_ONLY_FAVORITES,
										true));
					}
				};

				e.iconResPassive = R.drawable.botnav_favorite_off;
				e.iconResSelected = R.drawable.botnav_favorite_on;
				tabElements.add(e);
			}
			{
				TabElement e = new TabElement();
				e.fragment = recipeListSearchFragment;
				e.clickAction = new Runnable() {
					@Override
					public void run() {
						recipeListSearchFragment
								.setArguments(AndroidTools.createBundle(
										RecipeListFragment.EXTRA_SEARCH, true));
					}
				};
				e.titleRes = R.string.soeg;

				e.iconResPassive = R.drawable.botnav_search_off;
				e.iconResSelected = R.drawable.botnav_search_on;
				tabElements.add(e);
			}
		} else {
			{
				TabElement e = new TabElement();
				e.fragment = recipeListFragment;
				e.titleRes = R.string.menu_recipes;
				e.clickAction = new Runnable() {
					@Override
					public void run() {
						// mCategoryId is read when the Runnable runs; onCreate sets it before any
						// Runnable exists.
						recipeListFragment
								.setArguments(AndroidTools
										.createBundle(
												RecipeListFragment.EXTRA_CATEGORY_ID,
												mCategoryId));
					}
				};
				e.iconResPassive = R.drawable.botnav_categories_off;
				e.iconResSelected = R.drawable.botnav_categories_on;
				tabElements.add(e);
			}
			{
				TabElement e = new TabElement();
				e.fragment = recipeListFavFragment;
				e.titleRes = R.string.favoritter;
				e.clickAction = new Runnable() {
					@Override
					public void run() {
						// Passes both keys so the favorites list is limited to this category as
						// well.
						recipeListFavFragment
								.setArguments(AndroidTools.createBundle(
										RecipeListFragment.EXTRA_ONLY_FAVORITES,
										true,
										RecipeListFragment.EXTRA_CATEGORY_ID,
										mCategoryId));
					}
				};
				e.iconResPassive = R.drawable.botnav_favorite_off;
				e.iconResSelected = R.drawable.botnav_favorite_on;
				tabElements.add(e);
			}
			{
				TabElement e = new TabElement();
				e.fragment = recipeListSearchFragment;
				e.clickAction = new Runnable() {
					@Override
					public void run() {
						recipeListSearchFragment.setArguments(AndroidTools
								.createBundle(RecipeListFragment.EXTRA_SEARCH,
										true,
										RecipeListFragment.EXTRA_CATEGORY_ID,
										mCategoryId));
					}
				};
				e.titleRes = R.string.soeg;
				e.iconResPassive = R.drawable.botnav_search_off;
				e.iconResSelected = R.drawable.botnav_search_on;
				tabElements.add(e);
			}

		}

		// The order of the list fixes the tab indexes that onActivityResult later looks up.
		addTabs(tabElements);
	}

	@Override
	public void recipeClicked(long id) {
		Intent i = new Intent(this, RecipeActivity.class);
		i.putExtra(RecipeDetailsFragment.EXTRA_RECIPE_ID, id);
		// onActivityResult acts on any RESULT_OK without checking this request code.
		startActivityForResult(i, 222);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {

			// A missing "TabNum" falls back to 0, the first tab. Since each branch adds exactly
			// three tabs, only 0 to 2 are valid indexes for get.
			int no = data.getIntExtra("TabNum", 0);

			selectTab(tabElements, tabElements.get(no));
		}
	}

	@Override
	public void recipeCategoryClicked(long id) {
		// getClass() starts the runtime class again; the new instance sees the id in its intent
		// and takes the category branch when the id is non-negative.
		Intent i = new Intent(this, getClass());
		i.putExtra(RecipeListActivity.EXTRA_CATEGORY_ID, id);
		startActivity(i);
	}

	@Override
	public String getNameForStatistics() {
		return "Kogebog";
	}
}
