/*
 * Builds the rows of a list that shows one day's eaten food. Position 0 is always a summary row
 * holding a pager, and each later row is one eaten entry. The constructor fills the list once: it
 * queries the day's eaten entries, newest first, and for each entry it looks up the food article
 * and then its category. getView picks one of two layouts by view type and keeps the matching
 * holder in the view's tag. It then binds either the pager or the food row, whose percent is the
 * entry's fields divided by the day total in foodSummary.
 */
package com.weltenex.modules.dindag.kost;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.dashboard_swipe.fragments.DecimalFormatter;
import com.weltenex.dashboard_swipe.views.HorizontalPageIndicatorView;
import com.weltenex.database.tables.TableFoodArticles;
import com.weltenex.database.tables.TableFoodCategories;
import com.weltenex.database.tables.TableFoodEaten;
import com.weltenex.modules.dindag.motion.BonusFieldManager;
import com.weltenex.tools.BonusPointCalculator;
import com.weltenex.ui.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

/**
 * Important Bit:
 * Two ViewItems : 
 * Hence TWO TYPES! :)
 * <br>Top summary
 * <br>food item
 */
public class DietOnDayAdapter extends BaseAdapter {
	
	/**
	 * A pager adapter
	 * - With page indicator underneath
	 * 
	 * 
	 */
	public static class ViewHolderTopSummary extends ViewHolder {
		/**
		 * Gets a new DayFoodSummaryPagerAdapter each time row 0 is bound, including when the view
		 * is recycled.
		 */
		public ViewPager foodSummaryPager;
		public HorizontalPageIndicatorView foodPagerIndicator;
	}
	
	/**
	 * 
	 * 
	 *         Contains to UI Elements
	 *         - percent view
	 */
	public static class FoodItemHolder extends ViewHolder {
		/* FOOD ITEM SCHEMA
		 * 
		 * (image)
		 * 
		 * Title
		 * DESC
		 */
		public CircleImageView foodImageView;
		public TextView foodTitle, foodDesc;
		/**
		 * Shows this entry's share of the day's total fields, as computed in setupFoodItem.
		 */
		public CirclePercentView foodPercentView;
	}
	
	/**
	 * Common supertype, so getView can keep either holder in one variable and store it in the view
	 * tag.
	 */
	public abstract static class ViewHolder {
	}

	/*
	 * INIT
	 */
	
	Context context;
	ContentResolver resolver;
	LayoutInflater inflater;
	BonusPointCalculator bonusPointCalculator;
	/**
	 * Used for averages
	 * <br>And for percentage 
	 */
	DietOnDaysOverviewFragment.FoodSummary foodSummary;
	
	
	/**
	 * The selection matches timestamp_day to date's millis exactly, so only entries stored with
	 * that same midnight value appear. All queries run synchronously inside this constructor.
	 */
	public DietOnDayAdapter(Context context, DateMidnight date,
			BonusPointCalculator bonusPointCalculator,
			DietOnDaysOverviewFragment.FoodSummary foodSummary) {
		super();
		this.foodSummary = foodSummary;
		
		this.bonusPointCalculator = bonusPointCalculator;
		this.context = context;
		this.resolver = context.getContentResolver();
		inflater = LayoutInflater.from(context);
		this.dateTime = date;

		/**
		 * Add first top summary view item
		 * <br>A pager
		 */

		FoodSummaryListItem foodSummaryListItem = new FoodSummaryListItem();
		// Added before addFoodItems so the summary always sits at position 0; getItemId and
		// getItemViewType rely on that.
		foodSummaryListItem.isTopSummary = true;
		
		foodItems.add(foodSummaryListItem);

		addFoodItems();

	}

	public static class FoodSummaryListItem {
		/**
		 * If true,
		 * <br>Item is a pager instead of a food item!
		 * 
		 */
		boolean isTopSummary = false;
		
		/**
		 * Stays null for the summary item; getView binds a food row only when this is set.
		 */
		FoodItem foodItem = null;

	}

	// DATA
	
	ArrayList<FoodSummaryListItem> foodItems = new ArrayList<DietOnDayAdapter.FoodSummaryListItem>();
	DateMidnight dateTime;
	
	/* HELPER FUNCTIONS */

