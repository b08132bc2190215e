/*
 * Shows the details of a video and plays it when its image area is tapped. onCreate takes one of
 * two paths: with a standalone url extra it shows just that title and hides caption and text;
 * otherwise it loads the video by id, fills caption, text and image, and may attach the rating
 * bar. Both paths set videoUrl, which playVideo hands to VideoPlayerActivity, and both may start
 * playback at once when the autoplay extra is set.
 */
package com.weltenex.modules.videos;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.weltenex.R;
import com.weltenex.activities.VideoPlayerActivity;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.entities.EntityContent;
import com.weltenex.ui.ContentRatingBar;
import com.weltenex.ui.MFTextView;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows one video (extra "videoId") with its image, caption and text; a tap on the image plays it
 * in {@link VideoPlayerActivity}. A video that is only a url (extras "standalone_video_url" and
 * "standalone_video_title") shows just its title.
 */
public class VideoActivity extends MFActivity implements View.OnClickListener {

	public static final String EXTRA_VIDEO_ID = "videoId";
	public static final String EXTRA_RATING_AND_FAVORITE_ENABLED = "rating_and_favorite_enabled";
	public static final String EXTRA_STANDALONE_VIDEO_URL = "standalone_video_url";
	public static final String EXTRA_STANDALONE_VIDEO_TITLE = "standalone_video_title";

	private String videoUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_video_details);
		MFTextView txtTitle = (MFTextView) findViewById(R.id.txtVideoTitle);
		MFTextView txtCaption = (MFTextView) findViewById(R.id.txtVideoCaption);
		MFTextView txtText = (MFTextView) findViewById(R.id.txtVideoText);
		ImageView imgVideo = (ImageView) findViewById(R.id.imgVideo);
		// The whole video layout, not just the image, starts playback.
		findViewById(R.id.layoutVideo).setOnClickListener(this);

		String title;
		// The presence of the url extra alone picks the url-only mode, which has no subtitle and
		// no rating bar.
		if (getIntent().hasExtra(EXTRA_STANDALONE_VIDEO_URL)) {
			videoUrl = getIntent().getStringExtra(EXTRA_STANDALONE_VIDEO_URL);
			title = getIntent().getStringExtra(EXTRA_STANDALONE_VIDEO_TITLE);
			actionBarSetTitle(title);
			txtCaption.setVisibility(View.GONE);
			txtText.setVisibility(View.GONE);
		} else {
			long videoId = getIntent().getLongExtra(EXTRA_VIDEO_ID, -1);
			VideosContent.Video video = app.content.videos.getVideoFromId(videoId);
			// Unknown or missing video ids finish the screen; a missing extra gives -1.
			if (video == null) {
				app.logDebug("video doesn't exist (%d)", videoId);
				finish();
				return;
			}
			videoUrl = video.videoUrl;
			title = video.title;

			VideosContent.VideoCategory category = app.content.videos.getVideoCategoryFromId(video.categoryId);
			actionBarSetTitle(category != null ? category.title : video.title);
			actionBarSetSubtitle(video.title);

			setText(txtCaption, video.caption);
			setText(txtText, video.text);
			ImageLoader.getInstance().displayImage(video.imageUrl, imgVideo);

			// The rating bar is on unless the caller passes false.
			if (getIntent().getBooleanExtra(EXTRA_RATING_AND_FAVORITE_ENABLED, true)) {
				ContentRatingBar.attach(app, findViewById(R.id.scrollVideo), EntityContent.ENTITY_CODE_VIDEO, video.id, video.title, false);
			}
		}
		txtTitle.setText(title);
		// The analytics parameters are set only when there is a title; a standalone start without
		// a title extra skips them.
		if (title != null) {
			setAnalyticsEventParams("Video", title);
		}

		// A null savedInstanceState means a first start, so autoplay does not run again after the
		// activity is recreated, for example on rotation.
		if (savedInstanceState == null && getIntent().getBooleanExtra(VideoListFragment.EXTRA_AUTOPLAY_VIDEO, false)) {
			playVideo();
		}
	}

	/**
	 * Hides the view for null or empty text, otherwise renders the HTML as styled text.
	 */
	private static void setText(MFTextView txt, String html) {
		if (TextUtils.isEmpty(html)) {
			txt.setVisibility(View.GONE);
		} else {
			txt.setText(Html.fromHtml(html));
		}
	}

	private void playVideo() {
		// Without a url a tap does nothing.
		if (!TextUtils.isEmpty(videoUrl)) {
			VideoPlayerActivity.PlayVideo(this, videoUrl);
		}
	}

	@Override
	public void onClick(View v) {
		playVideo();
	}

	@Override
	public String getNameForStatistics() {
		return "Videoer: Vis video";
	}
}
