/*
 * Calls the listener after VideoView's own start or pause.
 */
package com.selnetro.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that tells its listener when playback starts or pauses.
 */
public class MyVideoView extends VideoView {
    private PlayPauseListener listener;

    public interface PlayPauseListener {
        void onPlaying();

        void onPaused();
    }

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Pass null to stop the notifications.
     */
    public void setOnPlayPauseListner(PlayPauseListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        super.start();
        if (listener != null) {
            // Called on every start call, even when the video is already playing.
            listener.onPlaying();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (listener != null) {
            listener.onPaused();
        }
    }
}
