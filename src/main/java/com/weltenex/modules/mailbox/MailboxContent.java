/*
 * Groups the mailbox's message, supervisor and recipient content objects, each built from the same
 * application instance in the constructor and reached through public fields.
 */
package com.weltenex.modules.mailbox;

import com.weltenex.WelteNexApplication;
import com.weltenex.content.mailbox.MessagesContent;
import com.weltenex.content.mailbox.RecipientContent;
import com.weltenex.content.mailbox.SupervisorContent;

public class MailboxContent {
	public MessagesContent messages;
	public SupervisorContent supervisors;
	public RecipientContent recipients;

	public MailboxContent(WelteNexApplication app) {
		messages = new MessagesContent(app);
		supervisors = new SupervisorContent(app);
		recipients = new RecipientContent(app);
	}
}
