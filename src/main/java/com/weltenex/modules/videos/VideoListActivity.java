/*
 * Hosts a VideoListFragment for one category: onCreate checks that the category exists, installs
 * the fragment with all the intent's extras, sets its search flag, and then hands it the category
 * id on a later pass of the main loop.
 */
package com.weltenex.modules.videos;

import android.os.Bundle;
import android.os.Handler;

import com.weltenex.activities.base.MFActivity;

/**
 * Shows the videos of one video category (extra {@link VideoListFragment#EXTRA_CATEGORY_ID}, a long).
 */
public class VideoListActivity extends MFActivity {

	private VideoListFragment videoListFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final long categoryId = getIntent().getLongExtra(VideoListFragment.EXTRA_CATEGORY_ID, -1);
		VideosContent.VideoCategory category = app.content.videos.getVideoCategoryFromId(categoryId);
		if (category == null) {
			app.logDebug("video category doesn't exist (%d)", categoryId);
			finish();
			return;
		}
		setAnalyticsEventParams("Kategori", category.title);

		// The fragment receives every extra of the intent as its arguments.
		videoListFragment = (VideoListFragment) setContentFragment(VideoListFragment.class, getIntent().getExtras());
		videoListFragment.mSearchEnabled = getIntent().getBooleanExtra(VideoListFragment.EXTRA_SEARCH_ENABLED, false);

		// The fragment's list exists once its transaction has run
		new Handler().post(new Runnable() {
			public void run() {
				// The posted call can run after the activity has begun finishing, when the
				// fragment should no longer be set up.
				if (!isFinishing()) {
					videoListFragment.setCategoryId(categoryId, -1);
				}
			}
		});
	}

	@Override
	public String getNameForStatistics() {
		return "Videoer: Vis kategori";
	}
}
