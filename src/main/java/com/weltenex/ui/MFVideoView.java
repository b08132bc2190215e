/*
 * VideoView that reports media-player info events as enum values instead of raw ints. Each
 * constructor calls init, which registers an internal prepared listener on the base class. When
 * playback is prepared, that listener attaches the info adapter to the MediaPlayer and then
 * forwards to the caller's prepared listener. Because setOnPreparedListener is overridden to only
 * store the caller's listener, the internal one stays registered, and info events reach the caller
 * only after preparation.
 */
package com.weltenex.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

public class MFVideoView extends VideoView {

    /**
     * Maps raw info codes to names. A code with no matching constant is reported as Unknown.
     */
    public enum InfoType {
        Unknown(1),
        VideoTrackLagging(MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING),
        BufferingStart(MediaPlayer.MEDIA_INFO_BUFFERING_START),
        BufferingEnd(MediaPlayer.MEDIA_INFO_BUFFERING_END),
        NetworkBandwidth(703),
        BadInterleaving(800),
        NotSeekable(801),
        MetadataUpdate(802);

        public final int typeId;

        private InfoType(int typeId) {
            this.typeId = typeId;
        }

        /**
         * Searches the constants in declaration order and returns the first match, or Unknown if
         * none matches.
         */
        private static InfoType fromTypeId(int typeId) {
            InfoType result = Unknown;
            InfoType[] values = InfoType.values();
            for (InfoType value : values) {
                if (value.typeId == typeId) {
                    result = value;
                    break;
                }
            }
            return result;
        }
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, InfoType what, int extra);
    }

    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private OnInfoListener mOnInfoListener;

    /**
     * Reads mOnInfoListener at each event, so the caller may set it before or after preparation.
     * With no listener set it returns false, leaving the event unhandled.
     */
    private MediaPlayer.OnInfoListener mMediaPlayerInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            return mOnInfoListener != null ? mOnInfoListener.onInfo(mp, InfoType.fromTypeId(what), extra) : false;
        }
    };

    public MFVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public MFVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MFVideoView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Calls super because this class's own setOnPreparedListener only stores into
        // mOnPreparedListener, so calling it here would register nothing with the base view.
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Attached on every prepare callback, so whichever player gets prepared receives
                // the adapter.
                mp.setOnInfoListener(mMediaPlayerInfoListener);
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(mp);
                }
            }
        });
    }



    /**
     * Stores the caller's listener, which the wrapper calls after attaching the info adapter.
     * Passing null just stops the forwarding.
     */
    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    /**
     * Receives the translated events, and its return value goes back to MediaPlayer as the handled
     * flag.
     */
    public void setOnInfoListener(OnInfoListener l) {
        mOnInfoListener = l;
    }

}
