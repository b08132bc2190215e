package com.weltenex.modules.social;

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
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.weltenex.R;
import com.weltenex.WelteNexApplication;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.auth.AccountAuthenticator;
import com.weltenex.config.menu.MFMenuItem;
import com.weltenex.config.menu.MFMenuItems;
import com.weltenex.content.UsersContent;
import com.weltenex.host.AppHost;
import com.weltenex.login.LoginTest;
import com.weltenex.providers.WelteNexContentProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
		Intent next = shadowOf(posts).getNextStartedActivity();
		assertEquals(GroupMembersActivity.class.getName(), next.getComponent().getClassName());

		Activity members = Robolectric.buildActivity(GroupMembersActivity.class, next).setup().get();
		assertEquals(Arrays.asList("Dorte Demo", "Bente Berg"), rows(shownList(members.getWindow().getDecorView(), "Bente Berg")));
	}

	/** A predefined challenge sent to a colleague reaches the backend and shows under the sent challenges. */
	@Test
	public void aNewChallengeIsSentAndShownUnderTheSentChallenges() throws Exception {
		MFActivity dashboard = login();
		runPeriodicSync(dashboard.app);
		final ChallengesActivity challenges = startFromMenu(dashboard, MFMenuItems.SOCIAL_CHALLENGES);
		tab(challenges, R.string.social_challenges_tab_new).performClick();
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

	/** Chooses the menu item as the sliding menu does and starts the activity it asked for. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T startFromMenu(MFActivity dashboard, MFMenuItem item) throws Exception {
		dashboard.startActivityInNewTask(item);
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(item.activityClass.getName(), intent.getComponent().getClassName());
		return (T) Robolectric.buildActivity(item.activityClass, intent).setup().get();
	}

	/** The bottom bar tab with that title. */
	private static View tab(Activity activity, int titleRes) {
		ViewGroup bar = (ViewGroup) activity.findViewById(R.id.bottomBar);
		for (int i = 0; i < bar.getChildCount(); i++) {
			TextView title = (TextView) bar.getChildAt(i).findViewById(R.id.tab_title);
			if (title != null && title.getText().toString().equals(activity.getString(titleRes)))
				return bar.getChildAt(i);
		}
		throw new AssertionError("no tab " + activity.getString(titleRes));
	}

	/** Waits until the view holds a shown list with a row showing the text, and returns the list. */
	private static ListView shownList(final View root, final String text) throws Exception {
		final ListView[] found = new ListView[1];
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				found[0] = findList(root);
				return found[0] != null && found[0].getAdapter() != null && rows(found[0]).toString().contains(text);
			}
		});
		return found[0];
	}

	private static ListView findList(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof ListView)
			return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null)
					return list;
			}
		return null;
	}

	/** The shown texts of each row (list header views left out), joined by spaces. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			StringBuilder row = new StringBuilder();
			texts(list.getAdapter().getView(i, null, list), row);
			rows.add(row.toString().trim());
		}
		return rows;
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append(' ');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}

	private static View rowView(ListView list, String text) {
		List<String> rows = rows(list);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).contains(text))
				return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
		throw new AssertionError("no row " + text + " in " + rows);
	}

	/** Clicks the row that shows the text, as a tap on it does. */
	private static void click(ListView list, String text) {
		List<String> rows = rows(list);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).contains(text)) {
				int position = i + list.getHeaderViewsCount();
				list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
				return;
			}
		throw new AssertionError("no row " + text + " in " + rows);
	}
}