	private void addFoodItems() {
		// QUERY
		
		// remote_state 4 marks entries deleted remotely
		String selection = "timestamp_day = "
				+ dateTime.getMillis() + " AND remote_state != 4";

		// A null projection returns every column, and the rows are sorted so the most recently
		// added entry comes first.
		Cursor dietCursor = resolver.query(TableFoodEaten._CONTENT_URI, null,
				selection, null, "timestamp_added DESC");
		int ix_id, ix_foodId, ix_amount, ix_blue, ix_red, ix_yellow, ix_green, ix_purple;
		// Column indexes are read once, and only when at least one row exists. With an empty
		// cursor the list holds only the summary item.
		if (dietCursor.moveToFirst()) {
			ix_id = dietCursor.getColumnIndex("_id");
			ix_foodId = dietCursor.getColumnIndex("food_id");
			ix_amount = dietCursor.getColumnIndex("amount");
			ix_blue = dietCursor.getColumnIndex("blue");
			ix_red = dietCursor.getColumnIndex("red");
			ix_yellow = dietCursor.getColumnIndex("yellow");
			ix_green = dietCursor.getColumnIndex("green");
			ix_purple = dietCursor.getColumnIndex("purple");
			do {

				FoodSummaryListItem foodSummaryListItem = new FoodSummaryListItem();
				FoodItem foodItem = foodSummaryListItem.foodItem = new FoodItem();
				
				// Total fields for the entry is the sum of the five colour columns, e.g. blue 1 +
				// red 0.5 + yellow 0 + green 2 + purple 0 = 3.5.
				double fields = dietCursor.getDouble(ix_blue)
						+ dietCursor.getDouble(ix_red)
						+ dietCursor.getDouble(ix_yellow)
						+ dietCursor.getDouble(ix_green)
						+ dietCursor.getDouble(ix_purple);
				
				foodItem.entryId = dietCursor.getLong(ix_id);
				foodItem.amount = dietCursor.getDouble(ix_amount);
				foodItem.fields = fields;
				foodItem.foodId = dietCursor.getLong(ix_foodId);
				// Runs one article query per entry, plus one nested category query, all on the
				// calling thread.
				setFoodItemDetails(foodItem);

				foodItems.add(foodSummaryListItem);

			} while (dietCursor.moveToNext());
		}
		dietCursor.close();
	}

	private void setFoodItemDetails(FoodItem foodItem) {
		// The assert is checked only when assertions are enabled, so it is a precondition and not
		// a runtime guard.
		assert foodItem != null && foodItem.foodId != null;
		
		Cursor foodCursor = resolver.query(TableFoodArticles._CONTENT_URI,
				null, "_id = " + foodItem.foodId, null,
				null);
		// If the article is missing, a toast is shown and name, desc, grams and categoryId stay
		// null, but the entry is still added to the list.
		if (foodCursor.moveToFirst()) {
			foodItem.name = foodCursor.getString(foodCursor
					.getColumnIndex("name"));
			foodItem.desc = foodCursor.getString(foodCursor
					.getColumnIndex("ingredients"));
			foodItem.grams = foodCursor.getInt(foodCursor
					.getColumnIndex("grams"));

			foodItem.categoryId = foodCursor.getLong(foodCursor
					.getColumnIndex("categoryId"));

			// The category lookup runs only when the article was found, so categoryId is set at
			// this point.
			setCategoryImageAndCategoryName(foodItem);
		} else {
			Toast.makeText(context, "Food cannot be found", Toast.LENGTH_SHORT)
					.show();
		}
		foodCursor.close();
	}

	
	/**
	 * Add category name and image url
	 * 
	 * @param foodItem
	 */
	private void setCategoryImageAndCategoryName(FoodItem foodItem) {

		assert foodItem != null && foodItem.categoryId != null;

		Cursor categoryCursor = resolver.query(
				TableFoodCategories._CONTENT_URI, null, "_id = " + foodItem.categoryId, null, null);
		// A missing category leaves imgUrl and categoryName null; setupFoodItem still passes
		// imgUrl to ImageLoader.
		if (categoryCursor.moveToFirst()) {
			foodItem.imgUrl = categoryCursor.getString(categoryCursor
					.getColumnIndex("image_url"));
			foodItem.categoryName = categoryCursor.getString(categoryCursor
					.getColumnIndex("name"));
		} else {
			Toast.makeText(context, "Food Cateogry cannot be found",
					Toast.LENGTH_SHORT).show();
		}
		categoryCursor.close();
	}

	/**
	 * FOOD ITEM STRUCT
	 * 
	 */
	
	public static class FoodItem {

		Long entryId, foodId;
		public Long categoryId;
		String imgUrl, name, desc;
		public String categoryName;
		Double energy, amount, fields, dailyPercentOfIntake;
		public Integer grams;
	}

	// ADAPTER OVERRIDE

	
	public static final int TYPE_SUMMARY = 0;
	public static final int TYPE_FOOD = 1;
	
	@Override
	public int getViewTypeCount() {
		// Must equal the number of TYPE_ constants; getItemViewType returns only TYPE_SUMMARY (0)
		// or TYPE_FOOD (1), which stay in the range 0 to count minus 1.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		FoodSummaryListItem summary = getItem(position);
		
		return summary.isTopSummary ? TYPE_SUMMARY : TYPE_FOOD;
	}
	
