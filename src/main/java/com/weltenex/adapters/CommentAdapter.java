/*
 * Shows comment rows from a cursor, reading the creation timestamp, the HTML body and the poster
 * id. Each row first shows the numeric poster id and a cleared avatar. It then requests user info
 * asynchronously and fills in the display name and avatar image only if the row still shows the
 * same comment. Row views keep their child views in a ViewHolder tag so that binding does not have
 * to look them up again.
 */
package com.weltenex.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.content.UsersContent;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.SmileyImageGetter;
import com.selrolor.tools.DateTools;
import com.nostra13.universalimageloader.core.ImageLoader;

public class CommentAdapter extends CursorAdapter {

    private final WelteNexApplication app;
    private final Html.ImageGetter smileyImageGetter;
    private int columnIndexTimestamp;
    private int columnIndexHtml;
    private int columnIndexPosterId;
    private LayoutInflater inflater;

    public CommentAdapter(Context context, WelteNexApplication app) {
        // No cursor at first; data arrives through swapCursor. The flag makes the adapter watch
        // the cursor for content changes.
        super(context, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        this.app = app;
        this.smileyImageGetter = new SmileyImageGetter(context);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Column indexes are cached once per cursor instead of once per row. getColumnIndex
        // returns -1 for a missing column, and a read with -1 fails later in bindView.
        if (newCursor != null) {
            columnIndexTimestamp = newCursor.getColumnIndex("timestamp_created");
            columnIndexHtml = newCursor.getColumnIndex("html");
            columnIndexPosterId = newCursor.getColumnIndex("poster_id");
        }
        return super.swapCursor(newCursor);
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        final long timestamp = cursor.getLong(columnIndexTimestamp);
        final String html = cursor.getString(columnIndexHtml);
        final long userId = cursor.getLong(columnIndexPosterId);

        holder.txtTimestamp.setText(DateTools.getRelativeTimespanString(timestamp));
        holder.txtComment.setText(Html.fromHtml(html, smileyImageGetter, null));
        // The numeric id is a placeholder until the user info callback replaces it.
        holder.txtUsername.setText(Long.toString(userId));
        // Resource 0 clears any avatar left over from a recycled row.
        holder.imgAvatar.setImageResource(0);
        // Stored so the async callback can tell whether this row has since been rebound to another
        // poster.
        holder.userId = userId;

        app.content.users.getUserInfo(context, userId, new UsersContent.GetUserInfoCallback() {
            @Override
            public void userInfoReceived(UsersContent.UserInfo userInfo) {
                // Only update if the row view hasn't been recycled for another comment meanwhile
                if (holder == view.getTag() && holder.userId == userId) {
                    holder.txtUsername.setText(userInfo.displayName);
                    ImageLoader.getInstance().displayImage(userInfo.imageUrl, holder.imgAvatar);
                }
            }
            @Override
            public void noUserInfoReceived(long userId) {

            }
        });
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.listitem_comment, parent, false);
        ImageView imgAvatar = (ImageView) v.findViewById(R.id.imgAvatar);
        MFTextView txtUsername = (MFTextView) v.findViewById(R.id.txtUsername);
        MFTextView txtTimestamp = (MFTextView) v.findViewById(R.id.txtTimestamp);
        MFTextView txtComment = (MFTextView) v.findViewById(R.id.txtComment);
        // bindView reads this tag back, so every row view must come from this method.
        v.setTag(new ViewHolder(imgAvatar, txtUsername, txtTimestamp, txtComment));
        return v;
    }

    private static class ViewHolder {

        public final ImageView imgAvatar;
        public final MFTextView txtUsername;
        public final MFTextView txtTimestamp;
        public final MFTextView txtComment;
        public long userId;

        public ViewHolder(ImageView avatar, MFTextView username, MFTextView timestamp, MFTextView comment) {

            this.imgAvatar = avatar;
            this.txtUsername = username;
            this.txtTimestamp = timestamp;
            this.txtComment = comment;
        }
    }

}
