/*
 * Serves a SwipeableItem's list of views to a pager, using each page's SwipeViewInfo as its key
 * object. A map from that key to the created view lets isViewFromObject and destroyItem find the
 * view again. instantiateItem casts the container, so it must be a SwipeableViewPager.
 */
package com.weltenex.adapters.swipe;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.weltenex.adapters.swipe.SwipeableItem.SwipeViewInfo;

import java.util.HashMap;
import java.util.Map;

class SwipeablePagerAdapter extends PagerAdapter {

	private final SwipeableItem item;
	/**
	 * An entry is overwritten when its page is created again, but destroyItem leaves it in place.
	 */
	private Map<SwipeViewInfo, View> map = new HashMap<SwipeViewInfo, View>();

    public SwipeablePagerAdapter(SwipeableItem item) {
		this.item = item;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		SwipeViewInfo viewId = (SwipeViewInfo) object;
		View view = map.get(viewId);
		((ViewPager) container).removeView(view);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		SwipeViewInfo viewId = item.swipeViews.get(position);
		View view = item.createView(viewId.id, container);
		map.put(viewId, view);
		((SwipeableViewPager) container).addView(view, 0);
		return viewId;
	}

	@Override
	public int getCount() {
		return item.swipeViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == map.get( (SwipeViewInfo) object );
	}

}
