/*
 * Backs the dashboard settings list, where each row is a dashboard item type with an on/off
 * toggle, and rows can be reordered by dragging. refresh builds the rows from the stored order,
 * marked on, followed by any remaining default types, marked off, and keeps that state in
 * activeTypes. A drop and a toggle change both go through saveState. saveState writes only the
 * active types, in their current row order, back to the dashboard store and then notifies the
 * listener.
 */
package com.weltenex.modules.dashboard.old;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.DragSortListView.DropListener;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.modules.dashboard.old.OldDashboardItem.Type;
import com.weltenex.ui.MFAutoResizeTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OldDashboardSettingsAdapter extends ArrayAdapter<Type> {
	
	private final MFActivity activity;
	private final DragSortListView list;
	private final SettingsAdapterListener mListener;
	/**
	 * Holds the on/off state for each type. refresh puts an entry for every type it adds, and
	 * getView depends on that when it unboxes the value for the toggle.
	 */
	private Map<Type, Boolean> activeTypes = new HashMap<OldDashboardItem.Type, Boolean>();
	
	public interface SettingsAdapterListener {
		void dashboardItemOrderChanged();
	}
	
	public OldDashboardSettingsAdapter(MFActivity activity, DragSortListView list, SettingsAdapterListener listener) {
		super(activity, R.layout.listitem_old_dashboard_settings_module);
		this.activity = activity;
		this.list = list;
		this.mListener = listener;
		
		list.setAdapter(this);
		list.setDropListener(new DropListener() {
			public void drop(int from, int to) {
				// Moves the row by removing it and inserting it again at the target index, then
				// saves at once. Moving an inactive type changes only its row position, because
				// saveState stores active types only.
				Type type = getItem(from);
				remove(type);
				insert(type, to);
				saveState();
			}
		});
		
		refresh();
	}
	
	public void refresh() {
		this.clear();
		this.activeTypes.clear();
		
		// Stored types come first, in stored order, and count as active. Default-order types not
		// already present are added after them as inactive. For example, stored [A, C] with
		// default [A, B, C, D] gives rows A, C, B, D, with A and C on.
		for (OldDashboardItem.Type t : ((MFActivity)this.activity).app.content.dashboard.getDashboardOrder()) {
			this.add(t);
			this.activeTypes.put(t, true);
		}
		for (OldDashboardItem.Type t : OldDashboardItem.Type.getDefaultOrder(((MFActivity)this.activity).app)) {
			if (!this.activeTypes.containsKey(t)) {
				this.add(t);
				this.activeTypes.put(t, false);
			}
		}
	}
	
	@Override
	public void add(Type object) {
		// Compares by identity in a linear scan, so a type that is already in the list is skipped
		// rather than shown twice.
		for (int i=0 ; i<this.getCount() ; i++) {
			if (this.getItem(i) == object) {
				return;
			}
		}
		super.add(object);
	}
	
	private void saveState() {
		List<Type> typeList = new ArrayList<OldDashboardItem.Type>(this.getCount());
		Type t;
		for (int i=0 ; i<this.getCount() ; i++) {
			t = this.getItem(i);
			if (this.activeTypes.containsKey(t) && this.activeTypes.get(t)) {
				typeList.add(t);
			}
		}
		
		((MFActivity)this.activity).app.content.dashboard.storeDashboardOrder(typeList.toArray(new Type[typeList.size()]));
		
		this.mListener.dashboardItemOrderChanged();
	}
	
	private static class ViewHolder {
		public final RelativeLayout outerLayout;
		public final MFAutoResizeTextView txtTitle;
		public final ToggleButton toggleButton;
		
		public ViewHolder(RelativeLayout outerLayout, MFAutoResizeTextView txtTitle, ToggleButton toggleButton) {
			this.outerLayout = outerLayout;
			this.txtTitle = txtTitle;
			this.toggleButton = toggleButton;
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Type type = this.getItem(position);
		ViewHolder vh;
		
		if (convertView == null) {
			RelativeLayout outerLayout = (RelativeLayout)activity.getLayoutInflater().inflate(R.layout.listitem_old_dashboard_settings_module, parent, false);

			MFAutoResizeTextView txtTitle = (MFAutoResizeTextView)outerLayout.findViewById(R.id.txtTitle);
			ToggleButton toggleButton = (ToggleButton)outerLayout.findViewById(R.id.toggleButton);
			
			vh = new ViewHolder(outerLayout, txtTitle, toggleButton);
			
			outerLayout.setTag(vh);
		}
		else {
			vh = (ViewHolder)convertView.getTag();
		}

		vh.txtTitle.setText(type.titleRes);
		// The listener is cleared before setChecked because a recycled row still carries the
		// listener for its previous type. Without this step, binding the row would write that
		// type's state and trigger a save.
		vh.toggleButton.setOnCheckedChangeListener(null);
		vh.toggleButton.setChecked(this.activeTypes.get(type));
		vh.toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				OldDashboardSettingsAdapter.this.activeTypes.put(type, isChecked);
				saveState();
			}
		});

		return vh.outerLayout;
	}

}
