/*
 * Feeds the dashboard's drag-sort list with one row per module type, each row wrapping the
 * swipeable ViewPager built by SwipeableAdapter. Rows start in the stored dashboard order. A long
 * press shows a row's move overlay and marks it as dragging, and dropping a row reorders the rows.
 * The overlay's save button or the remove button writes the new order back through
 * itemOrderChanged, which also tells the listener. Per-item state lives in itemDataMap, keyed by
 * item, so it survives row views being recycled.
 */
package com.weltenex.modules.dashboard.old;

import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.DragSortListView.DropListener;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.adapters.swipe.SwipeableAdapter;
import com.weltenex.modules.dashboard.old.OldDashboardItem.Type;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.animation.Animate;

import java.util.HashMap;
import java.util.Map;

public class OldDashboardAdapter extends SwipeableAdapter {	
	private final OldDashboardActivity activity;
	private final WelteNexApplication app;
	private final LayoutInflater inflater;
	private final DragSortListView dslv;
	
	/**
	 * Holds the dragging flag and the last holder bound for each item; entries are created lazily
	 * in getView.
	 */
	private Map<OldDashboardItem, ItemData> itemDataMap = new HashMap<OldDashboardItem, ItemData>();
	private final OldDashboardAdapterListener mListener;
		
	public OldDashboardAdapter(OldDashboardActivity activity, WelteNexApplication app, DragSortListView dslv, OldDashboardAdapterListener listener) {
		super(activity, dslv, activity.getResources().getDimensionPixelSize(R.dimen.dashboard_item_height));
		this.activity = activity;
		this.app = app;
		this.dslv = dslv;
		mListener = listener;
		
		// dslv.setItemsHorizontallyScrollable(true); a method of a modified DragSortListView, not in the served 1.0 (see README)
		dslv.setAdapter(this);
				
		// Returning true consumes the long press. A row never bound by getView has no ItemData, so
		// nothing happens.
		dslv.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				OldDashboardItem item = (OldDashboardItem)getItem(position);
				ItemData data = itemDataMap.get(item);
				if(data != null) {
					
					Animate.fadeIn(data.holder.relativeLayoutMove, 200);
					data.isDragging = true;
				}
				return true;
			}
		});
		
		dslv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				OldDashboardItem item = (OldDashboardItem)getItem(position);
				ItemData data = itemDataMap.get(item);
				// Clicks are ignored while a row is in move mode, so tapping during a reorder does
				// not open the module.
				if(data != null && !data.isDragging) {
					item.performClick();
				}
			}
		});
		
		inflater = activity.getLayoutInflater();
		
		
		dslv.setDropListener(new DropListener() {
			@Override
			public void drop(int from, int to) {
				// Moves the item within the adapter only; the order is stored once the save or
				// remove button calls itemOrderChanged.
				OldDashboardItem item = (OldDashboardItem)getItem(from);
				remove(item);
				insert(item, to);
			}
		});
		
		refreshItemOrder();		
	}
	
	public void refreshItemOrder() {
		// Rebuilds the list from the stored order; add(Type) skips types already present, so a
		// type repeated in the stored order yields one row.
		clear();
		
		
		for(Type type : activity.app.content.dashboard.getDashboardOrder()) {
			add(type);
		}
	}
	
	public void add(Type type) {
		for(int i = 0; i < getCount(); i++) {
			OldDashboardItem item = (OldDashboardItem)getItem(i);
			if(item.getType() == type) {
				// Item is already added to adapter
				return;
			}
		}

		// Only reached when no row has this type, so each type gets at most one row.
		OldDashboardItem item = OldDashboardItem.create(type, activity, app, this);
		add(item);
	}
		
	public void itemOrderChanged() {
		// Types are collected in the current row order, so rows showing A, C, B store A, C, B, and
		// the listener is told afterwards.
		Type[] array = new Type[getCount()];
		for(int i = 0; i < getCount(); i++) {
			array[i] = ((OldDashboardItem)getItem(i)).getType();
		}
		app.content.dashboard.storeDashboardOrder(array);		
		mListener.dashboardItemOrderChanged();
	}
		

	public void refreshItems() {
		for(int i = 0; i < getCount(); i++) {
			OldDashboardItem item = (OldDashboardItem)getItem(i);
			item.refresh();
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final OldDashboardItem item = (OldDashboardItem)getItem(position);
		
		// The swipeable pager for this position comes from the base adapter and is placed in the
		// row's content frame below.
		final ViewPager viewPager = (ViewPager)super.getView(position, convertView, parent);
				
		final ViewHolder holder;
		// A new row inflates the base layout and caches its child views in a ViewHolder tag;
		// recycled rows reuse that holder.
		if (convertView == null) {
			FrameLayout outerLayout = (FrameLayout)inflater.inflate(R.layout.listitem_old_dashboard_base, parent, false);
			FrameLayout frameLayoutContent = (FrameLayout)outerLayout.findViewById(R.id.frameLayoutContent);
			RelativeLayout relativeLayoutMove = (RelativeLayout)outerLayout.findViewById(R.id.relativeLayoutMove);
			MFButton btnSavePosition = (MFButton)outerLayout.findViewById(R.id.btnSavePosition);
			MFButton btnRemoveModule = (MFButton)outerLayout.findViewById(R.id.btnRemoveModule);
			holder = new ViewHolder(outerLayout, frameLayoutContent, viewPager, relativeLayoutMove, btnSavePosition, btnRemoveModule);
			outerLayout.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();		
		}
		
		ItemData itemData;
		if(itemDataMap.containsKey(item)) {
			itemData = itemDataMap.get(item);
		} else {
			itemData = new ItemData();
		}
		// The holder is updated on every bind so the long-click handler animates the view
		// currently showing this item.
		itemData.holder = holder;
		itemDataMap.put(item, itemData);
		
		// Restores the move overlay for an item still dragging when its row is bound again.
		holder.relativeLayoutMove.setVisibility(itemData.isDragging ? View.VISIBLE : View.GONE);
		
		final ViewHolder capturedHolder = holder;
		final ItemData capturedData = itemData;
		// Listeners are attached again on each bind because a recycled row may have shown a
		// different item.
		holder.btnSavePosition.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Animate.fadeOut(capturedHolder.relativeLayoutMove, 200);
				capturedData.isDragging = false;
				itemOrderChanged();
			}
		});
		
		holder.btnRemoveModule.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				remove(item);
				itemOrderChanged();
			}
		});
		
		
		// Clearing first leaves exactly one pager in the frame when a recycled row is bound again.
		holder.frameLayoutContent.removeAllViews();
		holder.frameLayoutContent.addView(viewPager);
						
		return holder.outerLayout;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Each position is its own view type, so any convertView handed back was last used for the
		// same position.
		return position;
	}
		
	@Override
	public int getViewTypeCount() {
		return OldDashboardItem.Type._ALL_TYPES.size();
	}


	private static final class ItemData {
		public ViewHolder holder = null;
		public boolean isDragging = false;
	}

	private static final class ViewHolder {
		public final FrameLayout outerLayout;
		public final FrameLayout frameLayoutContent;
		public final ViewPager viewPager;

		public final RelativeLayout relativeLayoutMove;
		public final MFButton btnSavePosition;
		public final MFButton btnRemoveModule;

		public ViewHolder(FrameLayout outerLayout, FrameLayout frameLayoutContent, ViewPager viewPager, RelativeLayout relativeLayoutMove, MFButton btnSavePosition, MFButton btnRemoveModule) {
			this.outerLayout = outerLayout;
			this.frameLayoutContent = frameLayoutContent;
			this.viewPager = viewPager;
			this.relativeLayoutMove = relativeLayoutMove;
			this.btnSavePosition = btnSavePosition;
			this.btnRemoveModule = btnRemoveModule;
		}
	}

	public interface OldDashboardAdapterListener {
		public void dashboardItemOrderChanged();
	}
}
