/*
 * Plays two roles in one activity. With a news piece id extra it shows only NewsShowFragment and
 * skips the list setup. Otherwise it lists the partner's news through a cursor loader and starts a
 * news sync. Clicking a row starts a new instance of this activity carrying the row id, which then
 * takes the first role. A null adapter marks the single-piece role and switches off the help menu
 * and its handling.
 */
package com.weltenex.modules.social;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltenex.R;
import com.weltenex.activities.base.MFListActivity;
import com.weltenex.adapters.IconTextAdapter;
import com.weltenex.content.HelpContent;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.sync.appdata.NewsSynchronizer;
import com.weltenex.database.tables.TableNews;

/**
 * Lists the news, newest first. Started with extra {@link NewsShowFragment#ARGUMENT_NEWS_PIECE_ID} (a long) it shows
 * that one piece in {@link NewsShowFragment}.
 */
public class NewsActivity extends MFListActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	private static final int LOADER_NEWS = 0;

	private IconTextAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBarSetTitle(R.string.dashboard_news_title);

		if (getIntent().hasExtra(NewsShowFragment.ARGUMENT_NEWS_PIECE_ID)) {
			setContentFragment(NewsShowFragment.class, getIntent().getExtras());
			// Returning early leaves adapter null, which is how onCreateOptionsMenu and
			// onOptionsItemSelected tell the single piece from the list.
			return;
		}

		setEmptyViewText(R.string.dashboard_news_empty);
		adapter = new IconTextAdapter(this, 0, 1, 2);
		getList().setAdapter(adapter);
		getList().setOnItemClickListener(this);

		getSupportLoaderManager().initLoader(LOADER_NEWS, null, this);
		app.startSyncTask(null, new NewsSynchronizer(app));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, NewsActivity.class);
		// The row id is the news _id selected by the loader, and it reaches NewsShowFragment as an
		// argument through the intent extras.
		i.putExtra(NewsShowFragment.ARGUMENT_NEWS_PIECE_ID, id);
		startActivity(i);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new QueryBuilder(TableNews._CONTENT_URI)
				.select("_id", "title", "thumb_url")
				.wherePartnerId(app.getPartnerId())
				.orderBy("timestamp_added DESC")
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
	public boolean onCreateOptionsMenu(Menu menu) {
		// a shown piece has its own help
		if (adapter != null) {
			getSupportMenuInflater().inflate(R.menu.help, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (adapter != null && item.getItemId() == R.id.help) {
			app.content.help.ShowHelpText(this, HelpContent.HelpTextType.SocialNewsListViewController);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public String getNameForStatistics() {
		return getIntent().hasExtra(NewsShowFragment.ARGUMENT_NEWS_PIECE_ID) ? "Nyheder: Vis nyhed" : "Nyheder";
	}
}
