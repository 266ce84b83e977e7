package com.selnetro.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.movienaker.movie.themes.THEMES;
import com.selnetro.android.activity.LauncherActivity;
import com.selnetro.android.model.ImageItem;
import com.selnetro.android.model.MediaItem;
import com.videolib.libffmpeg.FileUtils;

import java.util.ArrayList;

/**
 * The application: holds the state of the slideshow being made (photos, theme, timing, frame,
 * music, rendered frames, status) that the screens and services share.
 */
public class MyApplication extends Application {
    /**
     * The one size of the rendered frames, the frame overlay and an edited photo.
     */
    public static final int VIDEO_WIDTH = 720;
    public static final int VIDEO_HEIGHT = 480;

    private static MyApplication instance;

    private final ArrayList<ImageItem> selectedImages = new ArrayList<>();
    /**
     * Paths of the rendered transition frames, in play order.
     */
    public final ArrayList<String> framePaths = new ArrayList<>();

    public THEMES currentTheme = THEMES.values()[0];
    public final ArrayList<THEMES> selectedThemes = new ArrayList<>();

    // Starts on DurationAdapter's 2.0 s row, with its values.
    private float secondsPerImage = 2.0f;
    public float stepSize = 0.05f;
    public float timeOffset = secondsPerImage - 1.0500001f;
    public int frameCount = (int) (timeOffset / stepSize);

    private int frameResId = -1;
    private MediaItem selectedMusic;
    private PlaybackListener listener;
    private int selectedIndex = -1;

    /**
     * Below 3 all is well; 3 or more is a failed render, 1234 a photo that could not be read.
     */
    public int statusCode = 0;
    public boolean stopRequested = false;
    public boolean isEditMode = false;
    public boolean imageEdited = false;
    public boolean imagesChanged = false;
    public int currentVideoPos = 0;
    public String outputName = "";
    public String outputNameAudio = "";
    public String audioTitle = "";

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void prepareStorage() {
        FileUtils.TEMP_DIRECTORY.mkdirs();
        FileUtils.TEMP_IMG_DIRECTORY.mkdirs();
        FileUtils.TEMP_DIRECTORY_AUDIO.mkdirs();
        FileUtils.getAppDirectory().mkdirs();
    }

    public boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void goHome(Activity activity) {
        Intent intent = new Intent(activity, LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    public ArrayList<ImageItem> getSelectedImages() {
        return selectedImages;
    }

    public void addSelectedImage(ImageItem item) {
        selectedImages.add(item);
    }

    public void addSelectedImage(int position, ImageItem item) {
        selectedImages.add(position, item);
    }

    public void removeSelectedImage(int position, boolean edited) {
        selectedImages.remove(position);
    }

    /**
     * Clears the rendered frames and the status as a new render starts; the selection stays.
     */
    public void resetImages() {
        framePaths.clear();
        statusCode = 0;
    }

    /**
     * After a finished video: the edits and changes it holds are done with.
     */
    public void resetState() {
        imagesChanged = false;
        imageEdited = false;
    }

    public void setThemeName(String name) {
        currentTheme = THEMES.valueOf(name);
    }

    public float getSecondsPerImage() {
        return secondsPerImage;
    }

    public void setSecondsPerImage(float secondsPerImage) {
        this.secondsPerImage = secondsPerImage;
    }

    public int getFrameResId() {
        return frameResId;
    }

    public void setFrameResId(int frameResId) {
        this.frameResId = frameResId;
    }

    public void setSelectedMusic(MediaItem item) {
        selectedMusic = item;
    }

    /**
     * The chosen music, or null when there is none.
     */
    public MediaItem getBackgroundAudio() {
        return selectedMusic;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setPlaybackListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public PlaybackListener getListener() {
        return listener;
    }
}
