/*
 * Adds no special cards, so only article-list menu entries appear and every click uses the base
 * class's default handling.
 */
package com.weltenex.dashboard_swipe_list;

import android.widget.AdapterView;

import com.weltenex.config.menu.MFMenuItem;

public class SmokestopSwipableListActivity extends SwipeableListActivity {

	@Override
	public ArticleItem getSpecialArticleItem(MFMenuItem item) {
		return null;
	}

	@Override
	public AdapterView.OnItemClickListener getSpecialClickListener(ArticleItem item) {
		return null;
	}

}
