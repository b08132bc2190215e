/*
 * Plays a video from a URL passed in the launching intent, full screen and without the usual
 * frame. PlayVideo puts the URL in the intent under EXTRA_VIDEO_URL and starts the activity.
 * onCreate finishes at once if that extra is missing; otherwise it inflates the layout and wires a
 * VideoView with a media controller. A progress bar stays visible until the player is prepared,
 * then hides as playback starts. An analytics session runs between onStart and onStop.
 */
package com.weltenex.activities;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;

public class VideoPlayerActivity extends MFActivity {

    // Start the activity with the videoURL as the intent's Extra value
    public static final String EXTRA_VIDEO_URL = "videoURL";

    // Intent that started the VideoPlayerActivity
    private Intent intent;

    private String videoURL;

    // VideoView that will display the video content
    private VideoView videoView;

    ProgressBar videoProgressBar;

    private WelteNexApplication app;

    /**
     * Any context can call this; the URL reaches onCreate through the intent extra.
     */
    public static final void PlayVideo(Context context, String videoURL) {

        Intent i = new Intent(context, VideoPlayerActivity.class);
        i.putExtra(EXTRA_VIDEO_URL, videoURL);
        context.startActivity(i);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        setActivityRequiresLogin(false);
        setExplicitDontUseFrame();

        // make this activity fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        intent = getIntent();
        // super.onCreate is still called on this path because Android requires it before an
        // activity can finish.
        if (!intent.hasExtra(EXTRA_VIDEO_URL)) {
            super.onCreate(savedInstanceState);
            finish(); // invalid intent
            return;
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_player);

        videoURL = intent.getStringExtra(EXTRA_VIDEO_URL);
        WelteNexApplication.LogVerbose("Show video %s", videoURL);

        initializeViews();

        // onStart and onStop read app, so it must be set here, before the activity becomes
        // visible.
        app = ((WelteNexApplication) getApplication());
    }

    @Override
    protected void onStart() {
        super.onStart();
        app.flurry.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        app.flurry.endSession(this);
    }

    /* (non-Javadoc)
     * @see com.weltenex.activities.base.MFActivity#getNameForStatistics()
     */
    @Override
    public String getNameForStatistics() {
        return null; // just avoid statistics
    }

    private void initializeViews() {

        videoView = (VideoView) findViewById(R.id.videoView);

        videoView.setMediaController(new MFMediaController(this));

        videoView.setVideoPath(videoURL);
        // The listener hides the spinner and starts playback only once the source is ready, so
        // nothing plays before preparation completes.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {

                // videoProgressBar is only assigned at the end of initializeViews, so it must be
                // set before this callback runs.
                videoProgressBar.setVisibility(View.GONE);
                mediaPlayer.start();

            }
        });

        videoProgressBar = (ProgressBar) findViewById(R.id.videoProgressBar);

    }

    /**
     * Each constructor only forwards to MediaController and adds no behaviour of its own.
     */
    private class MFMediaController extends MediaController {

        /*
         * (non-Javadoc)
         * @see android.widget.MediaController#MediaController(android.content.Context, android.util.AttributeSet)
         */
        public MFMediaController(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.MediaController#MediaController(android.content.Context, boolean)
         */
        public MFMediaController(Context context, boolean useFastForward) {
            super(context, useFastForward);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.MediaController#MediaController(android.content.Context)
         */
        public MFMediaController(Context context) {
            super(context);
        }

    }

}
