/*
 * Hosts the settings list in a side menu and records through a static flag that the dashboard
 * order changed. The adapter's listener is this fragment, which only sets the flag; the dashboard
 * activity reads and clears it when the menu closes. A close item in the options menu triggers the
 * host's back press.
 */
package com.weltenex.dashboard_swipe;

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

public class SwipableDashboardSettingsFragment extends MFFragment implements SwipableDashboardSettingsAdapter.SettingsAdapterListener
{
    public interface Callbacks
    {

        void dashboardItemOrderChanged();
    }

    /**
     * Static and shared with the dashboard activity, which clears it after rebuilding its pages.
     */
    public static boolean hasChanged = false;
	private Callbacks mListener; 

    private SwipableDashboardSettingsAdapter mAdapter;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The host activity must implement Callbacks, or this cast throws.
        mListener = (Callbacks)activity;
    }

    /**
     * Marks the dashboard order as changed and reloads the adapter.
     */
    public void notifyDashboardOrderChanged()
    {
        hasChanged = true;
        
        // refresh the internal state of the adapter
        mAdapter.refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        actionBarSetTitle(R.string.dashboard_settings_title);
        setHasOptionsMenu(true);

        DragSortListView list = new DragSortListView(getActivity(), null);
        // The adapter attaches itself to the list and loads its rows in its constructor.
        mAdapter =  new SwipableDashboardSettingsAdapter(activity, list, this);
        return list;
    }

	@Override
	public void dashboardItemOrderChanged() {
        hasChanged = true;
	}
	
	 @Override
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	    {
	        menu.add(0, R.id.close, 0, R.string.close).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        super.onCreateOptionsMenu(menu, inflater);
	    }
	    
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item)
	    {
	        if (item.getItemId() == R.id.close)
	        {
	            // the close item acts like the back button
                activity.onBackPressed();
	            return true;
	        }
	        return super.onOptionsItemSelected(item);  
	    }
}
