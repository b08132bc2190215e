/*
 * Shows the social notifications list and reacts when a row is tapped. The adapter builds each
 * row's text from an HTML-formatted string resource, filled with the sender's username and the
 * notification text, and loads the sender's profile picture as the icon. A tap is matched by
 * notification type and opens the challenges screen or a thread view. For thread and comment
 * notifications, onCreate reads the legacy groups setting once, and that choice picks the screen
 * those taps open.
 */
package com.weltenex.actionbar;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.actionbar.NotificationsContent.BaseNotification;
import com.weltenex.actionbar.NotificationsContent.NotificationSocialChallengeReceived;
import com.weltenex.actionbar.NotificationsContent.NotificationSocialChallengeResponse;
import com.weltenex.actionbar.NotificationsContent.NotificationSocialNewThread;
import com.weltenex.actionbar.NotificationsContent.NotificationSocialNewThreadComment;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.modules.social.ChallengesActivity;
import com.weltenex.modules.social.SocialContent;
import com.weltenex.modules.social.TopicListActivity;
import com.weltenex.modules.social.ViewPostCommentsActivity;
import com.selrolor.tools.AndroidTools;

public class SocialNotificationsFragment extends NotificationsBaseFragment {

	/**
	 * Set once in onCreate from the legacy groups setting, so taps follow the setting as it was
	 * when the fragment was created.
	 */
	private boolean mUseViewPostsActivityForThreads;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flag is the inverse of the legacy setting: the newer post view is used only when
		// legacy groups and debate are off.
		mUseViewPostsActivityForThreads = !SocialContent.useLegacyGroupsAndDebate();
	}

	@Override
	public void init(ViewHolder holder, NotificationAdapter adapter) {
		// Only the title is set here; the adapter passed in is not changed.
		holder.txtTitle.setText(R.string.notification_social_title);
	}

	@Override
	public int getNotificationCategory() {
		// A fixed value of 1, where the universal fragment reports -1.
		return 1;
	}

	@Override
	public NotificationAdapter createAdapter(Context context,
			WelteNexApplication app) {
		// The base fragment gets its adapter from here, so the rows are bound by the social
		// adapter below.
		return new SocialNotificationAdapter(context, app);
	}

	@Override
	protected void onNotificationClick(BaseNotification notification) {

		// A received challenge opens the challenges menu item with no extras, while the other
		// branches also pass a target activity and a bundle.
		if (notification instanceof NotificationSocialChallengeReceived) {
			activity.startActivityInNewTask(MFMenuItems.SOCIAL_CHALLENGES);
		} 
		else if (notification instanceof NotificationSocialChallengeResponse) {
			// A response belongs to a challenge the user sent, so the flag asks ChallengesActivity
			// to start on the sent challenges.
			activity.startActivityInNewTask(
					MFMenuItems.SOCIAL_CHALLENGES,
					ChallengesActivity.class,
					AndroidTools.createBundle("start_with_sent_challenges", true));
		} 
		else if (notification instanceof NotificationSocialNewThread) {
			NotificationSocialNewThread n = (NotificationSocialNewThread)notification;
			// The new view needs both ids under the keys "thread_id" and "group_id". The legacy
			// branch passes only the group id under "groupId", so it opens the group's topic list
			// rather than the thread.
			if (mUseViewPostsActivityForThreads) {
				activity.startActivityInNewTask(
					MFMenuItems.SOCIAL_VIEW_POSTS,
					ViewPostCommentsActivity.class,
					AndroidTools.createBundle(
						"thread_id", (long) n.threadId,
						"group_id", (long) n.groupId));
			} else {
				activity.startActivityInNewTask(
					MFMenuItems.SOCIAL_GROUPS,
					TopicListActivity.class,
					AndroidTools.createBundle("groupId", n.groupId));
			}
		} 
		else if (notification instanceof NotificationSocialNewThreadComment) {
			NotificationSocialNewThreadComment n = (NotificationSocialNewThreadComment)notification;
			// Comment notifications follow the same routing as new threads and use the thread and
			// group of the comment.
			if (mUseViewPostsActivityForThreads) {
				activity.startActivityInNewTask(
					MFMenuItems.SOCIAL_VIEW_POSTS,
					ViewPostCommentsActivity.class,
					AndroidTools.createBundle(
						"thread_id", (long) n.threadId,
						"group_id", (long) n.groupId));
			} else {
				activity.startActivityInNewTask(
					MFMenuItems.SOCIAL_GROUPS,
					TopicListActivity.class,
					AndroidTools.createBundle("groupId", n.groupId));
			}
		}
	}
	
	/**
	 * Binds only the four social notification types; any other type leaves the view holder as it
	 * was.
	 */
	private static class SocialNotificationAdapter extends NotificationAdapter {

		public SocialNotificationAdapter(Context context,
				WelteNexApplication app) {
			super(context, app);
		}

		@Override
		public void bindView(NotificationViewHolder vh, BaseNotification notification) {
			
			// The format string gets the username first and the text second, and the icon comes
			// from the sender's user id.
			if (notification instanceof NotificationSocialChallengeReceived) {
				NotificationSocialChallengeReceived n = (NotificationSocialChallengeReceived)notification;
				vh.txtContent.setText(getHtmlString(
						R.string.notification_social_challenge_received_content_format_html,
						n.username,
						n.text));
				setImageViewToUserProfilePicture(vh.imgIcon, n.userId);
			}
			else if (notification instanceof NotificationSocialChallengeResponse) {
				NotificationSocialChallengeResponse n = (NotificationSocialChallengeResponse)notification;
				// Each of the five response statuses picks its own format string, each filled with
				// the username and the text; a status outside these five sets no text.
				switch (n.status) {
				case Accepted: vh.txtContent.setText(getHtmlString(
						R.string.notification_social_challenge_response_accepted_content_format_html,
						n.username,
						n.text)); break;
				case Rejected: vh.txtContent.setText(getHtmlString(
						R.string.notification_social_challenge_response_rejected_content_format_html,
						n.username,
						n.text)); break;
				case NotCompleted: vh.txtContent.setText(getHtmlString(
						R.string.notification_social_challenge_response_did_not_complete_content_format_html,
						n.username,
						n.text)); break;
				case PartiallyCompleted: vh.txtContent.setText(getHtmlString(
						R.string.notification_social_challenge_response_partially_completed_content_format_html,
						n.username,
						n.text)); break;
				case Completed: vh.txtContent.setText(getHtmlString(
						R.string.notification_social_challenge_response_completed_content_format_html,
						n.username,
						n.text)); break;
				}
				setImageViewToUserProfilePicture(vh.imgIcon, n.userId);
			}
			else if (notification instanceof NotificationSocialNewThread) {
				NotificationSocialNewThread n = (NotificationSocialNewThread)notification;
				// Same username-then-text filling as the challenge rows, but done inline with
				// Html.fromHtml over a String.format of the resource.
				vh.txtContent.setText(Html.fromHtml(
						String.format(
								mContext.getString(R.string.notification_social_groups_new_thread_content_format_html),
								n.username,
								n.text)));
				setImageViewToUserProfilePicture(vh.imgIcon, n.userId);
			}
			else if (notification instanceof NotificationSocialNewThreadComment) {
				// Comment rows use their own format string and otherwise match new-thread rows.
				NotificationSocialNewThreadComment n = (NotificationSocialNewThreadComment)notification;
				vh.txtContent.setText(Html.fromHtml(
						String.format(
								mContext.getString(R.string.notification_social_groups_new_thread_comment_content_format_html),
								n.username,
								n.text)));
				setImageViewToUserProfilePicture(vh.imgIcon, n.userId);
			}
		}
	}

}
