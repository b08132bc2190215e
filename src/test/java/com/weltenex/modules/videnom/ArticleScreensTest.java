package com.weltenex.modules.videnom;

import static com.weltenex.host.Screens.clickInDialog;
import static com.weltenex.host.Screens.html;
import static com.weltenex.host.Screens.rows;
import static com.weltenex.host.Screens.start;
import static com.weltenex.host.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.weltenex.R;
import com.weltenex.WelteNexApplication;
import com.weltenex.activities.HelpActivity;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.entities.EntityContent;
import com.weltenex.host.AppHost;
import com.weltenex.login.LoginTest;
import com.weltenex.ui.RatingView;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The VidenOm screens: the article list of a menu category, one article with its rating and favourite, and the help text of the list. */
@RunWith(RobolectricTestRunner.class)
public class ArticleScreensTest {

	@Rule
	public final TestRule host = AppHost.settling();

	/** Logs in, chooses Kost > "Kom godt i gang" in the menu and waits until the synced articles of that category are listed. */
	private static ArticleListActivity openKomGodtIGang() throws Exception {
		MFActivity dashboard = (MFActivity) LoginTest.loginToDashboard();
		WelteNexApplication app = (WelteNexApplication) dashboard.getApplication();
		// The list activity's intent is the dashboard's next started one, since the menu item is
		// started from the dashboard.
		dashboard.startActivityInNewTask(ApplicationConfiguration.getMenuItemFromNameRes(R.string.menu_kost_kom_godt_i_gang, app));
		final ArticleListActivity list = start(shadowOf(dashboard).getNextStartedActivity(), ArticleListActivity.class);
		// Articles arrive by the sync after login, so the list starts empty; rows are read only
		// once one is listed.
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

		ArticleActivity article = openFirstArticle(list);
		assertFalse(article.isFinishing());
		String html = html(article, R.id.webArticle);
		assertTrue(html, html.contains("Spis morgenmad"));
		assertTrue(html, html.contains("Morgenmaden giver energi til dagen."));
	}

	/** Taps the first row of the list and starts the article it asks for ("Spis morgenmad"). */
	private static ArticleActivity openFirstArticle(ArticleListActivity list) {
		// Item positions count header views, so the first article row is at the number of headers,
		// not at 0.
		int position = list.getList().getHeaderViewsCount();
		list.getList().performItemClick(null, position, list.getList().getAdapter().getItemId(position));
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(ArticleActivity.class.getName(), intent.getComponent().getClassName());
		// 11 is the article id that keptForTheArticle matches; -1 shows the extra was missing.
		assertEquals(11L, intent.getLongExtra(ArticleActivity.EXTRA_ARTICLE_ID, -1));
		return Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
	}

	/**
	 * Four stars given in the rating dialog show the average the stand-in answers; the heart marks the article a
	 * favourite, which the next upload sync sends; the stand-in keeps both for the user.
	 */
	@Test
	public void anArticleRatedAndMarkedFavouriteIsAtTheBackend() throws Exception {
		final ArticleActivity article = openFirstArticle(openKomGodtIGang());
		RatingView stars = (RatingView) ((ViewGroup) article.findViewById(R.id.ratingFrame)).getChildAt(0);
		stars.performClick();
		// Runs what the click posted, so the rating dialog exists before getLatestDialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		RatingView choice = (RatingView) ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.customLayout)).getChildAt(0)).getChildAt(0);
		int size = choice.getHeight();
		// Touches the middle of the fourth star, taking each star as size wide with a gap of a
		// fifth of size: for size 50, x = 3 * (50 + 10) + 25 = 205.
		choice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 3 * (size + (int) (0.2 * size)) + size / 2f, size / 2f, 0));
		clickInDialog("Bedøm");
		// The save is asynchronous; the saved toast marks its end, so both ratings are read only
		// after it.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return article.getString(R.string.ratings_rate_dialog_ratings_saved).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(4, stars.getRating());
		assertEquals(4, keptForTheArticle("ratings").get("rating").getAsInt());

		article.findViewById(R.id.favoriteLayout).performClick();
		assertEquals(article.getString(R.string.favorites_remove_favorite), text(article, R.id.txtLabelFavorite));
		// The favourite reaches the backend only with an upload sync; it is polled until the entry
		// is there.
		AppHost.requestUploadSync();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return keptForTheArticle("favorites") != null;
			}
		});
		// Without timestamp_deleted the entry is not marked as removed.
		assertFalse(keptForTheArticle("favorites").has("timestamp_deleted"));
	}

	/** What the stand-in keeps for the demo user of that family (ratings, favorites) for the article, or null. */
	private static JsonObject keptForTheArticle(String family) throws Exception {
		// Only the demo user's entries count; null while none matches, which the favourite wait
		// relies on.
		for (JsonObject entry : AppHost.backend().userData("demo", family))
			if (entry.get("entitycode").getAsInt() == EntityContent.ENTITY_CODE_ARTICLE && entry.get("entityid").getAsLong() == 11)
				return entry;
		return null;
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
