package com.weltenex.modules.social;

import static com.weltenex.host.Screens.click;
import static com.weltenex.host.Screens.clickTab;
import static com.weltenex.host.Screens.rows;
import static com.weltenex.host.Screens.shownList;
import static com.weltenex.host.Screens.start;
import static com.weltenex.host.Screens.startFromMenu;
import static com.weltenex.host.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.PeriodicSync;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonElement;
import com.weltenex.R;
import com.weltenex.WelteNexApplication;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.auth.AccountAuthenticator;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.UsersContent;
import com.weltenex.host.AppHost;
import com.weltenex.login.LoginTest;
import com.weltenex.providers.WelteNexContentProvider;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The social screens: the debate (topics of the user's groups), a group's members and a new challenge, with the groups,
 * posts, colleagues and predefined challenges of the backend's data file (stubs/com/weltenex/backend/backend-data.json).
 */
@RunWith(RobolectricTestRunner.class)
public class SocialScreensTest {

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
		for (JsonElement c : AppHost.backend().pushed("demo", "cchallenges").getAsJsonArray("cchallenges"))
			if (c.getAsJsonObject().get("id").getAsLong() == id)
				return c.getAsJsonObject().get("status").getAsLong();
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
