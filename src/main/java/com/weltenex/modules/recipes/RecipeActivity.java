/*
 * Shows one recipe, loaded by id from the intent; if it cannot be found, the activity logs and
 * finishes before building anything. Three bottom-bar tabs are built: the details fragment
 * receives the recipe id, and the ingredients and directions fragments each receive a title and
 * the recipe's HTML text. Each tab's Runnable sets those fragment arguments. When recipe ratings
 * are on, the rating bar is attached before the tabs are added. The help menu item opens the
 * recipe help text.
 */
package com.weltenex.modules.recipes;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.activities.base.MFBottomBarActivity;
import com.weltenex.content.HelpContent;
import com.weltenex.content.entities.EntityContent;
import com.weltenex.ui.ContentRatingBar;
import com.selrolor.tools.AndroidTools;

import java.util.ArrayList;

/**
 * Shows one recipe (extra {@link RecipeDetailsFragment#EXTRA_RECIPE_ID}): its details, ingredients and directions
 * as bottom bar tabs.
 */
public class RecipeActivity extends MFBottomBarActivity {

	/**
	 * -1 is used when the intent carries no recipe id.
	 */
	private long mRecipeId = -1;
	private RecipeContent.Recipe mRecipe;

	/**
	 * One fragment per tab, created with the activity; their arguments are set only by the tab
	 * Runnables.
	 */
	private final RecipeDetailsFragment detailsFragment = new RecipeDetailsFragment();
	private final RecipeTextFragment ingredientsFragment = new RecipeTextFragment();
	private final RecipeTextFragment directionsFragment = new RecipeTextFragment();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mRecipeId = getIntent().getLongExtra(RecipeDetailsFragment.EXTRA_RECIPE_ID, mRecipeId);
		mRecipe = app.content.recipes.getRecipeFromId(mRecipeId);
		// Returning here leaves the tabs, title and rating bar unbuilt.
		if (mRecipe == null) {
			app.logDebug("recipe doesn't exist (%d)", mRecipeId);
			finish();
			return;
		}
		actionBarSetTitle(R.string.menu_recipes);

		// With ratings on, the details tab hides its favorite button: rating and favorite go in a bar above the tabs
		if (RecipeListActivity.useRatingForRecipes()) {
			attachRatingBar();
		}

		ArrayList<TabElement> tabElements = new ArrayList<TabElement>();
		tabElements.add(new TabElement(detailsFragment, R.drawable.botnav_diet_off, R.drawable.botnav_diet_on,
				R.string.recipe_screen_tab_details, new Runnable() {
					@Override
					public void run() {
						detailsFragment.setArguments(AndroidTools.createBundle(RecipeDetailsFragment.EXTRA_RECIPE_ID, mRecipeId));
					}
				}));
		tabElements.add(createTextTab(ingredientsFragment, R.drawable.botnav_knowledge_off, R.drawable.botnav_knowledge_on,
				R.string.recipe_screen_tab_ingredients, mRecipe.ingredients));
		tabElements.add(createTextTab(directionsFragment, R.drawable.botnav_progress_off, R.drawable.botnav_progress_on,
				R.string.recipe_screen_tab_directions, mRecipe.directions));
		addTabs(tabElements);
	}

	/**
	 * Shared builder for the two HTML text tabs: the Runnable resolves titleRes to text and passes
	 * it with the HTML to the fragment.
	 */
	private TabElement createTextTab(final RecipeTextFragment fragment, int iconResPassive, int iconResSelected,
			final int titleRes, final String htmlContent) {
		return new TabElement(fragment, iconResPassive, iconResSelected, titleRes, new Runnable() {
			@Override
			public void run() {
				fragment.setArguments(AndroidTools.createBundle(
						RecipeTextFragment.EXTRA_TITLE, getString(titleRes),
						RecipeTextFragment.EXTRA_HTML_CONTENT, htmlContent));
			}
		});
	}

	/** Puts the rating/favorite bar above the tab content (ContentRatingBar wraps the content box). */
	private void attachRatingBar() {
		ViewGroup root = (ViewGroup) contentBox.getParent();
		// The box's position is read before attach, which moves contentBox into the bar's wrapper.
		int index = root.indexOfChild(contentBox);
		ContentRatingBar bar = ContentRatingBar.attach(app, contentBox, EntityContent.ENTITY_CODE_RECIPE, mRecipeId, mRecipe.title, true);
		// The wrapper took the box's weighted place (but was appended after the bottom bar); the box fills the wrapper below the bar
		contentBox.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		// The wrapper is reached as the parent of the bar's layout_2 view.
		View wrapper = (View) bar.layout_2.getParent();
		root.removeView(wrapper);
		// Inserting at the saved index puts the wrapper back where the content box was, ahead of
		// the bottom bar.
		root.addView(wrapper, index);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The help item is added first, then super adds its own menu items.
		getSupportMenuInflater().inflate(R.menu.help, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.help) {
			// Shows the help text specific to a single recipe and consumes the click.
			app.content.help.ShowHelpText(this, HelpContent.HelpTextType.OpskriftViewController);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public String getNameForStatistics() {
		return "Kogebog: Vis opskrift";
	}
}
