package com.weltenex.actionbar;

import android.content.Context;
import android.text.Html;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.actionbar.NotificationsContent.BaseNotification;
import com.weltenex.actionbar.NotificationsContent.NotificationMessagesNewMessageFromSupervisor;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.modules.mailbox.MailboxActivity;
import com.selrolor.tools.AndroidTools;

public class MessageNotificationsFragment extends NotificationsBaseFragment {

    @Override
    public int getNotificationCategory() {
        return 3;
    }

    @Override
    public NotificationAdapter createAdapter(Context context, WelteNexApplication app) {
        return new MessageNotificationAdapter(context, app);
    }

    @Override
    public void init(ViewHolder holder, NotificationAdapter adapter) {
        holder.txtTitle.setText(R.string.notification_message_title);
    }

    @Override
    protected void onNotificationClick(BaseNotification notification) {
        if (notification instanceof NotificationMessagesNewMessageFromSupervisor) {
            final NotificationMessagesNewMessageFromSupervisor n = (NotificationMessagesNewMessageFromSupervisor) notification;
            activity.startActivityInNewTask(MFMenuItems.MAILBOX, MailboxActivity.class,
                    AndroidTools.createBundle("show_message_id", Long.valueOf(n.messageId)));
        }
    }

    private static class MessageNotificationAdapter extends NotificationAdapter {

        public MessageNotificationAdapter(Context context, WelteNexApplication app) {
            super(context, app);
        }

        @Override
        public void bindView(NotificationViewHolder vh, BaseNotification notification) {
            if (notification instanceof NotificationMessagesNewMessageFromSupervisor) {
                final NotificationMessagesNewMessageFromSupervisor n = (NotificationMessagesNewMessageFromSupervisor) notification;
                vh.txtContent.setText(
                        Html.fromHtml(
                                String.format(
                                        mContext.getString(R.string.notification_message_new_message_from_supervisor_content_format_html),
                                        n.supervisorName, n.message)
                        )
                );
                vh.imgIcon.setImageResource(R.drawable.notification_messages_supervisor);
            }
        }
    }

}
