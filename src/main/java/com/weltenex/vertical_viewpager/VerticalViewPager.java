/*
 * Vertical paging container: pages from a PagerAdapter are laid out one under another, one page
 * height apart, and the view's own scrollY selects which page is visible. populate keeps mItems,
 * the adapter objects for the pages around mCurItem, in step with the adapter by creating and
 * destroying pages, and onLayout places each child by the position in its ItemInfo. While
 * dragging, touch handling moves scrollY directly; on release it picks a target page and animates
 * there with a Scroller that mSettleRunnable steps once per animation frame. Listeners are told of
 * scroll offsets, selected pages and the idle, dragging and settling states.
 */
package com.weltenex.vertical_viewpager;

import java.util.ArrayList;
import java.util.Iterator;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A pager whose pages fill the pager and are stacked vertically: page n starts at scrollY = n * page height.
 * The user drags or flings up and down between pages; {@link #setCurrentItem(int)} scrolls to a page.
 * Pages come from a {@link PagerAdapter}; only the current page and its neighbours within the
 * offscreen page limit are kept as children.
 */
public class VerticalViewPager extends ViewGroup {

	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_DRAGGING = 1;
	public static final int SCROLL_STATE_SETTLING = 2;

	/**
	 * Fewest pages kept on each side of the current page; setOffscreenPageLimit raises smaller
	 * values to this.
	 */
	private static final int DEFAULT_OFFSCREEN_PAGES = 1;
	/**
	 * Cap on the settle duration, applied after the velocity- or distance-based value.
	 */
	private static final int MAX_SETTLE_DURATION = 600; // ms
	/**
	 * Least total drag, in dp, for a release to count as a fling; init converts it to pixels.
	 */
	private static final int MIN_FLING_DISTANCE = 25; // dp

	/**
	 * Callback for changes of the current page and the scroll position.
	 */
	public interface OnPageChangeListener {

		/**
		 * @param position the page at the top of the screen
		 * @param positionOffset fraction [0, 1) of the following page that is shown
		 * @param positionOffsetPixels the offset in pixels
		 */
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		/**
		 * @param state {@link VerticalViewPager#SCROLL_STATE_IDLE}, {@link VerticalViewPager#SCROLL_STATE_DRAGGING}
		 *            or {@link VerticalViewPager#SCROLL_STATE_SETTLING}
		 */
		void onPageScrollStateChanged(int state);
	}

	/**
	 * Pairs an object returned by the adapter's instantiateItem with its page position; children
	 * are matched to it through isViewFromObject.
	 */
	private static class ItemInfo {
		final Object object;
		final int position;

		ItemInfo(Object object, int position) {
			this.object = object;
			this.position = position;
		}
	}

	/**
	 * Quintic ease-out, (t-1)^5 + 1, so the scroll starts fast and slows towards the end; t = 0.5
	 * gives 0.96875.
	 */
	private static final Interpolator sInterpolator = new Interpolator() {
		@Override
		public float getInterpolation(float t) {
			t -= 1.0f;
			return t * t * t * t * t + 1.0f;
		}
	};

	/**
	 * Static slot that other code can set and read to reach one pager; this class does not assign
	 * it itself.
	 */
	private static VerticalViewPager sInstance;

	public static VerticalViewPager getInstance() {
		return sInstance;
	}

	public static void setInstance(VerticalViewPager viewPager) {
		sInstance = viewPager;
	}

	/**
	 * True when the current (or last) touch gesture on the pager turned into a page drag; reset when a new
	 * touch goes down. Views lying over the pager check it so that a swipe is not taken as their click.
	 */
	public boolean pagerClicked = false;

	private PagerAdapter mAdapter;
	/**
	 * Pages currently created, not sorted by position, so every lookup scans the whole list.
	 */
	private final ArrayList<ItemInfo> mItems = new ArrayList<ItemInfo>();
	/**
	 * Selected page; settles and jumps end at scrollY = mCurItem * page height.
	 */
	private int mCurItem;
	private int mOffscreenPageLimit = DEFAULT_OFFSCREEN_PAGES;
	private OnPageChangeListener mOnPageChangeListener;
	private int mScrollState = SCROLL_STATE_IDLE;
	/**
	 * True until the first layout after attaching; while true, setCurrentItem(int) jumps instead
	 * of animating, and onLayout scrolls to mCurItem.
	 */
	private boolean mFirstLayout = true;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private int mMinimumVelocity;
	private int mMaximumVelocity;
	private int mFlingDistance;
	private boolean mIsBeingDragged;
	private float mInitialMotionX;
	private float mInitialMotionY;
	private float mLastMotionY;

	/**
	 * One frame of the settle: it applies the Scroller's current Y and posts itself again until
	 * the Scroller finishes, then completeScroll reports idle.
	 */
	private final Runnable mSettleRunnable = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(0, mScroller.getCurrY());
				if (!mScroller.isFinished()) {
					ViewCompat.postOnAnimation(VerticalViewPager.this, this);
					return;
				}
			}
			completeScroll();
		}
	};

	public VerticalViewPager(Context context) {
		super(context);
		init(context);
	}

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VerticalViewPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setWillNotDraw(false);
		setFocusable(true);
		mScroller = new Scroller(context, sInterpolator);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledPagingTouchSlop();
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
		// Converts dp to pixels: 25 dp at density 2 gives 50 px.
		mFlingDistance = (int) (MIN_FLING_DISTANCE * context.getResources().getDisplayMetrics().density);
	}

	// ADAPTER AND PAGES

	/**
	 * Replaces the adapter: the pages of the previous adapter are destroyed and the pager shows page 0 of the new one.
	 */
	public void setAdapter(PagerAdapter adapter) {
		// The old adapter's pages are destroyed before the switch, since the ItemInfo objects
		// belong to that adapter.
		if (mAdapter != null) {
			for (ItemInfo ii : mItems) {
				mAdapter.destroyItem(this, ii.position, ii.object);
			}
			mItems.clear();
		}
		// Stops a running settle so it cannot move the new pages towards the old target.
		abortSettling();
		mAdapter = adapter;
		mCurItem = 0;
		scrollTo(0, 0);
		setScrollState(SCROLL_STATE_IDLE);
		if (mAdapter != null) {
			populate();
		}
		requestLayout();
	}

	/**
	 * Sets how many pages on each side of the current page are kept; at least 1.
	 */
	public void setOffscreenPageLimit(int limit) {
		if (limit < DEFAULT_OFFSCREEN_PAGES) {
			limit = DEFAULT_OFFSCREEN_PAGES;
		}
		if (limit != mOffscreenPageLimit) {
			mOffscreenPageLimit = limit;
			populate();
		}
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mOnPageChangeListener = listener;
	}

	/**
	 * Shows the given page; scrolls smoothly to it once the pager has been laid out.
	 */
	public void setCurrentItem(int item) {
		// Before the first layout the page height is unknown, so the item is set without animation
		// and onLayout applies the scroll.
		setCurrentItem(item, !mFirstLayout);
	}

	public void setCurrentItem(int item, boolean smoothScroll) {
		setCurrentItemInternal(item, smoothScroll, 0);
	}

	private void setCurrentItemInternal(int item, boolean smoothScroll, int velocity) {
		// Ignored when there are no pages; otherwise the item is clamped, so 7 with 5 pages
		// becomes 4.
		if (mAdapter == null || mAdapter.getCount() <= 0) {
			return;
		}
		item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
		boolean selectionChanged = mCurItem != item;
		mCurItem = item;
		// populate runs before the scroll, so the pages around the new item are created before
		// they come into view.
		populate();

		int destY = item * getPageHeight();
		if (smoothScroll) {
			smoothScrollTo(destY, velocity);
		} else {
			abortSettling();
			scrollTo(0, destY);
			setScrollState(SCROLL_STATE_IDLE);
		}
		// onPageSelected fires only when the index changes, and at once rather than when the
		// scroll ends.
		if (selectionChanged && mOnPageChangeListener != null) {
			mOnPageChangeListener.onPageSelected(item);
		}
	}

	/**
	 * Makes the children match the pages from mCurItem - limit to mCurItem + limit.
	 */
	private void populate() {
		if (mAdapter == null) {
			return;
		}
		int count = mAdapter.getCount();
		// With mCurItem 5, limit 1 and 10 pages, pages 4 to 6 are kept; with no pages, end is -1
		// and every item is destroyed.
		int start = Math.max(0, mCurItem - mOffscreenPageLimit);
		int end = Math.min(count - 1, mCurItem + mOffscreenPageLimit);

		// Pages out of range are destroyed first, then missing ones in range are created, so each
		// position has at most one ItemInfo.
		Iterator<ItemInfo> it = mItems.iterator();
		while (it.hasNext()) {
			ItemInfo ii = it.next();
			if (ii.position < start || ii.position > end) {
				it.remove();
				mAdapter.destroyItem(this, ii.position, ii.object);
			}
		}
		for (int position = start; position <= end; position++) {
			if (infoForPosition(position) == null) {
				mItems.add(new ItemInfo(mAdapter.instantiateItem(this, position), position));
			}
		}
	}

	private ItemInfo infoForPosition(int position) {
		for (ItemInfo ii : mItems) {
			if (ii.position == position) {
				return ii;
			}
		}
		return null;
	}

	private ItemInfo infoForChild(View child) {
		for (ItemInfo ii : mItems) {
			if (mAdapter.isViewFromObject(child, ii.object)) {
				return ii;
			}
		}
		return null;
	}

	// LAYOUT

	private int getPageHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes whatever size the parent gives, then forces each visible child to exactly the
		// padded area, so every page fills the pager.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));

		int childWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		int childHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
		int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, childWidth), MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, childHeight), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(childWidthSpec, childHeightSpec);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (h != oldh) {
			// keep the current page in place
			abortSettling();
			// Rescales the offset so the current page stays in view: page 2 going from 800 to 600
			// px tall (no padding) moves scrollY from 1600 to 1200.
			scrollTo(0, mCurItem * (h - getPaddingTop() - getPaddingBottom()));
			setScrollState(SCROLL_STATE_IDLE);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int pageHeight = b - t - getPaddingTop() - getPaddingBottom();
		int pageWidth = r - l - getPaddingLeft() - getPaddingRight();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE || mAdapter == null) {
				continue;
			}
			ItemInfo ii = infoForChild(child);
			if (ii == null) {
				continue;
			}
			// Children are stacked by adapter position, not child index: position 3 with page
			// height 500 and top padding 10 has its top at 1510.
			int top = getPaddingTop() + ii.position * pageHeight;
			child.layout(getPaddingLeft(), top, getPaddingLeft() + pageWidth, top + pageHeight);
		}
		// On the first layout after attaching, a current item chosen earlier is scrolled into view
		// now that the height is known.
		if (mFirstLayout) {
			scrollTo(0, mCurItem * pageHeight);
		}
		mFirstLayout = false;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mFirstLayout = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Drops pending settle frames so the runnable stops once the view is detached.
		removeCallbacks(mSettleRunnable);
		super.onDetachedFromWindow();
	}

	// SCROLLING

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		int pageHeight = getPageHeight();
		if (mOnPageChangeListener != null && pageHeight > 0) {
			// Splits scrollY into page and offset: scrollY 1250 with page height 500 reports page
			// 2, offset 0.5, 250 px.
			int position = t / pageHeight;
			int offsetPixels = t - position * pageHeight;
			mOnPageChangeListener.onPageScrolled(position, (float) offsetPixels / pageHeight, offsetPixels);
		}
	}

	private void setScrollState(int state) {
		// Repeated states are not reported, so listeners see only changes.
		if (mScrollState == state) {
			return;
		}
		mScrollState = state;
		if (mOnPageChangeListener != null) {
			mOnPageChangeListener.onPageScrollStateChanged(state);
		}
	}

	private void smoothScrollTo(int y, int velocity) {
		int sy = getScrollY();
		int dy = y - sy;
		if (dy == 0) {
			abortSettling();
			setScrollState(SCROLL_STATE_IDLE);
			return;
		}
		// At least 1, so the distance-based duration never divides by zero before layout.
		int pageHeight = Math.max(1, getPageHeight());
		velocity = Math.abs(velocity);
		int duration;
		if (velocity > 0) {
			// With a velocity: four times the travel time at that speed, so 500 px at 2000 px/s
			// gives 1000 ms, capped to 600. Without one: 100 ms plus 100 ms per page moved, so
			// half a page takes 150 ms.
			duration = 4 * Math.round(1000 * Math.abs((float) dy / velocity));
		} else {
			duration = (int) ((Math.abs(dy) / (float) pageHeight + 1) * 100);
		}
		duration = Math.min(duration, MAX_SETTLE_DURATION);

		removeCallbacks(mSettleRunnable);
		setScrollState(SCROLL_STATE_SETTLING);
		mScroller.startScroll(0, sy, 0, dy, duration);
		ViewCompat.postOnAnimation(this, mSettleRunnable);
	}

	private void abortSettling() {
		removeCallbacks(mSettleRunnable);
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
	}

	private void completeScroll() {
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
			scrollTo(0, mScroller.getFinalY());
		}
		setScrollState(SCROLL_STATE_IDLE);
	}

	// TOUCH

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A new touch clears pagerClicked; startDrag sets it again once the gesture becomes a
		// drag.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			pagerClicked = false;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// The end of a gesture always ends the drag and releases the velocity tracker here.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			mIsBeingDragged = false;
			recycleVelocityTracker();
			return false;
		}
		// Once dragging, every further event is taken from the children.
		if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
			return true;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mInitialMotionX = ev.getX();
			mInitialMotionY = mLastMotionY = ev.getY();
			// Touching the pager while it settles stops the animation and turns the touch straight
			// into a drag.
			if (mScrollState == SCROLL_STATE_SETTLING) {
				// catch the settling page
				abortSettling();
				startDrag();
			} else {
				mIsBeingDragged = false;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (isDragGesture(ev)) {
				startDrag();
				mLastMotionY = ev.getY();
			}
			break;
		}
		trackVelocity(ev);
		// Returning true takes the rest of the gesture away from the child that got the down
		// event.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mAdapter == null || mAdapter.getCount() == 0) {
			return false;
		}
		trackVelocity(ev);

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			abortSettling();
			mInitialMotionX = ev.getX();
			mInitialMotionY = mLastMotionY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged && isDragGesture(ev)) {
				startDrag();
			}
			if (mIsBeingDragged) {
				performDrag(ev.getY());
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mIsBeingDragged) {
				// Velocity in px per second, capped at the platform maximum; positive when the
				// finger moves down.
				mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
				int velocity = (int) mVelocityTracker.getYVelocity();
				int totalDelta = (int) (ev.getY() - mInitialMotionY);
				setCurrentItemInternal(determineTargetPage(velocity, totalDelta), true, velocity);
			} else if (mScrollState != SCROLL_STATE_IDLE) {
				setCurrentItemInternal(mCurItem, true, 0);
			}
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				setCurrentItemInternal(mCurItem, true, 0);
			}
			endDrag();
			break;
		}
		return true;
	}

	private boolean isDragGesture(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - mInitialMotionX);
		float dy = Math.abs(ev.getY() - mInitialMotionY);
		// A drag starts only when the vertical move exceeds the paging touch slop and the
		// horizontal move, leaving sideways gestures to the children.
		return dy > mTouchSlop && dy > dx;
	}

	private void startDrag() {
		mIsBeingDragged = true;
		pagerClicked = true;
		ViewParent parent = getParent();
		if (parent != null) {
			// Stops ancestors from intercepting the rest of the gesture.
			parent.requestDisallowInterceptTouchEvent(true);
		}
		setScrollState(SCROLL_STATE_DRAGGING);
	}

	private void endDrag() {
		mIsBeingDragged = false;
		recycleVelocityTracker();
	}

	/**
	 * Scrolls by the finger movement, at most to the neighbouring pages of the current one.
	 */
	private void performDrag(float y) {
		int pageHeight = getPageHeight();
		// A finger moving up gives a positive delta and scrolls towards later pages.
		float delta = mLastMotionY - y;
		mLastMotionY = y;
		// Keeps the scroll within one page above and below mCurItem, and within the first and last
		// page.
		float top = Math.max(0, mCurItem - 1) * pageHeight;
		float bottom = Math.min(mAdapter.getCount() - 1, mCurItem + 1) * pageHeight;
		float scrollY = Math.max(top, Math.min(bottom, getScrollY() + delta));
		// keep the fraction of a pixel for the next move
		mLastMotionY += scrollY - (int) scrollY;
		// scrollY 120.6 scrolls to 120 and adds 0.6 to mLastMotionY, so the next delta includes
		// the dropped 0.6.
		scrollTo(0, (int) scrollY);
	}

	private int determineTargetPage(int velocity, int deltaY) {
		int pageHeight = getPageHeight();
		if (pageHeight <= 0) {
			return mCurItem;
		}
		int scrollY = getScrollY();
		int currentPage = scrollY / pageHeight;
		float pageOffset = (float) (scrollY - currentPage * pageHeight) / pageHeight;
		int target;
		// A fling needs both a distance beyond mFlingDistance and a speed beyond the minimum; at
		// scrollY 1300 with height 500 (page 2), an upward fling gives 3 and a downward one gives
		// 2.
		if (Math.abs(deltaY) > mFlingDistance && Math.abs(velocity) > mMinimumVelocity) {
			// finger moving down shows the page above
			target = velocity > 0 ? currentPage : currentPage + 1;
		} else {
			// Otherwise the nearer page wins: an offset of 0.6 on page 2 rounds to 3.
			target = Math.round(currentPage + pageOffset);
		}
		// Clamped, so a fling past the last page stays on it.
		return Math.max(0, Math.min(target, mAdapter.getCount() - 1));
	}

	private void trackVelocity(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}

	private void recycleVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
}
