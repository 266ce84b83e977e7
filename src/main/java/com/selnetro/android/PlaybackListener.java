package com.selnetro.android;

/**
 * Progress of a slideshow being made, told to the screen that shows it.
 */
public interface PlaybackListener {
    void onProgress(float progress);

    void onSeek(float progress);

    void onError(String path);

    void onComplete();
}