	@Override
	public int getCount() {
		return foodItems.size();
	}

	@Override
	public FoodSummaryListItem getItem(int position) {
		return foodItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row 0 has no foodItem, so it returns 0 (0 * -1); the food rows return their eaten-entry
		// _id.
		if (position == 0) {
			return position * -1;
		}
		return this.foodItems.get(position).foodItem.entryId;
	}

	DecimalFormatter deciFormatter = new DecimalFormatter("#.#");

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder viewHolder = null;
		
		int type = getItemViewType(position);
		
		Log.i("", "ViewHolder : " + type);
		
		// Because the list recycles views per view type, a non-null view always carries the holder
		// type created for this position's type.
		if (view == null) {
			switch (type) {
			
			case TYPE_SUMMARY:
				
				viewHolder = new ViewHolderTopSummary();
				
				view = inflater.inflate(
						R.layout.listitem_food_summary_pager, parent, false);
				
				((ViewHolderTopSummary)viewHolder).foodSummaryPager = (ViewPager)view.findViewById(R.id.food_summary_pager);
				((ViewHolderTopSummary)viewHolder).foodPagerIndicator = (HorizontalPageIndicatorView)view.findViewById(R.id.food_pager_indicator);
				
				break;
				
			case TYPE_FOOD:
				viewHolder = new FoodItemHolder();
				view = inflater.inflate(
						R.layout.listitem_food_item, parent, false);
				
				// Find UI Elements
				
				((FoodItemHolder)viewHolder).foodImageView = (CircleImageView)view.findViewById(R.id.foodImageView);
				((FoodItemHolder)viewHolder).foodPercentView = (CirclePercentView)view.findViewById(R.id.circlePercentView);
				((FoodItemHolder)viewHolder).foodTitle = (TextView)view.findViewById(R.id.foodTitle);
				((FoodItemHolder)viewHolder).foodDesc = (TextView)view.findViewById(R.id.foodDesc);
				
				break;

			default:
				break;
			}
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		
		FoodSummaryListItem listItem = getItem(position);
		
		// The casts below match because the holder type was chosen from this same item's view
		// type.
		if (listItem.isTopSummary) {
			setupTopSummary((ViewHolderTopSummary)viewHolder);
		}
		if (listItem.foodItem != null) {
			setupFoodItem((FoodItemHolder)viewHolder, listItem.foodItem);
		}
		
		return view;
	}


	private void setupFoodItem(FoodItemHolder foodItemHolder, FoodItem foodItem) {
		// Change displayed data

		ImageLoader.getInstance().displayImage(foodItem.imgUrl, foodItemHolder.foodImageView);

		// The amount is a Double, so for example amount 2 and name Apple read "2.0 x Apple".
		foodItemHolder.foodTitle.setText(foodItem.amount + " x " + foodItem.name);
		
		// Text is the energy burn for the fields, then the ingredients if present, then total
		// grams as grams per unit times amount. For example, 150 g and amount 2 give 300 gram;
		// null grams count as 0.
		foodItemHolder.foodDesc.setText(bonusPointCalculator
				.translateFieldsToEnergyburn(foodItem.fields) + ""
				+ (TextUtils.isEmpty(foodItem.desc) ? "" : ", " + foodItem.desc)
				+ ", " + deciFormatter.format((foodItem.grams == null ? 0 : foodItem.grams) * foodItem.amount)
				+ " gram");
		
		// Percent of the day, e.g. 3.5 fields out of a fieldsTotal of 14 gives 3.5 / 14 * 100 =
		// 25.
		foodItemHolder.foodPercentView.setPercent(foodItem.fields
				/ foodSummary.fieldsTotal * 100);
	}


	private void setupTopSummary(ViewHolderTopSummary vh) {
		
		// The fields earned are computed from a DateTime at the same midnight instant as this day,
		// and the pager adapter is rebuilt on every bind.
		DayFoodSummaryPagerAdapter topSummary = new DayFoodSummaryPagerAdapter(
				context, dateTime, bonusPointCalculator, foodSummary, BonusFieldManager.fieldsEarned(new DateTime(dateTime.getMillis()), bonusPointCalculator.app));
		
		// SET PAGER ADAPTER
		vh.foodSummaryPager.setAdapter(topSummary);
		
		// SET PAGE INDICATOR COLORS
		vh.foodPagerIndicator.setColors(Color.parseColor("#333333"),
				Color.parseColor("#cbcbcb"));
		
		// SET PAGES (BULLET POINTS)
		vh.foodPagerIndicator.setPages(topSummary.getCount());

		vh.foodSummaryPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, final int scroll) {
			}

			@Override
			public void onPageSelected(int selectedIndex) {
				
			}
		});

	}

}
