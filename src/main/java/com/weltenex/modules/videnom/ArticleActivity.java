/*
 * Shows one article as HTML in a web view and offers the help menu. onCreate looks the article up
 * by the id extra, titles the action bar with its category, loads HTML built by getArticleHtml and
 * attaches the shared rating bar. The static urlLoad lets web views turn a link to an article's
 * web page into a new ArticleActivity, by looking the url up in the articles table of the current
 * partner.
 */
package com.weltenex.modules.videnom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.HelpContent;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.entities.EntityContent;
import com.weltenex.database.tables.TableVidenOmArticles;
import com.weltenex.ui.ContentRatingBar;
import com.weltenex.ui.MFWebView;

/**
 * Shows one VidenOm article (extra "articleId") with its rating and favorite bar.
 */
public class ArticleActivity extends MFActivity {

	public static final String EXTRA_ARTICLE_ID = "articleId";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing extra gives -1, which is handled like any unknown id below.
		long articleId = getIntent().getLongExtra(EXTRA_ARTICLE_ID, -1);
		VidenOmContent.Article article = app.content.viden_om.getArticleFromId(articleId);
		if (article == null) {
			app.logDebug("article doesn't exist (%d)", articleId);
			// Finishing before setContentView leaves no half-built screen.
			finish();
			return;
		}

		setContentView(R.layout.activity_viden_om_article);

		VidenOmContent.ArticleCategory category = app.content.viden_om.getArticleCategoryFromId(article.categoryId);
		// Falls back to a generic screen title when the article's category is not found.
		actionBarSetTitle(category != null ? category.name : getString(R.string.article_screen_title));
		actionBarSetSubtitle(article.title);

		MFWebView webView = (MFWebView) findViewById(R.id.webArticle);
		webView.loadUTF8Body(getArticleHtml(article));
		ContentRatingBar.attach(app, webView, EntityContent.ENTITY_CODE_ARTICLE, article.id, article.title, false);
	}

	/**
	 * Builds the page as optional image, title heading, then body; the image url and title are
	 * HTML-encoded, while article.text is appended as it is, being HTML already, and is skipped
	 * when null.
	 */
	private static String getArticleHtml(VidenOmContent.Article article) {
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(article.image_url)) {
			sb.append("<img src=\"").append(TextUtils.htmlEncode(article.image_url)).append("\" />");
		}
		sb.append("<h1>").append(TextUtils.htmlEncode(article.title)).append("</h1>");
		if (article.text != null) {
			sb.append(article.text);
		}
		return sb.toString();
	}

	/**
	 * Link handling inside web views: a link to the web page of an article that the app holds opens that article here.
	 *
	 * @return true when the link was handled
	 */
	public static boolean urlLoad(MFWebView view, String url) {
		Context context = view.getContext();
		WelteNexApplication app = (WelteNexApplication) context.getApplicationContext();

		Cursor cursor = new QueryBuilder(TableVidenOmArticles._CONTENT_URI)
			.select(TableVidenOmArticles.ID)
			.wherePartnerId(app.getPartnerId())
			.whereColumnEquals(TableVidenOmArticles.LINK, url)
			.limit("1")
			.query(context);
		// limit("1") means only the first matching article is used; -1 marks no match.
		long articleId = cursor.moveToFirst() ? cursor.getLong(0) : -1;
		cursor.close();

		if (articleId == -1) {
			// false leaves the link to the caller.
			return false;
		}

		Intent i = new Intent(context, ArticleActivity.class);
		i.putExtra(EXTRA_ARTICLE_ID, articleId);
		// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
		// is not an Activity.
		if (!(context instanceof Activity)) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(i);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.help, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.help) {
			// Opens the help text kept for the article screen.
			app.content.help.ShowHelpText(this, HelpContent.HelpTextType.ArticleViewController);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public String getNameForStatistics() {
		return "Artikel";
	}
}
