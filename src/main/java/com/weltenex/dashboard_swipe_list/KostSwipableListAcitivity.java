/*
 * Supplies the swipeable list with two special expandable items, one for video categories and one
 * for recipe categories, each built from content-provider rows filtered by the app's partner id.
 * It also supplies the click listeners that open them. getSpecialClickListener picks a listener by
 * the item's optionalSpecialCategoryId, and in both listeners position 0 is the parent title row
 * while any other position is a sub-item.
 */
package com.weltenex.dashboard_swipe_list;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.weltenex.analytics.Log;
import com.weltenex.config.menu.MFMenuItem;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableRecipeCategories;
import com.weltenex.database.tables.TableVideoCategories;
import com.weltenex.modules.recipes.RecipeActivity;
import com.weltenex.modules.recipes.RecipeListActivity;
import com.weltenex.modules.videos.VideoListActivity;
import com.weltenex.modules.videos.VideosContent;

public class KostSwipableListAcitivity extends SwipeableListActivity {

	/**
	 * Marker values stored in optionalSpecialCategoryId to pick the click listener. Video
	 * sub-items are also tagged RECIPE_SPECIAL_ITEM, and only the video parent carries FOODBIO.
	 */
	private static final long RECIPE_SPECIAL_ITEM = 1;
	private static final long FOODBIO = 2;
	
	@Override
	public ArticleItem getSpecialArticleItem(MFMenuItem item) {
		// Matches by class reference against the menu entry and requires that entry to be visible;
		// any other item gets null.
		if (item.activityClass == MFMenuItems.MADBIO.activityClass && MFMenuItems.MADBIO.isVisible(app)) 
			return addAllFoodBioItems();
		if (item.activityClass == MFMenuItems.RECIPES.activityClass && MFMenuItems.RECIPES.isVisible(app)) 
			return addAllRecipies();
		return null;
	}
	
	private ArticleItem addAllFoodBioItems() {
		
		// FOODBIO mad
		VideosContent.VideoType videoTypeFromId = app.content.videos.getVideoTypeFromId(1L);
		// A missing type for id 1 is logged and yields no item.
		if (videoTypeFromId == null) {
			// error!
			Log.e("","");
			return null;
		}
		
		if (videoTypeFromId.getGroups().size() == 0) return null;
	
		ArticleItem parentItem = new ArticleItem();
		parentItem.articleClass = MFMenuItems.MADBIO.activityClass;
		parentItem.extras = MFMenuItems.MADBIO.extras;
		parentItem.optionalSpecialCategoryId = FOODBIO;
		parentItem.firstItem = true;
		parentItem.title = getString(MFMenuItems.MADBIO.getStringRes(app));
		parentItem.imageUrl = "http://content.example/images/articles/madbio.jpg";
	
		for (VideosContent.VideoGroup group : videoTypeFromId.getGroups()) {
			// One query runs per group, returning rows for this partner and group sorted by title.
			// The select order fixes the column indexes, so image_url is index 3 and text (index
			// 2) is not read.
			Cursor recipieCursor = new QueryBuilder(TableVideoCategories._CONTENT_URI)
				.select("_id", "title", "text", "image_url")
				.wherePartnerId(app.getPartnerId())
				.whereColumnEquals("group_id", group.id)
				.orderBy("title")
				.query(this);
	
			if (recipieCursor.moveToFirst()) {
				do {
					ArticleItem articelItem = new ArticleItem();
					articelItem.optionalSpecialCategoryId = RECIPE_SPECIAL_ITEM;
					articelItem.id = recipieCursor.getLong(0); // _ID
					articelItem.title = recipieCursor.getString(1); // title
					articelItem.imageUrl = recipieCursor.getString(3); // image_url
					parentItem.subItems.add(articelItem);
				} while (recipieCursor.moveToNext());
	
				recipieCursor.close();
			} else {
				recipieCursor.close();
				return null;
			}
		}
	
		return parentItem;
	}

	private ArticleItem addAllRecipies() {
		Cursor recipieCursor = new QueryBuilder(TableRecipeCategories._CONTENT_URI)
				.select("_id", "name", "image_url")
				.wherePartnerId(app.getPartnerId())
				.orderBy("order_by")
				.query(this);

		// The parent is built only when at least one category row exists; image_url is index 2 in
		// this three-column select.
		if (recipieCursor.moveToFirst()) {
			ArticleItem parentItem = new ArticleItem();
			parentItem.articleClass = RecipeActivity.class;
			parentItem.optionalSpecialCategoryId = RECIPE_SPECIAL_ITEM;
			parentItem.firstItem = true;
			parentItem.title = getString(MFMenuItems.RECIPES.getStringRes(app));
			parentItem.imageUrl = "http://content.example/images/recipes/large_salater.jpg";

			do {
				ArticleItem articelItem = new ArticleItem();
				articelItem.optionalSpecialCategoryId = RECIPE_SPECIAL_ITEM;
				articelItem.id = recipieCursor.getLong(0); // _ID
				articelItem.title = recipieCursor.getString(1); // title
				articelItem.imageUrl = recipieCursor.getString(2); // image_url 
				parentItem.subItems.add(articelItem);
			} while (recipieCursor.moveToNext());

			recipieCursor.close();
			return parentItem;
		} else {
			recipieCursor.close();
			return null;
		}
	}
	
	@Override
	public AdapterView.OnItemClickListener getSpecialClickListener(final ArticleItem articleItem) {
		if (articleItem.optionalSpecialCategoryId == RECIPE_SPECIAL_ITEM) {
			return new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					// Position 0 opens the recipe menu activity in a new task; other positions
					// pass the adapter's row id as category_id to RecipeListActivity.
					if (pos == 0) {
						// clicked "Opskrifter" title
						Intent recipeIntent = new Intent(KostSwipableListAcitivity.this, MFMenuItems.RECIPES.activityClass)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(recipeIntent);
					} else {
						// clicked subitem
						Intent i = new Intent(KostSwipableListAcitivity.this, RecipeListActivity.class);
						i.putExtra("category_id", id);
						startActivity(i);
					}
				}
			};
		} else if (articleItem.optionalSpecialCategoryId == FOODBIO) {
			return new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					if (pos == 0) {
						// clicked "MITMADBIO" title
						Intent recipeIntent = new Intent(KostSwipableListAcitivity.this, MFMenuItems.MADBIO.activityClass)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// The title click also carries the menu entry's extras, which
						// addAllFoodBioItems copied onto the parent item.
						recipeIntent.putExtras(articleItem.extras);
						startActivity(recipeIntent);
					} else {
						// clicked subitem
						Intent i = new Intent(KostSwipableListAcitivity.this, VideoListActivity.class);
						// Sub-item clicks pass the adapter's row id as videoCategoryId.
						i.putExtra("videoCategoryId", id);
						startActivity(i);
					}
				}
			};
		}
		// Items without either marker get no special listener.
		return null;
	}

}
