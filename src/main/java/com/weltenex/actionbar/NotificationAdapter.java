/*
 * Binds notification rows from a database cursor into list items, turning each row into a typed
 * notification object through NotificationsContent.createNotificationFromCursor. The CursorAdapter
 * base calls newView to inflate a row and attach a NotificationViewHolder as its tag. It then
 * calls bindView, which sets the shared timestamp and read-state background before handing the
 * holder to the subclass's abstract bindView for type-specific content. The adapter starts without
 * a cursor and shows rows only once a loader swaps one in, while subclasses use getHtmlString and
 * setImageViewToUserProfilePicture as helpers while binding.
 */
package com.weltenex.actionbar;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.actionbar.NotificationsContent.BaseNotification;
import com.weltenex.content.UsersContent;
import com.weltenex.ui.MFTextView;
import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class NotificationAdapter extends CursorAdapter {

    private final WelteNexApplication app;
    private final LayoutInflater inflater;

    private long mLatestNotificationTimestamp = 0;

    public NotificationAdapter(Context context, WelteNexApplication app) {
        // Starts with a null cursor and auto-requery on, so the list stays empty until a cursor is
        // swapped in.
        super(context, null, true);
        this.app = app;
        this.inflater = LayoutInflater.from(context);
    }

    // 获取最新通知消息的时间戳
    public long getLatestNotificationTimestamp() {
        return mLatestNotificationTimestamp;
    }

    // 返回position对应的通知对象
    @Override
    public BaseNotification getItem(int position) {
        // The base adapter moves its cursor to the position and returns it, and the row is then
        // parsed anew, so each call allocates a fresh object and returns null for an unknown
        // category or type.
        Cursor c = (Cursor) super.getItem(position);
        return (c == null) ? null : NotificationsContent.createNotificationFromCursor(c);
    }

    // 以通知的id作为item id
    @Override
    public long getItemId(int position) {
        // Parses the row again through getItem; an unrecognised notification yields id 0.
        BaseNotification n = getItem(position);
        return (n == null) ? 0 : n.id;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder was attached in newView, so every view the base adapter passes here carries
        // one.
        NotificationViewHolder vh = (NotificationViewHolder) view.getTag();

        // 每次都会重新创建notification对象
        BaseNotification notification = NotificationsContent.createNotificationFromCursor(cursor);

        // Unknown notification types come back as null, and then nothing in the row is bound.
        if (notification != null) {
            vh.txtTimestamp.setText(app.content.getRelativeServerTimestampString(notification.timestampCreated));
            // Unread notifications get a tinted background and read ones a transparent one, so the
            // row's read flag alone drives the highlight.
            vh.relativeLayoutContent.setBackgroundColor(notification.read ? Color.TRANSPARENT : 0x80ffff80);
            // Shared fields are set first, then the subclass fills icon and content for the
            // specific type.
            bindView(vh, notification);
        }
    }

    // 实现newView, 用于返回自定义的View对象
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.listitem_notification, parent, false);
        // The holder caches the child view lookups so bindView does not call findViewById on every
        // recycled row.
        view.setTag(NotificationViewHolder.create((RelativeLayout) view));
        return view;
    }

    public abstract void bindView(NotificationViewHolder vh, BaseNotification notification);

    protected Spanned getHtmlString(int resId, Object... formatArgs) {
        // Formats the string resource with the arguments first and parses the result as HTML
        // afterwards, so markup inside the arguments also ends up as spans.
        return Html.fromHtml(mContext.getString(resId, formatArgs));
    }

    // 先清空图片, 再通过用户信息加载头像网址
    protected void setImageViewToUserProfilePicture(final ImageView img, long userId) {
        // Clearing first keeps a recycled row from showing the previous user's picture while the
        // lookup is pending.
        img.setImageResource(0);

        // The callback may arrive later; when no info is received the image simply stays empty.
        app.content.users.getUserInfo(mContext, userId, new UsersContent.GetUserInfoCallback() {
            @Override
            public void userInfoReceived(UsersContent.UserInfo info) {
                // Get singleton instance of ImageLoader
                ImageLoader.getInstance().displayImage(info.imageUrl, img);
            }

            @Override
            public void noUserInfoReceived(long userId) {
            }
        });
    }

    protected static class NotificationViewHolder {
        public final RelativeLayout relativeLayoutContent;
        public final ImageView imgIcon;
        public final MFTextView txtContent;
        public final MFTextView txtTimestamp;

        private NotificationViewHolder(RelativeLayout relativeLayoutContent, ImageView imgIcon, MFTextView txtContent,
                                       MFTextView txtTimestamp) {
            this.relativeLayoutContent = relativeLayoutContent;
            this.imgIcon = imgIcon;
            this.txtContent = txtContent;
            this.txtTimestamp = txtTimestamp;
        }

        /**
         * Looks up the icon, content and timestamp children inside the inflated row layout.
         */
        public static NotificationViewHolder create(RelativeLayout relativeLayoutContent) {
            ImageView imgIcon = (ImageView) relativeLayoutContent.findViewById(R.id.imgIcon);
            MFTextView txtContent = (MFTextView) relativeLayoutContent.findViewById(R.id.txtContent);
            MFTextView txtTimestamp = (MFTextView) relativeLayoutContent.findViewById(R.id.txtTimestamp);
            return new NotificationViewHolder(relativeLayoutContent, imgIcon, txtContent, txtTimestamp);
        }
    }

};
