package com.weltenex.modules.mailbox;

import static com.weltenex.host.Screens.answerDialog;
import static com.weltenex.host.Screens.click;
import static com.weltenex.host.Screens.clickTab;
import static com.weltenex.host.Screens.html;
import static com.weltenex.host.Screens.openNotification;
import static com.weltenex.host.Screens.rows;
import static com.weltenex.host.Screens.shownList;
import static com.weltenex.host.Screens.start;
import static com.weltenex.host.Screens.startFromMenu;
import static com.weltenex.host.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.host.AppHost;
import com.weltenex.login.LoginTest;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The mailbox ("Indbakke"): messages between the user and the supervisors of the backend's data file, and a supervisor's
 * message opened from its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class MailboxScreensTest {

	@Rule
	public final TestRule host = AppHost.settling();

	/**
	 * A message written to the supervisor and a reply to the welcome message show under the sent messages and reach the
	 * backend; opening the welcome message shows it and marks it read there; a deleted sent message leaves the backend, and
	 * the sent list shows again without it.
	 */
	@Test
	public void writeReplyReadAndDeleteMessages() throws Exception {
		// The demo user's dashboard is the starting point, so the welcome message and supervisor
		// come from the backend's data file.
		final MailboxActivity mailbox = startFromMenu((MFActivity) LoginTest.loginToDashboard(), MFMenuItems.MAILBOX);
		clickTab(mailbox, R.string.mailbox_tab_new);
		// The supervisor spinner fills from the backend after the tab opens. An empty spinner's
		// getSelectedItem is null, so the assertion below would fail with a NullPointerException
		// instead of a comparison.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((Spinner) mailbox.findViewById(R.id.spinnerSupervisor)).getCount() > 0;
			}
		});
		assertEquals("Sundhedscoach Sofie", ((Spinner) mailbox.findViewById(R.id.spinnerSupervisor)).getSelectedItem().toString());
		send(mailbox, "Hvor mange skridt bør jeg gå om dagen?");
		assertTrue(rows(shownList(mailbox.getWindow().getDecorView(), "Hvor mange skridt")).toString().contains("Sundhedscoach Sofie"));
		// The sent message's subject is the chosen supervisor's name, as the list row above also
		// shows.
		JsonObject question = received("Hvor mange skridt bør jeg gå om dagen?");
		assertEquals("sent", question.get("folder").getAsString());
		assertEquals("Sundhedscoach Sofie", question.get("subject").getAsString());
		assertEquals(1, question.get("supervisorid").getAsLong());

		clickTab(mailbox, R.string.mailbox_tab_inbox);
		click(shownList(mailbox.getWindow().getDecorView(), "Velkommen"), "Velkommen");
		assertEquals("Velkommen", text(mailbox, R.id.txtSubject));
		assertTrue(html(mailbox, R.id.webViewMessage).contains("Skriv til mig her, hvis du har spørgsmål."));
		mailbox.findViewById(R.id.btnReply).performClick();
		send(mailbox, "Tak for velkomsten");
		// The result is dropped; the call only locates the reply in the shown list before the
		// backend copy is read.
		shownList(mailbox.getWindow().getDecorView(), "Tak for velkomsten");
		JsonObject reply = received("Tak for velkomsten");
		assertEquals("Re: Velkommen", reply.get("subject").getAsString());
		assertEquals(1, reply.get("supervisorid").getAsLong());
		// message() matches on a substring of the body, so this full text finds the welcome
		// message and not the reply quoting its subject.
		assertTrue(message("Velkommen til SEB Sundhed. Skriv til mig her, hvis du har spørgsmål.").get("read").getAsBoolean());

		clickTab(mailbox, R.string.mailbox_tab_sent);
		click(shownList(mailbox.getWindow().getDecorView(), "Hvor mange skridt"), "Hvor mange skridt");
		mailbox.findViewById(R.id.btnDelete).performClick();
		answerDialog(mailbox, R.string.mailbox_delete_message_confirm, R.id.btnPositive);
		// Deleting reaches the backend and returns to the list asynchronously. Both must hold
		// before the rows are read, or the deleted row could still be listed.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return message("Hvor mange skridt bør jeg gå om dagen?") == null && mailbox.findViewById(R.id.relativeLayoutMessageList).isShown();
			}
		});
		// the sent list shows again, without the deleted message
		assertFalse(rows(shownList(mailbox.getWindow().getDecorView(), "Tak for velkomsten")).toString().contains("Hvor mange skridt"));
	}

	/** The notification of the data file's welcome message opens that message, which is then read at the backend too. */
	@Test
	public void aMessageNotificationOpensItsMessage() throws Exception {
		MFActivity dashboard = (MFActivity) LoginTest.loginToDashboard();
		MailboxActivity mailbox = start(openNotification(dashboard, "Sundhedscoach Sofie"), MailboxActivity.class);
		// Runs the work the activity posted on start, which opens the notified message, before its
		// view is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, mailbox.findViewById(R.id.relativeLayoutMessageView).getVisibility());
		assertEquals("Velkommen", text(mailbox, R.id.txtSubject));
		assertTrue(html(mailbox, R.id.webViewMessage).contains("Velkommen til SEB Sundhed."));
		// The read flag reaches the backend after the message shows, so it is polled rather than
		// asserted once.
		AppHost.waitFor(() -> message("Velkommen til SEB Sundhed.").get("read").getAsBoolean());
	}

	/** Types the text into the new message (or reply) and presses send. */
	private static void send(MailboxActivity mailbox, String text) {
		((EditText) mailbox.findViewById(R.id.editNewMessageContent)).setText(text);
		mailbox.findViewById(R.id.btnSend).performClick();
	}

	/** Waits until the backend holds the demo user's message with that text, and returns it. */
	private static JsonObject received(final String text) throws Exception {
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return message(text) != null;
			}
		});
		// A second lookup; after the wait it is null only if the message left the backend in
		// between.
		return message(text);
	}

	/** The demo user's message showing that text at the backend, or null. */
	private static JsonObject message(String text) throws Exception {
		// The first of the demo user's messages whose body contains the text wins. Texts passed in
		// must therefore be contained in no other message of that user.
		for (JsonObject m : AppHost.backend().userData("demo", "messages"))
			if (m.get("message").getAsString().contains(text))
				return m;
		return null;
	}
}
