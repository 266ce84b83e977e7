package com.selnetro.android;

/**
 * Progress of a slideshow being made, told to the screen that shows it.
 */
public interface PlaybackListener {
    void onFramesProgress(float progress);

    void onVideoProgress(float progress);

    void onVideoSaved(String path);

    void onVideoFailed();
}
