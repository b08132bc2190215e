/*
 * Shows one food article's details, scaled by an amount the user types, and stores it as eaten on
 * a chosen day or changes or deletes an entry that was stored earlier. Arguments pick the mode: a
 * food_eaten_id means edit mode, while a food id plus a date means add mode. onCreate loads the
 * data, and onCreateView binds the views. initializeViews wires the listeners and the date, and
 * updateViews fills every value from mCurrentAmount. Each edit of the amount field reruns that
 * arithmetic in afterTextChanged. The add button stores through app.content.din_dag.kost and
 * reports back to the host activity through Callbacks.
 */
package com.weltenex.modules.dindag.kost;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.LoginProfile;
import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.ContentManager;
import com.weltenex.content.HelpContent;
import com.weltenex.content.dindag.KostContent;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.FoodFieldsView;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEditText;
import com.weltenex.ui.MFEllipsizingTextView;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.dialogs.MFDialog;
import com.selrolor.tools.DateTools;
import com.selrolor.tools.NumberTools;

import java.math.RoundingMode;

import org.joda.time.DateMidnight;

/**
 * Fragment that is the TextWatcher for the amount field and the click listener for the favorite
 * and add buttons.
 */
public class EditFoodItemFragment extends MFFragment implements View.OnClickListener, TextWatcher {
	/**
	 * The fragment argument representing the id of the food article
	 */
	public static final String EXTRA_FOOD_ID = "food_id";

	/**
	 * The fragment argument representing the timestamp of the current day
	 */
	public static final String EXTRA_DATE = "date";

	/**
	 * Configuration key read by isBackgroundImageHidden; it defaults to false, so the image shows
	 * unless configured.
	 */
	public static final String CONFIG_HIDE_BACKGROUND_IMAGE = "dindag.kost.hide_background_image_on_item_page";
	public static final String CONFIG_TIME_CHOOSER_ENABLED = "dindag.kost.CONFIG_TIME_CHOOSER_ENABLED";

	public static boolean isBackgroundImageHidden() {
		return ApplicationConfiguration.getBoolean(CONFIG_HIDE_BACKGROUND_IMAGE, false);
	}
	
	/**
	 * True only in edit mode while the typed amount equals the stored amount; the add button then
	 * deletes instead of saving.
	 */
	private boolean mRemoveItemEaten = false;

	public interface Callbacks {
		public void onEditFoodItemCompletedAddMore();
		public void onEditFoodItemCompleted();
	}

	private Callbacks mListener;
	private KostContent.FoodArticleItem mFoodArticleItem;
	private KostContent.FoodEatenDetails mFoodEatenDetails;
	private DateMidnight mDate;
	/**
	 * Multiplier for every per-unit value shown. It is 1 for a new entry, the stored amount when
	 * editing, and 0 after any text that does not parse.
	 */
	private double mCurrentAmount = 0;
	
