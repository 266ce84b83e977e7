/*
 * Plays one video file whose path arrives as the intent's EXTRA_TEXT. Around it sit a seek bar,
 * elapsed and total time labels, a fading play/pause button, file details, share and delete
 * actions, and a bottom banner ad. onCreate must run findViews, setupViews and setupListeners in
 * that order, because each later step uses fields the earlier ones set. onPlaying starts the
 * ProgressUpdater loop on the shared handler; onPaused, completion, seek-bar drags and onDestroy
 * remove it. The ended flag, set on completion and cleared on start, makes an already queued
 * update stop itself.
 */
package com.selnetro.android.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.selnetro.android.util.FeatureFlags;
import com.selnetro.android.R;
import com.selnetro.android.util.AdHelper;
import com.selnetro.android.util.AppUtils;
import com.selnetro.android.util.TransitionHelper;
import com.selnetro.android.view.MyVideoView;
import com.videolib.libffmpeg.FileUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoPlayActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MyVideoView.PlayPauseListener {

    /**
     * Reports play and pause back to this activity through the PlayPauseListener registered in
     * setupListeners, which drives the button fades and the progress loop.
     */
    private MyVideoView videoView;
    private Toolbar toolbar;
    TextView durationView;
    private TextView currentDurationView, totalDurationView;
    private ImageView playPauseButton;
    private SeekBar seekBar;
    /**
     * Main-thread handler shared by every place that posts or removes progressUpdater, so
     * removeCallbacks on it cancels any pending tick.
     */
    private Handler handler = new Handler();
    /**
     * A single instance is reused, so removeCallbacks(progressUpdater) cancels exactly the pending
     * tick without needing a second reference.
     */
    private Runnable progressUpdater = new ProgressUpdater();
    /**
     * True from completion until the next start in onClick; while true, ProgressUpdater does
     * nothing and does not repost itself.
     */
    private boolean ended;
    /**
     * Playback position in milliseconds, updated by ProgressUpdater and by a finished seek-bar
     * drag.
     */
    private int currentPosition;
    private File videoFile;

    private String videoPath;
    private Long elapsedMs = 0L;

    // Banner ad support
    private AdView adView;
    /**
     * Parent layout the loaded banner is attached to; set in onCreate before the first ad request.
     */
    LinearLayout bannerContainer = null;

    /**
     * Truncates max to whole seconds before scaling and again after, so the result is a multiple
     * of 1000; e.g. pct 50, max 7500 gives 7500/1000 = 7, 0.5 * 7 = 3.5, cast to 3, result 3000.
     */
    public int scaleDuration(int pct, int max) {
        return (int) ((pct / 100.0) * (max / 1000)) * 1000;
    }

    /**
     * Counts failed banner attempts across the recursive retries in loadBannerAd; it resets to 0
     * on a successful load or once the retries are used up.
     */
    int adRetryCount = 0;
    /**
     * Banner ads are only requested when FeatureFlags.isEnabled() is true. The first request
     * uses the caller's unit id, and each failure retries with the next unit id, up to two
     * retries.
     */
    private void loadBannerAd(String unitId) {
        if (!FeatureFlags.isEnabled()) return;

        // Destroys the previous banner before a retry replaces it, so only one AdView is live at a
        // time.
        if (adView != null) adView.destroy();
        adView = AdHelper.loadBanner(this, unitId, new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // Hides the failed banner so no empty ad space stays on screen while a retry is
                // pending.
                if (adView != null) adView.setVisibility(View.GONE);
                // With the counter at 0 the first failure retries with banner_common_1 and the
                // second with banner_common_2; a third failure takes the else branch.
                if (adRetryCount < 2) {
                    adRetryCount++;
                    String retryId;
                    if (adRetryCount == 1) {
                        retryId = getString(R.string.banner_common_1);
                    } else if (adRetryCount == 2) {
                        retryId = getString(R.string.banner_common_2);
                    } else {
                        return;
                    }
                    loadBannerAd(retryId);
                } else {
                    // Resetting here lets a later call to loadBannerAd start a fresh round of
                    // retries.
                    adRetryCount = 0;
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Clears the failure count so that any later failure starts again from the first
                // retry id.
                adRetryCount = 0;
                if (adView != null) adView.setVisibility(View.VISIBLE);
                // The banner is attached to the container only once it has loaded, so a failed
                // request adds nothing to the layout.
                LauncherActivity.attachAdView(bannerContainer, adView);
            }
        });
    }

    private void findViews() {
        toolbar = findViewById(R.id.toolbar);
        videoView = findViewById(R.id.videoView);
        currentDurationView = findViewById(R.id.tvDuration1);
        totalDurationView = findViewById(R.id.tvDuration);
        playPauseButton = findViewById(R.id.ivPlayPause);
        seekBar = findViewById(R.id.sbVideo);
    }

    private void setupViews() {
        setSupportActionBar(toolbar);

        // The path is taken from EXTRA_TEXT and used both as a file path and as the playback URI;
        // the substring calls below need it to be non-null and to contain a file extension.
        videoPath = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        videoFile = new File(videoPath);
        videoView.setVideoURI(Uri.parse(videoPath));
        getSupportActionBar().setHomeButtonEnabled(true);

        TextView toolbar_text = toolbar.findViewById(R.id.toolbar_title);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ImageView imgDelete = findViewById(R.id.img_delete_video);
        ImageView imgShare = findViewById(R.id.img_share_video);
        ImageView imgInfo = findViewById(R.id.img_detail_video);

        TextView items_name = findViewById(R.id.file_name);
        TextView items_path = findViewById(R.id.file_path);
        TextView items_size = findViewById(R.id.file_size);
        durationView = findViewById(R.id.file_duration);

        File file_detail = new File(videoPath);

        Date lastModDate = new Date(file_detail.lastModified());
        // Gives day/month/year, for example 07/03/2021, for the details dialog.
        DateFormat formater = new SimpleDateFormat("dd/MM/yyyy");

        // Converts bytes to mebibytes; e.g. 3,145,728 bytes / 1,048,576 = 3.0, which the "0.00"
        // pattern shows as "3.00M".
        double size = file_detail.length() / (1024f * 1024f);
        DecimalFormat precision = new DecimalFormat("0.00");
        final String tmp_size = precision.format(size);

        // The name is the text after the last slash with the final four characters dropped; e.g.
        // "/sdcard/Movies/clip.mp4" gives "clip".
        items_name.setText(getString(R.string.file_name) + " " + videoPath.substring(videoPath.lastIndexOf("/") + 1, videoPath.length() - 4));
        items_path.setText(getString(R.string.file_location) + " " + videoPath);
        items_size.setText(getString(R.string.file_size) + " " + tmp_size + "M");
        imgInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Dialog dialog = new Dialog(VideoPlayActivity.this,R.style.AppDialog);
                dialog.setContentView(R.layout.dialog_detail_video);

                TextView txt_sd_card = dialog.findViewById(R.id.sd_card_or_internal);
                TextView txt_path = dialog.findViewById(R.id.file_path_location);
                TextView txt_name = dialog.findViewById(R.id.tv_file_name);
                TextView txt_size = dialog.findViewById(R.id.tv_file_size);
                TextView txt_date = dialog.findViewById(R.id.tv_creation_time);
                TextView txt_duration =  dialog.findViewById(R.id.tv_duration);
                TextView txt_note = dialog.findViewById(R.id.tv_note);
                StringBuilder note = new StringBuilder();
                note.append("[");
                note.append(getString(R.string.default_location));
                note.append(getString(R.string.note_pink_new_location));
                note.append("]");
                // A path that contains the external storage directory is labelled internal
                // storage; any other path is labelled SD card.
                if (videoPath.contains(Environment.getExternalStorageDirectory().toString())) {
                    txt_sd_card.setText("[" + getString(R.string.internal_storage) + "]");
                } else {
                    txt_sd_card.setText("[" + getString(R.string.sd_card) + "]");
                }

                txt_path.setText(videoPath);
                txt_name.setText(videoPath.substring(videoPath.lastIndexOf("/") + 1, videoPath.length() - 4));
                txt_size.setText(tmp_size + "M");
                txt_date.setText("" + formater.format(lastModDate));
                // Reads the duration when the dialog opens, so the value is only meaningful after
                // the player has been prepared.
                txt_duration.setText(FileUtils.getDuration(videoView.getDuration()) + "s");
                txt_note.setText(note);

                dialog.show();
            }
        });

        imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("video/*");
                File photoFile = new File(videoPath);
                Uri photoURI;
                // From Android N on, the file is shared through a content URI from the
                // FileProvider with this authority; older versions pass a plain file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    photoURI = FileProvider.getUriForFile(VideoPlayActivity.this, "com.selnetro.android.provider", photoFile);
                } else {
                    photoURI = Uri.fromFile(photoFile);
                }
                share.putExtra(Intent.EXTRA_STREAM, photoURI);
                share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_video));
                share.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(share, getResources().getString(R.string.share_video)));
            }
        });

        imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(VideoPlayActivity.this,R.style.Theme_MovieMaker_AlertDialog);
                alertDialog.setTitle(getString(R.string.confirm_delete_video_title));
                alertDialog.setMessage(getString(R.string.confirm_delete_video_content) + " " + videoPath.substring(videoPath.lastIndexOf("/") + 1, videoPath.length() - 4) + " ?");
                alertDialog.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        File file = new File(videoPath);
                        // After deletion, onBackPressed leaves this screen and reopens the album
                        // instead of staying on a video that is gone.
                        FileUtils.deleteFile(file);
                        onBackPressed();
                    }
                });

                alertDialog.setNegativeButton(getString(R.string.cancel), null);
                alertDialog.show();
            }
        });
    }

    private void setupListeners() {
        videoView.setOnPlayPauseListner(this);
        videoView.setOnPreparedListener(new PreparedListener());
        findViewById(R.id.list_item_video_clicker).setOnClickListener(this);
        videoView.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        videoView.setOnCompletionListener(new CompletionListener());

    }

    @Override
    public void onPaused() {
        // Stops the progress loop while paused, then fades the play/pause button from transparent
        // to fully visible.
        if (handler != null && progressUpdater != null) {
            handler.removeCallbacks(progressUpdater);
        }
        AlphaAnimation fade = new AlphaAnimation(0f, 1f);
        fade.setDuration(500);
        fade.setFillAfter(true);
        playPauseButton.startAnimation(fade);
        fade.setAnimationListener(new FadeInListener());
    }

    @Override
    public void onPlaying() {
        // Restarts the progress loop, and fades the button out so it does not cover the playing
        // video.
        scheduleProgressUpdate();
        AlphaAnimation fade = new AlphaAnimation(1f, 0f);
        fade.setDuration(500);
        fade.setFillAfter(true);
        playPauseButton.startAnimation(fade);
        fade.setAnimationListener(new FadeOutListener());
    }

    /**
     * Removes any queued tick before posting a new one, so repeated play events never run two
     * update loops at once; the first tick comes after 100 ms and later ones every second.
     */
    public void scheduleProgressUpdate() {
        try {
            handler.removeCallbacks(progressUpdater);
        } catch (Exception e) {
            e.printStackTrace();
        }
        handler.postDelayed(progressUpdater, 100);
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity; the album is then started with CLEAR_TOP and CLEAR_TASK
        // set, and the EXTRA_FROM_VIDEO extra marks where the user came from.
        super.onBackPressed();

        Intent intent = new Intent(VideoPlayActivity.this, VideoAlbumActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXTRA_FROM_VIDEO", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        TransitionHelper.startWithTransition(toolbar, intent);
    }

    /**
     * The button, the list_item_video_clicker view and the video surface all toggle playback the
     * same way.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivPlayPause:
            case R.id.list_item_video_clicker:
            case R.id.videoView:
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.start();
                    // Clearing ended lets ProgressUpdater run again after a completed video is
                    // restarted.
                    ended = false;
                }
                break;
            default:
                break;
        }
    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);
        // Clears the pending path kept on LauncherActivity, since this screen has now received its
        // video.
        LauncherActivity.pendingVideoPath="";
        findViews();
        setupViews();
        setupListeners();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Dismisses every notification this app has posted when the player opens.
        notificationManager.cancelAll();

        // Setup banner ad at bottom
        bannerContainer = findViewById(R.id.ll_banner_bottom);
        loadBannerAd(getString(R.string.banner_common_0));

        final ImageView imgGiftAds = findViewById(R.id.img_gift_ads);
        // The gift icon shows only when the shared interstitial is already loaded, and it is
        // hidden after that ad is shown so it cannot be shown twice from here.
        imgGiftAds.setVisibility(LauncherActivity.staticInterstitialAd != null && LauncherActivity.staticInterstitialAd.isLoaded() ? View.VISIBLE : View.GONE);
        imgGiftAds.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (LauncherActivity.staticInterstitialAd != null && LauncherActivity.staticInterstitialAd.isLoaded()) {
                    LauncherActivity.staticInterstitialAd.show();

                    imgGiftAds.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    protected void onDestroy() {
        // Stops playback and removes the pending tick first, so no queued update touches the views
        // after they are torn down.
        videoView.stopPlayback();
        handler.removeCallbacks(progressUpdater);
        super.onDestroy();
        if (adView != null) adView.destroy();
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    protected void onPause() {
        super.onPause();
        // Pausing here also lets the video view report onPaused, which stops the progress loop
        // while the activity is in the background.
        videoView.pause();
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    protected void onResume() {
        if (adView != null) adView.resume();
        super.onResume();

        AppUtils.applyKeepScreenOn(this);
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the updater during a drag so it cannot move the thumb away from the user's finger.
        handler.removeCallbacks(progressUpdater);
    }

    protected void onStop() {
        if (adView != null) adView.pause();
        super.onStop();
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        // The seek-bar range equals the duration in milliseconds, set in onPrepared, so the
        // progress value can be passed straight to seekTo.
        currentPosition = this.seekBar.getProgress();
        videoView.seekTo(this.seekBar.getProgress());
        // The loop restarts only while the video plays; a paused video keeps its loop stopped
        // until onPlaying.
        if (videoView.isPlaying()) scheduleProgressUpdate();
    }

    /**
     * Makes the button visible as the fade-in starts; setFillAfter keeps it opaque afterwards.
     */
    class FadeInListener implements Animation.AnimationListener {
        public void onAnimationEnd(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
            playPauseButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the button at the start of the fade-out and hides it at the end, so it cannot be seen
     * or tapped while the video plays.
     */
    class FadeOutListener implements Animation.AnimationListener {
        public void onAnimationEnd(Animation animation) {
            playPauseButton.setVisibility(View.INVISIBLE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
            playPauseButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Each tick copies the player position and duration into the labels and the seek bar, then
     * reposts itself a second later until ended becomes true or the callback is removed.
     */
    class ProgressUpdater implements Runnable {
        public void run() {
            if (!ended) {
                currentPosition = videoView.getCurrentPosition();
                elapsedMs += 100;
                currentDurationView.setText(FileUtils.getDuration(currentPosition));
                totalDurationView.setText(FileUtils.getDuration(videoView.getDuration()));

                durationView.setText(getString(R.string.duration_dialog) + " " + FileUtils.getDuration(videoView.getDuration()) + "s");


                seekBar.setProgress(currentPosition);
                // After the first 100 ms delay from scheduleProgressUpdate, the loop refreshes
                // once per second.
                handler.postDelayed(this, 1000);
            }
        }
    }

    class PreparedListener implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            try {
                // Starts 100 ms in, so the first tick already shows a small elapsed time.
                mediaPlayer.seekTo(100);
                // Using the duration in milliseconds as the seek-bar maximum makes one progress
                // unit equal one millisecond of video.
                seekBar.setMax(mediaPlayer.getDuration());
                scaleDuration(mediaPlayer.getDuration(), mediaPlayer.getDuration());
                currentDurationView.setText(FileUtils.getDuration(mediaPlayer.getCurrentPosition()));
                totalDurationView.setText(FileUtils.getDuration(mediaPlayer.getDuration()));
                durationView.setText(getString(R.string.duration_dialog) + " " + FileUtils.getDuration(mediaPlayer.getDuration()) + "s");
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }


        }
    }

    class CompletionListener implements MediaPlayer.OnCompletionListener {
        public void onCompletion(MediaPlayer mp) {
            // Marks playback as finished, then resets the elapsed label and seek bar to zero and
            // keeps the total duration on screen.
            ended = true;
            handler.removeCallbacks(progressUpdater);
            currentDurationView.setText(FileUtils.getDuration(0L));
            seekBar.setProgress(0);
            totalDurationView.setText(FileUtils.getDuration(mp.getDuration()));
            durationView.setText(getString(R.string.duration_dialog) + " " + FileUtils.getDuration(mp.getDuration()) + "s");
            if (handler != null && progressUpdater != null) handler.removeCallbacks(progressUpdater);
            AlphaAnimation fade = new AlphaAnimation(0f, 1f);
            fade.setDuration(500);
            fade.setFillAfter(true);
            playPauseButton.startAnimation(fade);
            // Fades the button back in on completion, so the user can tap it to replay from the
            // start.
            fade.setAnimationListener(new CompletionListener.CompletionFadeInListener());
        }

        class CompletionFadeInListener implements Animation.AnimationListener {
            public void onAnimationEnd(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                playPauseButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
