// Stand-in for com.videolib.libffmpeg, the app maker's ffmpeg library (served nowhere): process
// helpers for the callers that run ffmpeg themselves.
package com.videolib.libffmpeg;

public class Util {

    // A missing process counts as completed.
    public static boolean isProcessCompleted(Process process) {
        if (process == null) {
            return true;
        }
        try {
            process.exitValue();
            return true;
        } catch (IllegalThreadStateException e) {
            return false;
        }
    }

    public static void destroyProcess(Process process) {
        if (process != null) {
            process.destroy();
        }
    }
}
