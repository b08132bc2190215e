/*
 * Hosts the settings list. onCreateView creates a drag-sort list together with the adapter, which
 * binds itself to that list. Order changes reported by the adapter are forwarded to the host
 * activity through Callbacks, and the close menu action behaves like the back button.
 */
package com.weltenex.modules.dashboard.old;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.mobeta.android.dslv.DragSortListView;
import com.weltenex.R;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.modules.dashboard.old.OldDashboardSettingsAdapter.SettingsAdapterListener;

public class OldDashboardSettingsFragment extends MFFragment implements SettingsAdapterListener {
	
	public interface Callbacks {
		void dashboardItemOrderChanged();
	}

	private OldDashboardSettingsAdapter mAdapter;
	private Callbacks mListener;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement Callbacks, or this cast throws when the fragment is
		// attached.
		this.mListener = (Callbacks)activity;
	}
	
	/**
	 * Reloads the rows from the stored order, for example after the order was changed somewhere
	 * else. mAdapter exists only after onCreateView has run.
	 */
	public void notifyDashboardOrderChanged() {
		this.mAdapter.refresh();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.actionBarSetTitle(R.string.dashboard_settings_title);
		setHasOptionsMenu(true);
		
		DragSortListView list = new DragSortListView(this.getActivity(), null);
		this.mAdapter = new OldDashboardSettingsAdapter(activity, list, this);
		
		return list;
	}
	
	@Override
	public void dashboardItemOrderChanged() {
		this.mListener.dashboardItemOrderChanged();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(Menu.NONE, R.id.close, 0, R.string.close).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.close) {
			activity.onBackPressed();
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}
	
}
