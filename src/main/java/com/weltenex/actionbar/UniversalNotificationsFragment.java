/*
 * Shows one combined list of social, competition and supervisor-message notifications and decides
 * what each tap opens. The adapter picks a format string by notification type and fills it. Social
 * rows show the sender's profile picture, while competition and message rows use a fixed drawable
 * for each type. Taps go through one else-if chain by type: challenges, thread views, the legacy
 * medal and points screens, or the mailbox. As in the social fragment, onCreate fixes once whether
 * thread taps open the post view or the legacy topic list.
 */
package com.weltenex.actionbar;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.actionbar.NotificationsContent.BaseNotification;
import com.weltenex.actionbar.NotificationsContent.NotificationCompetitionNewMedal;
import com.weltenex.actionbar.NotificationsContent.NotificationCompetitionPointsEarned;
import com.weltenex.actionbar.NotificationsContent.NotificationMessagesNewMessageFromSupervisor;
import com.weltenex.actionbar.NotificationsContent.NotificationSocialChallengeReceived;
import com.weltenex.actionbar.NotificationsContent.NotificationSocialChallengeResponse;
import com.weltenex.actionbar.NotificationsContent.NotificationSocialNewThread;
import com.weltenex.actionbar.NotificationsContent.NotificationSocialNewThreadComment;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.modules.mailbox.MailboxActivity;
import com.weltenex.modules.social.ChallengesActivity;
import com.weltenex.modules.social.SocialContent;
import com.weltenex.modules.social.TopicListActivity;
import com.weltenex.modules.social.ViewPostCommentsActivity;
import com.selrolor.tools.AndroidTools;

public class UniversalNotificationsFragment extends NotificationsBaseFragment {

