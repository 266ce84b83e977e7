package com.selnetro.android.activity;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selnetro.android.MyApplication;
import com.selnetro.android.R;
import com.selnetro.android.adapters.MusicAdapter;
import com.selnetro.android.model.MediaItem;
import com.selnetro.android.util.AppUtils;
import com.videolib.libffmpeg.FileUtils;
import com.videolib.libffmpeg.Util;

import io.apptik.widget.MultiSlider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The device's songs from MediaStore, searchable. The chosen song plays between the start (thumb
 * 0) and end (thumb 2) of the slider, thumb 1 follows playback, and save cuts that range with
 * ffmpeg and makes the cut the slideshow's music.
 */
public class SongEditActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    public int selectedIndex = 0;
    public String sourcePath = "record";
    public boolean autoPlay = true;
    public MediaPlayer player;
    private MediaItem currentSong;
    private ArrayList<MediaItem> songList;
    private MusicAdapter musicAdapter;
    private RecyclerView musicList;
    MultiSlider rangeSlider;
    ImageButton playButton;
    TextView titleView, startTimeView, stopTimeView;
    SearchView searchView;
    int startPosition, endPosition;
    Handler progressHandler;
    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) {
                if (player.getCurrentPosition() < endPosition) {
                    rangeSlider.getThumb(1).setValue(player.getCurrentPosition());
                } else {
                    player.pause();
                    playButton.setImageResource(R.drawable.ic_play);
                }
            }
            progressHandler.postDelayed(progressRunnable, 100);
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_song_edit);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        AppUtils.applyRobotoToView(this, title);
        title.setText(getString(R.string.select_music).toUpperCase());
        musicList = (RecyclerView) findViewById(R.id.rvMusicList);
        rangeSlider = (MultiSlider) findViewById(R.id.rangeSeekbar);
        titleView = (TextView) findViewById(R.id.title_song);
        startTimeView = (TextView) findViewById(R.id.start_time);
        stopTimeView = (TextView) findViewById(R.id.stop_time);
        playButton = (ImageButton) findViewById(R.id.play);
        progressHandler = new Handler();
        setupListeners();
        songList = loadSongs();
        if (songList.size() > 0) {
            musicAdapter = new MusicAdapter(this, songList);
            musicList.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
            musicList.setItemAnimator(new DefaultItemAnimator());
            musicList.setAdapter(musicAdapter);
            selectTrack(selectedIndex);
        } else {
            findViewById(R.id.buttonview).setVisibility(View.INVISIBLE);
        }
    }

    private ArrayList<MediaItem> loadSongs() {
        ArrayList<MediaItem> songs = new ArrayList<>();
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.DURATION},
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE + " ASC");
        while (cursor.moveToNext()) {
            MediaItem m = new MediaItem();
            m.setTimestamp(cursor.getLong(0));
            m.setTitle(cursor.getString(1));
            m.setFilePath(cursor.getString(2));
            m.setFileName(cursor.getString(3));
            m.setDuration(cursor.getLong(4));
            songs.add(m);
        }
        cursor.close();
        return songs;
    }

    private void setupListeners() {
        // Thumb 1 only shows playback. While the start or the end is dragged it stands aside at
        // the other end, since a thumb can't pass its neighbour.
        rangeSlider.getThumb(1).setInvisibleThumb(true);
        rangeSlider.setOnTrackingChangeListener(new MultiSlider.OnTrackingChangeListener() {
            @Override
            public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {
                rangeSlider.getThumb(1).setValue(thumb == rangeSlider.getThumb(0) ? endPosition : startPosition);
            }

            @Override
            public void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {
                rangeSlider.getThumb(1).setValue(startPosition);
            }
        });
        rangeSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                if (thumbIndex == 1) {
                    return;
                }
                if (thumbIndex == 0) {
                    startPosition = value;
                    startTimeView.setText(AppUtils.formatDuration(startPosition));
                } else {
                    endPosition = value;
                    stopTimeView.setText(AppUtils.formatDuration(endPosition));
                }
                if (player != null && player.isPlaying()) {
                    player.pause();
                    playButton.setImageResource(R.drawable.ic_play);
                }
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null && player.isPlaying()) {
                    player.pause();
                    playButton.setImageResource(R.drawable.ic_play);
                    progressHandler.removeCallbacks(progressRunnable);
                } else if (player != null) {
                    player.start();
                    player.seekTo(startPosition);
                    playButton.setImageResource(R.drawable.ic_pause);
                    progressHandler.removeCallbacks(progressRunnable);
                    progressHandler.postDelayed(progressRunnable, 100);
                }
            }
        });
        findViewById(R.id.save_file_audio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentSong != null) {
                    new TrimAudioTask().execute();
                }
            }
        });
    }

    public void selectTrack(int position) {
        try {
            MediaItem song = musicAdapter.musicDatas2.get(position);
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(song.getFilePath());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepare();
            if (player != null) {
                player.release();
            }
            player = mediaPlayer;
            startPosition = 0;
            endPosition = player.getDuration();
            rangeSlider.setMax(endPosition);
            rangeSlider.getThumb(0).setValue(0);
            rangeSlider.getThumb(2).setValue(endPosition);
            startTimeView.setText(AppUtils.formatDuration(startPosition));
            stopTimeView.setText(AppUtils.formatDuration(endPosition));
            musicAdapter.mSelectedChoice = position;
            currentSong = song;
            sourcePath = song.getFilePath();
            titleView.setText(song.getFileName());
            player.start();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playButton.setImageResource(R.drawable.ic_play);
                    progressHandler.removeCallbacks(progressRunnable);
                }
            });
            playButton.setImageResource(R.drawable.ic_pause);
            progressHandler.removeCallbacks(progressRunnable);
            progressHandler.postDelayed(progressRunnable, 100);
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.read_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_new_song, menu);
        menu.findItem(R.id.menu_reload).setVisible(false);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String text) {
        if (text != null && musicAdapter != null) {
            musicAdapter.filter(text);
        }
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        playButton.setImageResource(R.drawable.ic_play);
        progressHandler.removeCallbacks(progressRunnable);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String text) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (player != null && player.isPlaying()) {
            player.pause();
            playButton.setImageResource(R.drawable.ic_play);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        progressHandler.removeCallbacks(progressRunnable);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private boolean isMp3(String path) {
        return !TextUtils.isEmpty(path) && path.endsWith(".mp3");
    }

    public class TrimAudioTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        File outputFile;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(SongEditActivity.this, R.style.AppCompatAlertDialogStyle);
            progressDialog.setTitle(getString(R.string.please_wait));
            progressDialog.setMessage(getString(R.string.save_music) + "...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            if (player != null && player.isPlaying()) {
                player.pause();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // ffmpeg runs without -y, so an old cut is removed first.
            outputFile = new File(FileUtils.TEMP_DIRECTORY_AUDIO, "temp.mp3");
            if (outputFile.exists()) {
                FileUtils.deleteFile(outputFile);
            }
            String[] command = new String[]{FileUtils.getFFmpeg(SongEditActivity.this), "-ss", "" + startPosition / 1000, "-t", "" + (endPosition - startPosition) / 1000, "-i", sourcePath, "-acodec", isMp3(sourcePath) ? "copy" : "libmp3lame", outputFile.getAbsolutePath()};
            Process process = null;
            try {
                process = Runtime.getRuntime().exec(command);
                while (!Util.isProcessCompleted(process)) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    while (reader.readLine() != null) {
                    }
                }
            } catch (IOException ignored) {
            } finally {
                Util.destroyProcess(process);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            MediaItem mediaItem = new MediaItem();
            mediaItem.setFilePath(outputFile.getAbsolutePath());
            mediaItem.setFileName(currentSong.getFileName());
            MyApplication.getInstance().setSelectedMusic(mediaItem);
            progressDialog.dismiss();
            setResult(RESULT_OK);
            finish();
        }
    }
}
