/*
 * Shows the social groups available to the current user in a spinner, loaded from the groups table
 * through a cursor loader. init requires the hosting context to be an MFActivity and reads the
 * user id from it. It then attaches a cursor adapter, registers an observer on the group-members
 * table, and starts the loader. Each membership change restarts the loader, and the loader
 * callbacks swap the new cursor into the adapter. The owner must call onDestroy to remove the
 * observer.
 */
package com.weltenex.modules.social.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.social.GroupsContent;
import com.weltenex.database.tables.TableSocialGroupMembers;
import com.weltenex.database.tables.TableSocialGroups;
import com.weltenex.modules.social.ViewPostsActivity;
import com.weltenex.ui.MFTextView;

/**
 * {@link Spinner} to select one of the groups that the user participates in. 
 */
public class UserGroupsSpinner extends Spinner implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The loader manager belongs to the activity, so this id must not collide with other loaders
     * there; callbacks for any other id are ignored.
     */
    private static final int LOADER_ID = 594238573;

    private static class GroupsSpinnerAdapter extends CursorAdapter {

        private final LayoutInflater mInflater;

        public GroupsSpinnerAdapter(Context context) {
            // Starts with no cursor; onLoadFinished supplies the rows once the loader delivers
            // them.
            super(context, null, true);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public GroupsContent.DebatGroup getItem(int position) {
            // Converts the row at this position into a DebatGroup, so getSelectedItem yields the
            // object that getSelectedGroup casts to.
            return GroupsContent.DebatGroup.fromCursor((Cursor) super.getItem(position));
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The tag holds the text view found once in newView or newDropDownView, so binding
            // skips the lookup.
            MFTextView txtName = (MFTextView) view.getTag();
            GroupsContent.DebatGroup group = GroupsContent.DebatGroup.fromCursor(cursor);
            txtName.setText(group.title);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.spinneritem_simple, parent, false);
            view.setTag(view.findViewById(R.id.txt));
            return view;
        }

        @Override
        public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.spinneritem_simple_dropdown, parent, false);
            // Uses the same tag convention as newView, so bindView serves both the closed and the
            // drop-down rows.
            view.setTag(view.findViewById(R.id.txt));
            return view;
        }

    }

    private MFActivity mActivity;
    private long mUserId;

    private GroupsSpinnerAdapter mAdapter;

    private ContentObserver mMemberObserver;

    public UserGroupsSpinner(Context context, AttributeSet attrs, int defStyle, int mode) {
        super(context, attrs, defStyle, mode);
        init(context);
    }

    public UserGroupsSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public UserGroupsSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UserGroupsSpinner(Context context, int mode) {
        super(context, mode);
        init(context);
    }

    public UserGroupsSpinner(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // A context that is not an MFActivity makes this cast throw ClassCastException.
        mActivity = (MFActivity) context;
        mUserId = mActivity.app.getUserId_2();

        mAdapter = new GroupsSpinnerAdapter(context);
        setAdapter(mAdapter);

        // The handler binds to the looper of the constructing thread, and onChange reruns the
        // query so membership edits refresh the list.
        mMemberObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                mActivity.getSupportLoaderManager().restartLoader(LOADER_ID, null, UserGroupsSpinner.this);
            }
        };
        mActivity.getContentResolver().registerContentObserver(TableSocialGroupMembers._CONTENT_URI, 
                true, mMemberObserver);

        // initLoader reuses an existing loader with this id, for example after the activity is
        // recreated, instead of querying again.
        mActivity.getSupportLoaderManager().initLoader(LOADER_ID, null, this);
        
    }
    
    /**
     * Without this call the content resolver keeps the observer, and through it this spinner and
     * its activity.
     */
    public void onDestroy() {
        if(mActivity != null && mMemberObserver != null) {
            mActivity.getContentResolver().unregisterContentObserver(mMemberObserver);
        }
    }

    /**
     * Returns selected group item.
     */
    public GroupsContent.DebatGroup getSelectedGroup() {
        // Returns null when nothing is selected, for example before the first cursor arrives.
        return (GroupsContent.DebatGroup) getSelectedItem();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if(id != LOADER_ID) 
            return null;
        // Both branches select groups whose type_id is not 0, plus groups of any type that the
        // user belongs to, sorted by type_id descending and then by localized title. For example,
        // a type 0 group appears only for its members. The else branch also drops rows with
        // type_id 1.
        if(ViewPostsActivity.specialGroups)
            return new QueryBuilder(TableSocialGroups._CONTENT_URI)
                .select(TableSocialGroups._ALL_FIELDS)
                .ignoreNoIds()
                .addSelection(String.format("%s!=? OR %s IN (SELECT %s FROM %s WHERE %s=?)", 
                        "type_id", "_id", "group_id", 
                        "social_group_members", "user_id"), 0, mUserId)
                .orderBy(String.format("%s DESC, %s COLLATE LOCALIZED ASC", "type_id", "title"))
                .createCursorLoader(mActivity);
        else
            return new QueryBuilder(TableSocialGroups._CONTENT_URI)
                .select(TableSocialGroups._ALL_FIELDS)
                .ignoreNoIds()
                .addSelection(String.format("%s!=? OR %s IN (SELECT %s FROM %s WHERE %s=?)", 
                        "type_id", "_id", "group_id", 
                        "social_group_members", "user_id"), 0, mUserId)
                .orderBy(String.format("%s DESC, %s COLLATE LOCALIZED ASC", "type_id", "title"))
                .whereColumnNotEquals("type_id", 1)
                .createCursorLoader(mActivity);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if(loader.getId() != LOADER_ID) 
            return;

        // The loader owns the cursors, so the previous cursor returned by swapCursor is not closed
        // here.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if(loader.getId() != LOADER_ID) 
            return;

        // Drops the adapter's reference before the loader closes the cursor, so binding never
        // reads a closed cursor.
        mAdapter.swapCursor(null);
    }

}
