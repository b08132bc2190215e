/*
 * Shows a list of notifications filled from the notifications table through a cursor loader.
 * onCreateView inflates the layout, asks the subclass for an adapter, wires the list with its
 * empty view and click listener, then lets the subclass finish setup in init. onActivityCreated
 * starts the loader, whose query selects the current user's rows newest first, adding a category
 * filter unless the category is -1. Finished cursors are swapped into the adapter and cleared on
 * reset, and clicks are decoded into notification objects for onNotificationClick.
 */
package com.weltenex.actionbar;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.actionbar.NotificationsContent.BaseNotification;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableNotifications;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.MFTextView;

/**
 * Displays the notifications of a single category, or all notifications if
 * the category is -1.
 */
public abstract class NotificationsBaseFragment extends MFFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {

    /**
     * Created in onCreateView, which runs before onActivityCreated starts the loader, so it exists
     * by the time the loader callbacks use it.
     */
    protected NotificationAdapter mAdapter;
    protected ViewHolder mViewHolder;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment framework attaches the
        // returned root view.
        mViewHolder = ViewHolder.create((RelativeLayout) inflater.inflate(R.layout.fragment_notification_list, container, false));

        // 加载对应的adapter
        mAdapter = createAdapter(activity, ((MFActivity) activity).app);
        mViewHolder.list.setAdapter(mAdapter);

        // Until the loader delivers rows the adapter has no cursor and no items, so the empty text
        // is shown in place of the list.
        mViewHolder.list.setEmptyView(mViewHolder.empty);
        mViewHolder.list.setOnItemClickListener(this);

        // Called after the adapter and listeners are attached, so subclasses receive a fully wired
        // list.
        init(mViewHolder, mAdapter);
        return mViewHolder.rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The loader id is 65535 plus the category, giving each category its own loader; for
        // example -1 maps to 65534 and category 2 to 65537. initLoader reuses an existing loader
        // with that id rather than creating a new one.
        super.onActivityCreated(savedInstanceState);
        // Load the notifications from the database
        activity.getSupportLoaderManager().initLoader(65535 + getNotificationCategory(), null,
                this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem rebuilds the notification from the cursor row and returns null for an unknown
        // type, so onNotificationClick can receive null.
        onNotificationClick(mAdapter.getItem(position));
    }

    // 创建一个新的loader, 按时间倒序查询当前用户的通知
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Category -1 shows the notifications of all categories
        final int category = getNotificationCategory();
        // Both branches build the same query and differ only in the extra category filter.
        final boolean showAllNotifications = category == -1;

        // 显示的是来自Table notifications的项目
        return showAllNotifications ?

        new QueryBuilder(TableNotifications._CONTENT_URI)
                .select(TableNotifications._ALL_FIELDS)
                .whereUserId(app.getUserId_2())
                .orderBy(String.format("%s DESC", "timestamp_created"))
                .createCursorLoader(getActivity()) // 将query构造成为CursorLoader对象

                : new QueryBuilder(TableNotifications._CONTENT_URI)
                .select(TableNotifications._ALL_FIELDS)
                .whereUserId(app.getUserId_2())
                .whereColumnEquals("category", category)
                .orderBy(String.format("%s DESC", "timestamp_created"))
                .createCursorLoader(getActivity());
    }

    // 当cursor创建完成后，调用adapter.swapCursor
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the previous cursor; the loader owns its cursors and closes
        // them itself.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference when the loader resets, so the list stops reading a cursor
        // that is about to be released.
        mAdapter.swapCursor(null);
    }

    // Implemented by subclasses
    // register adapter or further operation
    public abstract void init(ViewHolder vh, NotificationAdapter notificationAdapter);

    /**
     * Used both as the query filter and to derive the loader id, so it must return the same value
     * for the fragment's lifetime.
     */
    public abstract int getNotificationCategory();

    /**
     * Called once per view creation; the result is stored in mAdapter and set on the list.
     */
    public abstract NotificationAdapter createAdapter(Context context, WelteNexApplication app);

    protected abstract void onNotificationClick(BaseNotification clickedNotification);

    // ViewHolder for relative layout notification fragment
    protected static class ViewHolder {
        public final RelativeLayout rootView;
        public final MFTextView txtTitle;
        public final ListView list;
        public final MFTextView empty;

        private ViewHolder(RelativeLayout rootView, MFTextView txtTitle, ListView list, MFTextView empty) {
            this.rootView = rootView;
            this.txtTitle = txtTitle;
            this.list = list;
            this.empty = empty;
        }

        /**
         * Looks up the title, list and empty views by id in the inflated fragment layout.
         */
        public static ViewHolder create(RelativeLayout rootView) {
            MFTextView txtTitle = (MFTextView) rootView.findViewById(R.id.txtTitle);
            ListView list = (ListView) rootView.findViewById(R.id.list);
            MFTextView empty = (MFTextView) rootView.findViewById(R.id.empty);

            return new ViewHolder(rootView, txtTitle, list, empty);
        }
    }

}
