/*
 * Lists the device's music, or four bundled melodies when the device has none, and plays the
 * chosen song. A two-thumb slider picks a range, and ffmpeg cuts that range into a temporary mp3
 * that is handed to the application object before the screen closes. onCreate starts
 * LoadMusicTask, which fills musicList off the UI thread and then builds the list and calls
 * preparePlayer. A tap on a list row goes through selectSong to preparePlayer, which swaps in a
 * new MediaPlayer. The listeners, the ticker and the trim task all share mediaPlayer,
 * startMs/endMs, selectedSong and songPath; the ticker, posted on handler, keeps the seek bar
 * moving and stops playback at endMs.
 */
package com.selnetro.android.activity;

import android.annotation.SuppressLint;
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
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selnetro.android.MyApplication;
import com.selnetro.android.R;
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
import java.util.HashMap;

public class NewSongEditActivity extends AppCompatActivity {
    ArrayList<MediaItem> musicList;
    private MusicListAdapter listAdapter;
    private MediaItem selectedSong;
    /**
     * Row of musicList that is selected; it is copied from the adapter's selectedPosition after
     * each tap, and LoadMusicTask uses it to pick the first song.
     */
    public int selectedIndex = 0;
    private File sourceFile;
    /**
     * This is replaced by the first song's path once LoadMusicTask finds a song.
     */
    private String songPath = "record";
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    MultiSlider rangeSlider;
    TextView startTimeText, stopTimeText, songTitleText;
    ImageButton playButton, rewindButton, forwardButton;
    ImageView saveButton;
    private LoadMusicTask loadTask;
    private TrimAudioTask trimTask;
    public MediaPlayer mediaPlayer;
    Handler handler;
    SeekBar seekBar;
    /**
     * Trim range in milliseconds, set by the slider thumbs and reset to 0 and the full duration
     * whenever a new song is prepared; the ticker, the seek buttons and the trim command all read
     * it.
     */
    int startMs, endMs;
    /**
     * Shared by every list row, so one tap blocks taps on all rows until the 300 ms reset runs.
     */
    public boolean clickEnabled = true;
    ArrayList<HashMap<String, String>> mediaItems;

