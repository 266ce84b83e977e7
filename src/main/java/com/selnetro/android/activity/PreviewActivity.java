package com.selnetro.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.selnetro.android.MyApplication;
import com.selnetro.android.R;
import com.selnetro.android.adapters.DurationAdapter;
import com.selnetro.android.adapters.EffectViewPageAdapter;
import com.selnetro.android.adapters.FrameViewPagerAdapter;
import com.selnetro.android.service.ImageCreatorService;
import com.videolib.libffmpeg.FileUtils;

/**
 * Renders the transition frames for the chosen effect and plays them back as a preview; the
 * frame, the seconds per photo and the music are chosen here, and save makes the video.
 */
public class PreviewActivity extends AppCompatActivity {
    private static final Class<?>[] MUSIC_SCREENS = {SongEditActivity.class, NewSongEditActivity.class,
            SongEditScanActivity.class, ScanHideAudioActivity.class, OnlineAlbumActivity.class};

    public boolean saveEnabled = true;
    public boolean canChangeFrame = true;
    public float secondsPerImage;

    private MyApplication application;
    private ImageView previewImage;
    private final Handler handler = new Handler();
    private int playIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        application = MyApplication.getInstance();
        secondsPerImage = application.getSecondsPerImage();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.preview);

        previewImage = findViewById(R.id.ivPreview);
        ((ViewPager) findViewById(R.id.vpEffects)).setAdapter(new EffectViewPageAdapter(this));
        ((ViewPager) findViewById(R.id.vpFrames)).setAdapter(new FrameViewPagerAdapter(this));
        RecyclerView durations = findViewById(R.id.rvDuration);
        durations.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        durations.setAdapter(new DurationAdapter(this, application));

        findViewById(R.id.btnMusic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(PreviewActivity.this)
                        .setTitle(R.string.choose_music)
                        .setItems(R.array.music_choices, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(PreviewActivity.this, MUSIC_SCREENS[which]));
                            }
                        })
                        .show();
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEnabled = false;
                canChangeFrame = false;
                startActivity(new Intent(PreviewActivity.this, ProgressActivity.class));
            }
        });

        restartCreation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        saveEnabled = true;
        canChangeFrame = true;
        restartPlayback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(playback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(startCreation);
    }

    public int getFrame() {
        return application.getFrameResId();
    }

    /**
     * The overlay file of an earlier frame goes, so the video is made with this one.
     */
    public void setFrame(int frame) {
        application.setFrameResId(frame);
        FileUtils.deleteFile(FileUtils.frameFile);
    }

    /**
     * Stops a render that is running and, once it has ended, renders the frames again for the
     * current theme.
     */
    public void restartCreation() {
        if (ImageCreatorService.isRunning()) {
            application.stopRequested = true;
        }
        handler.removeCallbacks(startCreation);
        handler.post(startCreation);
    }

    private final Runnable startCreation = new Runnable() {
        @Override
        public void run() {
            if (ImageCreatorService.isRunning()) {
                handler.postDelayed(this, 100);
                return;
            }
            application.stopRequested = false;
            startService(new Intent(PreviewActivity.this, ImageCreatorService.class));
            restartPlayback();
        }
    };

    /**
     * Plays the rendered frames from the start with the current timing: a transition's first
     * frame holds timeOffset, each following one stepSize.
     */
    public void restartPlayback() {
        handler.removeCallbacks(playback);
        playIndex = 0;
        handler.post(playback);
    }

    private final Runnable playback = new Runnable() {
        @Override
        public void run() {
            if (application.framePaths.isEmpty()) {
                handler.postDelayed(this, 200);
                return;
            }
            if (playIndex >= application.framePaths.size()) {
                playIndex = 0;
            }
            String path = application.framePaths.get(playIndex);
            previewImage.setImageBitmap(BitmapFactory.decodeFile(path));
            float seconds = path.endsWith("img00.jpg") ? application.timeOffset : application.stepSize;
            playIndex++;
            handler.postDelayed(this, (long) (seconds * 1000));
        }
    };
}
