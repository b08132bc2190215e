/*
 * Shows a mailbox screen that switches between three panels in one layout: a message list (inbox
 * or sent), a compose or reply form, and a single-message view. Two cursor loaders feed separate
 * inbox and sent adapters from the local messages table, and the one list view is pointed at
 * whichever adapter matches the current tab. The fields currentTab, currentlyShowingMailItem and
 * currentlyReplyingToMailItem together record which panel is visible, and clicks, back presses and
 * help lookup read them to decide what to do next. A mailbox sync starts when the screen is
 * created, after which the supervisor list is reloaded, and another sync starts when the screen is
 * destroyed.
 */
package com.weltenex.modules.mailbox;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.HelpContent;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.mailbox.MessagesContent;
import com.weltenex.content.mailbox.SupervisorContent;
import com.weltenex.content.sync.AsyncSyncTask;
import com.weltenex.content.sync.userdata.MailboxSynchronizer;
import com.weltenex.database.tables.TableMailboxMessages;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEditText;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.MFWebView;
import com.weltenex.ui.dialogs.MFDialog;

public class MailboxActivityOld extends MFActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, View.OnClickListener, MessagesContent.SendMessageCallback {

	/**
	 * Intent extra holding a remote message id; when present, onCreate opens that message directly
	 * if it exists locally, otherwise the default list stays visible.
	 */
	public static final String EXTRA_SHOW_MESSAGE_ID = "show_message_id";

	//region Loader IDs

	private static final int LOADER_INBOX = 1;
	/**
	 * Both loader ids are routed through onCreateLoader, onLoadFinished and onLoaderReset, so they
	 * must stay distinct.
	 */
	private static final int LOADER_SENT = 2;

	//endregion

	public static final String CONFIG_DISABLE_COMPOSE_MESSAGE = "old_mailbox.disable_compose";

	//region Controls

	private ListView list;
	private MFTextView listEmpty;
	private MFTextView txtLabelSupervisor;
	private MFButton btnSend;
	private MFButton btnReply;
	private MFButton btnDelete;
	private Spinner spinnerSupervisor;
	private MFTextView txtSubject;
	private MFTextView txtDate;
	private MFWebView webViewMessage;
	private MFEditText editNewMessageContent;

	//endregion

	//region Tabs

	private ActionBar.Tab tabInbox;
	private ActionBar.Tab tabSent;
	private ActionBar.Tab tabNewMessage;

	//endregion

	//region Relative Layout

	private RelativeLayout relativeLayoutMessageList;
	private RelativeLayout relativeLayoutNewMessage;
	private RelativeLayout relativeLayoutMessageView;

	//endregion

	//region Adapters

	private ArrayAdapter<SupervisorContent.Supervisor> adapterSupervisor;
	private MailboxMessageAdapter adapterInbox;
	private MailboxMessageAdapter adapterSent;

	//endregion

	//region State

	private ActionBar.Tab currentTab;
	/**
	 * Non-null only while the single-message panel is visible; every show method other than
	 * showMessage resets it to null.
	 */
	private MessagesContent.MailItem currentlyShowingMailItem = null;
	/**
	 * Non-null only while the reply form is open; it makes onClick send a reply instead of a new
	 * message and makes back return to this message.
	 */
	private MessagesContent.MailItem currentlyReplyingToMailItem = null;
	/**
	 * Read once in onCreate before the tabs are built; when true no tabs are added and the reply
	 * button stays hidden.
	 */
	private boolean mDisableComposeMessage;

	//endregion

	@Override
	public String getNameForStatistics() {
		return "Brevkasse";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mailbox);
		actionBarSetTitle(R.string.mailbox);
		// Must be read before initializeViews, because initializeTabs branches on it.
		mDisableComposeMessage = ApplicationConfiguration.getBoolean(CONFIG_DISABLE_COMPOSE_MESSAGE, false);
		// Views must exist before refreshContent, since its callback sets the adapter on
		// spinnerSupervisor.
		initializeViews();
		// Results arrive in onLoadFinished, which needs the adapters created by initializeViews
		// above.
		getSupportLoaderManager().initLoader(LOADER_INBOX, null, this);
		getSupportLoaderManager().initLoader(LOADER_SENT, null, this);
		refreshContent();

