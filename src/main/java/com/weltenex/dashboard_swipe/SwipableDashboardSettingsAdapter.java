/*
 * Lists every dashboard module in a drag-sortable settings list with an on/off toggle for each,
 * and writes the enabled modules back in their shown order. refresh builds the rows from the
 * stored order (marked on) followed by every other known module id (marked off). A drop or a
 * toggle change updates the rows or the on/off map, then saveState stores the enabled ids and
 * notifies the listener.
 */
package com.weltenex.dashboard_swipe;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.mobeta.android.dslv.DragSortListView;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.ui.MFAutoResizeTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SwipableDashboardSettingsAdapter extends ArrayAdapter<Integer>
{
    public interface SettingsAdapterListener
    {
        public void dashboardItemOrderChanged();
    }

    private final MFActivity activity;
    private final DragSortListView list;
    private final SettingsAdapterListener mListener;
    /**
     * Module id to enabled flag; every id added by refresh gets an entry, which getView relies on
     * when unboxing it.
     */
    private Map<Integer, Boolean> activeTypes = new HashMap<Integer, Boolean>();

    public SwipableDashboardSettingsAdapter(MFActivity activity, DragSortListView list, SettingsAdapterListener listener)
    {
        super(activity, R.layout.listitem_old_dashboard_settings_module);
        this.activity = activity;
        this.list = list;
        this.mListener = listener;
        this.list.setAdapter(this);
        // Moves the dragged id from one index to the other, then saves at once, so each drop
        // changes the stored order.
        this.list.setDropListener(new DragSortListView.DropListener()
            {
                @Override
                public void drop(int from, int to)
                {
                    int type = getItem(from);
                    remove(type);
                    insert(type, to);
                    saveState();
                }
            });
        refresh();
    }

    public void refresh()
    {
        clear();
        activeTypes.clear();
        // Stored ids come first and are on; then every id in originalModuleIds that is not stored
        // is appended as off, so modules that are turned off still appear.
        for (int type: activity.app.content.dashboard.getSwipableDashboardOrder())
        {
            add(type);
            activeTypes.put(type, true);
        }
        for (int type: DashboardPagerAdapter.originalModuleIds)
        {
            if (!activeTypes.containsKey(type))
            {
                add(type);
                activeTypes.put(type, false);
            }
        }
    }

    /**
     * Ignores an id already in the list, so an id stored twice, or present in both sources, shows
     * up only once.
     */
    public void add(int type)
    {
        for (int i=0; i<getCount(); i++)
        {
            if (getItem(i) == type)
                return;
        }
        super.add(type);
    }

    /**
     * Only ids switched on are saved, in their current list order; ids that are off are left out,
     * and refresh places them after the stored ones.
     */
    private void saveState()
    {
        List<Integer> list = new ArrayList<Integer>(getCount());
        for (int i=0; i<getCount(); i++)
        {
            int type = getItem(i);
            if (activeTypes.containsKey(type) && activeTypes.get(type))
                list.add(type);
        }

        activity.app.content.dashboard.storeSwipableDashboardOrder(toIntArray(list));
        mListener.dashboardItemOrderChanged();
    }

    int[] toIntArray(List<Integer> list)
    {
        int[] ret = new int[list.size()];
        int i = 0;
        for (Integer e : list)
            ret[i++] = e;
        return ret;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        final int type = getItem(position);
        ViewHolder holder;

        if (convertView == null)
        {
            RelativeLayout outerLayout = (RelativeLayout)activity.getLayoutInflater().inflate(R.layout.listitem_old_dashboard_settings_module, parent, false);
            MFAutoResizeTextView txtTitle = (MFAutoResizeTextView)outerLayout.findViewById(R.id.txtTitle);
            ToggleButton toggleButton = (ToggleButton)outerLayout.findViewById(R.id.toggleButton);
            holder = new ViewHolder(outerLayout, txtTitle, toggleButton);
            outerLayout.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.txtTitle.setText(ModuleIds.getStringRes(type));
        holder.toggleButton.setTextOff(activity.getString(R.string.off));
        holder.toggleButton.setTextOn(activity.getString(R.string.on));
        // Otherwise setChecked on a recycled row would call the previous row's listener and save a
        // state the user never chose.
        holder.toggleButton.setOnCheckedChangeListener(null); // no listener while updating the view
        holder.toggleButton.setChecked(activeTypes.get(type));
        // The listener is created for each bind so that it captures this row's type.
        holder.toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    activeTypes.put(type, isChecked);
                    saveState();
                }
            });

        return holder.outerLayout;
    }

    private static class ViewHolder
    {
        public final RelativeLayout outerLayout;
        public final MFAutoResizeTextView txtTitle;
        public final ToggleButton toggleButton;

        public ViewHolder(RelativeLayout outerLayout, MFAutoResizeTextView txtTitle, ToggleButton toggleButton)
        {
            this.outerLayout = outerLayout;
            this.txtTitle = txtTitle;
            this.toggleButton = toggleButton;
        }
    }
}
