/*
 * Hosts GalleryFragment as the screen's only content under the gallery title, and reports a fixed
 * name for statistics.
 */
package com.weltenex.modules.social;

import android.os.Bundle;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;

/**
 * The team's gallery ({@link GalleryFragment}).
 */
public class GalleryActivity extends MFActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBarSetTitle(R.string.menu_social_gallery);

		setContentFragment(GalleryFragment.class, null);
	}

	@Override
	public String getNameForStatistics() {
		return "Galleri";
	}
}