		if(getIntent() != null && getIntent().hasExtra(EXTRA_SHOW_MESSAGE_ID)) {
			long showMessageId = getIntent().getLongExtra(EXTRA_SHOW_MESSAGE_ID, -1);
			// A null result (unknown id, or the -1 default) leaves the screen on the inbox list.
			MessagesContent.MailItem showMessage = app.content.mailbox.messages.getMailItemByRemoteId(showMessageId);
			if(showMessage != null) {
				showMessage(showMessage);
			}
		}


		// Only the supervisor spinner is reloaded after the sync; the message lists are filled by
		// the loaders.
		app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
			@Override
			public void syncDoneOrErrorMessage(String optionalErrorMessage) {
				refreshContent();
			}
		}, new MailboxSynchronizer(app));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener is empty because the activity is already gone when this sync finishes.
		app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
			@Override
			public void syncDoneOrErrorMessage(String optionalErrorMessage) {
			}
		}, new MailboxSynchronizer(app));
	}

	//region Initialization

	private void initializeViews() {
		initializeListTabs();
		initializeNewMessageTab();
		initializeMessageViewTab();
		// Runs last, because with compose disabled it calls showInbox, which needs the list views
		// and adapters set up by the earlier steps.
		initializeTabs();
	}

	//endregion

	//region Refreshing

	private void refreshContent() {
		// Asynchronous; each completed request replaces the spinner adapter.
		app.content.mailbox.supervisors.getSupervisors(MailboxActivityOld.this, new SupervisorContent.GetSupervisorsCallback() {
			@Override
			public void getSupervisorsFinished(SupervisorContent.Supervisor[] supervisors) {
				supervisorArrayReceived(supervisors);
			}
		});
	}

	private void supervisorArrayReceived(SupervisorContent.Supervisor[] supervisors) {
		// A fresh adapter is built for every result, so onClick always reads positions from the
		// latest supervisor array.
		adapterSupervisor = new ArrayAdapter<>(this, R.layout.spinneritem_simple, R.id.txt, supervisors);
		adapterSupervisor.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
		spinnerSupervisor.setAdapter(adapterSupervisor);
	}

	//endregion

	//region Separate tabs initialization

	private void initializeListTabs() {
		relativeLayoutMessageList = (RelativeLayout) findViewById(R.id.relativeLayoutMessageList);
		list = (ListView) findViewById(R.id.list);
		listEmpty = (MFTextView) findViewById(R.id.listEmpty);
		// The empty view's text is changed per list in showInbox and showSentMessages.
		list.setEmptyView(listEmpty);
		list.setOnItemClickListener(this);

		// Both adapters are created up front so switching tabs only swaps the list's adapter
		// instead of reloading data.
		adapterInbox = new MailboxMessageAdapter(this);
		adapterSent = new MailboxMessageAdapter(this);
	}

	private void initializeNewMessageTab() {
		relativeLayoutNewMessage = (RelativeLayout) findViewById(R.id.relativeLayoutNewMessage);
		txtLabelSupervisor = (MFTextView) findViewById(R.id.txtLabelSupervisor);
		spinnerSupervisor = (Spinner) findViewById(R.id.spinnerSupervisor);
		editNewMessageContent = (MFEditText) findViewById(R.id.editNewMessageContent);
		btnSend = (MFButton) findViewById(R.id.btnSend);
		btnSend.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v.equals(btnSend)) {
			// A null reply target means the form is composing a new message to the selected
			// supervisor.
			if(currentlyReplyingToMailItem == null) {
				String message = editNewMessageContent.getText().toString();
				int position = spinnerSupervisor.getSelectedItemPosition();
				// Sending silently does nothing until supervisors have loaded or when none is
				// selected, leaving the typed text in place.
				if(adapterSupervisor == null || position == AdapterView.INVALID_POSITION) {
					return;
				}
				SupervisorContent.Supervisor supervisor = adapterSupervisor.getItem(position);
				// The supervisor's name is used as the subject of a new message
				String subject = supervisor.name;

				// Passing this as the callback makes messageSent run on success.
				app.content.mailbox.messages.sendMessage(this, subject, message, supervisor.id, this);
			}
			else {
				String message = editNewMessageContent.getText().toString();
				// A reply needs no supervisor, as the spinner is hidden in reply mode.
				app.content.mailbox.messages.replyToMessage(this, currentlyReplyingToMailItem, message, this);
			}
		}
		else if(currentlyShowingMailItem != null) {
			if(v.equals(txtSubject)) {
				app.content.mailbox.messages.markMessageAsRead(this, currentlyShowingMailItem, null);
			}
			else if(v.equals(btnReply)) {
				showReplyToMessage(currentlyShowingMailItem);
			}
			else if(v.equals(btnDelete)) {
				// Deletion runs only after the user confirms in the yes/no dialog.
				MFDialog.showYesNoDialog(this, 0, R.string.mailbox_delete_message_confirm, new Runnable() {
					@Override
					public void run() {
						app.content.mailbox.messages.deleteMessage(MailboxActivityOld.this, currentlyShowingMailItem, new MessagesContent.DeleteMessageCallback() {
							@Override
							public void messageDeleted() {
								// Returning to the list the message was opened from also clears
								// currentlyShowingMailItem.
								if(currentTab.equals(tabInbox)) {
									showInbox();
								}
								else if(currentTab.equals(tabSent)) {
									showSentMessages();
								}
							}
						});
					}
				}, null);
			}
		}
	}

	@Override
	public void messageSent() {
		// Selecting the sent tab goes through tabListener, which shows the sent list and clears
		// reply state; the form is then reset for the next message.
		actionBarSelectTab(tabSent);
		editNewMessageContent.setText("");
		spinnerSupervisor.setSelection(0);
	}

	private void initializeMessageViewTab() {
		relativeLayoutMessageView = (RelativeLayout) findViewById(R.id.relativeLayoutMessageView);
		txtSubject = (MFTextView) findViewById(R.id.txtSubject);
		txtDate = (MFTextView) findViewById(R.id.txtDate);
		webViewMessage = (MFWebView) findViewById(R.id.webViewMessage);
		btnReply = (MFButton) findViewById(R.id.btnReply);
		btnDelete = (MFButton) findViewById(R.id.btnDelete);

		// All three message-view controls share onClick, which tells them apart by reference.
		txtSubject.setOnClickListener(this);
		btnReply.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
	}

	//endregion

	//region Tab initialization

	private void initializeTabs() {
		// The tabs are created even when they are not added, so the equals checks against them
		// elsewhere still work; currentTab starts on the inbox.
		currentTab = tabInbox = actionBarNewTab();
		tabSent = actionBarNewTab();
		tabNewMessage = actionBarNewTab();

		// Without tabs no selection callback fires, so the inbox is shown directly and only the
		// inbox list and message view are reachable.
		if(mDisableComposeMessage) {
			actionBarSetNavigationMode(MFActivity.NavigationMode.Standard);
			showInbox();
		}
		else {
			actionBarSetNavigationMode(MFActivity.NavigationMode.Tabs);

			tabInbox.setText(R.string.mailbox_tab_inbox).setTabListener(tabListener);
			tabSent.setText(R.string.mailbox_tab_sent).setTabListener(tabListener);
			tabNewMessage.setText(R.string.mailbox_tab_new).setTabListener(tabListener);

			actionBarAddTab(tabInbox);
			actionBarAddTab(tabSent);
			actionBarAddTab(tabNewMessage);
		}
	}

	private ActionBar.TabListener tabListener = new ActionBar.TabListener() {
		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Reselecting a tab is handled like selecting it, so tapping the current tab while a
			// message is open returns to its list.
			onTabSelected(tab, ft);
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Stored before showing the panel so later clicks, back presses and delete callbacks
			// know which list is active.
			currentTab = tab;
			if(tab.equals(tabInbox)) {
				showInbox();
			}
			else if(tab.equals(tabSent)) {
				showSentMessages();
			}
			else if(tab.equals(tabNewMessage)) {
				showNewMessage();
			}
		}
	};

	//endregion

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Item clicks only open messages while a list tab is current.
		if(currentTab.equals(tabInbox) || currentTab.equals(tabSent)) {
			// The adapter's getItem returns its cursor moved to the clicked row, which is
			// converted into a mail item here.
			MessagesContent.MailItem item = app.content.mailbox.messages.getMailItemFromCursor((Cursor) parent.getItemAtPosition(position));
			showMessage(item);
		}
	}

	//region Toggling views

	private void showInbox() {
		// Each show method sets the visibility of all three panels, so exactly one panel is
		// visible afterwards.
		relativeLayoutMessageList.setVisibility(View.VISIBLE);
		relativeLayoutNewMessage.setVisibility(View.GONE);
		relativeLayoutMessageView.setVisibility(View.GONE);
		listEmpty.setText(R.string.mailbox_no_messages_inbox);
		list.setAdapter(adapterInbox);
		actionBarSetSubtitle(R.string.mailbox_tab_inbox);

		currentlyShowingMailItem = null;
		currentlyReplyingToMailItem = null;
	}

	private void showSentMessages() {
		relativeLayoutMessageList.setVisibility(View.VISIBLE);
		relativeLayoutNewMessage.setVisibility(View.GONE);
		relativeLayoutMessageView.setVisibility(View.GONE);
		listEmpty.setText(R.string.mailbox_no_messages_sent);
		list.setAdapter(adapterSent);
		actionBarSetSubtitle(R.string.mailbox_tab_sent_subtitle);

		currentlyShowingMailItem = null;
		currentlyReplyingToMailItem = null;
	}

	private void showNewMessage() {
		relativeLayoutMessageList.setVisibility(View.GONE);
		relativeLayoutNewMessage.setVisibility(View.VISIBLE);
		relativeLayoutMessageView.setVisibility(View.GONE);
		// Restores the supervisor controls that showReplyToMessage hides.
		txtLabelSupervisor.setVisibility(View.VISIBLE);
		spinnerSupervisor.setVisibility(View.VISIBLE);
		actionBarSetSubtitle(R.string.mailbox_tab_new);

		currentlyShowingMailItem = null;
		currentlyReplyingToMailItem = null;
	}

	private void showMessage(final MessagesContent.MailItem item) {
		currentlyShowingMailItem = item;
		currentlyReplyingToMailItem = null;
		relativeLayoutMessageList.setVisibility(View.GONE);
		relativeLayoutNewMessage.setVisibility(View.GONE);
		relativeLayoutMessageView.setVisibility(View.VISIBLE);
		actionBarSetSubtitle(item.subject);

		txtSubject.setText(item.subject);
		// The third argument of 60000 ms sets minute resolution, so a message created 90 seconds
		// ago reads as one minute ago.
		txtDate.setText(DateUtils.getRelativeTimeSpanString(item.timestampCreated, System.currentTimeMillis(), 60000));
		webViewMessage.loadUTF8Body(item.message);
		// Reply is offered only for messages outside the sent folder and only when composing is
		// enabled.
		btnReply.setVisibility(item.folder != MessagesContent.MailboxFolder.Sent && ! mDisableComposeMessage ? View.VISIBLE : View.GONE);
		// The asynchronous check can hide the button afterwards but never shows it, so the line
		// above decides the default.
		hideReplyButtonIfSupervisorHidden(item.supervisorId);

		// Opening an unread inbox message marks it read; sent messages are never marked.
		if(item.folder == MessagesContent.MailboxFolder.Inbox && !item.read) {
			app.content.mailbox.messages.markMessageAsRead(this, item, null);
		}
	}

	private void hideReplyButtonIfSupervisorHidden(final long supervisorId) {
		app.content.mailbox.supervisors.getHiddenSupervisors(this, new SupervisorContent.GetSupervisorsCallback() {
			@Override
			public void getSupervisorsFinished(SupervisorContent.Supervisor[] supervisors) {
				// A linear scan hides the reply button at the first hidden supervisor whose id
				// matches the message's supervisor.
				for(SupervisorContent.Supervisor sup : supervisors) {
					if(sup.id == supervisorId) {
						btnReply.setVisibility(View.GONE);
						return;
					}
				}
			}
		});
	}

	private void showReplyToMessage(MessagesContent.MailItem item) {
		// Clearing the shown message makes onBackPressed take the reply branch and return to the
		// message.
		currentlyShowingMailItem = null;
		currentlyReplyingToMailItem = item;
		relativeLayoutMessageList.setVisibility(View.GONE);
		relativeLayoutNewMessage.setVisibility(View.VISIBLE);
		relativeLayoutMessageView.setVisibility(View.GONE);
		txtLabelSupervisor.setVisibility(View.GONE);
		spinnerSupervisor.setVisibility(View.GONE);
		actionBarSetSubtitle(String.format("RE: %s", item.subject));
	}

	//endregion

	@Override
	public void onBackPressed() {
		// Back leaves the message view for the current tab's list, leaves the reply form for the
		// message being answered, and otherwise falls through to the default behavior.
		if(currentlyShowingMailItem != null) {
			if(currentTab.equals(tabInbox)) {
				showInbox();
			}
			else if(currentTab.equals(tabSent)) {
				showSentMessages();
			}
			else {
				finish();
			}
		}
		else if(currentlyReplyingToMailItem != null) {
			showMessage(currentlyReplyingToMailItem);
		}
		else {
			super.onBackPressed();
		}
	}

	//region Action bar items

	private void showHelp() {
		// Precedence: an open message wins, then the sent tab, then the compose tab or reply form,
		// and otherwise the inbox help text is used.
		HelpContent.HelpTextType type = HelpContent.HelpTextType.InboxMessagesController;
		if(currentlyShowingMailItem != null) {
			type = HelpContent.HelpTextType.MessageViewController;
		}
		else if(currentTab == tabSent) {
			type = HelpContent.HelpTextType.SentMessagesController;
		}
		else if(currentTab == tabNewMessage || currentlyReplyingToMailItem != null) {
			type = HelpContent.HelpTextType.CreateMessageViewController;
		}
		app.content.help.ShowHelpText(this, type);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.help, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if(menuItem.getItemId() == R.id.help) {
			showHelp();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	//endregion

	//region Cursor loader

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// An unknown id returns a null loader.
		CursorLoader loader = null;
		switch(id) {
			case LOADER_INBOX:
				// Selects the current user's inbox rows whose remote state is not 4, newest first;
				// the sent query below differs only in folder.
				loader = new QueryBuilder(TableMailboxMessages._CONTENT_URI)
						.select(TableMailboxMessages._ALL_FIELDS)
						.whereUserId(app.getUserId_2())
						.whereColumnEquals("folder_id", MessagesContent.MailboxFolder.Inbox.id)
						.whereRemoteStateNotEquals(4)
						.orderBy("timestamp_created DESC")
						.createCursorLoader(this);
				break;
			case LOADER_SENT:
				loader = new QueryBuilder(TableMailboxMessages._CONTENT_URI)
						.select(TableMailboxMessages._ALL_FIELDS)
						.whereUserId(app.getUserId_2())
						.whereColumnEquals("folder_id", MessagesContent.MailboxFolder.Sent.id)
						.whereRemoteStateNotEquals(4)
						.orderBy("timestamp_created DESC")
						.createCursorLoader(this);
				break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch(loader.getId()) {
			case LOADER_INBOX:
				// The loader owns the cursors; swapCursor hands the new one to the adapter without
				// closing the old one.
				adapterInbox.swapCursor(data);
				break;
			case LOADER_SENT:
				adapterSent.swapCursor(data);
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch(loader.getId()) {
			case LOADER_INBOX:
				// Drops the adapter's reference before the loader closes the cursor.
				adapterInbox.swapCursor(null);
				break;
			case LOADER_SENT:
				adapterSent.swapCursor(null);
				break;
		}
	}

	//endregion

}
