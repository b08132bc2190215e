/*
 * Stand-in for CommonsWare's MergeAdapter (com.commonsware.cwac.merge), which no package registry serves:
 * a ListAdapter that shows, one after the other, the single views and the rows of the adapters added to it.
 * Added views are not selectable and are never recycled; an added adapter's rows keep their own view
 * types and enabled state, and its data changes are passed on. Only the members the project calls are present.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {

	/** One added piece: either a single view or an adapter. */
	private static class Piece {
		final View view;
		final ListAdapter adapter;

		Piece(View view, ListAdapter adapter) {
			this.view = view;
			this.adapter = adapter;
		}

		int getCount() {
			return view != null ? 1 : adapter.getCount();
		}
	}

	private final List<Piece> mPieces = new ArrayList<Piece>();

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	/** Appends a single, non-selectable view as one row. */
	public void addView(View view) {
		mPieces.add(new Piece(view, null));
		notifyDataSetChanged();
	}

	/** Appends all rows of adapter; its changes are passed on to this adapter's observers. */
	public void addAdapter(ListAdapter adapter) {
		mPieces.add(new Piece(null, adapter));
		adapter.registerDataSetObserver(mObserver);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Piece piece : mPieces) {
			count += piece.getCount();
		}
		return count;
	}

	/** The piece holding position; positionInPiece[0] is set to the position within that piece. */
	private Piece pieceAt(int position, int[] positionInPiece) {
		for (Piece piece : mPieces) {
			int count = piece.getCount();
			if (position < count) {
				positionInPiece[0] = position;
				return piece;
			}
			position -= count;
		}
		throw new IndexOutOfBoundsException("No row " + position + " in MergeAdapter");
	}

	@Override
	public Object getItem(int position) {
		int[] local = new int[1];
		Piece piece = pieceAt(position, local);
		return piece.view != null ? piece.view : piece.adapter.getItem(local[0]);
	}

	@Override
	public long getItemId(int position) {
		int[] local = new int[1];
		Piece piece = pieceAt(position, local);
		return piece.view != null ? position : piece.adapter.getItemId(local[0]);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] local = new int[1];
		Piece piece = pieceAt(position, local);
		return piece.view != null ? piece.view : piece.adapter.getView(local[0], convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		int count = 0;
		for (Piece piece : mPieces) {
			if (piece.adapter != null) {
				count += piece.adapter.getViewTypeCount();
			}
		}
		return Math.max(1, count);
	}

	@Override
	public int getItemViewType(int position) {
		int typeOffset = 0;
		for (Piece piece : mPieces) {
			int count = piece.getCount();
			if (position < count) {
				if (piece.view != null) {
					// a single view must never be handed to another row for reuse
					return IGNORE_ITEM_VIEW_TYPE;
				}
				int type = piece.adapter.getItemViewType(position);
				return type == IGNORE_ITEM_VIEW_TYPE ? type : typeOffset + type;
			}
			position -= count;
			if (piece.adapter != null) {
				typeOffset += piece.adapter.getViewTypeCount();
			}
		}
		throw new IndexOutOfBoundsException("No row " + position + " in MergeAdapter");
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int[] local = new int[1];
		Piece piece = pieceAt(position, local);
		return piece.view == null && piece.adapter.isEnabled(local[0]);
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}
}
