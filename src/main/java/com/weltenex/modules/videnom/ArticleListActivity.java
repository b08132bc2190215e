/*
 * Lists the articles of one category, found from the category type extra, with an optional top
 * image as a non-selectable list header. The rows come from a CursorLoader on the articles table,
 * filtered by partner and category and sorted by order priority, and are fed to a ContentAdapter
 * through the loader callbacks. A tap either opens the article's first link, a PDF or a video, or
 * opens ArticleActivity for articles without links.
 */
package com.weltenex.modules.videnom;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.activities.base.MFListActivity;
import com.weltenex.adapters.ContentAdapter;
import com.weltenex.content.HelpContent;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.entities.EntityContent;
import com.weltenex.database.tables.TableVidenOmArticles;
import com.weltenex.modules.videos.VideoActivity;
import com.weltenex.tools.pdf.PDFTools;
import com.squareup.picasso.Picasso;

/**
 * Lists the VidenOm articles of one category type (extra "category_type"), under the image of extra "top_image_url".
 */
public class ArticleListActivity extends MFListActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	public static final String EXTRA_CATEGORY_TYPE = "category_type";
	public static final String EXTRA_TOP_IMAGE_URL = "top_image_url";

	private VidenOmContent.ArticleCategory mCategory;
	private ContentAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the category check, so this text is in place even when the category is
		// unknown.
		setEmptyViewText(R.string.article_list_empty);

		String categoryType = getIntent().getStringExtra(EXTRA_CATEGORY_TYPE);
		mCategory = app.content.viden_om.getArticleCategoryFromType(categoryType);
		if (mCategory == null) {
			app.logDebug("no article category of type %s", categoryType);
			// Returning here sets up no adapter and no loader, so the loader callbacks, which read
			// mCategory, never run.
			return;
		}
		actionBarSetTitle(mCategory.name);

		String topImageUrl = getIntent().getStringExtra(EXTRA_TOP_IMAGE_URL);
		if (!TextUtils.isEmpty(topImageUrl)) {
			// Inflated against the list for its layout params but not attached; addHeaderView with
			// isSelectable false keeps it from being clicked.
			ImageView topImage = (ImageView) getLayoutInflater().inflate(R.layout.listheader_article_list_top_image, getList(), false);
			Picasso.with(this).load(topImageUrl).fit().centerCrop().into(topImage);
			getList().addHeaderView(topImage, null, false);
		}

		// The numbers line up with the column order selected in onCreateLoader: 0 ID, 1 TITLE, 2
		// rating, 3 IMAGE_URL and 4 LINKS, so both places must change together.
		mAdapter = new ContentAdapter(this, app, EntityContent.ENTITY_CODE_ARTICLE, 0, 1, 2);
		mAdapter.addIconFrame(3);
		mAdapter.addArticleLinksIcon(4);
		getList().setAdapter(mAdapter);
		getList().setOnItemClickListener(this);

		// The loader with id 0 calls back into onCreateLoader, onLoadFinished and onLoaderReset
		// below.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new QueryBuilder(TableVidenOmArticles._CONTENT_URI)
			.select(TableVidenOmArticles.ID, TableVidenOmArticles.TITLE, "rating", TableVidenOmArticles.IMAGE_URL, TableVidenOmArticles.LINKS)
			.wherePartnerId(app.getPartnerId())
			.whereColumnEquals(TableVidenOmArticles.CATEGORY_ID, mCategory.id)
			.orderBy(TableVidenOmArticles.ORDER_PRIORITY)
			.createCursorLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Each new result replaces the adapter's cursor; on reset the adapter gets null so it
		// stops using the old one.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row id is used as the article id, so the header view added above the list does not
		// shift it.
		VidenOmContent.Article article = app.content.viden_om.getArticleFromId(id);
		if (article == null) {
			return;
		}
		// An article made of a link (PDF or video) opens that link directly
		if (article.links != null && article.links.length > 0) {
			// Only the first link is used; a link of any type other than PDF is treated as a
			// video.
			VidenOmContent.Article.ArticleLink link = article.links[0];
			if (link.type == VidenOmContent.Article.ArticleLink.ArticleLinkType.PDF) {
				PDFTools.showPDFUrl(this, link.link);
			} else {
				Intent i = new Intent(this, VideoActivity.class);
				// These keys are VideoActivity's standalone url and title extras, which put it
				// into its url-only mode.
				i.putExtra("standalone_video_url", link.link);
				i.putExtra("standalone_video_title", article.title);
				i.putExtra("autoplay_video", true);
				startActivity(i);
			}
		} else {
			Intent i = new Intent(this, ArticleActivity.class);
			i.putExtra(ArticleActivity.EXTRA_ARTICLE_ID, article.id);
			startActivity(i);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.help, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.help) {
			// Opens the help text kept for the article list.
			app.content.help.ShowHelpText(this, HelpContent.HelpTextType.ArticlesInCategoryViewController);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public String getNameForStatistics() {
		return "Artikler";
	}
}
