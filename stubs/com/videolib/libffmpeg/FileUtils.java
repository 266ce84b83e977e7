// Stand-in for com.videolib.libffmpeg, the app maker's ffmpeg library (served nowhere): the app's
// folders and file helpers. The work folders live in <external storage>/PhotoSlider; the videos go
// to getAppDirectory(), the saved location joined with the file_path string. getFFmpeg gives the
// machine's ffmpeg; getDuration is the app's own AppUtils.formatDuration.
package com.videolib.libffmpeg;

import android.content.Context;
import android.os.Environment;

import com.selnetro.android.MyApplication;
import com.selnetro.android.R;
import com.selnetro.android.util.AppUtils;

import java.io.File;
import java.util.Locale;

public class FileUtils {
    // rendered frames and the concat lists
    public static File TEMP_DIRECTORY;
    // edited photos
    public static File TEMP_IMG_DIRECTORY;
    public static File TEMP_DIRECTORY_AUDIO;
    // the chosen frame, rendered once as a PNG overlay
    public static File frameFile;

    static {
        refreshDirectories();
    }

    /**
     * Computes the folders again from the current external storage. They are read once when the
     * class loads; a test environment that gives every test its own storage calls this first.
     */
    public static void refreshDirectories() {
        File appDirectory = new File(Environment.getExternalStorageDirectory(), "PhotoSlider");
        TEMP_DIRECTORY = new File(appDirectory, ".temp");
        TEMP_IMG_DIRECTORY = new File(appDirectory, ".temp_image");
        TEMP_DIRECTORY_AUDIO = new File(appDirectory, ".temp_audio");
        frameFile = new File(TEMP_DIRECTORY, "frame.png");
    }

    public static String getFFmpeg(Context context) {
        return "/usr/bin/ffmpeg";
    }

    public static File getAppDirectory() {
        return new File(AppUtils.getLocation(), MyApplication.getInstance().getString(R.string.file_path));
    }

    // The folder of one transition's frames, made if missing.
    public static File getImageDirectory(String name, int index) {
        File dir = new File(new File(TEMP_DIRECTORY, name), String.format(Locale.US, "IMG_%03d", index));
        dir.mkdirs();
        return dir;
    }

    /**
     * The root of a removable storage volume other than the one at path, or null when there is
     * none.
     */
    public static String getFolderExtSDCard(Context context, String path) {
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] == null) {
                continue;
            }
            String dir = dirs[i].getAbsolutePath();
            int end = dir.indexOf("/Android/data");
            String root = end > 0 ? dir.substring(0, end) : dir;
            if (!root.startsWith(path)) {
                return root;
            }
        }
        return null;
    }

    // Deletes everything in TEMP_DIRECTORY; the folder itself stays.
    public static void deleteTempDir() {
        File[] files = TEMP_DIRECTORY.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteRecursive(file);
            }
        }
    }

    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }

    public static boolean deleteFile(String path) {
        return deleteFile(new File(path));
    }

    public static String getDuration(long ms) {
        return AppUtils.formatDuration((int) ms);
    }
}
