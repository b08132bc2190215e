/*
 * Shows each SwipeableItem as a list row that pages sideways, with the fixed row height given at
 * construction. getView builds a new pager per row, fed by an adapter over that row's item. The
 * page the user selects is saved into the item and restored on the next getView. A tap is passed
 * back to the list as an item click, and a nonzero background resource puts the pager over a
 * cropped image.
 */
package com.weltenex.adapters.swipe;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

public class SwipeableAdapter extends ArrayAdapter<SwipeableItem> {

	private final ListView mList;
	private final int itemHeight;
	
	public SwipeableAdapter(Context context, ListView list,
			int height) {
		// Resource id 0 is passed because getView builds every row itself instead of inflating a
		// layout.
		super(context, 0);
		mList = list;
		itemHeight = height;
	}

	public int getItemHeight() {
		return itemHeight;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewPager swipeView = new SwipeableViewPager(getContext());

		final SwipeableItem item = getItem(position);
		PagerAdapter swipeAdapter = new SwipeablePagerAdapter(item);
		
		swipeView.setAdapter(swipeAdapter);
		swipeView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT, itemHeight));
		// Restores the page saved by onPageSelected, because each row is rebuilt as a new pager.
		swipeView.setCurrentItem(item.getCurrentPosition());

		swipeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// This line delivers the click to the list
				mList.performItemClick(v, position,
						mList.getItemIdAtPosition(position));
			}
		});

		swipeView
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						item.setCurrentPosition(position);
					}

					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});
		
		ViewGroup containerView;
		int backgroundRes = item.getBackgroundImageRes();
		// Zero means the item has no background image, so the pager itself becomes the row.
		if (backgroundRes != 0) {
			// Put the pager over a background image
			RelativeLayout rl = new RelativeLayout(getContext());
			rl.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT, itemHeight));
			ImageView iv = new ImageView(getContext());
			iv.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setImageResource(backgroundRes);
			// The image is added before the pager so the pager is drawn on top of it.
			rl.addView(iv);
			rl.addView(swipeView);
			containerView = rl;
		}
		else {
			containerView = swipeView;
		}
				
		return containerView;
	}

}
