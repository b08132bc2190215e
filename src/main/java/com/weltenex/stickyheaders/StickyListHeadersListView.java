/*
 * Pins group headers on a ListView. setAdapter wraps a StickyListHeadersAdapter in AdapterWrapper,
 * whose rows are WrapperViews holding the item plus, for the first item of each header id, that
 * item's header. After the rows are drawn, dispatchDraw paints a cached header for the topmost
 * visible item over the top edge, pushed up as the next row with a header arrives. The cache in
 * mStickyHeader, mStickyHeaderId and mStickyHeaderValid is rebuilt after data changes, a new
 * adapter or a width change.
 */
package com.weltenex.stickyheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A {@link ListView} showing the items of a {@link StickyListHeadersAdapter} grouped under their headers.
 * Each item that starts a new header id gets the header shown above it, and the header of the topmost
 * visible item stays pinned at the top of the list while scrolling.
 */
public class StickyListHeadersListView extends ListView {

	/**
	 * Null when the adapter set is not a StickyListHeadersAdapter, which turns pinning off.
	 */
	private AdapterWrapper mAdapter;

	/**
	 * The cached pinned header, its header id, and whether it still matches the data and width.
	 */
	private View mStickyHeader;
	private long mStickyHeaderId;
	private boolean mStickyHeaderValid;

