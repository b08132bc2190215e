package com.weltenex.modules.mailbox;

import static com.weltenex.host.Screens.click;
import static com.weltenex.host.Screens.html;
import static com.weltenex.host.Screens.openNotification;
import static com.weltenex.host.Screens.rows;
import static com.weltenex.host.Screens.shownList;
import static com.weltenex.host.Screens.start;
import static com.weltenex.host.Screens.startFromMenu;
import static com.weltenex.host.Screens.clickTab;
import static com.weltenex.host.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.host.AppHost;
import com.weltenex.login.LoginTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The mailbox: a supervisor's message opened from its notification, and the sent list after a sent message is deleted. */
@RunWith(RobolectricTestRunner.class)
public class MailboxScreensTest {

	/** The notification of the data file's welcome message opens that message, which is then read at the backend too. */
	@Test
	public void aMessageNotificationOpensItsMessage() throws Exception {
		MFActivity dashboard = (MFActivity) LoginTest.loginToDashboard();
		MailboxActivity mailbox = start(openNotification(dashboard, "Sundhedscoach Sofie"), MailboxActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, mailbox.findViewById(R.id.relativeLayoutMessageView).getVisibility());
		assertEquals("Velkommen", text(mailbox, R.id.txtSubject));
		assertTrue(html(mailbox, R.id.webViewMessage).contains("Velkommen til SEB Sundhed."));
		AppHost.waitFor(() -> message("messagesListInbox", "Velkommen til SEB Sundhed.").get("read").getAsBoolean());
	}

	/** A written message shows under the sent ones; deleted there, it leaves the backend and the sent list shows again. */
	@Test
	public void afterDeletingASentMessageTheSentListShows() throws Exception {
		final MailboxActivity mailbox = startFromMenu((MFActivity) LoginTest.loginToDashboard(), MFMenuItems.MAILBOX);
		clickTab(mailbox, R.string.mailbox_tab_new);
		AppHost.waitFor(() -> ((Spinner) mailbox.findViewById(R.id.spinnerSupervisor)).getAdapter() != null);
		((EditText) mailbox.findViewById(R.id.editNewMessageContent)).setText("Må jeg flytte min samtale til fredag?");
		mailbox.findViewById(R.id.btnSend).performClick();
		click(shownList(mailbox.getWindow().getDecorView(), "Må jeg flytte min samtale til fredag?"), "Må jeg flytte min samtale til fredag?");
		assertTrue(message("messagesListSent", "Må jeg flytte min samtale til fredag?") != null);

		mailbox.findViewById(R.id.btnDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
		AppHost.waitFor(() -> message("messagesListSent", "Må jeg flytte min samtale til fredag?") == null
				&& mailbox.findViewById(R.id.relativeLayoutMessageList).getVisibility() == View.VISIBLE);
		assertEquals(mailbox.getString(R.string.mailbox_no_messages_sent), text(mailbox, R.id.listEmpty));
		assertFalse(rows((ListView) mailbox.findViewById(R.id.list)).toString().contains("Må jeg flytte min samtale til fredag?"));
	}

	/** The backend's message showing that text in the folder that the list action names, or null. */
	private static JsonObject message(String listAction, String text) throws Exception {
		for (JsonElement message : AppHost.ask("{action:'" + listAction + "'}").getAsJsonArray("messages"))
			if (message.getAsJsonObject().get("message").getAsString().contains(text))
				return message.getAsJsonObject();
		return null;
	}
}
