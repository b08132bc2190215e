package com.weltenex.vertical_viewpager;

import android.view.View;

/**
 * Supplies the pages of a {@link VerticalViewPager}. The pager asks for the pages around its current
 * item: {@link #instantiateItem(View, int)} adds the page for a position to the pager and returns a key
 * object for it, {@link #destroyItem(View, int, Object)} removes it again once it is out of range.
 */
public abstract class PagerAdapter {

	/**
	 * @return the number of pages
	 */
	public abstract int getCount();

	/**
	 * Creates the page for the given position and adds it to the container.
	 *
	 * @param container the {@link VerticalViewPager} showing the page
	 * @param position the page position
	 * @return an object representing the new page (may be the page view itself)
	 */
	public abstract Object instantiateItem(View container, int position);

	/**
	 * Removes the page for the given position from the container.
	 *
	 * @param container the {@link VerticalViewPager} showing the page
	 * @param position the page position
	 * @param object the object returned by {@link #instantiateItem(View, int)}
	 */
	public abstract void destroyItem(View container, int position, Object object);

	/**
	 * @return whether the page view belongs to the object returned by {@link #instantiateItem(View, int)}
	 */
	public abstract boolean isViewFromObject(View view, Object object);
}
