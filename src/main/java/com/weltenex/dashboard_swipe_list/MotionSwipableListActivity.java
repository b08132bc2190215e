/*
 * Supplies the motion section's non-article cards: exercise guide categories, rehabilitation video
 * categories and a single burn-table card, along with each card's click handling. The base
 * activity calls getSpecialArticleItem for every menu entry that is not an article list. The
 * builder it picks tags the card and its pages with one of the three constants below. Later,
 * getSpecialClickListener matches that tag to choose a listener. A null from either method makes
 * the base class drop the card or fall back to its default listener.
 */
package com.weltenex.dashboard_swipe_list;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.config.menu.MFMenuItem;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableExerciseGuideCategories;
import com.weltenex.database.tables.TableVideoCategories;
import com.weltenex.modules.exercise.ExerciseGuideListActivity;
import com.weltenex.modules.videos.VideoListActivity;
import com.weltenex.modules.videos.VideosBottomBarActivity;
import com.weltenex.modules.videos.VideosContent;

public class MotionSwipableListActivity extends SwipeableListActivity {

	/**
	 * These are tags stored in optionalSpecialCategoryId. getSpecialClickListener tells the cards
	 * apart only by these distinct values, 1, 2 and 3, so they must stay unique.
	 */
	private static final long EXERCISES_SPECIAL_ITEM = 1;
	private static final long BURN_TABLE = 3;
	private static final long GENOPTRÆNING = 2;

	@Override
	public ArticleItem getSpecialArticleItem(MFMenuItem item) {
		// Only the first branch checks the entry's own visibility and string resource. The others
		// compare the activity class and check the matching MFMenuItems constant, so any entry
		// with that class builds the same card. Returning null makes onCreate leave the entry out.
		if (item.activityClass == VideosBottomBarActivity.class && item.stringRes == R.string.exercises_at_work && item.isVisible(app))
			return addVideoActivity(item);
		
		else if (item.activityClass == MFMenuItems.EXERCISE_GUIDE.activityClass && MFMenuItems.EXERCISE_GUIDE.isVisible(app) )
			return addExercises();
		
		else if (item.activityClass == MFMenuItems.GENOPTRAENING.activityClass && MFMenuItems.GENOPTRAENING.isVisible(app) )
			return addRehabilitation();
		
		else if(item.activityClass == MFMenuItems.BURN_TABLE.activityClass && MFMenuItems.BURN_TABLE.isVisible(app))
			return addForbrænding();
		
		return null;
	}
	
	private ArticleItem addVideoActivity(MFMenuItem item) {
		ArticleItem articleList = new ArticleItem();
		articleList.firstItem = true;
		articleList.title = getString(item
				.getStringRes(app));
		articleList.imageUrl = item.extras.getString("top_image_url");
		articleList.articleClass = item.activityClass;
		articleList.extras = item.extras;

		return articleList;
	}

	/**
	 * Each exercise guide category row, ordered by order_by, becomes a page after the header;
	 * indexes 0, 1 and 2 follow the select order _id, name, image_url. With no rows the cursor is
	 * closed and null is returned, so no card appears.
	 */
	private ArticleItem addExercises() {
		Cursor exercises = new QueryBuilder(TableExerciseGuideCategories._CONTENT_URI).select("_id",
				"name", "image_url").ignoreNoIds().orderBy(
				"order_by").query(this);

		if (!exercises.moveToFirst()) {
			exercises.close();
			return null;
		}

		ArticleItem articleList = new ArticleItem();
		articleList.articleClass = MFMenuItems.EXERCISE_GUIDE.activityClass;
		articleList.optionalSpecialCategoryId = EXERCISES_SPECIAL_ITEM;
		articleList.firstItem = true;
		articleList.title = getString(MFMenuItems.EXERCISE_GUIDE.getStringRes(app));
		articleList.imageUrl = "http://content.example/images/mflife/exerciseguides/female/img_arme_kategori.jpg";
		
		// A do/while is used because moveToFirst has already placed the cursor on the first row,
		// which a plain while loop would skip.
		do {
			ArticleItem articelItem = new ArticleItem();
			articelItem.optionalSpecialCategoryId = EXERCISES_SPECIAL_ITEM;
			articelItem.id = exercises.getLong(0);
			articelItem.title = exercises.getString(1);
			articelItem.imageUrl = exercises.getString(2);
			articleList.subItems.add(articelItem);
		} while (exercises.moveToNext());
		exercises.close();

		return articleList;
	}

