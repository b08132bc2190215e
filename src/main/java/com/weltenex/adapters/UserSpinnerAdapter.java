/*
 * Supplies user rows to a spinner and narrows them by display name. setUsers keeps the given array
 * as the visible list and a shallow copy as the full list. The filter searches that full copy and,
 * when it finds matches, swaps in a new visible array and notifies observers. Every position-based
 * method reads the visible array, so positions shift after filtering.
 */
package com.weltenex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;

import com.weltenex.R;
import com.weltenex.content.UsersContent;
import com.weltenex.ui.MFTextView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class UserSpinnerAdapter extends BaseAdapter implements SpinnerAdapter, Filterable {

    private final LayoutInflater mInflater;
    private UsersContent.UserInfo[] mUsers;
    /**
     * Full list kept across filters; as a separate clone, replacing mUsers never alters it.
     */
    private UsersContent.UserInfo[] allUsers;

    public UserSpinnerAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public UserSpinnerAdapter(Context context, UsersContent.UserInfo[] users) {
        this(context);
        setUsers(users);
    }

    /**
     * The array must be non-null because clone dereferences it. Any active filter is reset,
     * because mUsers becomes the whole list again.
     */
    public void setUsers(UsersContent.UserInfo[] users) {
        this.mUsers = users;
        this.allUsers = this.mUsers.clone();
        notifyDataSetChanged();
    }

    public int getCount() {
        return mUsers != null ? mUsers.length : 0;
    }

    public UsersContent.UserInfo getItem(int position) {
        return mUsers[position];
    }

    public long getItemId(int position) {
        // The row id is the user's id, so ids stay stable while positions move under filtering.
        return mUsers[position].id;
    }

    /**
     * Returns the first index in the visible list whose id matches, or -1; a user hidden by the
     * current filter also gives -1.
     */
    public int getPositionForUserId(long userId) {
        for (int i = 0; i < mUsers.length; i++) {
            if (mUsers[i].id == userId) {
                return i;
            }
        }
        return -1;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = this.mInflater.inflate(R.layout.spinneritem_user, parent, false);
            // The holder caches the three child views so recycled rows skip the findViewById
            // lookups.
            v.setTag(ViewHolder.create((RelativeLayout) v));
        }

        final ViewHolder vh = (ViewHolder) v.getTag();
        final UsersContent.UserInfo user = getItem(position);

        // Null entries show a placeholder name and no image; both branches clear the username
        // line, so a recycled row never keeps old text.
        if (user == null) {
            vh.imgUser.setImageResource(0);
            vh.txtName.setText(android.R.string.unknownName);
            vh.txtUsername.setText(null);

        } else {
            ImageLoader.getInstance().displayImage(user.imageUrl, vh.imgUser);
            vh.txtName.setText(user.displayName);
            vh.txtUsername.setText("");
        }
        return v;
    }

    private static class ViewHolder {
        public final ImageView imgUser;
        public final MFTextView txtName;
        public final MFTextView txtUsername;

        private ViewHolder(ImageView imgUser, MFTextView txtName, MFTextView txtUsername) {
            this.imgUser = imgUser;
            this.txtName = txtName;
            this.txtUsername = txtUsername;
        }

        public static ViewHolder create(RelativeLayout rootView) {
            return new ViewHolder( //
                    (ImageView) rootView.findViewById(R.id.imgUser), //
                    (MFTextView) rootView.findViewById(R.id.txtName), //
                    (MFTextView) rootView.findViewById(R.id.txtUsername) //
            );
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With no matches, the visible list is left as it was and observers are told the
                // data is invalid instead.
                if (results.count == 0)
                    notifyDataSetInvalidated();
                else {
                    mUsers = (UsersContent.UserInfo[]) results.values;
                    notifyDataSetChanged();

                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<UsersContent.UserInfo> users = new ArrayList<UsersContent.UserInfo>();
                for (int i = 0; i < allUsers.length; i++) {
                    // Case-insensitive substring match after trimming both sides: the constraint "
                    // ann " becomes "ANN", which "Joanna" (as "JOANNA") contains, so that user is
                    // kept.
                    if (allUsers[i].displayName.trim().toUpperCase()
                            .contains(constraint.toString().trim().toUpperCase())) {
                        users.add(allUsers[i]);

                    }

                }
                FilterResults result = new FilterResults();
                result.count = users.size();
                result.values = users.toArray(new UsersContent.UserInfo[0]);
                return result;
            }
        };
    }

}
