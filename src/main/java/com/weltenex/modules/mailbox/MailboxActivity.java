/*
 * Runs a mailbox screen with three panels in one layout: a message list (inbox or sent), a compose
 * form, and a single-message view, showing exactly one at a time through the show methods. Two
 * cursor loaders feed separate list adapters, and the list view swaps between them as the user
 * switches tabs. Navigation uses either action bar tabs or a custom bottom bar whose click actions
 * are posted through a shared Handler, so they run after the current event. The fields currentTab,
 * currentlyShowingMailItem and currentlyReplyingToMailItem hold the screen state that back
 * navigation, help and button clicks branch on. Mailbox syncs run on create, after a delete and on
 * destroy.
 */
package com.weltenex.modules.mailbox;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.activities.base.MFBottomBarActivity.TabElement;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.HelpContent.HelpTextType;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.mailbox.MessagesContent.DeleteMessageCallback;
import com.weltenex.content.mailbox.MessagesContent.MailItem;
import com.weltenex.content.mailbox.MessagesContent.MailboxFolder;
import com.weltenex.content.mailbox.MessagesContent.SendMessageCallback;
import com.weltenex.content.mailbox.SupervisorContent.GetSupervisorsCallback;
import com.weltenex.content.mailbox.SupervisorContent.Supervisor;
import com.weltenex.content.sync.AsyncSyncTask.SyncDoneListener;
import com.weltenex.content.sync.userdata.MailboxSynchronizer;
import com.weltenex.content.sync.userdata.NotificationSynchronizer;
import com.weltenex.database.tables.TableMailboxMessages;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFEditText;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.MFWebView;
import com.weltenex.ui.dialogs.MFDialog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class MailboxActivity extends MFActivity implements LoaderCallbacks<Cursor>, OnItemClickListener,
		OnClickListener, SendMessageCallback {

	/**
	 * Configuration key read in onCreate; when true, compose and reply are hidden and the bottom
	 * bar is collapsed.
	 */
	public static final String CONFIG_DISABLE_COMPOSE_MESSAGE = "old_mailbox.disable_compose";
	/**
	 * Loader ids, also used in onLoadFinished and onLoaderReset to route each cursor to its
	 * adapter.
	 */
	private static final int LOADER_INBOX = 1;
	private static final int LOADER_SENT = 2;
	public static final String EXTRA_SHOW_MESSAGE_ID = "show_message_id";

	private RelativeLayout relativeLayoutMessageList;
	private ListView list;
	private MFTextView listEmpty;

	private RelativeLayout relativeLayoutNewMessage;
	private MFTextView txtLabelSupervisor;
	private Spinner spinnerSupervisor;
	private MFEditText editNewMessageContent;
	private MFButton btnSend;

	private RelativeLayout relativeLayoutMessageView;
	private MFTextView txtSubject;
	private MFTextView txtDate;
	private MFWebView webViewMessage;
	private MFButton btnReply;
	private MFButton btnDelete;

	private MailboxMessageAdapter adapterInbox;
	private MailboxMessageAdapter adapterSent;
	private ArrayAdapter<Supervisor> adapterSupervisor;

	private Tab tabInbox;
	private Tab tabSent;
	private Tab tabNewMessage;
	private Tab currentTab;
	/**
	 * Container for the bottom tab views built in addTabs; its height is set to 0 to hide it.
	 */
	LinearLayout bottomBar;
	/**
	 * Bottom bar elements in insertion order: inbox at 0, sent at 1, new message at 2; stays null
	 * when compose is disabled.
	 */
	ArrayList<TabElement> tabs;

	private boolean mDisableComposeMessage;
	public ViewGroup contentBox;

	/**
	 * The MailItem currently being shown as the filled view. Null when list is shown
	 */
	private MailItem currentlyShowingMailItem = null;

	/**
	 * The MailItem we are replying to in the Reply mode (Create Message mode). Null when not in reply mode
	 */
	private MailItem currentlyReplyingToMailItem = null;

	LayoutInflater inflater;
	/**
	 * Created during construction on the activity's thread, so posted tab actions run later on
	 * that thread's queue; onCreate clears it to cancel a pending tab action.
	 */
	Handler clickHandler = new Handler();
	/**
	 * Title resource of the last clicked bottom tab; -1 until one is clicked.
	 */
	public int activeModuleTitleRes = -1;

	@Override
	public String getNameForStatistics() {
		return "Brevkasse";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout must be set before initializeViews, which looks up every panel by id.
		this.setContentView(R.layout.activity_mailbox);
		actionBarSetTitle(R.string.mailbox);

		initBackground((ImageView) this.findViewById(R.id.mail_bg));

		mDisableComposeMessage = ApplicationConfiguration.getBoolean(CONFIG_DISABLE_COMPOSE_MESSAGE, false);

		// Views and adapters must exist before the loaders start, since their callbacks swap
		// cursors into these adapters.
		initializeViews();

		this.getSupportLoaderManager().initLoader(LOADER_INBOX, null, this); // Inbox
		this.getSupportLoaderManager().initLoader(LOADER_SENT, null, this); // Sent

		// Fills the supervisor spinner; it is filled again when the sync below finishes, picking
		// up synced supervisors.
		refreshContent();

		if ((this.getIntent() != null) && this.getIntent().hasExtra(EXTRA_SHOW_MESSAGE_ID)) {
			// -1 is only a fallback; the hasExtra check above means the extra is present.
			long showMessageId = this.getIntent().getLongExtra(EXTRA_SHOW_MESSAGE_ID, -1);
			MailItem showMessage = app.content.mailbox.messages.getMailItemByRemoteId(showMessageId);
			if (showMessage != null) {
				// addTabs clicked the first tab, which posted showInbox to clickHandler; without
				// clearing it, that pending call would run after showMessage and replace the
				// opened message with the list.
				clickHandler.removeCallbacksAndMessages(null);
				showMessage(showMessage);
			}
		}

		// Sync in the background; on completion, refresh the supervisors so the spinner reflects
		// the server state.
		app.startSyncTask(new SyncDoneListener() {
			@Override
			public void syncDoneOrErrorMessage(String optionalErrorMessage) {
				refreshContent();
			}
		}, new MailboxSynchronizer(app));
	}

	private void initBackground(ImageView imageBgView) {
		Picasso picSmall = Picasso.with(this);
		// fit() scales the image to the view's measured size, so loading waits for layout.
		picSmall.load(R.drawable.bg_beskeder).fit().centerInside().into(imageBgView);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sync once more on leaving, with an empty listener since no UI remains to update.
		app.startSyncTask(new SyncDoneListener() {
			@Override
			public void syncDoneOrErrorMessage(String optionalErrorMessage) {
			}
		}, new MailboxSynchronizer(app));

	}

	private void initializeViews() {
		initializeListTabs();
		initializeNewMessageTab();
		initializeMessageViewTab();
		initializeTabs(); // Sets selected tab, so other tabs must be initialized before
	}

	private void refreshContent() {
		// Asynchronous; the spinner keeps its previous adapter, or none, until the callback
		// arrives.
		app.content.mailbox.supervisors.getSupervisors(this, new GetSupervisorsCallback() {
			@Override
			public void getSupervisorsFinished(Supervisor[] supervisorsArray) {
				MailboxActivity.this.supervisorArrayReceived(supervisorsArray);
			}
		});
	}

	private void supervisorArrayReceived(Supervisor[] supervisorsArray) {
		// Replaces the spinner adapter on every refresh, so the selection resets to the first
		// supervisor.
		adapterSupervisor = new ArrayAdapter<>(this, R.layout.spinneritem_simple, R.id.txt,
				supervisorsArray);
		adapterSupervisor.setDropDownViewResource(R.layout.spinneritem_simple_dropdown);
		spinnerSupervisor.setAdapter(adapterSupervisor);
	}

	private void initializeListTabs() {
		relativeLayoutMessageList = (RelativeLayout) findViewById(R.id.relativeLayoutMessageList);
		list = (ListView) findViewById(R.id.list);
		listEmpty = (MFTextView) findViewById(R.id.listEmpty);
		// The empty view shows when the current adapter has no rows; its text is changed per tab
		// in showInbox and showSentMessages.
		list.setEmptyView(listEmpty);
		list.setOnItemClickListener(this);
		// Both adapters start without cursors; onLoadFinished supplies them.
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
		// The send button serves both new messages and replies; currentlyReplyingToMailItem, set
		// only by showReplyToMessage, picks the path.
		if (v.equals(btnSend)) {
			if (currentlyReplyingToMailItem == null) {
				String content = editNewMessageContent.getText().toString();
				int position = spinnerSupervisor.getSelectedItemPosition();
				// Sending is skipped silently when supervisors have not arrived yet or nothing is
				// selected, e.g. an empty supervisor array gives position -1.
				if ((adapterSupervisor == null) || (position < 0) || (position >= adapterSupervisor.getCount())) {
					return;
				}
				Supervisor selectedSupervisor = adapterSupervisor.getItem(position);
				// The selected supervisor's name doubles as the message title.
				String title = selectedSupervisor.name;

				app.content.mailbox.messages.sendMessage(this, title, content, selectedSupervisor.id,
						MailboxActivity.this);
			} else {
				String content = editNewMessageContent.getText().toString();
				app.content.mailbox.messages.replyToMessage(this, currentlyReplyingToMailItem, content,
						MailboxActivity.this);
			}
		} else if (currentlyShowingMailItem != null) {
			if (v.equals(txtSubject)) {
				app.content.mailbox.messages.markMessageAsRead(this, currentlyShowingMailItem, null);
			} else if (v.equals(btnReply)) {
				showReplyToMessage(currentlyShowingMailItem);
			} else if (v.equals(btnDelete)) {
				MFDialog.showYesNoDialog(this, 0, R.string.mailbox_delete_message_confirm, new Runnable() {
					@Override
					public void run() {
						// Runs only after the user confirms in the dialog.
						app.content.mailbox.messages.deleteMessage(MailboxActivity.this,
								currentlyShowingMailItem, new DeleteMessageCallback() {

									@Override
									public void messageDeleted() {
										// Sync messages with server now that a message was deleted
										app.startSyncTask(new SyncDoneListener() {
											@Override
											public void syncDoneOrErrorMessage(String optionalErrorMessage) {

												// Refresh the currently selected tab
												if (currentTab.equals(tabInbox))
													showInbox();
												else if (currentTab.equals(tabSent))
													showSentMessages();
											}
										},
												new MailboxSynchronizer(app),
												new NotificationSynchronizer(app));
									}
								});
					}
				}, null);
			}
		}
	}

	@Override
	public void messageSent() {
		// Switch to sent messages view
		this.actionBarSelectTab(tabSent);
		// Index 1 is the sent element added second in initializeTabs; selectTab restyles the bar
		// and posts showSentMessages.
		selectTab(tabs, tabs.get(1));
		// Set values back to blank after the tab selected.
		this.editNewMessageContent.setText("");
		// Reset after the tab switch so the next new message starts from an empty form and the
		// first supervisor.
		this.spinnerSupervisor.setSelection(0);
	}

	private void initializeMessageViewTab() {
		relativeLayoutMessageView = (RelativeLayout) findViewById(R.id.relativeLayoutMessageView);
		txtSubject = (MFTextView) findViewById(R.id.txtSubject);
		txtDate = (MFTextView) findViewById(R.id.txtDate);
		webViewMessage = (MFWebView) findViewById(R.id.webViewMessage);
		btnReply = (MFButton) findViewById(R.id.btnReply);
		btnDelete = (MFButton) findViewById(R.id.btnDelete);
		// Clicking the subject marks the shown message as read again through onClick.
		txtSubject.setOnClickListener(this);
		btnReply.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
	}

	private void initializeTabs() {
		tabInbox = actionBarNewTab();
		tabSent = actionBarNewTab();
		tabNewMessage = actionBarNewTab();
		// Default current tab; it stays the inbox when a message is opened from the intent in
		// onCreate.
		currentTab = tabInbox;

		bottomBar = (LinearLayout) findViewById(R.id.bottomBar);

		if (mDisableComposeMessage) {
			// With compose disabled, no tabs are added and the collapsed bar leaves only the inbox
			// list.
			this.actionBarSetNavigationMode(NavigationMode.Standard);

			bottomBar.getLayoutParams().height = 0;

			showInbox();
		} else {
			// Action bar tabs get labels and the shared tabListener, though only the bottom bar
			// elements are added to the screen here.
			tabInbox.setText(R.string.mailbox_tab_inbox).setTabListener(tabListener);
			tabSent.setText(R.string.mailbox_tab_sent).setTabListener(tabListener);
			tabNewMessage.setText(R.string.mailbox_tab_new).setTabListener(tabListener);

			inflater = LayoutInflater.from(this);
			tabs = new ArrayList<TabElement>();

			// This local shadows the tabInbox field inside this block; the field Tab is left
			// unchanged.
			TabElement tabInbox = new TabElement();
			tabInbox.iconResPassive = R.drawable.botnav_messages_inbox_off;
			tabInbox.iconResSelected = R.drawable.botnav_messages_inbox_on;
			tabInbox.titleRes = R.string.mailbox_tab_inbox;
			tabInbox.clickAction = new Runnable() {
				@Override
				public void run() {
					showInbox();
				}
			};
			tabs.add(tabInbox);

			TabElement tabSend = new TabElement();
			tabSend.iconResPassive = R.drawable.botnav_messages_sent_off;
			tabSend.iconResSelected = R.drawable.botnav_messages_sent_on;
			tabSend.titleRes = R.string.mailbox_tab_sent;
			tabSend.clickAction = new Runnable() {
				@Override
				public void run() {
					showSentMessages();
				}
			};
			tabs.add(tabSend);

			TabElement tabNew = new TabElement();
			tabNew.iconResPassive = R.drawable.botnav_new_message_off;
			tabNew.iconResSelected = R.drawable.botnav_new_message_on;
			tabNew.titleRes = R.string.mailbox_tab_new;
			tabNew.clickAction = new Runnable() {
				@Override
				public void run() {
					showNewMessage();
				}
			};
			tabs.add(tabNew);

			addTabs(tabs);

		}
	}

	public void addTabs(final List<TabElement> tabElements) {

		// An empty list only shows a toast; no views are added and no tab is selected.
		if (tabElements.size() == 0) {
			Toast.makeText(this, "Make some tabs", Toast.LENGTH_SHORT).show();
		} else {
			for (int i = 0; i < tabElements.size(); i++) {
				final TabElement tabElement = tabElements.get(i);
				// Inflated with the bar as parent for layout params but not attached, since
				// addView below attaches it.
				View byView = inflater.inflate(R.layout.bottom_bar_tabelement, bottomBar, false);
				tabElement.rootView = byView;
				final ImageView icon = (ImageView) byView.findViewById(R.id.icon);
				tabElement.iconView = icon;
				final TextView title = (TextView) byView.findViewById(R.id.tab_title);
				tabElement.titleView = title;

				// A StateListDrawable uses the first matching state set, and the empty set matches
				// everything, so it must be added last; pressed or focused shows the passive icon
				// and the default shows the selected one.
				StateListDrawable off2onState = new StateListDrawable();
				off2onState.addState(new int[]{android.R.attr.state_pressed},
						this.getResources().getDrawable(tabElement.iconResPassive));

				off2onState.addState(new int[]{android.R.attr.state_focused}, this.getResources()
						.getDrawable(tabElement.iconResPassive));
				off2onState.addState(new int[]{}, this.getResources()
						.getDrawable(tabElement.iconResSelected));
				icon.setImageDrawable(off2onState);

				title.setText(tabElement.titleRes);

				// Clicking restyles the bar and posts this element's clickAction through
				// selectTab.
				byView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectTab(tabElements, tabElement);
						activeModuleTitleRes = tabElement.titleRes;
					}
				});
				bottomBar.addView(byView);
				// Dividers go only between elements; with three tabs the bar holds five children:
				// tab, divider, tab, divider, tab.
				if (i != (tabElements.size() - 1)) {
					// to skip adding dividerview for last item
					View dividerView = new View(this);
					LayoutParams divider = new LayoutParams(1, LayoutParams.MATCH_PARENT);
					dividerView.setLayoutParams(divider);
					// As a color int, -1 is 0xFFFFFFFF, opaque white.
					dividerView.setBackgroundColor(-1);
					bottomBar.addView(dividerView);

				}

			}

			// Index 0 / First tab is the selected one. So click it so it will be selected
			bottomBar.getChildAt(0).performClick();

			// A single tab offers no choice, so the bar is hidden.
			if (tabElements.size() == 1) {
				bottomBar.getLayoutParams().height = 0;
			}
		}

	}

	/**
	 * Marks one element selected and every other element unselected, then posts the element's
	 * clickAction; requires addTabs to have filled rootView, iconView and titleView.
	 */
	public void selectTab(final List<TabElement> tabElements, TabElement tabElement) {

		// Hide software keyboard
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard, which the compose form may have left open, before changing panels.
		imm.hideSoftInputFromWindow(this.findViewById(android.R.id.content).getWindowToken(), 0);

		tabElement.rootView.setBackgroundResource(R.drawable.clickable_bottombar_on_to_off);

		tabElement.titleView.setTextColor(this.getResources().getColorStateList(
				R.drawable.textcolor_bottombar_off_to_on));

		StateListDrawable off2onState = new StateListDrawable();
		off2onState.addState(new int[]{android.R.attr.state_pressed}, this.getResources().getDrawable(
				tabElement.iconResPassive));
		off2onState.addState(new int[]{android.R.attr.state_focused}, this.getResources()
				.getDrawable(tabElement.iconResPassive));
		// The selected tab shows its selected icon by default and its passive icon while pressed
		// or focused, the reverse of unselected tabs below.
		off2onState.addState(new int[]{}, this.getResources().getDrawable(tabElement.iconResSelected));

		tabElement.iconView.setImageDrawable(off2onState);
		for (int i = 0; i < tabElements.size(); i++) {
			final TabElement itemElement = tabElements.get(i);
			// Elements are compared with equals, which for TabElement is identity unless it
			// overrides it.
			if (itemElement.equals(tabElement)) {
				continue;
			}
			itemElement.rootView.setBackgroundResource(R.drawable.clickable_bottombar_off_to_on);

			itemElement.titleView.setTextColor(this.getResources().getColorStateList(
					R.drawable.textcolor_bottombar_on_to_off));

			StateListDrawable off2onStateLocal = new StateListDrawable();
			off2onStateLocal.addState(new int[]{android.R.attr.state_pressed}, this.getResources()
					.getDrawable(itemElement.iconResSelected));
			off2onStateLocal.addState(new int[]{android.R.attr.state_focused}, this.getResources()
					.getDrawable(itemElement.iconResSelected));
			off2onStateLocal.addState(new int[]{}, this.getResources().getDrawable(itemElement.iconResPassive));
			itemElement.iconView.setImageDrawable(off2onStateLocal);
		}

		if (tabElement.clickAction != null) {
			// Posted rather than run directly, so the panel switch happens after this click or
			// call returns.
			clickHandler.post(tabElement.clickAction);

		}

	}

	/**
	 * Select tab and add custom runnable to execute
	 */
	public void selectTab(final List<TabElement> tabElements, TabElement tabElement, Runnable customAction) {

		// Hide software keyboard
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Same styling as the other overload; only the posted action differs.
		imm.hideSoftInputFromWindow(this.findViewById(android.R.id.content).getWindowToken(), 0);

		tabElement.rootView.setBackgroundResource(R.drawable.clickable_bottombar_on_to_off);
		tabElement.titleView.setTextColor(this.getResources().getColorStateList(
				R.drawable.textcolor_bottombar_off_to_on));
		StateListDrawable off2onState = new StateListDrawable();
		off2onState.addState(new int[]{android.R.attr.state_pressed}, this.getResources().getDrawable(
				tabElement.iconResPassive));

		off2onState.addState(new int[]{android.R.attr.state_focused}, this.getResources()
				.getDrawable(tabElement.iconResPassive));
		off2onState.addState(new int[]{}, this.getResources()
				.getDrawable(tabElement.iconResSelected));
		tabElement.iconView.setImageDrawable(off2onState);

		for (int i = 0; i < tabElements.size(); i++) {
			TabElement itemElement = tabElements.get(i);
			if (itemElement.equals(tabElement)) {
				continue;
			}
			itemElement.rootView.setBackgroundResource(R.drawable.clickable_bottombar_off_to_on);

			itemElement.titleView.setTextColor(this.getResources().getColorStateList(
					R.drawable.textcolor_bottombar_on_to_off));

			StateListDrawable off2onStateLocal = new StateListDrawable();
			off2onStateLocal.addState(new int[]{android.R.attr.state_pressed}, this.getResources()
					.getDrawable(itemElement.iconResSelected));
			off2onStateLocal.addState(new int[]{android.R.attr.state_focused}, this.getResources()
					.getDrawable(itemElement.iconResSelected));
			off2onStateLocal.addState(new int[]{}, this.getResources().getDrawable(itemElement.iconResPassive));
			itemElement.iconView.setImageDrawable(off2onStateLocal);
		}

		// The element's own clickAction is ignored here; only customAction runs, and only when not
		// null.
		if (customAction != null) {
			clickHandler.post(customAction);

		}

	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		// The list is visible only on the inbox and sent tabs; the adapter returns the cursor
		// moved to the clicked row, which is turned into a MailItem.
		if (this.currentTab.equals(this.tabInbox) || this.currentTab.equals(this.tabSent)) {
			MailItem mailItem = app.content.mailbox.messages.getMailItemFromCursor((Cursor) adapter
					.getItemAtPosition(position));
			showMessage(mailItem);
		}
	}

	private void showInbox() {
		// Each show method sets currentTab and clears both message fields, so back and help see a
		// list state afterwards.
		currentTab = tabInbox;
		relativeLayoutMessageList.setVisibility(View.VISIBLE);
		relativeLayoutNewMessage.setVisibility(View.GONE);
		relativeLayoutMessageView.setVisibility(View.GONE);
		listEmpty.setText(R.string.mailbox_no_messages_inbox);
		// Switching adapters reuses the same ListView for inbox and sent.
		list.setAdapter(adapterInbox);

		this.actionBarSetSubtitle(R.string.mailbox_tab_inbox);

		currentlyShowingMailItem = null;
		currentlyReplyingToMailItem = null;
	}

	private void showSentMessages() {
		currentTab = tabSent;
		relativeLayoutMessageList.setVisibility(View.VISIBLE);
		relativeLayoutNewMessage.setVisibility(View.GONE);
		relativeLayoutMessageView.setVisibility(View.GONE);
		listEmpty.setText(R.string.mailbox_no_messages_sent);
		list.setAdapter(adapterSent);

		this.actionBarSetSubtitle(R.string.mailbox_tab_sent_subtitle);

		currentlyShowingMailItem = null;
		currentlyReplyingToMailItem = null;
	}

	private void showNewMessage() {
		currentTab = tabNewMessage;
		relativeLayoutMessageList.setVisibility(View.GONE);
		relativeLayoutNewMessage.setVisibility(View.VISIBLE);
		relativeLayoutMessageView.setVisibility(View.GONE);
		// These two are hidden by showReplyToMessage, so they are shown again for a new message.
		txtLabelSupervisor.setVisibility(View.VISIBLE);
		spinnerSupervisor.setVisibility(View.VISIBLE);

		this.actionBarSetSubtitle(R.string.mailbox_tab_new);
		
		currentlyShowingMailItem = null;
		currentlyReplyingToMailItem = null;
	}

	private void showMessage(MailItem mailItem) {
		this.currentlyShowingMailItem = mailItem;
		// Showing a message leaves reply mode, so back from here returns to the list instead of
		// the reply form.
		this.currentlyReplyingToMailItem = null;

		relativeLayoutMessageList.setVisibility(View.GONE);
		relativeLayoutNewMessage.setVisibility(View.GONE);
		relativeLayoutMessageView.setVisibility(View.VISIBLE);
		this.actionBarSetSubtitle(mailItem.subject);
		txtSubject.setText(mailItem.subject);
		// Date as relative text, e.g. "5 minutes ago", at minute resolution.
		txtDate.setText(DateUtils.getRelativeTimeSpanString(mailItem.timestampCreated,
				System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
		webViewMessage.loadUTF8Body(mailItem.message);
		
		// Ingen svar-knap for sendte beskeder, eller når nye beskeder er slået fra
		btnReply.setVisibility((mailItem.folder != MailboxFolder.Sent) && !mDisableComposeMessage ? View.VISIBLE : View.GONE);

		// Hvis denne mail er fra en skjult supervisor, så skal der ikke vises reply-knap
		final long supervisorId = mailItem.supervisorId;
		hideReplyButtonIfSupervisorHidden(supervisorId);
			
		
		// Only unread inbox messages are marked; sent messages are never marked here.
		if ((mailItem.folder == MailboxFolder.Inbox) && !mailItem.read) {
			app.content.mailbox.messages.markMessageAsRead(this, mailItem, null);
		}
	}

	private void hideReplyButtonIfSupervisorHidden(final long supervisorId) {
		// Fetches hidden supervisors asynchronously and hides reply when the message's supervisor
		// id matches one.
		app.content.mailbox.supervisors.getHiddenSupervisors(this, new GetSupervisorsCallback() {
			@Override
			public void getSupervisorsFinished(Supervisor[] hiddenSupervisors) {
				for (Supervisor sup: hiddenSupervisors) {
					if (sup.id == supervisorId) {
						btnReply.setVisibility(View.GONE);
						// One match is enough, so the loop stops.
						return;
					}
				}
			}
		});
	}

	/**
	 * Reuses the compose panel; onClick sends a reply because currentlyReplyingToMailItem is now
	 * set.
	 */
	private void showReplyToMessage(MailItem mailItem) {
		this.currentlyShowingMailItem = null;
		this.currentlyReplyingToMailItem = mailItem;

		relativeLayoutMessageList.setVisibility(View.GONE);
		relativeLayoutNewMessage.setVisibility(View.VISIBLE);
		relativeLayoutMessageView.setVisibility(View.GONE);
		txtLabelSupervisor.setVisibility(View.GONE);
		// The recipient comes from the replied message, so the supervisor picker is hidden.
		spinnerSupervisor.setVisibility(View.GONE);

		this.actionBarSetSubtitle(String.format("RE: %s", mailItem.subject));

	}

	@Override
	public void onBackPressed() {
		// Pressing back when showing a message closes this message and shows list
		if (this.currentlyShowingMailItem != null) {
			// Returns to the list the message was opened from; if the current tab is not a list
			// tab, the activity closes.
			if (this.currentTab.equals(this.tabInbox))
				showInbox();
			else if (this.currentTab.equals(this.tabSent))
				showSentMessages();
			else
				finish();
		} else if (this.currentlyReplyingToMailItem != null) {
			// Pressing back when in Reply mode returns to the select message page
			showMessage(this.currentlyReplyingToMailItem);
		} else {
			// On a list or the new message form, back leaves the activity as normal.
			super.onBackPressed();
		}
	}

	private void showHelp() {
		// Inbox help is the fallback; an open message takes priority, then the sent tab, then
		// compose or reply.
		HelpTextType helpType = HelpTextType.InboxMessagesController;

		if (currentlyShowingMailItem != null) {
			helpType = HelpTextType.MessageViewController;
		} else if (currentTab == tabSent) {
			helpType = HelpTextType.SentMessagesController;
		} else if ((currentTab == tabNewMessage) || (currentlyReplyingToMailItem != null)) {
			helpType = HelpTextType.CreateMessageViewController;
		}

		app.content.help.ShowHelpText(this, helpType);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.help, menu);
		// Adds the help item on top of whatever the base class inflates.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		if (item.getItemId() == R.id.help) {
			showHelp();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	private TabListener tabListener = new TabListener() {

		@Override
		public void onTabUnselected(Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabSelected(Tab tab, FragmentTransaction ft) {
			// Set here and again inside each show method, which keeps currentTab correct.
			currentTab = tab;

			if (tab.equals(tabInbox))
				showInbox();
			else if (tab.equals(tabSent))
				showSentMessages();
			else if (tab.equals(tabNewMessage))
				showNewMessage();
		}

		@Override
		public void onTabReselected(Tab tab, FragmentTransaction ft) {
			// Reselecting a tab re-runs its show method, e.g. returning from an open message to
			// its list.
			onTabSelected(tab, ft);
		}
	};

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// Stays null for an unknown loader id.
		CursorLoader loader = null;

		switch (loaderId) {
		case LOADER_INBOX:
			// Both queries differ only in folder id: the current user's messages, rows with remote
			// state 4 excluded, newest first.
			loader = new QueryBuilder(TableMailboxMessages._CONTENT_URI)
					.select(TableMailboxMessages._ALL_FIELDS)
					.whereUserId(app.getUserId_2())
					.whereColumnEquals("folder_id", MailboxFolder.Inbox.id)
					.whereRemoteStateNotEquals(4)
					.orderBy("timestamp_created DESC").createCursorLoader(this);
			break;

		case LOADER_SENT:
			loader = new QueryBuilder(TableMailboxMessages._CONTENT_URI)
					.select(TableMailboxMessages._ALL_FIELDS)
					.whereUserId(app.getUserId_2())
					.whereColumnEquals("folder_id", MailboxFolder.Sent.id)
					.whereRemoteStateNotEquals(4)
					.orderBy("timestamp_created DESC").createCursorLoader(this);
			break;
		}

		return loader;
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case LOADER_INBOX:
			// swapCursor hands the cursor to the adapter without closing the old one, since the
			// loader owns and closes its cursors.
			adapterInbox.swapCursor(cursor);
			break;

		case LOADER_SENT:
			adapterSent.swapCursor(cursor);
			break;
		}
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
		switch (loader.getId()) {
		case LOADER_INBOX:
			// The loader is about to close its cursor, so the adapter drops its reference first.
			adapterInbox.swapCursor(null);
			break;

		case LOADER_SENT:
			adapterSent.swapCursor(null);
			break;
		}
	}

}