    /**
     * Looks up every view this screen uses, so it must run after setContentView and before
     * setupListeners. The toolbar's own title is hidden and the custom title view shows the
     * select-music text in upper case.
     */
    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        recyclerView = findViewById(R.id.rvMusicList);
        rangeSlider = findViewById(R.id.rangeSeekbar);
        songTitleText = findViewById(R.id.title_song);
        startTimeText = findViewById(R.id.start_time);
        stopTimeText = findViewById(R.id.stop_time);
        playButton = findViewById(R.id.play);
        rewindButton = findViewById(R.id.rew);
        forwardButton = findViewById(R.id.ffwd);
        saveButton = findViewById(R.id.save_file_audio);
        seekBar = findViewById(R.id.seekbar_play);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        AppUtils.applyRobotoToView(this, title);
        title.setText(getString(R.string.select_music).toUpperCase());
    }

    /**
     * The test is case-sensitive: "song.mp3" gives true but "SONG.MP3" gives false, so that file
     * is re-encoded instead of stream-copied.
     */
    private boolean isMp3(String link) {
        if (TextUtils.isEmpty(link)) {
            return false;
        }
        return link.endsWith(".mp3");
    }

    /**
     * Wires the slider and the four buttons. Every seek or play restarts tickerRunnable by
     * removing it before posting it, so only one ticker loop ever runs.
     */
    private void setupListeners() {
        rangeSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                // Thumb 0 sets the start and thumb 1 sets the end. Any thumb move pauses playback,
                // so a change to the range is never heard from a stale position.
                if (thumbIndex == 0) {
                    startMs = value;
                    startTimeText.setText(AppUtils.formatDuration(startMs));
                } else if (thumbIndex == 1) {
                    endMs = value;
                    stopTimeText.setText(AppUtils.formatDuration(endMs));
                }
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    seekBar.setVisibility(View.GONE);
                    playButton.setImageResource(R.drawable.ic_play);
                }
            }
        });

        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back 5 s but never before startMs: from 20000 with startMs 10000 it goes
                // to 15000, while from 12000 it clamps to 10000.
                if (mediaPlayer != null && mediaPlayer.isPlaying() && mediaPlayer.getCurrentPosition() > startMs) {

                    if (mediaPlayer.getCurrentPosition() - 5000 > startMs) {
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 5000);
                    } else {
                        mediaPlayer.seekTo(startMs);
                    }
                    handler.removeCallbacks(tickerRunnable);
                    handler.postDelayed(tickerRunnable, 50);
                } else if (mediaPlayer != null && mediaPlayer.getCurrentPosition() < startMs) {
                    handler.removeCallbacks(tickerRunnable);
                    handler.postDelayed(tickerRunnable, 50);
                    mediaPlayer.seekTo(startMs);
                }
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps 5 s forward with no clamp; if that lands at or past endMs, the next ticker
                // run pauses playback.
                if (mediaPlayer != null && mediaPlayer.isPlaying() && mediaPlayer.getCurrentPosition() < endMs) {
                    mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 5000);
                    handler.removeCallbacks(tickerRunnable);
                    handler.postDelayed(tickerRunnable, 50);
                } else if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    mediaPlayer.seekTo(startMs);
                    handler.removeCallbacks(tickerRunnable);
                    handler.postDelayed(tickerRunnable, 50);
                }
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playButton.setImageResource(R.drawable.ic_play);
                    handler.removeCallbacks(tickerRunnable);
                    seekBar.setVisibility(View.GONE);
                } else if (mediaPlayer != null) {
                    // Resuming always starts again from startMs, not from the place where playback
                    // was paused.
                    mediaPlayer.start();
                    mediaPlayer.seekTo(startMs);
                    playButton.setImageResource(R.drawable.ic_pause);
                    seekBar.setVisibility(View.VISIBLE);
                    handler.removeCallbacks(tickerRunnable);
                    handler.postDelayed(tickerRunnable, 50);
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new task is made for each tap, because an AsyncTask can be executed only once.
                trimTask = new TrimAudioTask();
                trimTask.execute();

            }
        });
    }

    /**
     * Asks MediaStore for external audio flagged as music, sorted by title. The media id is stored
     * as the item's timestamp, and DATA is stored as the file path that the player and ffmpeg
     * read. It returns an empty list when the query matches nothing.
     */
    private ArrayList<MediaItem> loadLocalMusic() {
        ArrayList<MediaItem> songs = new ArrayList<>();
        @SuppressLint("Recycle") Cursor cursor = this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.DURATION,},
                    MediaStore.Audio.Media.IS_MUSIC + " != 0",
                    null,
                    MediaStore.Audio.Media.TITLE + " ASC");
            int idColumn = cursor.getColumnIndex
                    (MediaStore.Audio.Media._ID);
            int titleColumn = cursor.getColumnIndex
                    (MediaStore.Audio.Media.TITLE);
            int nameColumn = cursor.getColumnIndex
                    (MediaStore.Audio.Media.DISPLAY_NAME);
            int pathColumn = cursor.getColumnIndex
                    (MediaStore.Audio.Media.DATA);
            int durationColumn = cursor.getColumnIndex
                    (MediaStore.Audio.Media.DURATION);
            while (cursor.moveToNext()) {
                String path = cursor.getString(pathColumn);
                MediaItem m = new MediaItem();
                m.setTimestamp(cursor.getLong(idColumn));
                m.setTitle(cursor.getString(titleColumn));
                m.setFilePath(path);
                m.setDuration(cursor.getLong(durationColumn));
                // The display name is the text shown in the list and the title view.
                m.setFileName(cursor.getString(nameColumn));
                songs.add(m);
            }
        cursor.close();
        return songs;
    }

    /**
     * Needs musicList to be set already, so it is only called from LoadMusicTask once the list is
     * non-empty.
     */
    void setupRecycler() {
        listAdapter = new MusicListAdapter(musicList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(listAdapter);
    }

    /**
     * The first loop tries to copy the four raw melodies into the app directory; a failed copy is
     * only logged. The second loop then lists only those audio_basic_N.mp3 files that exist, so a
     * missing file just drops its entry instead of aborting the load.
     */
    private ArrayList<MediaItem> loadBasicMusic() {
        ArrayList<MediaItem> songs = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            try {
                if (i == 0) AppUtils.copyMelodyToAppDir(this, R.raw._1, i + 1);
                else if (i == 1) AppUtils.copyMelodyToAppDir(this, R.raw._2, i + 1);
                else if (i == 2) AppUtils.copyMelodyToAppDir(this, R.raw._3, i + 1);
                else if (i == 3) AppUtils.copyMelodyToAppDir(this, R.raw._4, i + 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < 4; i++) {
            if (new File(FileUtils.getAppDirectory() + "/audio_basic_" + (i + 1) + ".mp3").exists()) {
                MediaItem m = new MediaItem();
                // The loop index serves as the timestamp, because these files have no MediaStore
                // id.
                m.setTimestamp(i);
                m.setTitle("Basic_audio_" + (i + 1));
                m.setFilePath(FileUtils.getAppDirectory() + "/audio_basic_" + (i + 1) + ".mp3");
                m.setFileName("Basic_audio_" + (i + 1));
                songs.add(m);
            }
        }
        return songs;
    }

    /**
     * Builds and prepares the new player before it releases the old one, so a file that can't be
     * read leaves the current player running. On success the range is reset to the whole song, for
     * example 0 to 183000 for a 3:03 track, and playback starts at once.
     */
    private void preparePlayer() {
        sourceFile = new File(songPath);
        songTitleText.setText(selectedSong.getFileName());

        MediaPlayer m = new MediaPlayer();
        try {
            m.setDataSource(sourceFile.getAbsolutePath());
            m.setAudioStreamType(AudioManager.STREAM_MUSIC);
            m.prepare();
            if (mediaPlayer != null)
                mediaPlayer.release();
            mediaPlayer = null;
            mediaPlayer = m;
            // The range fields are reset in code as well as on the slider, so they are correct
            // even if setting the thumbs fires no change callback.
            startMs = 0;
            endMs = mediaPlayer.getDuration();
            handler.removeCallbacks(tickerRunnable);
            handler.postDelayed(tickerRunnable, 50);
            rangeSlider.setMax(mediaPlayer.getDuration());
            seekBar.setMax(mediaPlayer.getDuration());
            rangeSlider.getThumb(0).setValue(0);
            rangeSlider.getThumb(1).setValue(mediaPlayer.getDuration());
            mediaPlayer.start();
            // At the natural end only the controls are reset; the ticker keeps being posted and
            // simply does nothing while the player is not playing.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playButton.setImageResource(R.drawable.ic_play);
                    seekBar.setVisibility(View.GONE);
                }
            });
            playButton.setImageResource(R.drawable.ic_pause);
            seekBar.setVisibility(View.VISIBLE);
        } catch (IOException e) {
            // The song can't be read: the song that plays stays selected, and the screen says so.
            m.release();
            // selectSong updates selectedPosition only after this method returns, so at this point
            // it still holds the previous row, and the list and title fall back to that row.
            selectedSong = musicList.get(listAdapter.selectedPosition);
            songPath = selectedSong.getFilePath();
            songTitleText.setText(selectedSong.getFileName());
            listAdapter.checkedStates.clear();
            listAdapter.checkedStates.put(listAdapter.selectedPosition, true);
            Toast.makeText(this, getString(R.string.read_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_song_edit);
        initViews();
        setupListeners();
        mediaItems = new ArrayList<>();
        // The handler is created on the main thread, so every ticker run touches the views on that
        // thread.
        handler = new Handler();
        loadTask = new LoadMusicTask();
        loadTask.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(tickerRunnable);
        // A load that is still running sets up no player for a screen that is gone.
        loadTask.cancel(false);
        if (mediaPlayer != null)
            mediaPlayer.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's home arrow acts like the back key.
                super.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * doInBackground only fills fields; every view and player call waits for onPostExecute on the
     * main thread. When no song is found, the list and player are never set up and only the dialog
     * is dismissed.
     */
    public class LoadMusicTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (null == progressDialog) {
                progressDialog = new ProgressDialog(NewSongEditActivity.this, R.style.AppCompatAlertDialogStyle);
                progressDialog.setTitle(getString(R.string.please_wait));
                progressDialog.setMessage(getString(R.string.loading_music));
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            musicList = loadLocalMusic();
            // Bundled melodies are copied and listed only when the device query found no music.
            if (musicList.size() <= 0)
                musicList = loadBasicMusic();
            if (musicList.size() > 0) {
                selectedSong = musicList.get(selectedIndex);
                songPath = selectedSong.getFilePath();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // musicList is always set when this runs, because doInBackground assigns it before any
            // size check.
            if (musicList.size() > 0) {
                setupRecycler();
                preparePlayer();
                supportInvalidateOptionsMenu();
            }
            progressDialog.dismiss();

        }
    }

    /**
     * Runs every 100 ms until removeCallbacks stops it, and also while paused. It keeps the seek
     * bar on the play position and pauses at or past endMs: with endMs 30000, a run that sees
     * 30040 pauses playback and hides the bar.
     */
    class PlaybackTicker implements Runnable {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {

                if (mediaPlayer.getCurrentPosition() >= endMs) {
                    mediaPlayer.pause();
                    playButton.setImageResource(R.drawable.ic_play);
                    seekBar.setVisibility(View.GONE);
                } else {
                    seekBar.setProgress(mediaPlayer.getCurrentPosition());
                }
            }
            handler.postDelayed(tickerRunnable, 100);
        }
    }

    /**
     * Held as a single instance so that removeCallbacks and postDelayed always refer to the same
     * Runnable.
     */
    Runnable tickerRunnable = new PlaybackTicker();

    /**
     * Shows each song's display name in a checkbox. checkedStates holds one true entry at most,
     * for the row that is selected, so the checkboxes act like a radio group.
     */
    public class MusicListAdapter extends RecyclerView.Adapter<MusicListAdapter.MusicViewHolder> {
        private ArrayList<MediaItem> songs;
        /**
         * Rows with no entry read as unchecked because of the false default in onBindViewHolder.
         */
        SparseBooleanArray checkedStates = new SparseBooleanArray();
        int selectedPosition = 0;

        public MusicListAdapter(ArrayList<MediaItem> songs) {
            this.songs = songs;
            checkedStates.put(selectedIndex, true);
        }

        @Override
        public MusicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.music_list_items, parent, false);
            return new MusicViewHolder(v);
        }

        /**
         * preparePlayer runs before selectedPosition changes, because its failure path reads the
         * old position. indexOf then gives the new row on success, or the restored old row on
         * failure.
         */
        public void selectSong(int position) {
            selectedSong = musicList.get(position);
            songPath = selectedSong.getFilePath();
            preparePlayer();
            selectedPosition = musicList.indexOf(selectedSong);
        }

        @Override
        public void onBindViewHolder(MusicViewHolder holder, final int position) {
            holder.checkBox.setText(songs.get(position).getFileName());
            holder.checkBox.setChecked(checkedStates.get(position, false));

            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ignore further clicks for a short moment after one was handled
                    if (clickEnabled) {
                        clickEnabled = false;
                        // Tapping the row that is already selected changes nothing, but it still
                        // starts the 300 ms lockout.
                        if (selectedPosition != position) {

                            checkedStates.clear();
                            checkedStates.put(position, true);
                            selectSong(position);
                            // The whole list is redrawn so that the row that was checked before
                            // loses its tick.
                            notifyDataSetChanged();
                            selectedIndex = selectedPosition;
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                clickEnabled = true;
                            }
                        }, 300);
                    }


                }
            });
        }

        @Override
        public int getItemCount() {
            return songs.size();
        }

        public class MusicViewHolder extends RecyclerView.ViewHolder {
            public CheckBox checkBox;

            @SuppressLint("WrongViewCast")
            public MusicViewHolder(View view) {
                super(view);
                checkBox = view.findViewById(R.id.radioMusicName);
            }
        }
    }

    /**
     * Pauses playback, runs ffmpeg from the thumb positions, and on success points selectedSong at
     * the cut file, stores it in MyApplication and closes the screen.
     */
    public class TrimAudioTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        File outputFile;
        String[] command;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (null == progressDialog) {
                progressDialog = new ProgressDialog(NewSongEditActivity.this, R.style.AppCompatAlertDialogStyle);
                progressDialog.setTitle(getString(R.string.please_wait));
                progressDialog.setMessage(getString(R.string.save_music) + "...");
                // The dialog can't be dismissed, so no tap reaches the screen while ffmpeg is
                // running.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            if (mediaPlayer != null && mediaPlayer.isPlaying())
                mediaPlayer.pause();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The output name is fixed, and any old copy is deleted first, so the existence check
            // in onPostExecute only sees a file written by this run.
            outputFile = new File(FileUtils.TEMP_DIRECTORY_AUDIO, "temp.mp3");
            if (outputFile.exists())
                FileUtils.deleteFile(outputFile);

            // The times are whole seconds, cut by integer division: startMs 65500 and endMs 130200
            // give -ss 65 and -t 64. An mp3 source is stream-copied, and any other format is
            // encoded with libmp3lame.
            if (isMp3(songPath))
                command = new String[]{FileUtils.getFFmpeg(NewSongEditActivity.this), "-ss", "" + startMs / 1000, "-t", "" + (endMs - startMs) / 1000, "-i", songPath, "-acodec", "copy", outputFile.getAbsolutePath()};
            else
                command = new String[]{FileUtils.getFFmpeg(NewSongEditActivity.this), "-ss", "" + startMs / 1000, "-t", "" + (endMs - startMs) / 1000, "-i", songPath, "-acodec", "libmp3lame", outputFile.getAbsolutePath()};
            Process process = null;
            try {
                process = Runtime.getRuntime().exec(command);
                // Reading the error stream empties ffmpeg's pipe, so the process is not held up
                // writing to it while this thread waits.
                while (!Util.isProcessCompleted(process)) {
                    // drain ffmpeg's error output until the process has finished
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    while (reader.readLine() != null) {
                    }
                }
            } catch (IOException e) {
                // No cut is made: whatever the run left is removed, so onPostExecute finds none.
                FileUtils.deleteFile(outputFile);
            } finally {
                // The process is destroyed on every path, including after an exec failure, when
                // process is still null.
                Util.destroyProcess(process);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (!outputFile.exists()) {
                // ffmpeg made no cut: nothing is handed on and the screen stays open.
                progressDialog.dismiss();
                Toast.makeText(NewSongEditActivity.this, getString(R.string.read_error), Toast.LENGTH_SHORT).show();
                return;
            }
            // This changes the song object in musicList itself, so its path now names the
            // temporary cut file.
            selectedSong.setFilePath(outputFile.getAbsolutePath());
            MyApplication.getInstance().setSelectedMusic(selectedSong);
            progressDialog.dismiss();
            finish();
        }
    }
}
