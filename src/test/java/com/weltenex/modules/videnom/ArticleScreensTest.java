package com.weltenex.modules.videnom;

import static com.weltenex.host.Screens.html;
import static com.weltenex.host.Screens.rows;
import static com.weltenex.host.Screens.start;
import static com.weltenex.host.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.weltenex.R;
import com.weltenex.WelteNexApplication;
import com.weltenex.activities.HelpActivity;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.host.AppHost;
import com.weltenex.login.LoginTest;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The VidenOm screens: the article list of a menu category, one article, and the help text of the list. */
@RunWith(RobolectricTestRunner.class)
public class ArticleScreensTest {

	/** Logs in, chooses Kost > "Kom godt i gang" in the menu and waits until the synced articles of that category are listed. */
	private static ArticleListActivity openKomGodtIGang() throws Exception {
		MFActivity dashboard = (MFActivity) LoginTest.loginToDashboard();
		WelteNexApplication app = (WelteNexApplication) dashboard.getApplication();
		dashboard.startActivityInNewTask(ApplicationConfiguration.getMenuItemFromNameRes(R.string.menu_kost_kom_godt_i_gang, app));
		final ArticleListActivity list = start(shadowOf(dashboard).getNextStartedActivity(), ArticleListActivity.class);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !rows(list.getList()).isEmpty();
			}
		});
		return list;
	}

	@Test
	public void menuCategoryListsItsArticlesAndARowOpensTheArticle() throws Exception {
		ArticleListActivity list = openKomGodtIGang();
		// Only the category's article (not the one of "Vaegttab")
		List<String> rows = rows(list.getList());
		assertEquals(1, rows.size());
		assertTrue(rows.get(0), rows.get(0).contains("Spis morgenmad"));

		int position = list.getList().getHeaderViewsCount();
		list.getList().performItemClick(null, position, list.getList().getAdapter().getItemId(position));
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(ArticleActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(11L, intent.getLongExtra(ArticleActivity.EXTRA_ARTICLE_ID, -1));

		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
		assertFalse(article.isFinishing());
		String html = html(article, R.id.webArticle);
		assertTrue(html, html.contains("Spis morgenmad"));
		assertTrue(html, html.contains("Morgenmaden giver energi til dagen."));
	}

	@Test
	public void helpOfTheArticleListShowsItsHelpText() throws Exception {
		ArticleListActivity list = openKomGodtIGang();
		assertTrue(shadowOf(list).clickMenuItem(R.id.help));
		HelpActivity help = start(shadowOf(list).getNextStartedActivity(), HelpActivity.class);
		assertEquals("Artikler", text(help, R.id.txtHelpTitle));
		String html = html(help, R.id.webHelpText);
		assertTrue(html, html.contains("Tryk på en artikel for at læse den."));
	}
}
