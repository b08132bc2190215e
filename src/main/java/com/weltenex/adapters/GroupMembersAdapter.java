/*
 * Turns a cursor of group-member rows into list items with a name and a profile picture. newView
 * inflates each row and stores its two views in a ViewHolder tag, which bindView reads back.
 * bindView shows the user id first, then replaces it with the display name and image once user
 * info arrives through a callback. The adapter starts with no cursor, so rows appear only after
 * one is supplied.
 */
package com.weltenex.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.content.UsersContent;
import com.weltenex.ui.MFTextView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class GroupMembersAdapter extends CursorAdapter {

	private static class ViewHolder {
		public final ImageView imgProfilePicture;
		public final MFTextView txtUsername;

		public ViewHolder(ImageView imgProfilePicture, MFTextView txtUsername) {
			this.imgProfilePicture = imgProfilePicture;
			this.txtUsername = txtUsername;
		}
	}

	private final ImageLoader imageLoader = ImageLoader.getInstance();
	private final WelteNexApplication app;
	private final LayoutInflater inflater;

	public GroupMembersAdapter(WelteNexApplication app, long groupId) {
		super(app, null, true);
		this.app = app;
		inflater = LayoutInflater.from(app);
	}

	public void bindView(View v, Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) v.getTag();

		final long userId = cursor.getLong(cursor.getColumnIndex("user_id"));
		holder.txtUsername.setText(new StringBuilder().append(userId).toString());
		// Resource 0 clears any picture left over from a recycled row until the callback loads the
		// new one.
		holder.imgProfilePicture.setImageResource(0);

		app.content.users.getUserInfo(app, userId, new UsersContent.GetUserInfoCallback() {

			public void userInfoReceived(UsersContent.UserInfo userInfo) {
				holder.txtUsername.setText(userInfo.displayName);
				imageLoader.displayImage(userInfo.imageUrl, holder.imgProfilePicture);
			}

			// Without user info, the row keeps the numeric id and stays without a picture.
			public void noUserInfoReceived(long userId) {
				holder.txtUsername.setText(Long.toString(userId));
				holder.imgProfilePicture.setImageResource(0);
			}

		});
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View v = inflater.inflate(R.layout.listitem_social_group_member, parent, false);
		final ViewHolder holder = new ViewHolder((ImageView) v.findViewById(R.id.imgProfilePicture), (MFTextView) v.findViewById(R.id.txtUsername));
		// bindView casts this tag back to ViewHolder, so every row must come from here.
		v.setTag(holder);
		return v;
	}

}