	/**
	 * Used by afterTextChanged; updateViews builds its own formatter with HALF_UP rounding.
	 */
	DecimalFormatter df = new DecimalFormatter("#.#");
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement Callbacks, or this cast throws ClassCastException.
		mListener = (Callbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each early return leaves mFoodArticleItem null, so onCreateView returns no view and no
		// menu is set up.
		if (getArguments() == null) {
			app.logError("No arguments");
			return;
		}

		Long foodId = null;
		Long foodEatenId = null;
		Long date = null;
		// Each key is read only when present, so a missing key stays null instead of becoming 0.
		if (getArguments().containsKey(EXTRA_FOOD_ID)) {
			foodId = getArguments().getLong(EXTRA_FOOD_ID);
		}
		if (getArguments().containsKey("food_eaten_id")) {
			foodEatenId = getArguments().getLong("food_eaten_id");
		}
		if (getArguments().containsKey(EXTRA_DATE)) {
			date = getArguments().getLong(EXTRA_DATE);
		}
		// food_eaten_id wins: when it is present, the food id and date are ignored.
		if ((foodId == null || date == null) && foodEatenId == null) {
			app.logError("Insufficient arguments");
			return;
		}
		else if (foodEatenId != null) {
			// In edit mode the article, the day and the amount all come from the stored entry.
			mFoodEatenDetails = KostContent.FoodEatenDetails.fromId(app, foodEatenId);
			if (mFoodEatenDetails == null) {
				app.logError("Non existing food eaten id " + foodEatenId + ", user " + app.getUserId_2());
				return;
			}
			
			mFoodArticleItem = mFoodEatenDetails.foodArticleItem;
			mDate = mFoodEatenDetails.timestamp_day;
			mCurrentAmount = mFoodEatenDetails.amount;		}
		else {
			// In add mode the date argument is turned into a day value through DateTools.
			mDate = DateTools.midnightMillisCopenhagen(date);
			
			// The article is looked up by its id together with the partner id.
			mFoodArticleItem = KostContent.FoodArticleItem.fromId(getActivity(), (int) (long) foodId,
					app.getPartnerId());
			if (mFoodArticleItem == null) {
				app.logError("Non existing food id " + foodId + ", user " + app.getUserId_2());
				return;
			}
			mCurrentAmount = 1;
		}

		// Reached only once an article is loaded, so the help menu appears only with a usable
		// item.
		setHasOptionsMenu(true);

		if (mFoodArticleItem.name != null) {
			actionBarSetSubtitle(mFoodArticleItem.name);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (mFoodArticleItem == null)
			return null;

		View rootView = inflater.inflate(
				R.layout.fragment_din_dag_kost_edit_food_item, container,
				false);

		// Must run before initializeViews and updateViews, which dereference the view fields.
		findViews(rootView);

		initializeViews();
		updateViews();

		return rootView;
	}

	private void initializeViews() {
		
		imgSingleItemBackground.setVisibility(isBackgroundImageHidden() ? View.GONE : View.VISIBLE);

		// updateViews later calls setText on this field, which also fires afterTextChanged.
		edtItemAntal.addTextChangedListener(this);
		
		dateTextview.setText(DateTools.formatDateFullShort(mDate));
		dateTextview.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				DatePickerDialog datePickerDialog =
						new DatePickerDialog(v.getContext(),new DatePickerDialog.OnDateSetListener() {
				    @Override
				    public void onDateSet(DatePicker view, int year, int monthOfYear,
				            int dayOfMonth) {
				        // DatePicker months are 0-based, hence +1 here and -1 where the dialog is
				        // seeded. Today's midnight has its year, month and day replaced.
				        DateMidnight dt = DateTools.midnightTodayCopenhagen()
								.withYear(year)
								.withMonthOfYear(monthOfYear+1)
								.withDayOfMonth(dayOfMonth);
				        
				        // Set date to selected and refresh the views
				        mDate = dt;
				        // Rerun so the date label shows the picked day; the amount is kept.
				        initializeViews();
				    }
				}, mDate.getYear(), mDate.getMonthOfYear() - 1, mDate.getDayOfMonth());

				datePickerDialog.show();
			}
		});
		
		btnFavorite.setOnClickListener(EditFoodItemFragment.this);
		btnTilfoej.setOnClickListener(EditFoodItemFragment.this);
	}



	/**
	 * Called at creation and after a favorite toggle; it fills every value view from the article
	 * scaled by mCurrentAmount.
	 */
	private void updateViews() {
		if (mFoodArticleItem != null) {
			DecimalFormatter df = new DecimalFormatter("#.#");
			df.setRoundingMode(RoundingMode.HALF_UP);
			txtItemName.setText(mFoodArticleItem.name);
			String gramsText = "";
			if (mFoodArticleItem.grams != null) {
				
				// The leading comma is used only when ingredients text comes before it, for
				// example an ingredients text then ", 150 gram".
				if (TextUtils.isEmpty(mFoodArticleItem.ingredients))
					gramsText = String.format("%s gram", df.format(mFoodArticleItem.grams));
				else 
					gramsText = String.format(", %s gram", df.format(mFoodArticleItem.grams));
			}
			String fullGrams = "";
			if (mFoodArticleItem.grams != null) {
				// grams is truncated to int before scaling: 150.7 grams at amount 2 gives 150 * 2
				// = "300 gram".
				fullGrams = df.format(mFoodArticleItem.grams.intValue() * mCurrentAmount) + " gram";
			}
			txtItemDescription.setText(String.format("%s%s",
					mFoodArticleItem.ingredients, gramsText));

			txtFeltTotal.setText(df.format(mFoodArticleItem.getTotalFields() * mCurrentAmount));
			
			foodFieldsViewSingle.setValues(mFoodArticleItem.blue * mCurrentAmount, 
					mFoodArticleItem.green * mCurrentAmount, 
					mFoodArticleItem.red * mCurrentAmount, 
					mFoodArticleItem.purple * mCurrentAmount, 
					mFoodArticleItem.yellow * mCurrentAmount, 2);

			String energyLabelText;
			LoginProfile loginProfile = app.profileManager.getCurrentLoginProfile();
			// kcal is used only when a profile exists and has kJ turned off. With 2 fields and
			// amount 1.5, kJ is 2 * 250 * 1.5 = 750, and kcal is 2 / 4.184 * 250 * 1.5 ≈ 179.2,
			// truncated by the int cast to 179 before rounding.
			if (loginProfile != null && loginProfile.energyUnitUseKJ == false) {
				// Calories is kJ / 4.184   -- day grams is measured in / 250 gram
				energyLabelText = String.format("%d kcal", 
						NumberTools.round(
								(int)(mFoodArticleItem.getTotalFields() / 4.184 * 250 * mCurrentAmount), 1));
			} else {
				energyLabelText = String.format("%d kJ", 
						NumberTools.round(
								(int)(mFoodArticleItem.getTotalFields() * 250 * mCurrentAmount), 1));
			}

			// The scaled grams are appended in parentheses when known, for example "750 kJ (300
			// gram)".
			caloriesValueLabel.setText(energyLabelText + (TextUtils.isEmpty(fullGrams) ? "" : (" (" + fullGrams + ")")));			
			
			// Fires afterTextChanged. In edit mode that reparses the formatted stored amount,
			// which matches it and so puts the button into delete mode.
			edtItemAntal.setText(String.format("%.1f", mCurrentAmount));

			btnFavorite.setText(isItemFavorite() ? R.string.favorite_remove
					: R.string.favorite_add);
			
			// The focus listener is replaced on each call; the cursor moves to the end 100 ms
			// later, and only if focus was gained.
			edtItemAntal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, final boolean hasFocus) {
			       Handler handler = new Handler();
			       handler.postDelayed(new Runnable() {
			           @Override
			           public void run() {
			               if(hasFocus)
			                   edtItemAntal.setSelection(edtItemAntal.getText().toString().length());
			           }
			       }, 100);// short delay before moving the cursor to the end
				}
			});
		}
	}

	/**
	 * Any exception from the lookup finishes the hosting activity and reports the item as not a
	 * favorite.
	 */
	private boolean isItemFavorite() {
		try {
			return app.content.favorites.isEntityFavorite(getActivity(),
					1, mFoodArticleItem.id);
		}
		catch (Exception e) {
			// The lookup failed; close the activity
			try {
				getActivity().finish();
			}
			catch (Exception e2) {
				Log.e("", "", e2);
			}
			
			return false;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds the help entry, handled in onOptionsItemSelected.
		inflater.inflate(R.menu.help, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The help item opens this screen's help text and consumes the event; other items go to
		// the superclass.
		if (item.getItemId() == R.id.help) {
			app.content.help.ShowHelpText(getActivity(),
					HelpContent.HelpTextType.FoodItemViewController);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private TextView dateTextview;
	private MFEllipsizingTextView txtItemName;
	private MFEllipsizingTextView txtItemDescription;
	private FoodFieldsView foodFieldsViewSingle;
	private MFTextView textView1;
	private MFTextView txtFeltTotal;
	private MFButton btnFavorite;
	private MFButton btnTilfoej;

	private ImageView imgSingleItemBackground;
	private MFTextView textView2;
	private MFEditText edtItemAntal;

	private MFTextView caloriesValueLabel;


	/**
	 * Each cast must match the widget type in the layout, or it throws ClassCastException.
	 */
	private void findViews(View rootView) {
		dateTextview = (TextView)rootView.findViewById(R.id.date_textview);
		txtItemName = (MFEllipsizingTextView)rootView.findViewById(R.id.txtItemName);
		txtItemDescription = (MFEllipsizingTextView)rootView.findViewById(R.id.txtItemDescription);
		foodFieldsViewSingle = (FoodFieldsView)rootView.findViewById(R.id.foodFieldsViewSingle);
		textView1 = (MFTextView)rootView.findViewById(R.id.textView1);
		txtFeltTotal = (MFTextView)rootView.findViewById(R.id.txt_felt_total);
		btnFavorite = (MFButton)rootView.findViewById(R.id.btnFavorite);
		btnTilfoej = (MFButton)rootView.findViewById(R.id.btnTilfoej);
		imgSingleItemBackground = (ImageView)rootView.findViewById(R.id.imgSingleItemBackground);
		textView2 = (MFTextView)rootView.findViewById(R.id.textView2);
		edtItemAntal = (MFEditText)rootView.findViewById(R.id.edtItemAntal);
		caloriesValueLabel = (MFTextView)rootView.findViewById(R.id.textViewCaloriesValueLabel);
	}

	@Override
	public void onClick(View v) {
		// Toggles the favorite state, then reruns updateViews so the button label follows.
		if (v == btnFavorite) {
			if (isItemFavorite()) {
				app.content.favorites.removeFavorite(getActivity(),
						1, mFoodArticleItem.id);
			} else {
				app.content.favorites.addFavorite(getActivity(),
						1, mFoodArticleItem.id);
			}
			updateViews();
		}
		else if (v == btnTilfoej) {
			// Make sure the entered amount is valid
			
			if (mCurrentAmount == 0)
				return;
			
			// Disable the button while the change is stored
			btnTilfoej.setEnabled(false);
			
			// Add mode: create a new entry for the chosen day's millis.
			if (mFoodEatenDetails == null) {
				// Create new entry
				app.content.din_dag.kost.addFoodEaten(
						getActivity(),
					        mFoodArticleItem, mDate.getMillis(), mCurrentAmount, new ContentManager.StoreContentCallback() {
	
							@Override
							public void storeContentFinished() {
								// Once the store finishes, the user is asked whether to add more.
								askIfUserWantsToAddMore();
								
							}
	
							
					});
			}
			else {
				// Modify existing entry already eaten
				if (mRemoveItemEaten) {
					// Yes removes the entry and reports completion; No only re-enables the button.
					MFDialog.showYesNoDialog(getActivity(), R.string.bekraeft, R.string.din_dag_kost_slet_madvare_bekraeft, 
							new Runnable() {
						@Override
						public void run() {
							app.content.din_dag.kost.removeFoodEaten(getActivity(),
								mFoodEatenDetails, new ContentManager.StoreContentCallback() {
									@Override
									public void storeContentFinished() {
										mListener.onEditFoodItemCompleted();
										
									}
								});
						}
					}, new Runnable() {
						@Override
						public void run() {
							btnTilfoej.setEnabled(true);
						}
					});
				}
				else {
					// Stores the new amount and the possibly changed day on the existing entry.
					app.content.din_dag.kost.alterFoodEaten(getActivity(), mFoodEatenDetails, mCurrentAmount, mDate, new ContentManager.StoreContentCallback() {
						
						
						@Override
						public void storeContentFinished() {
							mListener.onEditFoodItemCompleted();
						}
					});
				}
			}
			
			
		}
		
	}

	/**
	 * Yes leads to onEditFoodItemCompletedAddMore and No to onEditFoodItemCompleted. If showing
	 * the dialog throws, the error is logged and neither callback runs.
	 */
	private void askIfUserWantsToAddMore() {
		try {
			MFDialog.showYesNoDialog(getActivity(), R.string.tilfoej_mere_question, R.string.din_dag_kost_tilfoej_mere_question, 
				new Runnable() {
					@Override
					public void run() {
						mListener.onEditFoodItemCompletedAddMore();
					}
				},
				new Runnable() {
					@Override
					public void run() {
						mListener.onEditFoodItemCompleted();
					}
				});
		} catch (Exception e) {
			Log.e("", "", e);
		}
	}

	/**
	 * Required by TextWatcher; all work happens in afterTextChanged.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Fires on each edit, including the setText in updateViews.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// Read new amount value and update nutritional view values
		mCurrentAmount = 0;
		
		try {
			// A comma is accepted as the decimal sign, so "1,5" gives 1.5. Empty or non-numeric
			// text returns here with the amount left at 0 and the views not refreshed.
			mCurrentAmount = Double.parseDouble(edtItemAntal.getText().toString().replace(',', '.'));
		}
		catch (NumberFormatException e) {
			return;
		}

		// Same scaling as updateViews, but using the field formatter.
		String gramsText = "";
		if (mFoodArticleItem.grams != null) {
			if (TextUtils.isEmpty(mFoodArticleItem.ingredients))
				gramsText = String.format("%s gram", df.format(mFoodArticleItem.grams));
			else
				gramsText = String.format(", %s gram", df.format(mFoodArticleItem.grams));
		}
		String fullGrams = "";
		if (mFoodArticleItem.grams != null) {
			fullGrams = df.format(mFoodArticleItem.grams.intValue() * mCurrentAmount) + " gram";
		}
		if (!TextUtils.isEmpty(fullGrams)) {
			txtItemDescription.setText(String.format("%s%s",
					mFoodArticleItem.ingredients, gramsText));
		}
		else {
			txtItemDescription.setText(String.format("%s%s",
					mFoodArticleItem.ingredients, gramsText));
		}

		txtFeltTotal.setText(df.format(mFoodArticleItem.getTotalFields() * mCurrentAmount));
		
		foodFieldsViewSingle.setValues(mFoodArticleItem.blue * mCurrentAmount, 
				mFoodArticleItem.green * mCurrentAmount, 
				mFoodArticleItem.red * mCurrentAmount, 
				mFoodArticleItem.purple * mCurrentAmount, 
				mFoodArticleItem.yellow * mCurrentAmount, 2);

		
		String energyLabelText;
		LoginProfile loginProfile = app.profileManager.getCurrentLoginProfile();
		if (loginProfile != null && loginProfile.energyUnitUseKJ == false) {
			// Calories is kJ / 4.184   -- day grams is measured in / 250 gram
			energyLabelText = String.format("%d kcal", 
					NumberTools.round(
							(int)(mFoodArticleItem.getTotalFields() / 4.184 * 250 * mCurrentAmount), 1));
		} else {
			energyLabelText = String.format("%d kJ", 
					NumberTools.round(
							(int)(mFoodArticleItem.getTotalFields() * 250 * mCurrentAmount), 1));
		}

		caloriesValueLabel.setText(energyLabelText + (TextUtils.isEmpty(fullGrams) ? "" : (" (" + fullGrams + ")")));			
		
		// Disable add button if amount is zero
		btnTilfoej.setEnabled(mCurrentAmount != 0);
		// When editing an already eaten item, the button deletes it while the amount is unchanged
		if (mFoodEatenDetails != null) {
			
			// Compared with a small tolerance rather than ==. With a stored amount of 2, typing
			// "2,0" selects delete, while "2.5" selects save.
			mRemoveItemEaten = Math.abs(mCurrentAmount - mFoodEatenDetails.amount) < 0.000001;
			
			btnTilfoej.setText(mRemoveItemEaten ? R.string.slet : R.string.gem_aendring);
		}
	} 
	
	
}
