/*
 * Shows the details of one recipe: its title, field values, energy value, times, difficulty icons
 * and a favorite toggle. The recipe id comes from the arguments, either in onCreate or in a later
 * setArguments call, and the recipe is looked up from app content. updateViews copies the current
 * recipe into the views, so findViews must run in onCreateView before the first refresh. A click
 * on the favorite button flips the stored favorite state and then refreshes the button label.
 */
package com.weltenex.modules.recipes;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.tools.BonusPointCalculator;
import com.weltenex.ui.FoodFieldsView;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEllipsizingTextView;
import com.weltenex.ui.MFTextView;

import java.math.RoundingMode;

public class RecipeDetailsFragment extends MFFragment
		implements View.OnClickListener {

	public final static String EXTRA_RECIPE_ID = "recipe_id";

	private View mRootView;
	/**
	 * Default when no argument supplies an id; it is passed unchanged to getRecipeFromId.
	 */
	private long mRecipeId = -1;
	private RecipeContent.Recipe mRecipe;
	private MFEllipsizingTextView txtTitle;
	private FoodFieldsView fieldsView;
	private MFTextView txtFields, txtEnergyValue, txtPreparationTime,
			txtWorkTime;
	private ImageView imgDifficulty1, imgDifficulty2, imgDifficulty3,
			imgDifficulty4, imgDifficulty5;
	private MFButton btnFavorite;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			mRecipeId = getArguments().getLong(EXTRA_RECIPE_ID, mRecipeId);
		}
		// If the lookup yields null, updateViews does nothing and the layout keeps its defaults.
		mRecipe = app.content.recipes.getRecipeFromId(mRecipeId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_recipe_details,
				container, false);
		findViews(mRootView);

		boolean useRating = RecipeListActivity.useRatingForRecipes();
		btnFavorite.setVisibility(useRating ? View.GONE : View.VISIBLE);
		// The listener is attached even when the button is GONE, so clicks are handled whenever
		// the config lets it show.
		btnFavorite.setOnClickListener(this);

		// Must follow findViews, since updateViews writes into the views found there.
		updateViews();

		return mRootView;
	}

	@Override
	public void setArguments(Bundle arguments) {
		if (arguments != null) {
			mRecipeId = arguments.getLong(EXTRA_RECIPE_ID, mRecipeId);
		}
		mRecipe = app.content.recipes.getRecipeFromId(mRecipeId);
		updateViews();
	}

	private void updateViews() {
		if (mRecipe != null) {
			// One outer try covers every step, so an exception is logged and the views after the
			// failing step are left as they were.
			try {
				actionBarSetSubtitle(mRecipe.title);
				txtTitle.setText(mRecipe.title);

				fieldsView.setValues(mRecipe.fieldBlue, mRecipe.fieldGreen,
						mRecipe.fieldRed, mRecipe.fieldPurple,
						mRecipe.fieldYellow, 1);

				DecimalFormatter df = new DecimalFormatter("#.#");
				df.setRoundingMode(RoundingMode.HALF_UP);
				// The field count has its own try, so a formatting failure is only logged and the
				// energy, time and difficulty views still get set.
				try {
					txtFields.setText(getString(
							R.string.kogebog_felter_format,
							df.format(mRecipe.getTotalFields())));
				} catch (Exception ex) {
					Log.e("", "", ex);
				}

				BonusPointCalculator bpc = new BonusPointCalculator(app);
				txtEnergyValue.setText(bpc.translateFieldsToEnergyburn(
						mRecipe.getTotalFields()));

				txtPreparationTime.setText(mRecipe.cookingTime);
				txtWorkTime.setText(mRecipe.preparationTime);

				// The first difficulty icons turn on and the rest stay off. For example,
				// difficulty 3 lights icons 1 to 3 and leaves 4 and 5 off. A value of 0 or below
				// leaves all five off, and 5 or more lights all five.
				int difficulty = mRecipe.difficultyLevel;
				Drawable on = getResources().getDrawable(
						R.drawable.recipe_difficulty_on);
				Drawable off = getResources().getDrawable(
						R.drawable.recipe_difficulty_off);

				imgDifficulty1.setImageDrawable(difficulty >= 1 ? on : off);
				imgDifficulty2.setImageDrawable(difficulty >= 2 ? on : off);
				imgDifficulty3.setImageDrawable(difficulty >= 3 ? on : off);
				imgDifficulty4.setImageDrawable(difficulty >= 4 ? on : off);
				imgDifficulty5.setImageDrawable(difficulty >= 5 ? on : off);

				// 4 is the favorite entity type for recipes
				btnFavorite
						.setText(app.content.favorites.isEntityFavorite(
								getActivity(), 4, mRecipeId) ? R.string.favorites_remove_favorite
								: R.string.favorites_add_favorite);

			} catch (Exception ex) {
				Log.e("", "", ex);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Reads the current favorite state and writes the opposite, then updateViews swaps the
		// button between the add and remove labels.
		if (v == btnFavorite) {
			if (app.content.favorites.isEntityFavorite(getActivity(),
					4, mRecipeId))
				app.content.favorites.removeFavorite(getActivity(),
						4, mRecipeId);
			else
				app.content.favorites.addFavorite(getActivity(),
						4, mRecipeId);
			updateViews();
		}
	}

	/**
	 * Casts each view to its custom widget type; the layout must hold views of these types under
	 * these ids.
	 */
	private void findViews(View rootView) {
		txtTitle = (MFEllipsizingTextView) rootView.findViewById(R.id.txtTitle);
		fieldsView = (FoodFieldsView) rootView.findViewById(R.id.fieldsView);
		txtFields = (MFTextView) rootView.findViewById(R.id.txtFields);
		txtEnergyValue = (MFTextView) rootView
				.findViewById(R.id.txtEnergyValue);
		txtPreparationTime = (MFTextView) rootView
				.findViewById(R.id.txtPreparationTime);
		txtWorkTime = (MFTextView) rootView.findViewById(R.id.txtWorkTime);

		imgDifficulty5 = (ImageView) rootView
				.findViewById(R.id.imgDifficulty5);
		imgDifficulty4 = (ImageView) rootView
				.findViewById(R.id.imgDifficulty4);
		imgDifficulty3 = (ImageView) rootView
				.findViewById(R.id.imgDifficulty3);
		imgDifficulty2 = (ImageView) rootView
				.findViewById(R.id.imgDifficulty2);
		imgDifficulty1 = (ImageView) rootView
				.findViewById(R.id.imgDifficulty1);

		btnFavorite = (MFButton) rootView.findViewById(R.id.btnFavorite);
	}
}
