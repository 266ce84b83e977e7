/*
 * Lists audio files found on external storage and plays the chosen one. The user marks a start and
 * an end on a three-thumb slider, ffmpeg cuts that span into a temporary mp3, and the result is
 * handed to the application as the selected music. On creation, paths saved in a Realm store are
 * reloaded and stale ones deleted; if none remain, ScanRunnable walks storage on a background
 * thread and posts each hit to ScanMessageHandler on the main thread, which stores and lists it
 * and on the end message plays the first song. startPosition and endPosition, in milliseconds, are
 * shared by the slider listeners, ProgressTicker, the play button and TrimAudioTask, and playSong
 * resets them whenever it swaps in a newly prepared MediaPlayer.
 */
package com.selnetro.android.activity;

import android.app.ProgressDialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.selnetro.android.MyApplication;
import com.selnetro.android.R;
import com.selnetro.android.util.FeatureFlags;
import com.selnetro.android.adapters.MusicScanAdapter;
import com.selnetro.android.model.AudioFileItem;
import com.selnetro.android.model.AudioEntry;
import com.selnetro.android.model.MediaItem;
import com.selnetro.android.util.AdHelper;
import com.selnetro.android.util.AppUtils;
import com.videolib.libffmpeg.FileUtils;
import com.videolib.libffmpeg.Util;

