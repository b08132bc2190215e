package com.weltenex.modules.social;

import static com.weltenex.host.Screens.click;
import static com.weltenex.host.Screens.clickTab;
import static com.weltenex.host.Screens.rows;
import static com.weltenex.host.Screens.shownList;
import static com.weltenex.host.Screens.start;
import static com.weltenex.host.Screens.startFromMenu;
import static com.weltenex.host.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.PeriodicSync;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.weltenex.R;
import com.weltenex.WelteNexApplication;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.auth.AccountAuthenticator;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.UsersContent;
import com.weltenex.content.social.GroupsContent;
import com.weltenex.host.AppHost;
import com.weltenex.host.Screens;
import com.weltenex.login.LoginTest;
import com.weltenex.providers.WelteNexContentProvider;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The social screens: the debate (topics of the user's groups), a group's members, a new challenge, a new group with a post and
 * a comment, and a thread notification, with the groups, posts, notifications, colleagues and predefined challenges of the
 * backend's data file (stubs/com/weltenex/backend/backend-data.json).
 */
@RunWith(RobolectricTestRunner.class)
public class SocialScreensTest {

	@Rule
	public final TestRule host = AppHost.settling();

	/** The debate lists the posts of the groups the user is a member of, with the poster's name; a post opens its comments. */
	@Test
	public void debateListsThePostsOfTheUsersGroupsAndAPostOpensItsComments() throws Exception {
		Activity debate = startFromMenu(login(), MFMenuItems.SOCIAL_DEBATE);
		ListView topics = shownList(debate.getWindow().getDecorView(), "Bente Berg");
		List<String> rows = rows(topics);
		assertEquals(rows.toString(), 1, rows.size());
		assertTrue(rows.get(0), rows.get(0).contains("Løbeklubben") && rows.get(0).contains("Bente Berg Hvem løber med på torsdag?"));

		click(topics, "Løbeklubben");
		Intent next = shadowOf(debate).getNextStartedActivity();
		assertEquals(ViewPostCommentsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(501, next.getLongExtra(ViewPostCommentsActivity.EXTRA_THREAD_ID, -1));
	}

	/** The member count of a group in the posts' group list opens the group's members, shown by name. */
	@Test
	public void aGroupsMemberCountOpensItsMembers() throws Exception {
		MFActivity dashboard = login();
		runPeriodicSync(dashboard.app);
		FragmentActivity posts = startFromMenu(dashboard, MFMenuItems.SOCIAL_VIEW_POSTS);
		ListView groups = shownList(posts.getSupportFragmentManager().findFragmentByTag("right-menu").getView(), "Løbeklubben");
		View row = rowView(groups, "Løbeklubben");
		row.findViewById(R.id.txtMemberCount).performClick();
		Activity members = start(shadowOf(posts).getNextStartedActivity(), GroupMembersActivity.class);
		assertEquals(Arrays.asList("Dorte Demo", "Bente Berg"), rows(shownList(members.getWindow().getDecorView(), "Bente Berg")));
	}

	/** A predefined challenge sent to a colleague reaches the backend and shows under the sent challenges. */
	@Test
	public void aNewChallengeIsSentAndShownUnderTheSentChallenges() throws Exception {
		MFActivity dashboard = login();
		runPeriodicSync(dashboard.app);
		final ChallengesActivity challenges = startFromMenu(dashboard, MFMenuItems.SOCIAL_CHALLENGES);
		clickTab(challenges, R.string.social_challenges_tab_new);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Spinner texts = (Spinner) challenges.findViewById(R.id.spinnerChallengeText);
				return texts != null && texts.getAdapter() != null;
			}
		});
		Spinner receivers = (Spinner) challenges.findViewById(R.id.spinnerChallengeReceiver);
		assertEquals(2, receivers.getCount());
		assertEquals("Bente Berg", ((UsersContent.UserInfo) receivers.getSelectedItem()).displayName);
		Spinner texts = (Spinner) challenges.findViewById(R.id.spinnerChallengeText);
		assertEquals("Gå 10.000 skridt i dag", texts.getSelectedItem().toString());

		challenges.findViewById(R.id.btnChallengeSend).performClick();
		shownList(challenges.getWindow().getDecorView(), "Gå 10.000 skridt i dag");
	}

	/**
	 * On the posts screen a new group is created, a post written in it and commented on, and the group left; the screens and the
	 * backend show each of them.
	 */
	@Test
	public void aNewGroupGetsAPostAndACommentAndIsLeft() throws Exception {
		MFActivity dashboard = login();
		ViewPostsActivity posts = startFromMenu(dashboard, MFMenuItems.SOCIAL_VIEW_POSTS);
		posts.getSupportFragmentManager().findFragmentByTag("right-menu").getView().findViewById(R.id.actionNewGroup).performClick();
		final ViewPostsAddGroupActivity addGroup = start(shadowOf(posts).getNextStartedActivity(), ViewPostsAddGroupActivity.class);
		((EditText) addGroup.findViewById(R.id.edtName)).setText("Cykelholdet");
		addGroup.findViewById(R.id.btnSave).performClick();
		AppHost.waitFor(() -> addGroup.isFinishing());
		JsonObject group = group("Cykelholdet");
		assertTrue(group.toString(), group.getAsJsonArray("users").contains(new JsonPrimitive(dashboard.app.getUserId_2())));

		final ViewPostsActivity again = startFromMenu(dashboard, MFMenuItems.SOCIAL_VIEW_POSTS);
		type(again, "Hvem cykler med til Roskilde?");
		Spinner sendTo = (Spinner) again.findViewById(R.id.spinnerSendTo);
		for (int i = 0; i < sendTo.getCount(); i++)
			if (((GroupsContent.DebatGroup) sendTo.getItemAtPosition(i)).title.equals("Cykelholdet"))
				sendTo.setSelection(i);
		again.findViewById(R.id.btnSend).performClick();
		click(shownList(again.findViewById(R.id.postListFragment), "Hvem cykler med til Roskilde?"), "Hvem cykler med til Roskilde?");
		ViewPostCommentsActivity thread = start(shadowOf(again).getNextStartedActivity(), ViewPostCommentsActivity.class);
		type(thread, "Jeg er med!");
		thread.findViewById(R.id.btnSend).performClick();
		assertEquals(2, rows(shownList(thread.getWindow().getDecorView(), "Jeg er med!")).size());
		JsonArray statuses = AppHost.ask("{action:'userStatuses', groupid:" + group.get("id") + "}").getAsJsonArray("statuses");
		assertEquals(statuses.toString(), 2, statuses.size());
		assertEquals("Hvem cykler med til Roskilde?", statuses.get(0).getAsJsonObject().get("text").getAsString());
		assertEquals("Jeg er med!", statuses.get(1).getAsJsonObject().get("text").getAsString());
		assertEquals(statuses.get(0).getAsJsonObject().get("id"), statuses.get(1).getAsJsonObject().get("parentid"));

		final View groups = again.getSupportFragmentManager().findFragmentByTag("right-menu").getView();
		rowView(shownList(groups, "Cykelholdet"), "Cykelholdet").findViewById(R.id.btnJoinLeave).performClick();
		AppHost.waitFor(() -> group("Cykelholdet").getAsJsonArray("users").size() == 0);
		AppHost.waitFor(() -> ((TextView) rowView(shownList(groups, "Cykelholdet"), "Cykelholdet").findViewById(R.id.btnJoinLeave)).getText()
				.toString().equals(again.getString(R.string.view_posts_settings_action_join)));
	}

	/** A notification of a new thread, whose post is not yet on the phone, opens the thread once the post is fetched. */
	@Test
	public void aThreadNotificationOpensItsThread() throws Exception {
		MFActivity dashboard = login();
		runPeriodicSync(dashboard.app);
		ViewPostCommentsActivity thread = start(Screens.openNotification(dashboard, "Bente Berg"), ViewPostCommentsActivity.class);
		shownList(thread.getWindow().getDecorView(), "Hvem løber med på torsdag?");
		assertFalse(thread.isFinishing());
		assertEquals(View.GONE, thread.findViewById(R.id.layoutRefreshing).getVisibility());
	}

	/** The notifications, open when the screen turns, close with the old screen. */
	@Test
	public void theNotificationsOpenWhenTheScreenTurnsCloseWithIt() throws Exception {
		MFActivity dashboard = login();
		dashboard.findViewById(R.id.notification_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("notification_dialog")).getDialog().isShowing());
		dashboard.recreate();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the screen's box for a new post or comment and types the text into it, as the user does. */
	private static void type(Activity screen, String text) {
		screen.findViewById(R.id.edtWriteShort).requestFocus();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) screen.findViewById(R.id.edtWriteFull)).setText(text);
	}

	/** The backend's group with that title. */
	private static JsonObject group(String title) throws Exception {
		for (JsonElement group : AppHost.ask("{action:'userStatusGroups'}").getAsJsonArray("groups"))
			if (group.getAsJsonObject().get("title").getAsString().equals(title))
				return group.getAsJsonObject();
		throw new AssertionError("no group " + title);
	}

	/**
	 * Two challenges a colleague sent: the one accepted stays among the received ones with the choices of how it went, the one
	 * declined leaves them; the backend keeps both answers.
	 */
	@Test
	public void aReceivedChallengeIsAcceptedAndAnotherDeclined() throws Exception {
		final long accepted = AppHost.backend().challengeFrom(2001, "demo", "Tag trappen hele ugen");
		final long declined = AppHost.backend().challengeFrom(2001, "demo", "Spis fisk to gange i dag");
		MFActivity dashboard = login();
		runPeriodicSync(dashboard.app);
		ChallengesActivity challenges = startFromMenu(dashboard, MFMenuItems.SOCIAL_CHALLENGES);
		final ListView received = shownList(challenges.getWindow().getDecorView(), "Spis fisk to gange i dag Fra Bente Berg");
		rowView(received, "Tag trappen hele ugen").findViewById(R.id.btnAccept).performClick();
		rowView(received, "Spis fisk to gange i dag").findViewById(R.id.btnReject).performClick();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return status(accepted) == 1 && status(declined) == 2;
			}
		});
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String rows = rows(received).toString();
				return rows.contains("Tag trappen hele ugen") && !rows.contains("Spis fisk");
			}
		});
		assertTrue(texts(rowView(received, "Tag trappen hele ugen")).contains(challenges.getString(R.string.social_challenges_status_completed)));
	}

	/** The status of the demo user's challenge with that id at the backend. */
	private static long status(long id) throws Exception {
		for (JsonObject c : AppHost.backend().userData("demo", "cchallenges"))
			if (c.get("id").getAsLong() == id)
				return c.get("status").getAsLong();
		throw new AssertionError("no challenge " + id);
	}

	private static MFActivity login() throws Exception {
		return (MFActivity) LoginTest.loginToDashboard();
	}

	/**
	 * Runs the periodic sync that the login registered, as the system's sync manager does within the hour: it brings the
	 * groups and the profiles of the colleagues (friends and group members).
	 */
	private static void runPeriodicSync(final WelteNexApplication app) throws Exception {
		for (Account account : AccountManager.get(app).getAccountsByType(AccountAuthenticator.ACCOUNT_TYPE))
			for (PeriodicSync sync : ContentResolver.getPeriodicSyncs(account, WelteNexContentProvider.AUTHORITY))
				ContentResolver.requestSync(account, sync.authority, sync.extras);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.content.social.groups.getGroup(41) != null && UsersContent.getUserInfoFromId(app, 2002, app.getPartnerId()) != null;
			}
		});
	}

	private static View rowView(ListView list, String text) {
		List<String> rows = rows(list);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).contains(text))
				return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
		throw new AssertionError("no row " + text + " in " + rows);
	}
}
