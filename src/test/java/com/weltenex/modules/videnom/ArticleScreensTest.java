package com.weltenex.modules.videnom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltenex.R;
import com.weltenex.WelteNexApplication;
import com.weltenex.activities.HelpActivity;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.host.AppHost;
import com.weltenex.login.LoginTest;

import java.util.ArrayList;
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
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(ArticleListActivity.class.getName(), intent.getComponent().getClassName());
		final ArticleListActivity list = Robolectric.buildActivity(ArticleListActivity.class, intent).setup().get();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !rows(list.getList()).isEmpty();
			}
		});
		return list;
	}

	/** The texts of each list row (header views left out). */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
			rows.add(texts(list.getAdapter().getView(i, null, list)).trim());
		return rows;
	}

	private static String texts(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText() + " ";
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
		return sb.toString();
	}

	private static String html(Activity activity, int webViewId) {
		return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadDataWithBaseURL().data;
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
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());

		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		assertEquals("Artikler", ((TextView) help.findViewById(R.id.txtHelpTitle)).getText().toString());
		String html = html(help, R.id.webHelpText);
		assertTrue(html, html.contains("Tryk på en artikel for at læse den."));
	}
}