	private ArticleItem addRehabilitation(){
		final VideosContent.VideoType type = app.content.videos.getVideoTypeFromId(2);
		
		if(type == null){
			Log.e("", "");
			return null;
		}

		if(type.getGroups().size() == 0)
			return null;
		

		ArticleItem articleList = new ArticleItem();
		articleList.articleClass = MFMenuItems.GENOPTRAENING.activityClass;
		articleList.extras = MFMenuItems.GENOPTRAENING.extras;
		articleList.optionalSpecialCategoryId = GENOPTRÆNING;
		articleList.firstItem = true;
		articleList.title = getString(MFMenuItems.GENOPTRAENING.getStringRes(app));
		articleList.imageUrl = "http://content.example/images/mflife/videos/K50_2.jpg";
		
		for(VideosContent.VideoGroup group : type.getGroups()){
			
			final Cursor categoryCursor =new QueryBuilder(TableVideoCategories._CONTENT_URI)
				.select("_id", "title", "text", "image_url")
				.wherePartnerId(app.getPartnerId())
				.whereColumnEquals("group_id", group.id)
				.orderBy("title")
				.query(this);

			if (!categoryCursor.moveToFirst()) {
				categoryCursor.close();
				return null;
			}
		
			
			do {
				ArticleItem articelItem = new ArticleItem();
				articelItem.optionalSpecialCategoryId = GENOPTRÆNING;
				articelItem.id = categoryCursor.getLong(0);
				articelItem.title = categoryCursor.getString(1);
				articelItem.imageUrl = categoryCursor.getString(3);
				articleList.subItems.add(articelItem);
			} while (categoryCursor.moveToNext());
			categoryCursor.close();
		}

		return articleList;
}
	
	
	/**
	 * Builds a header-only card with no sub-items, so its gallery count is 1 and the base adapter
	 * hides the swipe indicator.
	 */
	private ArticleItem addForbrænding(){
		

		ArticleItem articleList = new ArticleItem();
		articleList.articleClass = MFMenuItems.BURN_TABLE.activityClass;
		articleList.optionalSpecialCategoryId = BURN_TABLE;
		articleList.firstItem = true;
		articleList.title = getString(MFMenuItems.BURN_TABLE.getStringRes(app));
		articleList.imageUrl = "http://content.example/images/mflife/articles/img_mere_om_motion.jpg";
		
		return articleList;
	}

	
	@Override
	public OnItemClickListener getSpecialClickListener(final ArticleItem item) {
		if (item.optionalSpecialCategoryId == EXERCISES_SPECIAL_ITEM)
			return new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {

					// open exercise guide
					if (pos == 0) {
						Intent recipeIntent = new Intent(MotionSwipableListActivity.this, MFMenuItems.EXERCISE_GUIDE.activityClass)
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(recipeIntent);

						// go to exercise list
					} else {
						Intent i = new Intent(MotionSwipableListActivity.this, ExerciseGuideListActivity.class);
						// The category id is narrowed to int for this extra, so id 7 is passed as
						// 7.
						i.putExtra("category_id", (int) id);
						startActivity(i);
					}
				}
			};
			
		else if(item.optionalSpecialCategoryId == GENOPTRÆNING)
			return new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {

					// open rehabilitation videos
					if (pos == 0) {
						Intent recipeIntent = new Intent(MotionSwipableListActivity.this, MFMenuItems.GENOPTRAENING.activityClass)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// These are the GENOPTRAENING menu extras that addRehabilitation stored on
						// the card.
						recipeIntent.putExtras(item.extras);
		
						startActivity(recipeIntent);
						
						// go to video list
					} else {
						final Intent i = new Intent(MotionSwipableListActivity.this,
								VideoListActivity.class);

						i.putExtra("videoCategoryId", id);
						startActivity(i);
					}
				}
			};
		else if(item.optionalSpecialCategoryId == BURN_TABLE)
			return new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {

					// open burn table
					if (pos == 0) {
						Intent recipeIntent = new Intent(MotionSwipableListActivity.this, MFMenuItems.BURN_TABLE.activityClass)
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						startActivity(recipeIntent);
						
					}
					
				}
			};
			
		// Any other tag gets null, so the base class uses its default article listener.
		return null;
	}

}
