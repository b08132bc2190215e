package com.weltenex.actionbar;

import android.content.Context;
import android.text.Html;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.actionbar.NotificationsContent.BaseNotification;
import com.weltenex.actionbar.NotificationsContent.NotificationCompetitionNewMedal;
import com.weltenex.actionbar.NotificationsContent.NotificationCompetitionPointsEarned;
import com.weltenex.config.menu.MFMenuItems;

public class CompetitionNotificationsFragment extends NotificationsBaseFragment {

    @Override
    public int getNotificationCategory() {
        return 2;
    }

    @Override
    public NotificationAdapter createAdapter(Context context, WelteNexApplication app) {
        return new CompetitionNotificationAdapter(context, app);
    }

    @Override
    public void init(ViewHolder holder, NotificationAdapter adapter) {
        holder.txtTitle.setText(R.string.notification_competition_title);
    }

    @Override
    protected void onNotificationClick(BaseNotification notification) {
        if (notification instanceof NotificationCompetitionNewMedal) {
            activity.startActivityInNewTask(MFMenuItems.COMPETITION_LEGACY_MEDALS);
        } else if (notification instanceof NotificationCompetitionPointsEarned) {
            activity.startActivityInNewTask(MFMenuItems.COMPETITION_LEGACY_POINTS);
        }
    }

    private static class CompetitionNotificationAdapter extends NotificationAdapter {

        public CompetitionNotificationAdapter(Context context, WelteNexApplication app) {
            super(context, app);
        }

        @Override
        public void bindView(NotificationViewHolder vh, BaseNotification notification) {
            if (notification instanceof NotificationCompetitionNewMedal) {
                final NotificationCompetitionNewMedal n = (NotificationCompetitionNewMedal) notification;
                vh.txtContent.setText(Html.fromHtml(String.format(mContext.getString(R.string.notification_competition_new_medal_content_format_html), n.medalText)));
                vh.imgIcon.setImageResource(R.drawable.notification_competition_medal);
            } else if (notification instanceof NotificationCompetitionPointsEarned) {
                final NotificationCompetitionPointsEarned n = (NotificationCompetitionPointsEarned) notification;
                vh.txtContent.setText(Html.fromHtml(String.format(mContext.getString(R.string.notification_competition_points_earned_content_format_html), n.points)));
                vh.imgIcon.setImageResource(R.drawable.notification_competition_points);
            }
        }
    }

}