	/**
	 * Any data change only marks the cache stale; the next draw rebuilds the header view.
	 */
	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mStickyHeaderValid = false;
		}

		@Override
		public void onInvalidated() {
			mStickyHeaderValid = false;
		}
	};

	public StickyListHeadersListView(Context context) {
		super(context);
	}

	public StickyListHeadersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StickyListHeadersListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			// The old adapter must stop reporting to this view before a new one is set.
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mStickyHeader = null;
		mStickyHeaderValid = false;

		if (adapter instanceof StickyListHeadersAdapter) {
			mAdapter = new AdapterWrapper((StickyListHeadersAdapter) adapter);
			mAdapter.registerDataSetObserver(mDataSetObserver);
			// The ListView sees only the wrapper, so every row it gets is a WrapperView.
			super.setAdapter(mAdapter);
		} else {
			mAdapter = null;
			super.setAdapter(adapter);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawing after the rows puts the pinned header on top of them.
		super.dispatchDraw(canvas);

		if (mAdapter == null || getChildCount() == 0) {
			return;
		}
		int firstChildIndex = -1;
		int position = -1;
		for (int i = 0; i < getChildCount(); i++) {
			// Maps a child to an adapter position by skipping the list's own header views; with
			// two header views and the first visible position 0, children 0 and 1 give -2 and -1,
			// and child 2 gives position 0. Footers fall outside the count.
			int p = getFirstVisiblePosition() + i - getHeaderViewsCount();
			if (p >= 0 && p < mAdapter.getCount()) {
				firstChildIndex = i;
				position = p;
				break;
			}
		}
		if (position < 0) {
			return;
		}

		// Nothing to pin while the first row is not scrolled past the top, or while that row shows its own header there
		View firstChild = getChildAt(firstChildIndex);
		boolean firstRowHasHeader = firstChild instanceof WrapperView && ((WrapperView) firstChild).header != null;
		// Pinning is skipped while the first row starts at or below the top padding and it is not
		// scrolled past the top, and also when it sits exactly at the top with its own header
		// showing.
		if (firstChild.getTop() > getPaddingTop() || (firstRowHasHeader && firstChild.getTop() == getPaddingTop())) {
			return;
		}

		long headerId = mAdapter.delegate.getHeaderId(position);
		// The header view is fetched again only when the cache is stale, missing or for another
		// header id; the old view is offered back for reuse.
		if (!mStickyHeaderValid || mStickyHeader == null || mStickyHeaderId != headerId) {
			mStickyHeader = mAdapter.delegate.getHeaderView(position, mStickyHeader, this);
			mStickyHeaderId = headerId;
			mStickyHeaderValid = true;
			measureStickyHeader();
		}
		if (mStickyHeader == null) {
			return;
		}
		// The height comes from measureStickyHeader, which ran when the view was fetched or on an
		// earlier draw.
		int headerHeight = mStickyHeader.getMeasuredHeight();

		// The next header pushes the pinned one out at the top
		int offset = 0;
		// Only the first later row that carries a header matters, since it is the next group's
		// start.
		for (int i = firstChildIndex + 1; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof WrapperView && ((WrapperView) child).header != null) {
				int limit = getPaddingTop() + headerHeight;
				if (child.getTop() < limit) {
					// Example: top padding 0, header height 40 and the next header row's top at 25
					// give offset -15, so the pinned header moves up and only its lower 25 pixels
					// show.
					offset = child.getTop() - limit;
				}
				break;
			}
		}

		int saveCount = canvas.save();
		// Clipping to the padded area keeps the shifted header from drawing over the padding.
		canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
		mStickyHeader.draw(canvas);
		canvas.restoreToCount(saveCount);
	}

	private void measureStickyHeader() {
		if (mStickyHeader == null) {
			return;
		}
		// The width is exact to the padded list width; the height is exact when the layout params
		// give a positive height, else unbounded.
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		ViewGroup.LayoutParams lp = mStickyHeader.getLayoutParams();
		if (lp != null && lp.height > 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
		}
		mStickyHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		// Laid out at the origin because dispatchDraw places it with a canvas translate.
		mStickyHeader.layout(0, 0, mStickyHeader.getMeasuredWidth(), mStickyHeader.getMeasuredHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A width change needs a new measure, so only width marks the cache stale.
		if (w != oldw) {
			mStickyHeaderValid = false;
		}
	}

	/**
	 * Row of the list: the header (when the item starts a new header id) above the item view.
	 */
	private static class WrapperView extends LinearLayout {
		/**
		 * The header child, null when this row starts no new group, and the item child.
		 */
		View header;
		View item;

		WrapperView(Context context) {
			super(context);
			setOrientation(VERTICAL);
		}

		/**
		 * Views are swapped only when they differ from the current ones, so a recycled row that
		 * gets the same views back is untouched; the header always goes in at index 0, above the
		 * item.
		 */
		void update(View newHeader, View newItem) {
			if (item != newItem) {
				if (item != null) {
					removeView(item);
				}
				detachFromParent(newItem);
				addView(newItem);
				item = newItem;
			}
			if (header != newHeader) {
				if (header != null) {
					removeView(header);
				}
				if (newHeader != null) {
					detachFromParent(newHeader);
					addView(newHeader, 0);
				}
				header = newHeader;
			}
		}

		/**
		 * A view can have only one parent, so a reused view is removed from its old one before it
		 * is added here.
		 */
		private static void detachFromParent(View view) {
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}
	}

	/**
	 * Passes everything through to the {@link StickyListHeadersAdapter} but wraps each row in a
	 * {@link WrapperView} that carries the header when the item is the first of its header id.
	 */
	private static class AdapterWrapper extends BaseAdapter {
		final StickyListHeadersAdapter delegate;

		AdapterWrapper(StickyListHeadersAdapter delegate) {
			this.delegate = delegate;
		}

		/**
		 * A row shows a header when it is the first row or its header id differs from the row
		 * before; ids A, A, B put headers on positions 0 and 2.
		 */
		boolean showsHeader(int position) {
			return position == 0 || delegate.getHeaderId(position) != delegate.getHeaderId(position - 1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled WrapperView offers its old item and header to the delegate as convert
			// views.
			WrapperView wrapper = convertView instanceof WrapperView ? (WrapperView) convertView : new WrapperView(parent.getContext());
			View item = delegate.getView(position, wrapper.item, parent);
			View header = null;
			if (showsHeader(position)) {
				// The header is built with the wrapper as its parent, while the pinned header uses
				// the list.
				header = delegate.getHeaderView(position, wrapper.header, wrapper);
			}
			wrapper.update(header, item);
			return wrapper;
		}

		@Override
		public int getCount() {
			return delegate.getCount();
		}

		@Override
		public Object getItem(int position) {
			return delegate.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return delegate.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return delegate.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return delegate.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return delegate.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return delegate.isEmpty();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return delegate.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return delegate.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Observers go straight to the delegate, so both the ListView and this view hear its
			// data changes directly.
			delegate.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			delegate.unregisterDataSetObserver(observer);
		}
	}
}
