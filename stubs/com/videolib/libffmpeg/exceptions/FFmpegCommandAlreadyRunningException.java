// Stand-in for com.videolib.libffmpeg, the app maker's ffmpeg library (served nowhere): thrown by
// FFmpeg.execute while a command is still running.
package com.videolib.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {

    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