import io.apptik.widget.MultiSlider;
import io.realm.Realm;
import io.realm.RealmResults;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class SongEditScanActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener, SearchView.OnQueryTextListener {

    /**
     * Set by playSong to the file now loaded in the player.
     */
    private File selectedFile;
    MenuItem searchItem;
    MenuItem reloadItem;
    SearchView searchView;
    private Toolbar toolbar;
    private RecyclerView musicList;
    /**
     * The single live player: playSong releases the old one only after a new one has prepared, and
     * onDestroy stops and releases it.
     */
    public MediaPlayer player;
    /**
     * Song now loaded; playSong sets it, and TrimAudioTask reads its name for the title and
     * rewrites its path to the cut file.
     */
    public AudioFileItem currentSong;
    MultiSlider rangeSlider;
    ImageButton playButton;
    /**
     * Start mark in milliseconds, from slider thumb 0; endPosition is the end mark from thumb 2.
     * playSong resets them to 0 and the track's duration.
     */
    int startPosition;
    int endPosition;
    TextView titleView;
    TextView startTimeView;
    TextView stopTimeView;
    TextView countView;
    Button cancelButton;
    /**
     * Path ffmpeg reads from; holds "record" until playSong replaces it with the chosen song's
     * path.
     */
    public String sourcePath = "record";
    private MusicScanAdapter musicAdapter;
    public int mode = 0;
    public boolean clickEnabled = true;
    Handler progressHandler;
    /**
     * Playhead loop, posted on progressHandler; see ProgressTicker.
     */
    Runnable progressRunnable = new ProgressTicker();
    /**
     * Receives the scan thread's item and end messages on the main thread.
     */
    Handler scanHandler;
    /**
     * Saving runs only while this list is empty; onCreate creates it empty.
     */
    ArrayList<HashMap<String, String>> pendingList;
    public int selectedIndex = -1;
    LinearLayout buttonLayout;
    /**
     * True while a ScanRunnable thread runs, so the reload item cannot start a second scan; the
     * end message clears it.
     */
    private boolean isScanning;
    private TrimAudioTask trimTask;
    Realm realm;
    RealmResults<AudioEntry> savedRecords;
    /**
     * Every stored or found song, changed only on the main thread: the scan thread hands items
     * over by message instead of adding them itself.
     */
    LinkedList<AudioFileItem> songList;
    LinearLayout bannerLayout = null;
    private AdView adView;
    /**
     * Counts failed banner loads in one fallback chain; a load or a third failure sets it back to
     * 0.
     */
    int bannerRetryCount = 0;
    /**
     * Volatile because the cancel button and onDestroy set it on the main thread while the scan
     * thread polls it in each of its loops; the end message clears it.
     */
    volatile boolean scanCancelled = false;

    /**
     * Moves the playhead thumb (index 1) along with playback and stops playback at the end mark.
     */
    class ProgressTicker implements Runnable {
        ProgressTicker() {
        }

        @Override
        public void run() {
            if (SongEditScanActivity.this.player != null && SongEditScanActivity.this.player.isPlaying()) {
                // Below the end mark the playhead follows the player; at or past it the player
                // pauses, so preview never plays beyond the chosen range.
                if (SongEditScanActivity.this.player.getCurrentPosition() < SongEditScanActivity.this.endPosition) {
                    SongEditScanActivity.this.rangeSlider.getThumb(1).setValue(SongEditScanActivity.this.player.getCurrentPosition());
                } else {
                    SongEditScanActivity.this.player.pause();
                    SongEditScanActivity.this.playButton.setImageResource(R.drawable.ic_play);
                }
            }
            // Reschedules itself every 100 ms even while paused, so only removeCallbacks on
            // progressHandler ends the loop.
            SongEditScanActivity.this.progressHandler.postDelayed(SongEditScanActivity.this.progressRunnable, 100);
        }
    }

    /**
     * Built in onCreate on the main thread, so both message kinds run there, where the Realm
     * instance and the views may be used.
     */
    class ScanMessageHandler extends Handler {
        ScanMessageHandler() {
        }

        @Override
        public void handleMessage(Message message) {
            // A screen that is gone takes no more of its stopped scan: its store is closed.
            if (SongEditScanActivity.this.isDestroyed()) {
                return;
            }
            switch (message.what) {
                case 1:
                    AudioFileItem audioFileItem = (AudioFileItem) message.obj;
                    // The same file can be reported twice, once in the hidden-path walk and again
                    // in the .nomedia walk, and this check keeps one copy.
                    if (!SongEditScanActivity.this.isAlreadyAdded(audioFileItem.getFilePath())) {
                        // Each new file is written to Realm at once, so a later onCreate finds it
                        // without rescanning.
                        SongEditScanActivity.this.realm.beginTransaction();
                        AudioEntry audioEntry = SongEditScanActivity.this.realm.createObject(AudioEntry.class);
                        audioEntry.setmAudioFilePath(audioFileItem.getFilePath());
                        audioEntry.setmAudioFileName(audioFileItem.getFileName());
                        SongEditScanActivity.this.realm.commitTransaction();
                        SongEditScanActivity.this.songList.add(audioFileItem);
                    }
                    break;
                // End of scan; it is also sent after a cancel, so whatever was found so far is
                // shown.
                case 2:
                    SongEditScanActivity.this.countView.post(new Runnable() {
                        @Override
                        public void run() {
                            SongEditScanActivity.this.countView.setVisibility(View.GONE);
                        }
                    });
                    if (SongEditScanActivity.this.songList.size() > 0) {
                        SongEditScanActivity.this.buttonLayout.setVisibility(View.VISIBLE);
                        SongEditScanActivity.this.musicList.setVisibility(View.VISIBLE);
                        // The adapter must exist before playSong, which reads the adapter's shown
                        // list.
                        SongEditScanActivity.this.setupRecycler();
                        SongEditScanActivity.this.playSong(0);
                        SongEditScanActivity.this.supportInvalidateOptionsMenu();
                    } else {
                        SongEditScanActivity.this.buttonLayout.setVisibility(View.INVISIBLE);
                        SongEditScanActivity.this.musicList.setVisibility(View.INVISIBLE);
                    }
                    // Both flags are cleared so the next reload can scan again and is not stopped
                    // by an old cancel.
                    SongEditScanActivity.this.scanCancelled = false;
                    SongEditScanActivity.this.isScanning = false;
                    SongEditScanActivity.this.cancelButton.setVisibility(View.INVISIBLE);
                    // The toast ends with the number of songs listed.
                    Toast.makeText(SongEditScanActivity.this, SongEditScanActivity.this.getString(R.string.scan_completed) + "!" + SongEditScanActivity.this.songList.size(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            super.handleMessage(message);
        }
    }

    /**
     * Scans external storage on a background thread, touching views only through post and sending
     * results as messages. It runs in three phases: the top-level entries, a breadth-first walk of
     * all directories, then a walk of the directories that hold a .nomedia file. Every loop also
     * stops once scanCancelled is set.
     */
    class ScanRunnable implements Runnable {
        ScanRunnable() {
        }

        @Override
        public void run() {
            SongEditScanActivity.this.countView.post(new Runnable() {
                @Override
                public void run() {
                    SongEditScanActivity.this.countView.setVisibility(View.VISIBLE);
                }
            });
            // Read once; the top-level status text shows this root path.
            final String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            LinkedList<File> dirList = new LinkedList<>();
            LinkedList<File> nomediaDirs = new LinkedList<>();
            // A null listing, such as when storage cannot be read, skips every phase and goes
            // straight to the end message.
            File[] listFiles = new File(absolutePath).listFiles();
            if (listFiles != null) {
                for (int i = 0; i < listFiles.length && !SongEditScanActivity.this.scanCancelled; i++) {
                    if (listFiles[i].isDirectory()) {
                        dirList.add(listFiles[i]);
                    } else if (listFiles[i].getAbsolutePath().contains("/.") && SongEditScanActivity.this.isAudioFile(listFiles[i].getName()) && listFiles[i].length() > 512) {
                        SongEditScanActivity.this.countView.post(new Runnable() {
                            @Override
                            public void run() {
                                SongEditScanActivity.this.countView.setText(absolutePath);
                            }
                        });
                        AudioFileItem audioFileItem = new AudioFileItem();
                        audioFileItem.setFileName(listFiles[i].getName());
                        audioFileItem.setFilePath(listFiles[i].getAbsolutePath());
                        // The message is obtained from progressHandler, but sendMessage delivers
                        // it to scanHandler, which handles what 1.
                        SongEditScanActivity.this.scanHandler.sendMessage(SongEditScanActivity.this.progressHandler.obtainMessage(1, audioFileItem));
                    } else if (listFiles[i].getAbsolutePath().endsWith(".nomedia")) {
                        if (nomediaDirs.size() <= 0) {
                            nomediaDirs.add(new File(absolutePath));
                        } else {
                            int i2 = 0;
                            // Appends only when no queued path contains the new one. Example: with
                            // [A] queued and B not inside A's path, the check at index 0 fails,
                            // index 0 is the last, so B is added; the loop then reaches B, which
                            // contains itself, and stops, so B is added once.
                            while (i2 < nomediaDirs.size() && !SongEditScanActivity.this.scanCancelled && !nomediaDirs.get(i2).getAbsolutePath().contains(absolutePath)) {
                                if (i2 == nomediaDirs.size() - 1) {
                                    nomediaDirs.add(new File(absolutePath));
                                }
                                i2++;
                            }
                        }
                    }
                }
                // Breadth-first: subdirectories go to the back of dirList and are listed in turn
                // until it empties or the scan is cancelled.
                while (!dirList.isEmpty() && !SongEditScanActivity.this.scanCancelled) {
                    final File file = dirList.removeFirst();
                    if (file.isDirectory()) {
                        File[] listFiles2 = file.listFiles();
                        if (listFiles2 != null) {
                            // Same three cases as the top level, but the status text shows the
                            // directory being listed.
                            for (int i3 = 0; i3 < listFiles2.length && !SongEditScanActivity.this.scanCancelled; i3++) {
                                if (listFiles2[i3].isDirectory()) {
                                    dirList.add(listFiles2[i3]);
                                } else if (listFiles2[i3].getAbsolutePath().contains("/.") && SongEditScanActivity.this.isAudioFile(listFiles2[i3].getName()) && listFiles2[i3].length() > 512) {
                                    SongEditScanActivity.this.countView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            SongEditScanActivity.this.countView.setText(file.getAbsolutePath());
                                        }
                                    });
                                    AudioFileItem audioFileItem2 = new AudioFileItem();
                                    audioFileItem2.setFileName(listFiles2[i3].getName());
                                    audioFileItem2.setFilePath(listFiles2[i3].getAbsolutePath());
                                    SongEditScanActivity.this.scanHandler.sendMessage(SongEditScanActivity.this.progressHandler.obtainMessage(1, audioFileItem2));
                                } else if (listFiles2[i3].getAbsolutePath().endsWith(".nomedia")) {
                                    if (nomediaDirs.size() <= 0) {
                                        nomediaDirs.add(file);
                                    } else {
                                        int i4 = 0;
                                        // Both sides get a trailing slash, so "/sd/Music/" is not
                                        // found inside "/sd/Musical/", while a queued
                                        // "/sd/Music/x" already covers "/sd/Music" and keeps it
                                        // from being added.
                                        while (i4 < nomediaDirs.size() && !SongEditScanActivity.this.scanCancelled && !(nomediaDirs.get(i4).getAbsolutePath() + "/").contains(file.getAbsolutePath() + "/")) {
                                            if (i4 == nomediaDirs.size() - 1) {
                                                nomediaDirs.add(file);
                                            }
                                            i4++;
                                        }
                                    }
                                }
                            }
                        }
                    } else if (file.getAbsolutePath().contains("/.") && SongEditScanActivity.this.isAudioFile(file.getName()) && file.length() > 512) {
                        SongEditScanActivity.this.countView.post(new Runnable() {
                            @Override
                            public void run() {
                                SongEditScanActivity.this.countView.setText(file.getAbsolutePath());
                            }
                        });
                        AudioFileItem audioFileItem3 = new AudioFileItem();
                        audioFileItem3.setFileName(file.getName());
                        audioFileItem3.setFilePath(file.getAbsolutePath());
                        SongEditScanActivity.this.scanHandler.sendMessage(SongEditScanActivity.this.progressHandler.obtainMessage(1, audioFileItem3));
                    } else if (file.getAbsolutePath().endsWith(".nomedia")) {
                        if (nomediaDirs.size() <= 0) {
                            // For a .nomedia entry taken from dirList, the directory that holds it
                            // is queued.
                            nomediaDirs.add(new File(file.getAbsolutePath().replace("/.nomedia", "")));
                        } else {
                            int i5 = 0;
                            while (i5 < nomediaDirs.size() && !SongEditScanActivity.this.scanCancelled && !nomediaDirs.get(i5).getAbsolutePath().contains(file.getAbsolutePath().replace("/.nomedia", ""))) {
                                if (i5 == nomediaDirs.size() - 1) {
                                    nomediaDirs.add(new File(file.getAbsolutePath().replace("/.nomedia", "")));
                                }
                                i5++;
                            }
                        }
                    }
                }
                // Walks every queued .nomedia directory and its subdirectories, which are appended
                // back onto the same queue.
                while (!nomediaDirs.isEmpty() && !SongEditScanActivity.this.scanCancelled) {
                    final File file2 = nomediaDirs.removeFirst();
                    if (file2.isDirectory()) {
                        File[] listFiles3 = file2.listFiles();
                        if (listFiles3 != null) {
                            for (int i6 = 0; i6 < listFiles3.length && !SongEditScanActivity.this.scanCancelled; i6++) {
                                if (listFiles3[i6].isDirectory()) {
                                    nomediaDirs.add(listFiles3[i6]);
                                } else if (SongEditScanActivity.this.isAudioFile(listFiles3[i6].getName()) && listFiles3[i6].length() > 512) {
                                    SongEditScanActivity.this.countView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            SongEditScanActivity.this.countView.setText(file2.getAbsolutePath());
                                        }
                                    });
                                    AudioFileItem audioFileItem4 = new AudioFileItem();
                                    audioFileItem4.setFileName(listFiles3[i6].getName());
                                    audioFileItem4.setFilePath(listFiles3[i6].getAbsolutePath());
                                    SongEditScanActivity.this.scanHandler.sendMessage(SongEditScanActivity.this.progressHandler.obtainMessage(1, audioFileItem4));
                                }
                            }
                        }
                    } else if (SongEditScanActivity.this.isAudioFile(file2.getName()) && file2.length() > 512) {
                        SongEditScanActivity.this.countView.post(new Runnable() {
                            @Override
                            public void run() {
                                SongEditScanActivity.this.countView.setText(file2.getAbsolutePath());
                            }
                        });
                        AudioFileItem audioFileItem5 = new AudioFileItem();
                        audioFileItem5.setFileName(file2.getName());
                        audioFileItem5.setFilePath(file2.getAbsolutePath());
                        SongEditScanActivity.this.scanHandler.sendMessage(SongEditScanActivity.this.progressHandler.obtainMessage(1, audioFileItem5));
                    }
                }
            }
            // Sent on every exit: after all phases, after a cancel, or when the root could not be
            // listed.
            SongEditScanActivity.this.scanHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Finds the views, styles the slider and the toolbar, and starts the banner load. Thumb 0 is
     * the start mark, thumb 2 the end mark, and thumb 1 the playhead.
     */
    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        // 7 dp in pixels. For example, at a density of 3.0 it is 21 px.
        int thumbSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7.0f, getResources().getDisplayMetrics());
        musicList = findViewById(R.id.rvMusicList);
        rangeSlider = findViewById(R.id.rangeSeekbar);
        // Thumbs 0 and 2 get drawn knobs and a 7 dp offset; thumb 1 only draws its range.
        rangeSlider.getThumb(0).setThumb(getResources().getDrawable(R.drawable.ic_green1));
        rangeSlider.getThumb(0).setThumbOffset(thumbSize);
        rangeSlider.getThumb(2).setThumbOffset(thumbSize);
        rangeSlider.getThumb(2).setThumb(getResources().getDrawable(R.drawable.ic_red1));
        rangeSlider.getThumb(1).setThumb(getResources().getDrawable(R.drawable.ic_red1));
        rangeSlider.setTrackDrawable(getResources().getDrawable(R.drawable.ic_load_cut2));
        rangeSlider.getThumb(0).setRange(getResources().getDrawable(R.drawable.ic_load_cut2));
        rangeSlider.getThumb(1).setRange(getResources().getDrawable(R.drawable.ic_play_cut1));
        rangeSlider.getThumb(2).setRange(getResources().getDrawable(R.drawable.ic_load_cut1));
        // The playhead has no visible knob, so it shows progress without looking draggable.
        rangeSlider.getThumb(1).setInvisibleThumb(true);
        titleView = findViewById(R.id.title_song);
        titleView.setSelected(true);
        startTimeView = findViewById(R.id.start_time);
        stopTimeView = findViewById(R.id.stop_time);
        playButton = findViewById(R.id.play);
        buttonLayout = findViewById(R.id.buttonview);
        countView = findViewById(R.id.count_file);
        cancelButton = findViewById(R.id.cancel_action);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        TextView textView = toolbar.findViewById(R.id.toolbar_title);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        AppUtils.applyRobotoToView(this, textView);
        textView.setText(getString(R.string.scan_file).toUpperCase());
        bannerLayout = findViewById(R.id.ll_banner_bottom);
        // Starts the chain of up to three banner ids.
        loadBanner(getString(R.string.banner_common_0));
    }

    /**
     * Loads a banner only when the feature flag is on; on failure the listener retries with the
     * next id.
     */
    private void loadBanner(String unitId) {
        if (!FeatureFlags.isEnabled()) return;
        // adView is replaced on every attempt, so the listener always acts on the latest banner.
        adView = AdHelper.loadBanner(this, unitId, new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
                // fall back to the next banner id, up to two retries
                if (bannerRetryCount < 2) {
                    bannerRetryCount++;
                    if (bannerRetryCount == 1) {
                        loadBanner(getString(R.string.banner_common_1));
                    } else if (bannerRetryCount == 2) {
                        loadBanner(getString(R.string.banner_common_2));
                    }
                } else {
                    bannerRetryCount = 0;
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // A load ends the chain, so a later failure starts again from the first fallback.
                bannerRetryCount = 0;
                if (adView != null) {
                    adView.setVisibility(View.VISIBLE);
                }
                // The loaded banner is put into the bottom layout.
                LauncherActivity.attachAdView(bannerLayout, adView);
            }
        });

    }

    /**
     * Wires the cancel and save buttons, the slider and the play button. It must run after
     * initViews, which finds these views.
     */
    private void setupListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only sets the flag; the scan thread sees it at its next loop check and then
                // sends the end message.
                SongEditScanActivity.this.scanCancelled = true;
            }
        });
        findViewById(R.id.save_file_audio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SongEditScanActivity.this.pendingList.size() <= 0) {
                    // Integer seconds must exceed 1, so the span needs at least 2000 ms: 1999 ms
                    // gives 1 and is refused, 2000 ms gives 2 and is saved.
                    if ((SongEditScanActivity.this.endPosition - SongEditScanActivity.this.startPosition) / 1000 > 1) {
                        SongEditScanActivity.this.trimTask = new TrimAudioTask();
                        SongEditScanActivity.this.trimTask.execute();
                    } else {
                        Toast.makeText(SongEditScanActivity.this, SongEditScanActivity.this.getString(R.string.too_small_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // While a mark is dragged, the playhead's range is restyled and the playhead moved to the
        // other mark; on release it goes back to the start mark.
        rangeSlider.setOnTrackingChangeListener(new MultiSlider.OnTrackingChangeListener() {
            @Override
            public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex) {
                // Dragging the start mark moves the playhead to the end mark.
                if (thumb == SongEditScanActivity.this.rangeSlider.getThumb(0)) {
                    SongEditScanActivity.this.rangeSlider.getThumb(1).setRange(SongEditScanActivity.this.getDrawable(R.drawable.ic_load_cut1));
                    SongEditScanActivity.this.rangeSlider.getThumb(1).setValue(SongEditScanActivity.this.endPosition);
                } else if (thumb == SongEditScanActivity.this.rangeSlider.getThumb(2)) {
                    SongEditScanActivity.this.rangeSlider.getThumb(1).setRange(SongEditScanActivity.this.getDrawable(R.drawable.ic_play_cut1));
                    SongEditScanActivity.this.rangeSlider.getThumb(1).setValue(SongEditScanActivity.this.startPosition);
                }
            }

            @Override
            public void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex) {
                SongEditScanActivity.this.rangeSlider.getThumb(1).setRange(SongEditScanActivity.this.getDrawable(R.drawable.ic_play_cut1));
                SongEditScanActivity.this.rangeSlider.getThumb(1).setValue(SongEditScanActivity.this.startPosition);
            }
        });
        // Thumbs 0 and 2 update the marks and labels and pause playback; moves of thumb 1 are
        // ignored, so the ticker's updates change no mark.
        rangeSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                // Pausing here leaves the ticker posted; it does nothing until playback starts
                // again.
                if (thumbIndex == 0) {
                    SongEditScanActivity.this.startPosition = value;
                    SongEditScanActivity.this.startTimeView.setText(AppUtils.formatDuration(SongEditScanActivity.this.startPosition));
                    if (SongEditScanActivity.this.player != null && SongEditScanActivity.this.player.isPlaying()) {
                        SongEditScanActivity.this.player.pause();
                        SongEditScanActivity.this.playButton.setImageResource(R.drawable.ic_play);
                    }
                } else if (thumbIndex == 1) {
                } else {
                    if (thumbIndex == 2) {
                        SongEditScanActivity.this.endPosition = value;
                        SongEditScanActivity.this.stopTimeView.setText(AppUtils.formatDuration(SongEditScanActivity.this.endPosition));
                        if (SongEditScanActivity.this.player != null && SongEditScanActivity.this.player.isPlaying()) {
                            SongEditScanActivity.this.player.pause();
                            SongEditScanActivity.this.playButton.setImageResource(R.drawable.ic_play);
                        }
                    }
                }
            }
        });
        // Toggles playback; playing always restarts from the start mark, not from where it paused.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SongEditScanActivity.this.player != null && SongEditScanActivity.this.player.isPlaying()) {
                    SongEditScanActivity.this.player.pause();
                    SongEditScanActivity.this.playButton.setImageResource(R.drawable.ic_play);
                    SongEditScanActivity.this.progressHandler.removeCallbacks(SongEditScanActivity.this.progressRunnable);
                } else if (SongEditScanActivity.this.player != null) {
                    SongEditScanActivity.this.player.start();
                    // The seek comes after start, so playback runs from startPosition.
                    SongEditScanActivity.this.player.seekTo(SongEditScanActivity.this.startPosition);
                    SongEditScanActivity.this.playButton.setImageResource(R.drawable.ic_pause);
                    SongEditScanActivity.this.progressHandler.removeCallbacks(SongEditScanActivity.this.progressRunnable);
                    // Removing first keeps only one ticker chain posted.
                    SongEditScanActivity.this.progressHandler.postDelayed(SongEditScanActivity.this.progressRunnable, 100);
                }
            }
        });
    }

    /**
     * Case-sensitive suffix check; a null or empty path gives false.
     */
    private boolean isMp3(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return path.endsWith(".mp3");
    }

    private void setupRecycler() {
        musicAdapter = new MusicScanAdapter(this, songList);
        musicList.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        musicList.setItemAnimator(new DefaultItemAnimator());
        musicList.setAdapter(musicAdapter);
    }

    /**
     * Case-sensitive check against seven extensions, so a name ending in ".MP3" is not matched.
     */
    private boolean isAudioFile(String name) {
        if (name.endsWith(".mp3") || name.endsWith(".ogg") || name.endsWith(".wav") || name.endsWith(".flac") || name.endsWith(".wma") || name.endsWith(".m4a") || name.endsWith(".aac")) {
            return true;
        }
        return false;
    }

    /**
     * Treats paths containing "/PhotoSlider/.temp_audio" as already present so they are never
     * stored; otherwise it is a linear search of songList.
     */
    private boolean isAlreadyAdded(String path) {
        if (path.contains("/PhotoSlider/.temp_audio")) {
            return true;
        }
        if (songList.size() > 0) {
            for (int i = 0; i < songList.size(); i++) {
                // A listed entry counts only while its file still exists, so a deleted file can be
                // added again under the same path.
                if (songList.get(i) != null && new File(songList.get(i).getFilePath()).exists() && path.equals(songList.get(i).getFilePath())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loads entry i of the adapter's shown (possibly filtered) list, so the adapter must be set up
     * first. It prepares a new player before touching the old one, resets both marks and the
     * slider to the full track, starts playback and updates the title.
     */
    public void playSong(int i) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            selectedFile = new File(musicAdapter.shownSongs.get(i).getFilePath());
            mediaPlayer.setDataSource(selectedFile.getAbsolutePath());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepare();
            // The old player is released only after the new one has prepared, so a read failure
            // leaves the current song playing.
            if (this.player != null) {
                this.player.release();
            }
            this.startPosition = 0;
            this.player = null;
            this.player = mediaPlayer;
            this.endPosition = this.player.getDuration();
            this.progressHandler.removeCallbacks(this.progressRunnable);
            // Restarts a single ticker chain with a first tick after 50 ms.
            this.progressHandler.postDelayed(this.progressRunnable, 50);
            this.rangeSlider.setMax(this.player.getDuration());
            this.rangeSlider.getThumb(0).setValue(0);
            this.rangeSlider.getThumb(2).setValue(this.player.getDuration());
            this.startTimeView.setText("00:00");
            this.stopTimeView.setText(AppUtils.formatDuration(this.player.getDuration()));
            // The selected index changes only once preparing has succeeded.
            this.musicAdapter.mSelectedChoice = i;
            this.player.start();
            this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    SongEditScanActivity.this.playButton.setImageResource(R.drawable.ic_play);
                    SongEditScanActivity.this.progressHandler.removeCallbacks(SongEditScanActivity.this.progressRunnable);
                    SongEditScanActivity.this.rangeSlider.getThumb(1).setValue(SongEditScanActivity.this.startPosition);
                }
            });
            this.playButton.setImageResource(R.drawable.ic_pause);
            this.currentSong = this.musicAdapter.shownSongs.get(i);
            this.sourcePath = this.currentSong.getFilePath();
            // The last four characters are dropped: "song.mp3" shows "song", while "song.flac"
            // shows "song.".
            this.titleView.setText(this.currentSong.getFileName().substring(0, this.currentSong.getFileName().length() - 4));
        } catch (IOException unused) {
            mediaPlayer.release();
            this.musicAdapter.checkedStates.clear();
            this.musicAdapter.checkedStates.put(this.musicAdapter.mSelectedChoice, true);
            this.musicAdapter.notifyDataSetChanged();
            Toast.makeText(this, getResources().getString(R.string.read_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A back press first collapses an open search view, and only a second one leaves the screen.
     * searchView is set in onCreateOptionsMenu.
     */
    @Override
    public void onBackPressed() {
        if (!this.searchView.isIconified()) {
            this.searchView.setIconified(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the play icon once playback finishes.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        this.playButton.setImageResource(R.drawable.ic_play);
    }

    /**
     * Builds the views and listeners, opens Realm, and loads the stored songs whose files still
     * exist, deleting records of missing files. It then either plays the first song or, with
     * nothing stored, starts a scan.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_song_edit);
        initViews();
        setupListeners();
        this.isScanning = false;
        this.songList = new LinkedList<>();
        // The Realm instance stays open until onDestroy closes it.
        this.realm = Realm.getInstance(this);
        this.savedRecords = this.realm.where(AudioEntry.class).findAll();
        // Made on the main thread, so scan messages are handled there.
        this.scanHandler = new ScanMessageHandler();
        this.pendingList = new ArrayList<>();
        this.progressHandler = new Handler();
        // savedRecords is a live query result: deleting a record shrinks it and moves the next
        // record into index i.
        for (int i = 0; i < this.savedRecords.size(); i++) {
            final AudioEntry audioEntry = this.savedRecords.get(i);
            if (new File(this.savedRecords.get(i).getmAudioFilePath()).exists()) {
                AudioFileItem audioFileItem = new AudioFileItem();
                audioFileItem.setFileName(this.savedRecords.get(i).getmAudioFileName());
                audioFileItem.setFilePath(this.savedRecords.get(i).getmAudioFilePath());
                this.songList.add(audioFileItem);
            } else {
                this.realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // Deletes every record whose path contains the missing path, so one pass
                        // can remove more than one record.
                        realm.where(AudioEntry.class).contains("mAudioFilePath", audioEntry.getmAudioFilePath()).findAll().clear();
                    }
                });
                // Visits index i again, which now holds the record after the deleted one.
                i--;
            }
        }
        // With no stored song a scan thread starts and the list stays hidden until the end
        // message; otherwise the stored list is shown and its first song plays.
        if (this.songList.size() == 0) {
            this.buttonLayout.setVisibility(View.INVISIBLE);
            this.musicList.setVisibility(View.INVISIBLE);
            this.isScanning = true;
            this.cancelButton.setVisibility(View.VISIBLE);
            new Thread(new ScanRunnable()).start();
        } else {
            this.musicList.setVisibility(View.VISIBLE);
            setupRecycler();
            playSong(0);
            supportInvalidateOptionsMenu();
            this.buttonLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps the search and reload items, and registers this activity as the search view's query
     * listener.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_new_song, menu);
        this.searchItem = menu.findItem(R.id.menu_search);
        this.reloadItem = menu.findItem(R.id.menu_reload);
        this.searchView = (SearchView) this.searchItem.getActionView();
        this.searchView.setOnQueryTextListener(this);
        return true;
    }

    /**
     * Stops and releases the player, destroys the banner, ends the scan and the ticker, and closes
     * Realm.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.player != null) {
            if (this.player.isPlaying()) {
                this.player.stop();
            }
            this.player.release();
            this.player = null;
        }
        if (this.adView != null) {
            this.adView.destroy();
        }
        // A running scan stops, the tick stops rescheduling itself, and the store is closed.
        this.scanCancelled = true;
        this.progressHandler.removeCallbacks(this.progressRunnable);
        this.realm.close();
    }

    /**
     * Home acts as back; reload is ignored while a scan runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != android.R.id.home) {
            if (itemId == R.id.menu_reload && !this.isScanning) {
                this.realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // Deletes every stored record, so the new scan builds the list from
                        // nothing.
                        realm.where(AudioEntry.class).findAll().clear();
                    }
                });
                this.songList.clear();
                if (this.player != null && this.player.isPlaying()) {
                    this.player.pause();
                }
                this.musicList.setVisibility(View.INVISIBLE);
                this.buttonLayout.setVisibility(View.INVISIBLE);
                this.cancelButton.setVisibility(View.VISIBLE);
                this.isScanning = true;
                // Same start sequence as onCreate's empty case; the end message shows the list
                // again.
                new Thread(new ScanRunnable()).start();
            }
        } else {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.adView != null) {
            this.adView.pause();
        }
    }

    /**
     * Filters the adapter's shown list on each change and always stops playback and the ticker,
     * since the indices in the shown list change.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        // musicAdapter is null until the list is first built, so early queries only stop playback.
        if (!(query == null || this.musicAdapter == null)) {
            this.musicAdapter.filter(query);
            this.musicAdapter.notifyDataSetChanged();
        }
        if (this.player != null && this.player.isPlaying()) {
            this.player.pause();
        }
        this.playButton.setImageResource(R.drawable.ic_play);
        this.progressHandler.removeCallbacks(this.progressRunnable);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.adView != null) {
            this.adView.resume();
        }
    }

    /**
     * Playback pauses when the screen leaves view; the ticker stays posted.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.player != null && this.player.isPlaying()) {
            this.player.pause();
            this.playButton.setImageResource(R.drawable.ic_play);
        }
    }

    /**
     * Cuts sourcePath between the two marks into one temporary mp3 with ffmpeg off the main
     * thread, then passes it to the application and closes the screen.
     */
    public class TrimAudioTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        String[] command;
        File outputFile;

        public TrimAudioTask() {
        }

        @Override
        protected Void doInBackground(Void... voidArr) {
            // The cut always goes to the same file, and any old one is deleted first, so a later
            // existence check shows whether this run made it.
            this.outputFile = new File(FileUtils.TEMP_DIRECTORY_AUDIO, "temp.mp3");
            if (this.outputFile.exists()) {
                FileUtils.deleteFile(this.outputFile);
            }
            // mp3 sources are cut without re-encoding, others are encoded to mp3
            if (isMp3(sourcePath)) {
                // Both times are whole seconds from integer division: start 2500 ms and end 9900
                // ms give "-ss 2" and "-t 7". mp3 sources are copied as they are; other formats
                // are encoded with libmp3lame.
                this.command = new String[]{FileUtils.getFFmpeg(SongEditScanActivity.this), "-ss", (startPosition / 1000) + "", "-t", ((endPosition - startPosition) / 1000) + "", "-i", sourcePath, "-acodec", "copy", this.outputFile.getAbsolutePath()};
            } else {
                this.command = new String[]{FileUtils.getFFmpeg(SongEditScanActivity.this), "-ss", (startPosition / 1000) + "", "-t", ((endPosition - startPosition) / 1000) + "", "-i", sourcePath, "-acodec", "libmp3lame", this.outputFile.getAbsolutePath()};
            }
            Process process = null;
            try {
                process = Runtime.getRuntime().exec(this.command);
                // stderr is read until the process exits, so a full pipe cannot block ffmpeg.
                while (!Util.isProcessCompleted(process)) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    while (bufferedReader.readLine() != null) {
                    }
                }
                int length = currentSong.getFileName().length();
                // The title is "Edit_" plus the song name without its last four characters.
                MyApplication.getInstance().audioTitle = "Edit_" + currentSong.getFileName().substring(0, length - 4);
            } catch (IOException unused) {
                // No cut is made: whatever the run left is removed, so onPostExecute finds none.
                FileUtils.deleteFile(this.outputFile);
            } finally {
                Util.destroyProcess(process);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voidR) {
            super.onPostExecute(voidR);
            if (!this.outputFile.exists()) {
                // ffmpeg made no cut: nothing is chosen and the screen stays open.
                this.progressDialog.dismiss();
                Toast.makeText(SongEditScanActivity.this, SongEditScanActivity.this.getString(R.string.read_error), Toast.LENGTH_SHORT).show();
                return;
            }
            // The current song now points at the cut file, and that path and the name are set as
            // the selected music.
            currentSong.setFilePath(this.outputFile.getAbsolutePath());
            MediaItem mediaItem = new MediaItem();
            mediaItem.setFilePath(currentSong.getFilePath());
            mediaItem.setFileName(currentSong.getFileName());
            MyApplication.getInstance().setSelectedMusic(mediaItem);
            this.progressDialog.dismiss();
            // The activity returns RESULT_OK and closes.
            SongEditScanActivity.this.setResult(RESULT_OK);
            SongEditScanActivity.this.finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (this.progressDialog == null) {
                this.progressDialog = new ProgressDialog(SongEditScanActivity.this, R.style.AppCompatAlertDialogStyle);
                this.progressDialog.setTitle(SongEditScanActivity.this.getString(R.string.please_wait));
                this.progressDialog.setMessage(SongEditScanActivity.this.getString(R.string.save_music) + "...");
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();
            }
            if (SongEditScanActivity.this.player != null && SongEditScanActivity.this.player.isPlaying()) {
                SongEditScanActivity.this.player.pause();
            }
        }
    }
}
