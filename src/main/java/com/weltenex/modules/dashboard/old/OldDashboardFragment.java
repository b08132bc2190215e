/*
 * Hosts the draggable dashboard list. It creates a DragSortListView and hands it to an
 * OldDashboardAdapter, reloads the items each time the fragment starts, and passes the adapter's
 * order-change notice up to the host activity.
 */
package com.weltenex.modules.dashboard.old;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobeta.android.dslv.DragSortListView;
import com.weltenex.R;
import com.weltenex.fragments.base.MFFragment;

public class OldDashboardFragment extends MFFragment implements OldDashboardAdapter.OldDashboardAdapterListener {

    public interface Callbacks {
        public void dashboardItemOrderChanged();
    }

    private Callbacks mListener;

    private DragSortListView list;
    private OldDashboardAdapter adapter;
    private OldDashboardActivity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Callbacks, or this cast throws ClassCastException.
        this.mListener = (Callbacks)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBarSetTitle(R.string.menu_summary);
        // The host must also be an OldDashboardActivity; this reference is passed to the adapter.
        activity = (OldDashboardActivity)getActivity();
    }

    /**
     * adapter exists only after onCreateView, so refresh and notifyItemOrderChanged must not run
     * before it.
     */
    public void refresh() {
        adapter.refreshItems();
    }

    /** Notifies that the order of the items may have changed. */
    public void notifyItemOrderChanged() {
        adapter.refreshItemOrder();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new DragSortListView(getActivity(), null);
        // The adapter receives the new list and this fragment, which acts as its listener.
        adapter = new OldDashboardAdapter(activity, app, list, this);
        return list;
    }    

    @Override
    public void dashboardItemOrderChanged() {
        // Passes the adapter's notice on to the host stored in onAttach.
        mListener.dashboardItemOrderChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        app.logDebug("DashboardFragment.onStart()");
        // onStart comes after onCreateView, so the adapter already exists here.
        refresh();
    }
    
    
}
