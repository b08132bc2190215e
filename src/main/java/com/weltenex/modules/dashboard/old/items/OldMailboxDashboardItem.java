/*
 * Dashboard tile for the inbox. refresh asks the mailbox content for inbox statistics and, in the
 * callback, sets a title with the total message count and one of three texts. populate creates the
 * single text view that refresh writes into, so it must run before refresh.
 */
package com.weltenex.modules.dashboard.old.items;

import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.mailbox.MessagesContent;
import com.weltenex.modules.dashboard.old.OldDashboardActivity;
import com.weltenex.modules.dashboard.old.OldDashboardAdapter;
import com.weltenex.modules.dashboard.old.OldDashboardItem;
import com.weltenex.ui.MFTextView;

public class OldMailboxDashboardItem extends OldDashboardItem
{
	// Views
    private MFTextView txt;
	
	public OldMailboxDashboardItem(OldDashboardActivity activity, WelteNexApplication app, OldDashboardAdapter adapter)
	{
		super(activity, app, adapter);
		setTitle(R.string.dashboard_mailbox_title);
		setIconRes(R.drawable.old_dash_inbox);
	}
	
	@Override
	public void refresh(final RefreshDashboardItemCallback callback)
	{
		app.content.mailbox.messages.GetMessageStatistics(activity, MessagesContent.MailboxFolder.Inbox, new MessagesContent.GetMessageStatisticsCallback() {
			
			@Override
			public void mailboxStatisticsRetrieved(MessagesContent.MailboxFolder folder, int totalMessages, int unreadMessages)
			{
				// The counted title is set before branching, so it shows the total even when that
				// total is 0.
				setTitle(R.string.dashboard_mailbox_title_format, totalMessages);
				
				// Order matters. A total of zero shows the empty text first. Otherwise zero unread
				// shows the no-new text. Otherwise a plural string chosen by the unread count is
				// used: for example, 3 unread selects the plural form for 3 and fills 3 into it.
				if(totalMessages == 0)
					setSpannableColorString(txt, "|", R.string.dashboard_mailbox_no_messages);
				else if(unreadMessages == 0)
					setSpannableColorString(txt, "|", R.string.dashboard_mailbox_no_new_messages);
				else
					setSpannableColorPluralString(txt, "|", unreadMessages, R.plurals.dashboard_mailbox_new_messages_format, unreadMessages);
				
				// Runs once per statistics callback, after the title and text are both set.
				callback.refreshed();
			}
		});
	}
	
	@Override
	public void populate(RelativeLayout layout, LayoutInflater inflater)
	{
        txt = new MFTextView(activity);
        layout.addView(txt);
	}
	
	@Override
	public void click(int id)
	{
		// Only id 1000 opens the mailbox; other ids are ignored.
		if(id == 1000)
			activity.startActivityInNewTask(MFMenuItems.MAILBOX);
	}

	@Override
	public Type getType()
	{
		return Type.MAILBOX;
	}
}
