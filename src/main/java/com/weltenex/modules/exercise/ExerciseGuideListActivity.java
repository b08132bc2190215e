/*
 * One activity with two modes, chosen by its intent extras. With EXTRA_ARTICLE_ID it synchronously
 * loads one guide row and shows the title, an optional video thumbnail that starts the video
 * player, and an HTML body in a web view. Without that extra it reads EXTRA_CATEGORY_ID, shows the
 * category name as subtitle, and lists the category's guides by title through a cursor loader.
 * Tapping a guide starts this same activity again in guide mode, passing the row id.
 */
package com.weltenex.modules.exercise;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.VideoPlayerActivity;
import com.weltenex.activities.base.MFListActivity;
import com.weltenex.adapters.IconTextAdapter;
import com.weltenex.content.QueryBuilder;
import com.weltenex.database.tables.TableExerciseGuideArticles;
import com.weltenex.database.tables.TableExerciseGuideCategories;
import com.weltenex.ui.MFWebView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the exercise guides of one category (extra "category_id", an int). Started with extra
 * "articleId" (a long) it shows that one guide: its video, text and images.
 */
public class ExerciseGuideListActivity extends MFListActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	/**
	 * Read with getIntExtra, so callers must put an int.
	 */
	public static final String EXTRA_CATEGORY_ID = "category_id";
	/**
	 * Read with getLongExtra, so callers must put a long, as onItemClick does.
	 */
	public static final String EXTRA_ARTICLE_ID = "articleId";

	private static final int LOADER_GUIDES = 0;

	private IconTextAdapter adapter;
	private int categoryId;
	/**
	 * Kept in a field because the video click listener reads it after showGuide returns.
	 */
	private String videoUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBarSetTitle(R.string.menu_exercise_guide);

		// The early return skips all list setup, so in guide mode the adapter stays null and no
		// loader is started.
		if (getIntent().hasExtra(EXTRA_ARTICLE_ID)) {
			showGuide(getIntent().getLongExtra(EXTRA_ARTICLE_ID, -1));
			return;
		}

		// -1 is used when the extra is missing; the subtitle and analytics parameter are set only
		// if the name lookup finds a row.
		categoryId = getIntent().getIntExtra(EXTRA_CATEGORY_ID, -1);
		Cursor c = new QueryBuilder(TableExerciseGuideCategories._CONTENT_URI).select("name").whereId(categoryId).query(this);
		if (c.moveToFirst()) {
			actionBarSetSubtitle(c.getString(0));
			setAnalyticsEventParams("Kategori", c.getString(0));
		}
		c.close();

		setEmptyViewText(R.string.exercise_guide_list_empty);
		adapter = new IconTextAdapter(this, 0, 1, 2);
		getList().setAdapter(adapter);
		getList().setOnItemClickListener(this);

		getSupportLoaderManager().initLoader(LOADER_GUIDES, null, this);
	}

	private void showGuide(long articleId) {
		Cursor c = new QueryBuilder(TableExerciseGuideArticles._CONTENT_URI)
				.select("title", "video_url", "video_thumb_url", "text", "images")
				.whereId(articleId)
				.query(this);
		// For an unknown article id the cursor is closed, the id is logged, and the activity
		// finishes without a layout.
		if (!c.moveToFirst()) {
			c.close();
			app.logDebug("exercise guide doesn't exist (%d)", articleId);
			finish();
			return;
		}
		String title = c.getString(0);
		videoUrl = c.getString(1);
		String thumbUrl = c.getString(2);
		String text = c.getString(3);
		String images = c.getString(4);
		c.close();

		setContentView(R.layout.activity_exercise_guide);
		actionBarSetSubtitle(title);
		setAnalyticsEventParams("Øvelse", title);

		View layoutVideo = findViewById(R.id.layoutGuideVideo);
		// A null or empty video URL hides the whole video box; otherwise the thumbnail loads and a
		// tap plays the video.
		if (TextUtils.isEmpty(videoUrl)) {
			layoutVideo.setVisibility(View.GONE);
		} else {
			ImageLoader.getInstance().displayImage(thumbUrl, (ImageView) findViewById(R.id.imgGuideVideoThumb));
			layoutVideo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					VideoPlayerActivity.PlayVideo(ExerciseGuideListActivity.this, videoUrl);
				}
			});
		}

		((MFWebView) findViewById(R.id.webGuide)).loadUTF8Body(getGuideHtml(title, text, images));
	}

	/**
	 * Builds the web view body by escaping the title into an h1, appending the text unchanged,
	 * then adding one escaped img paragraph per entry of the JSON array in images. For example,
	 * ["a.jpg","b.jpg"] yields two <p><img src="..." /></p> blocks. If the JSON fails to parse,
	 * the error is logged and the images appended so far are kept.
	 */
	private static String getGuideHtml(String title, String text, String images) {
		StringBuilder sb = new StringBuilder();
		sb.append("<h1>").append(TextUtils.htmlEncode(title)).append("</h1>");
		// The guide text is inserted as HTML markup, not escaped like the title.
		sb.append(text);
		if (!TextUtils.isEmpty(images)) {
			try {
				JSONArray imageUrls = new JSONArray(images);
				for (int i = 0; i < imageUrls.length(); i++) {
					sb.append("<p><img src=\"").append(TextUtils.htmlEncode(imageUrls.getString(i))).append("\" /></p>");
				}
			} catch (JSONException e) {
				WelteNexApplication.LogError(e);
			}
		}
		return sb.toString();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, ExerciseGuideListActivity.class);
		i.putExtra(EXTRA_ARTICLE_ID, id);
		startActivity(i);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only guides whose categoryId column matches the id read in onCreate are loaded, sorted
		// by title.
		return new QueryBuilder(TableExerciseGuideArticles._CONTENT_URI)
				.select("_id", "title", "video_thumb_url")
				.ignoreNoIds()
				.whereColumnEquals("categoryId", categoryId)
				.orderBy("title")
				.createCursorLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	@Override
	public String getNameForStatistics() {
		// The statistics name depends on the same extra that chooses the mode in onCreate.
		return getIntent().hasExtra(EXTRA_ARTICLE_ID) ? "Øvelsesguide: Vis øvelse" : "Øvelsesguide: Vis kategori";
	}
}