	/**
	 * Read only in onNotificationClick, for the two thread types, and fixed at onCreate time.
	 */
	private boolean mUseViewPostsActivityForThreads;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// True when the legacy groups and debate setting is off, which sends thread taps to
		// ViewPostCommentsActivity.
		mUseViewPostsActivityForThreads = !SocialContent.useLegacyGroupsAndDebate();
	}

	@Override
	public void init(ViewHolder holder, NotificationAdapter adapter) {
		// The title is a literal string here, while the social fragment reads it from a string
		// resource.
		holder.txtTitle.setText("Notifikationer");
	}

	@Override
	public int getNotificationCategory() {
		// A fixed -1, unlike the 1 the social fragment returns.
		return -1;
	}

	@Override
	public NotificationAdapter createAdapter(Context context,
			WelteNexApplication app) {
		// Rows in this list are bound by the universal adapter, which covers all three kinds of
		// notification.
		return new UniversalNotificationAdapter(context, app);
	}

	@Override
	protected void onNotificationClick(BaseNotification notification) {
		// Social notifications:

		if (notification instanceof NotificationSocialChallengeReceived) {
			// Received challenges open the challenges item with no extras; responses add a flag so
			// the sent challenges show first.
			activity.startActivityInNewTask(MFMenuItems.SOCIAL_CHALLENGES);
		} 
		else if (notification instanceof NotificationSocialChallengeResponse) {
			// Open sent challenges
			activity.startActivityInNewTask(
					MFMenuItems.SOCIAL_CHALLENGES,
					ChallengesActivity.class,
					AndroidTools.createBundle("start_with_sent_challenges", true));
		} 
		else if (notification instanceof NotificationSocialNewThread) {
			NotificationSocialNewThread n = (NotificationSocialNewThread)notification;
			// The new view reads "thread_id" and "group_id". The legacy topic list gets only
			// "groupId", so that branch lands on the group rather than the thread.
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
			// Comment taps use the same routing and keys as new-thread taps.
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
		
		// Competition notifications:

		else if (notification instanceof NotificationCompetitionNewMedal) {
			// Medal and points notifications carry nothing the screens need, so they open the
			// legacy competition items without a bundle.
			activity.startActivityInNewTask(MFMenuItems.COMPETITION_LEGACY_MEDALS);
		}
		else if (notification instanceof NotificationCompetitionPointsEarned) {
			// The only difference from the medal case is the menu item it opens.
			activity.startActivityInNewTask(MFMenuItems.COMPETITION_LEGACY_POINTS);
		}
		
		// Message notifications:
		
		else if (notification instanceof NotificationMessagesNewMessageFromSupervisor) {
			// Open the mailbox
			NotificationMessagesNewMessageFromSupervisor n = (NotificationMessagesNewMessageFromSupervisor)notification;
			// The message id goes under "show_message_id" so the mailbox can open that message;
			// the other message fields are used only for the row text.
			activity.startActivityInNewTask(
					MFMenuItems.MAILBOX,
					MailboxActivity.class,
					AndroidTools.createBundle("show_message_id", n.messageId));
		}
	}
	
	/**
	 * Notification list adapter. Used to bind social, competition and
	 * message notifications.
	 */
	private static class UniversalNotificationAdapter extends NotificationAdapter {

		public UniversalNotificationAdapter(Context context,
				WelteNexApplication app) {
			super(context, app);
		}

		@Override
		public void bindView(NotificationViewHolder vh, BaseNotification notification) {
			
			// Social notifications:
			
			if (notification instanceof NotificationSocialChallengeReceived) {
				// Social rows fill the format with username then text and load the sender's
				// picture by user id, the same as in the social fragment.
				NotificationSocialChallengeReceived n = (NotificationSocialChallengeReceived)notification;
				vh.txtContent.setText(getHtmlString(
						R.string.notification_social_challenge_received_content_format_html,
						n.username,
						n.text));
				setImageViewToUserProfilePicture(vh.imgIcon, n.userId);
			}
			else if (notification instanceof NotificationSocialChallengeResponse) {
				NotificationSocialChallengeResponse n = (NotificationSocialChallengeResponse)notification;
				// There is one format string for each of the five statuses, all filled the same
				// way; other values leave the text unset in this call.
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
				// Thread rows format inline with Html.fromHtml and String.format, with username
				// then text.
				vh.txtContent.setText(Html.fromHtml(
						String.format(
								mContext.getString(R.string.notification_social_groups_new_thread_content_format_html),
								n.username,
								n.text)));
				setImageViewToUserProfilePicture(vh.imgIcon, n.userId);
			}
			else if (notification instanceof NotificationSocialNewThreadComment) {
				NotificationSocialNewThreadComment n = (NotificationSocialNewThreadComment)notification;
				vh.txtContent.setText(Html.fromHtml(
						String.format(
								mContext.getString(R.string.notification_social_groups_new_thread_comment_content_format_html),
								n.username,
								n.text)));
				setImageViewToUserProfilePicture(vh.imgIcon, n.userId);
			}
			
			// Competition notifications:
			
			else if (notification instanceof NotificationCompetitionNewMedal) {
				NotificationCompetitionNewMedal n = (NotificationCompetitionNewMedal)notification;
				// A medal row gets only the medal text as its single argument.
				vh.txtContent.setText(Html.fromHtml(
						String.format(
								mContext.getString(R.string.notification_competition_new_medal_content_format_html),
								n.medalText)));
				
				// Competition and message rows use fixed drawables instead of a profile picture,
				// because these notification types carry no user id.
				vh.imgIcon.setImageResource(R.drawable.notification_competition_medal);
			}
			else if (notification instanceof NotificationCompetitionPointsEarned) {
				NotificationCompetitionPointsEarned n = (NotificationCompetitionPointsEarned)notification;
				// A points row gets only the points value as its single argument.
				vh.txtContent.setText(Html.fromHtml(
						String.format(
								mContext.getString(R.string.notification_competition_points_earned_content_format_html),
								n.points)));
				
				vh.imgIcon.setImageResource(R.drawable.notification_competition_points);
			}
			
			// Message notifications:
			
			else if (notification instanceof NotificationMessagesNewMessageFromSupervisor) {
				NotificationMessagesNewMessageFromSupervisor n = (NotificationMessagesNewMessageFromSupervisor)notification;
				// The supervisor's name comes first and the message body second.
				vh.txtContent.setText(Html.fromHtml(
						String.format(
								mContext.getString(R.string.notification_message_new_message_from_supervisor_content_format_html),
								n.supervisorName,
								n.message)));
				
				// Supervisor messages share one icon; a type not matched here leaves both the text
				// and the icon unchanged.
				vh.imgIcon.setImageResource(R.drawable.notification_messages_supervisor);
			}
		}
	}

}
