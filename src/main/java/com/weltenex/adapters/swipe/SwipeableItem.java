/*
 * Models a page that can be swiped sideways by keeping an ordered list of view ids, with the main
 * view in it and side views pushed onto either end. A pager adapter reads that list by position
 * and calls createView for each id. createView wraps the subclass's inflated content in a frame
 * and overlays arrow icons toward whichever neighbours exist. The current position is cached
 * lazily from the main view's index. Arrow sizing is loaded once from resources into a static
 * field shared by every instance.
 */
package com.weltenex.adapters.swipe;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.weltenex.R;

import java.util.LinkedList;

public abstract class SwipeableItem {

    /**
     * Identifies a page by its view id alone; equals and hashCode both use only id, so two
     * instances with the same id compare equal in the list and act as the same map key.
     */
    static class SwipeViewInfo {
        public final int id;

        public SwipeViewInfo(int id) {
            this.id = id;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof SwipeViewInfo && this.id == ((SwipeViewInfo) o).id;
        }

        @Override
        public int hashCode() {
            return id;
        }
    }

    private static class SwipeArrowParams {

        public final int size;
        public final int rightMargin;
        public final int topMargin;
        public final int distanceBetween;

        public SwipeArrowParams(int iconSize, int distanceFromRight, int distanceFromTop, int distanceBetween) {
            size = iconSize;
            rightMargin = distanceFromRight;
            topMargin = distanceFromTop;
            this.distanceBetween = distanceBetween;
        }
    }

	/**
	 * Filled on the first createView call from that parent's resources, then reused by all
	 * instances whatever parent they are given later.
	 */
	private static SwipeArrowParams arrowParams = null;
	private final SwipeViewInfo mainViewInfo;
	private Integer mCurrentPosition = null;
	protected LinkedList<SwipeViewInfo> swipeViews = new LinkedList<SwipeViewInfo>();

	public SwipeableItem(int mainViewId) {
		mainViewInfo = new SwipeViewInfo(mainViewId);
        swipeViews.add(mainViewInfo);
	}
	
	/**
	 * Falls back to the main view's index on the first call and caches it, so later additions
	 * don't move it: with the main view at 0, adding a left view after the first call still
	 * returns 0 unless setCurrentPosition is used.
	 */
	public int getCurrentPosition() {
		if (mCurrentPosition == null) {
			mCurrentPosition = getMainItemPosition();
		}
		return mCurrentPosition;
	}

	public void setCurrentPosition(int pos) {
		mCurrentPosition = pos;
	}
	
	public int getMainItemPosition() {
	    return swipeViews.indexOf(mainViewInfo);
	}

    public SwipeViewInfo getLeftmostView() {
        return swipeViews.getFirst();
    }

    public SwipeViewInfo getRightmostView() {
        return swipeViews.getLast();
    }

	/**
	 * Each left view pushes the main view one index further right; only the main id is rejected,
	 * so equal ids among side views are accepted and will compare equal.
	 */
	public void addSwipeLeftView(int viewId) {
        if (viewId == mainViewInfo.id) {
            throw new IllegalArgumentException(String.format("SwipeView cannot have same id as main view (%d)", mainViewInfo.id));
        }

        SwipeViewInfo swipeView = new SwipeViewInfo(viewId);
        swipeViews.addFirst(swipeView);
	}

	public void addSwipeRightView(int viewId) {
        if (viewId == mainViewInfo.id) {
            throw new IllegalArgumentException(String.format("SwipeView cannot have same id as main view (%d)", mainViewInfo.id));
        }

        SwipeViewInfo swipeView = new SwipeViewInfo(viewId);
        swipeViews.addLast(swipeView);
	}
	
	/**
	 * Returns -1 for any position outside 0..size-1, for example 3 on a list of three views.
	 */
	public int getViewId(int position) {
		if (position >= 0 && position < swipeViews.size()) {
			return swipeViews.get(position).id;
		}
		else {
			return -1;
		}
	}

    public int getBackgroundImageRes() {
        return 0;
    }
	
	public View createView(int type, ViewGroup parent) {
		
		if (arrowParams == null) {
			// Load the parameters from dimension resources
			Resources res = parent.getResources();			
			arrowParams = new SwipeArrowParams(
			    res.getDimensionPixelSize(R.dimen.swipe_arrow_size),
			    res.getDimensionPixelSize(R.dimen.swipe_arrow_distance_from_right),
			    res.getDimensionPixelSize(R.dimen.swipe_arrow_distance_from_top),
			    res.getDimensionPixelSize(R.dimen.swipe_arrow_distance_between));
		}
		
		FrameLayout view = new FrameLayout(parent.getContext());
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		// Create the content
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// The subclass builds the content for this id, and it is added first so the arrows added
		// after it draw above it.
		View child = createView(type, parent, inflater);
		view.addView(child);
		
		// Add the arrows
	    if (type != getLeftmostView().id) {        
            // Only a view with something to its left gets this arrow, placed at the top-right
            // corner and inset by the loaded margins.
            ImageView left = new ImageView(parent.getContext());
            left.setImageResource(R.drawable.swipe_arrow_right);
            FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(
            		arrowParams.size,
                    arrowParams.size,
                    Gravity.RIGHT | Gravity.TOP);
            leftParams.rightMargin = arrowParams.rightMargin;
            leftParams.topMargin = arrowParams.topMargin;
            view.addView(left, leftParams);
	    }	    
	    
        // The second arrow appears only when a view lies to the right; if the first arrow is also
        // present, this one is pushed left by one icon plus the gap, so size 24, margin 8 and gap
        // 4 give right margins of 8 and 36.
        if (type != getRightmostView().id) {       
            ImageView right = new ImageView(parent.getContext());
            right.setImageResource(R.drawable.swipe_arrow_left);
            FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(
            		arrowParams.size,
                    arrowParams.size,
                    Gravity.RIGHT | Gravity.TOP);
            rightParams.rightMargin = arrowParams.rightMargin;
            rightParams.topMargin = arrowParams.topMargin;
            	if (type != getLeftmostView().id) {
            		rightParams.rightMargin += arrowParams.size + arrowParams.distanceBetween;
            	}
            view.addView(right, rightParams);
        }		
		
		return view;
	}
	
	// For sub-class implementations
	protected abstract View createView(int type, ViewGroup parent, LayoutInflater inflater);
}
