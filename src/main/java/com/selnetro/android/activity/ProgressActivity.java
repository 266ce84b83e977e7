/*
 * Shows a progress screen while photos are turned into frames and then into a saved video. A
 * main-thread handler polls ImageCreatorService every 800 ms. Once that service stops, the shared
 * statusCode on the application either starts CreateVideoService or opens a non-cancellable error
 * dialog. The activity is the application's PlaybackListener from onResume to onStop, and the
 * callbacks map frame progress to 0–25% and video progress to 25–100%. A saved video opens
 * VideoPlayActivity in a cleared task, and a failure returns to LauncherActivity.
 */
package com.selnetro.android.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.selnetro.android.MyApplication;
import com.selnetro.android.PlaybackListener;
import com.selnetro.android.R;
import com.selnetro.android.service.CreateVideoService;
import com.selnetro.android.service.ImageCreatorService;
import com.selnetro.android.util.AppUtils;
import com.selnetro.android.util.TransitionHelper;
import com.selnetro.android.view.CircularFillableLoaders;
import com.selnetro.android.view.FreshDownloadView;
import com.videolib.libffmpeg.FileUtils;

import java.io.File;

public class ProgressActivity extends AppCompatActivity implements PlaybackListener {

    LinearLayout adContainer = null;
    ImageView loadingImage;
    private CircularFillableLoaders circularProgress;
    private TextView progressText;
    private FreshDownloadView downloadView;
    private MyApplication app;

    /**
     * Back is ignored, so the screen is left only through the cancel button, which calls the
     * superclass handler directly, or through the flows that start another activity.
     */
    @Override
    public void onBackPressed() {
    }

