/*
 * Implements both special-item hooks of SwipeableListActivity by returning null, so this list
 * defines no special article items and no special click listeners.
 */
package com.weltenex.dashboard_swipe_list;

import android.widget.AdapterView;

import com.weltenex.config.menu.MFMenuItem;

public class WellbeingSwipableListActivity extends SwipeableListActivity {

	@Override
	public AdapterView.OnItemClickListener getSpecialClickListener(SwipeableListActivity.ArticleItem item) {
		return null;
	}

	@Override
	public SwipeableListActivity.ArticleItem getSpecialArticleItem(MFMenuItem menuItem) {
		return null;
	}
}
