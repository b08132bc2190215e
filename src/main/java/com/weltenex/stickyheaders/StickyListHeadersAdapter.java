package com.weltenex.stickyheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A {@link android.widget.ListAdapter} which has items which are categorised into sections. Each
 * item in this {@link android.widget.ListAdapter} has an associated header. For example you could
 * have a list of images which have the labels as headers.
 *
 */
public interface StickyListHeadersAdapter extends ListAdapter {

    /**
     * Provides an unique id to represent the header of an item. Rows with the same header should
     * have the same id.
     *
     * @param position The item position.
     * @return The id that represent the header of the item.
     */
    long getHeaderId(int position);

    /**
     * Provides the {@link android.view.View} to represent the header of the item.
     *
     * @param position The item position.
     * @param convertView The {@link android.view.View} to recycle, if not null.
     * @param parent The {@link android.view.ViewGroup} that will be the parent.
     * @return The header view
     */
    View getHeaderView(int position, View convertView, ViewGroup parent);

}
