/*
 * Turns embedded audio-player markup in HTML into "audio:" links and plays those links when the
 * web view tries to load them. parseHtmlBody runs a regex, compiled on first use, over a page
 * body, so each matching div and audio pair becomes an anchor whose href is "audio:" plus the
 * audio source. urlLoad catches those URLs, strips the prefix and passes the rest to a
 * WebViewAudioPlayerData stored on the view. That object is created on the first link and reused
 * after that. It owns one MediaPlayer, which it resets for each new URL and starts only once
 * asynchronous preparation has finished.
 */
package com.weltenex.ui.web;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.ui.MFWebView;
import com.weltenex.ui.dialogs.MFDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class WebAudioPlayer {
    /**
     * Adapts the MediaPlayer to the MediaController control interface; buffer percentage and audio
     * session id are always reported as 0.
     */
    static class MediaPlayerController implements MediaController.MediaPlayerControl {
        private final MediaPlayer mMp;
        private boolean mIsPrepared = false;

        public MediaPlayerController(MediaPlayer mediaPlayer) {
            mMp = mediaPlayer;
        }

        public boolean isPrepared() {
            return mIsPrepared;
        }

        public void setPrepared(boolean prepared) {
            this.mIsPrepared = prepared;
        }

        @Override
        public void start() {
            mMp.start();
        }

        @Override
        public void pause() {
            mMp.pause();
        }

        @Override
        public int getDuration() {
            // Before preparation finishes this reports 0, so the controller shows no length while
            // a new source is loading.
            return mIsPrepared ? mMp.getDuration() : 0;
        }

        @Override
        public int getCurrentPosition() {
            return mMp.getCurrentPosition();
        }

        @Override
        public void seekTo(int pos) {
            mMp.seekTo(pos);
        }

        @Override
        public boolean isPlaying() {
            return mMp.isPlaying();
        }

        @Override
        public int getBufferPercentage() {
            return 0;
        }

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getAudioSessionId() {
            return 0;
        }

    }

    /**
     * Matches a div whose class attribute contains audio_player and which wraps, with only
     * whitespace around it, one empty audio element that has a src attribute; group 1 captures the
     * src. Example: <div class="audio_player"><audio src="a.mp3"></audio></div> gives group 1
     * "a.mp3".
     */
    private static final String EMBEDDED_AUDIO_REGEX_PATTERN = "<div[^>]*?class=\"[^\"]*?audio_player[^\"]*?\"[^>]*>\\s*?<audio[^>]*?\\ssrc=\"([^\"]*)\"[^>]*?>\\s*?</audio>\\s*?</div>";
    private static Pattern sEmbeddedAudioPattern = null;
    /**
     * String.format fills %s with the link text first; replaceAll then fills $1 with the captured
     * src.
     */
    private static final String EMBEDDED_AUDIO_REPLACEMENT = "<a href=\"audio:$1\">%s</a>";

    /**
     * The compiled pattern is kept in the static field, so later calls skip compilation.
     */
    private static void ensurePatternCompiled() {
        if (sEmbeddedAudioPattern == null) {
            sEmbeddedAudioPattern = Pattern.compile(EMBEDDED_AUDIO_REGEX_PATTERN);
            WelteNexApplication.LogDebug("WAP: Pattern: %s", EMBEDDED_AUDIO_REGEX_PATTERN);
        }
    }

    public static String parseHtmlBody(Context context, String body) {
        ensurePatternCompiled();
        Matcher m = sEmbeddedAudioPattern.matcher(body);
        String processedResult = m.replaceAll(String.format(EMBEDDED_AUDIO_REPLACEMENT, context.getString(R.string.webview_audio_link_text)));

        return processedResult;
    }

    public static boolean urlLoad(MFWebView view, String url) {
        boolean returnValue = false;
        if (url.startsWith("audio:")) {
            returnValue = true;
            String audioUrl = url.substring("audio:".length());
            playAudioUrl(view, audioUrl);
        }
        return returnValue;
    }

    private static void playAudioUrl(MFWebView view, String audioUrl) {
        WebViewAudioPlayerData data = view.getAudioPlayerData();
        if (data == null) {
            data = new WebViewAudioPlayerData(view);
            view.setAudioPlayerData(data);
        }
        data.playUrl(audioUrl);
    }

    public static class WebViewAudioPlayerData {
        final MFWebView mWebView;
        public final MediaPlayer mp = new MediaPlayer();
        public final MediaPlayerController mpc = new MediaPlayerController(mp);
        private final Context mContext;
        public final MediaController mc;

        public WebViewAudioPlayerData(MFWebView webView) {
            mContext = webView.getContext();
            mWebView = webView;

            mc = new MediaController(mContext);
            mc.setMediaPlayer(mpc);
            mc.setAnchorView(mWebView);

            // When a track ends, the controller is hidden and the touch listener set below is
            // cleared.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mc.hide();
                    mWebView.setOnTouchListener(null);
                }
            });

            // Any touch shows the controller; returning false leaves the touch to the web view as
            // well.
            mWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mc.show();
                    return false;
                }
            });

            // Stop player when view is disconnected
            mWebView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewDetachedFromWindow(View v) {
                    // The player is stopped only if it is playing when the view leaves its window.
                    if (mp.isPlaying()) {
                        mp.stop();
                    }
                }

                @Override
                public void onViewAttachedToWindow(View v) {
                }
            });
        }

        public void playUrl(String audioUrl) {
            final MFDialog progress = (MFDialog) MFDialog.showInderminateProgressDialog(mContext, mContext.getString(R.string.vent_venligst),
                    mContext.getString(R.string.vent_venligst), true);
            // The flag is cleared before reset so that getDuration returns 0 until the new source
            // is prepared. reset returns the player to idle so setDataSource can be called again.
            mpc.setPrepared(false);
            mp.reset();

            try {
                Log.i("", "URI PARSE: " + Uri.parse(audioUrl.toString().replace(" ", "%20")));
                // Spaces are replaced with %20 before the string is parsed into a Uri.
                mp.setDataSource(mContext, Uri.parse(audioUrl.toString().replace(" ", "%20")));
            } catch (Exception e) {
                // If the source cannot be set, the progress dialog is closed and the exception
                // message is shown, and preparation never starts.
                progress.dismiss();
                WelteNexApplication.LogError(e);
                Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }

            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    progress.dismiss();
                    mpc.setPrepared(false);
                    WelteNexApplication.LogDebug("WAP: Error: %d %d", what, extra);
                    Toast.makeText(mContext, R.string.error_unknown, Toast.LENGTH_LONG).show();
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            mp.prepareAsync();
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    progress.dismiss();
                    mpc.setPrepared(true);
                    mp.start();
                    // A timeout of Integer.MAX_VALUE keeps the controller visible until the
                    // completion listener hides it.
                    mc.show(Integer.MAX_VALUE);
                }
            });
        }
    }
}