    private void initViews() {
        downloadView = findViewById(R.id.freshDownloadView1);
        circularProgress = findViewById(R.id.circularProgress);
        progressText = findViewById(R.id.tvProgress);
        loadingImage = findViewById(R.id.iv_load);
        // Spins the loading image about its own centre at constant speed, one full turn every 5000
        // ms, repeating without end.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(5000);
        loadingImage.setAnimation(rotateAnimation);
        loadingImage.startAnimation(rotateAnimation);
        Button cancel_save_video = findViewById(R.id.cancel_save_video);
        cancel_save_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Temp files are deleted, the pending status check removed and the static cancel
                // flag set before leaving. The flag is set only while the video service runs,
                // which clears it when it ends; else it would stop the next save's video.
                FileUtils.deleteTempDir();
                statusHandler.removeCallbacks(statusChecker);
                CreateVideoService.cancelled = app.isServiceRunning(ProgressActivity.this, CreateVideoService.class);
                // Calls the superclass handler because this class's own onBackPressed does
                // nothing.
                ProgressActivity.super.onBackPressed();
            }
        });
        adContainer = findViewById(R.id.ll_med_ads_home);
        // The banner is a static one held by LauncherActivity, attached here to this screen's
        // container.
        LauncherActivity.attachAdView(adContainer, LauncherActivity.exitBannerAd);
    }

    private String videoPath;

    @SuppressLint("WrongConstant")
    private void launchVideoPlayer() {
        // File.delete removes a directory only when it is empty, so this succeeds only if nothing
        // remains in the temp image directory.
        FileUtils.TEMP_IMG_DIRECTORY.delete();
        // Drops Glide's in-memory bitmaps; Glide requires this call on the main thread, unlike
        // clearDiskCache.
        Glide.get(this).clearMemory();

        Intent intent = new Intent(ProgressActivity.this, VideoPlayActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity already in the target task, so the
        // player becomes its root and back cannot return here; finish() also ends this activity
        // directly.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The player receives the saved file path under EXTRA_TEXT.
        intent.putExtra(Intent.EXTRA_TEXT, videoPath);
        TransitionHelper.startWithTransition(circularProgress, intent);
        finish();
    }

    /**
     * Runs from onCreate when statusCode is 3 or more, before any polling is posted: it warns the
     * user, drops the chosen music and temp files, clears Glide caches and reopens
     * LauncherActivity as the root of a new task.
     */
    private void handleOutOfMemory() {
        Toast.makeText(this, getString(R.string.device_out_memory) + "!", Toast.LENGTH_LONG).show();
        LauncherActivity.exitPending = true;
        Glide.get(this).clearMemory();
        // The disk cache cannot be cleared on the main thread, so a new CacheClearThread does it.
        new CacheClearThread().start();
        MyApplication.getInstance().setSelectedMusic(null);
        // The temporary audio copy lives in the temp image directory and is deleted before the
        // directory itself.
        File tempAudio = new File(FileUtils.TEMP_IMG_DIRECTORY, "temp1.mp3");
        if (tempAudio.exists()) {
            tempAudio.delete();
        }
        FileUtils.deleteTempDir();
        Intent intent = new Intent(ProgressActivity.this, LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * The same Runnable instance is posted and removed everywhere, so removeCallbacks in cancel
     * and onDestroy can find the pending check.
     */
    Runnable statusChecker = new StatusChecker();
    Handler statusHandler = new Handler();

    // Waits for image creation to finish, then starts the video service or shows an error dialog
    class StatusChecker implements Runnable {
        public StatusChecker() {
        }

        /**
         * Each run checks once: while images are still being created it reschedules itself, and
         * once they are done it acts at most once and posts nothing further.
         */
        @Override
        public void run() {
            if (!ImageCreatorService.isRunning()) {

                // If the video service is already running nothing is done and polling ends;
                // progress then arrives only through the listener callbacks.
                if (!app.isServiceRunning(app, CreateVideoService.class)) {
                    // Below 3 the video service is started. 1234 shows a read error naming the
                    // photo that failed, and any other value the same dialog without that text.
                    if (app.statusCode < 3) {
                        Intent intent = new Intent(ProgressActivity.this, CreateVideoService.class);
                        startService(intent);
                    } else {
                        if (app.statusCode == 1234) {
                            // The dialog cannot be cancelled, so OK is the only way out; its
                            // handler resets ImageCreatorService, deletes the temp audio and
                            // files, clears the selected music and images, and goes home.
                            errorDialog = new Dialog(ProgressActivity.this, R.style.AppDialog);
                            errorDialog.setContentView(R.layout.dialog_error_preview);
                            errorDialog.setCancelable(false);
                            Button butAction = errorDialog.findViewById(R.id.dialog_action_ok);
                            TextView mTitle = errorDialog.findViewById(R.id.title_error);
                            TextView mContent = errorDialog.findViewById(R.id.content_dialog);
                            mTitle.setText(R.string.read_error);
                            mContent.setText(ImageCreatorService.getFailedImagePath());
                            butAction.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ImageCreatorService.setRunning(false);
                                    LauncherActivity.exitPending = true;
                                    File tempAudio = new File(FileUtils.TEMP_IMG_DIRECTORY, "temp1.mp3");
                                    if (tempAudio.exists()) {
                                        tempAudio.delete();
                                    }
                                    FileUtils.deleteTempDir();
                                    Glide.get(ProgressActivity.this).clearMemory();
                                    app.setSelectedMusic(null);
                                    app.getSelectedImages().clear();
                                    errorDialog.dismiss();
                                    app.goHome(ProgressActivity.this);
                                }
                            });
                            errorDialog.show();
                        } else {
                            // Same dialog and OK handling as above, but the layout keeps its own
                            // title and text.
                            errorDialog = new Dialog(ProgressActivity.this, R.style.AppDialog);
                            errorDialog.setContentView(R.layout.dialog_error_preview);
                            errorDialog.setCancelable(false);
                            Button butAction = errorDialog.findViewById(R.id.dialog_action_ok);
                            butAction.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ImageCreatorService.setRunning(false);
                                    LauncherActivity.exitPending = true;
                                    File tempAudio = new File(FileUtils.TEMP_IMG_DIRECTORY, "temp1.mp3");
                                    if (tempAudio.exists()) {
                                        tempAudio.delete();
                                    }
                                    FileUtils.deleteTempDir();
                                    Glide.get(ProgressActivity.this).clearMemory();
                                    app.setSelectedMusic(null);
                                    app.getSelectedImages().clear();
                                    errorDialog.dismiss();
                                    app.goHome(ProgressActivity.this);
                                }
                            });
                            errorDialog.show();
                        }
                    }
                }
            } else {
                // statusHandler belongs to the main thread, where the activity is created.
                // Cancel and onDestroy remove the pending check.
                statusHandler.postDelayed(statusChecker, 800);
            }
        }
    }

    Dialog errorDialog;
    /**
     * onCreate replaces this with a new thread and starts that one.
     */
    Thread cacheThread = new CacheClearThread();

    /**
     * Worker thread whose only job is deleting Glide's on-disk cache, which Glide requires off the
     * main thread.
     */
    class CacheClearThread extends Thread {
        public CacheClearThread() {
        }

        @Override
        public void run() {
            Glide.get(ProgressActivity.this).clearDiskCache();
        }
    }

    @Override
    public void onVideoFailed() {
        // The toast shows at once; 500 ms later LauncherActivity reopens as the root of a cleared
        // new task.
        Toast.makeText(this, getString(R.string.alert_title_failure) + "!", Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LauncherActivity.exitPending = true;
                Intent intent = new Intent(ProgressActivity.this, LauncherActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }, 500);
    }

    @Override
    public void onFramesProgress(final float f) {
        // Updates are skipped until initViews has set the views. runOnUiThread lets the callback
        // come from any thread, since the views may only be changed on the main thread.
        if (circularProgress != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Frame preparation fills the first quarter: f = 60 gives 60 * 25 / 100 = 15,
                    // shown as "Preparing Video 15%". The int cast truncates, and %02d pads 5 to
                    // "05".
                    float progress = f * 25 / 100;
                    int n = (int) progress;
                    progressText.setText(String.format("Preparing Video %02d%%", n));
                    downloadView.setProgress(n);
                }
            });
        }
    }

    @Override
    public void onVideoSaved(String videoPath) {
        // Kept in the field that launchVideoPlayer reads for the intent extra.
        this.videoPath = videoPath;
        launchVideoPlayer();
    }

    @Override
    public void onVideoProgress(final float f) {
        if (circularProgress != null) {
            runOnUiThread(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    // Video creation fills 25 to 100: f = 33 gives 25 + 24.75 = 49.75, truncated
                    // to 49, and f = 100 gives 100.
                    float progress = 25 + f * 75 / 100;
                    int n = (int) progress;
                    progressText.setText(String.format("Creating Video %02d%%", n));
                    downloadView.setProgress(n);
                }
            });

        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        app = MyApplication.getInstance();
        initViews();
        // Same threshold as StatusChecker: below 3 the first status check runs after 500 ms,
        // otherwise the error path runs at once and no polling is posted.
        if (app.statusCode<3)
            statusHandler.postDelayed(statusChecker, 500);
        else handleOutOfMemory();
        // Each creation of this screen starts a fresh background clear of the disk cache.
        cacheThread = new CacheClearThread();
        cacheThread.start();
    }

    @Override
    public View onCreateView(View parent, String name, @NonNull Context context, @NonNull AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public View onCreateView(String name, @NonNull Context context, @NonNull AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a pending status check so it cannot start the service or open a dialog after the
        // screen is gone.
        statusHandler.removeCallbacks(statusChecker);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        android.util.Log.e("appdev_Progress", "onRestoreInstanceState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set here and cleared in onStop, so callbacks reach this activity only between resume and
        // stop.
        app.setPlaybackListener(this);
        AppUtils.applyKeepScreenOn(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        android.util.Log.e("appdev_Progress", "onSaveInstanceState");
    }

    @Override
    protected void onStart() {
        super.onStart();
        android.util.Log.e("appdev_Progress", "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        android.util.Log.e("appdev_progress", "onstop");
        app.setPlaybackListener(null);
        // If the video service is still working when the screen goes to the background, this
        // activity finishes; this code does not stop the service.
        if (app.isServiceRunning(this, CreateVideoService.class)) {
            finish();
        }
    }
}
