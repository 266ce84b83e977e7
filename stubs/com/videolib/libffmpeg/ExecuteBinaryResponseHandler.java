// Stand-in for com.videolib.libffmpeg, the app maker's ffmpeg library (served nowhere): the
// callbacks of FFmpeg.execute, delivered on the main looper. Each does nothing until overridden.
package com.videolib.libffmpeg;

public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    // one line that ffmpeg printed
    public void onProgress(String message) {
    }

    // everything ffmpeg printed, after it exited with 0
    public void onSuccess(String message) {
    }

    // everything ffmpeg printed, after it exited otherwise
    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
