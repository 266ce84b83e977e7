/*
 * Fetches a song list as JSON, lets the user preview a song, trim it to a start/end range with a
 * two-thumb slider, and save the trimmed clip. LoadSongsTask fills the shared songs list in the
 * background, then binds the adapter and plays the first song. playSong resets the player and
 * prepares it asynchronously, and onPrepared resets the range to the whole track and starts
 * playback. ProgressRunnable then polls on the shared Handler to move the seek bar and stop at
 * endPosition. SaveClipTask downloads the selected song, cuts the range with ffmpeg into an MP3,
 * hands that path to the application and closes the screen.
 */
package com.selnetro.android.activity;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.selnetro.android.MyApplication;
import com.selnetro.android.R;
import com.selnetro.android.adapters.ListSongsAdapter;
import com.selnetro.android.model.MediaItem;
import com.selnetro.android.util.AppUtils;
import com.selnetro.android.util.FeatureFlags;
import com.selnetro.android.util.JsonDownloader;
import com.videolib.libffmpeg.FileUtils;
import com.videolib.libffmpeg.Util;

import io.apptik.widget.MultiSlider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListSongsActivity extends AppCompatActivity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    /**
     * Default category URL. onCreate replaces it when the intent carries a non-empty id. Being
     * static, a URL built for one category stays in place for later instances whose id is empty.
     */
    private static String songsUrl = "http://www.music-service.example/music_classify_data?id=15&country=VN&language=vi";

    JsonDownloader songFetcher;
    /**
     * Each entry holds the keys id, name, preview, media and artist, and its index matches the
     * list view position. LoadSongsTask fills it on a background thread.
     */
    ArrayList<HashMap<String, String>> songs;
    ListSongsAdapter adapter;

    private ListView songList;
    MediaPlayer mediaPlayer;
    TextView startTime;
    TextView stopTime;
    TextView titleSong;
    SeekBar seekBar;
    MultiSlider rangeSlider;
    ImageButton playButton;
    ImageButton rewButton;
    ImageButton ffwdButton;
    /**
     * -1 means no song has been chosen yet, so the play button starts song 0 instead of toggling.
     */
    int selectedIndex = -1;
    /**
     * startPosition and endPosition form the trim range in milliseconds. onPrepared sets them to 0
     * and the track duration, and the slider thumbs change them afterwards. They bound the seek
     * buttons, the progress polling and the ffmpeg cut.
     */
    int startPosition;
    int endPosition;
    RelativeLayout progressLayout;
    ImageView saveButton;
    Handler handler;
    /**
     * A single instance lets removeCallbacks cancel any pending post before a new one, so only one
     * polling chain runs at a time.
     */
    ProgressRunnable progressRunnable = new ProgressRunnable();
    private ProgressDialog progressDialog;
    private Toolbar toolbar;
    private AdView adView;

    private class LoadSongsTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // initViews already creates this dialog before onCreate starts the task, so the
            // existing non-cancelable dialog is reused here.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(ListSongsActivity.this, R.style.AppCompatAlertDialogStyle);
            }
            progressDialog.setMessage("Please wait" + "...");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            songFetcher = new JsonDownloader();
            // A null result takes the else branch below, which only shows a toast and leaves songs
            // empty.
            String jsonStr = songFetcher.download(songsUrl);

            if (jsonStr != null)
            {
                try
                {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // The reply must be an object with a "music" array. getString throws on any
                    // missing key, which ends parsing at that element but keeps the songs already
                    // added.
                    JSONArray songsJsonArray = jsonObj.getJSONArray("music");

                    for (int i = 0; i < songsJsonArray.length(); i++){
                        JSONObject itemObject = songsJsonArray.getJSONObject(i);

                        String id = itemObject.getString("id");
                        String name = itemObject.getString("name");
                        String preview = itemObject.getString("preview");
                        String media = itemObject.getString("media");
                        String artist = itemObject.getString("artist");

                        HashMap<String, String> songMap = new HashMap<>();

                        songMap.put("id", id);
                        songMap.put("name", name);
                        songMap.put("preview", preview);
                        songMap.put("media", media);
                        songMap.put("artist", artist);

                        songs.add(songMap);
                    }
                }
                catch (final JSONException e)
                {
                    // Toasts must be shown on the UI thread, so doInBackground posts them with
                    // runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Json parsing error: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                "Couldn't get json from server. Check LogCat for possible errors!", Toast.LENGTH_LONG).show();
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The adapter is built only after parsing ends, even for an empty list. In that case
            // playSong(0) does nothing because of its songs.size() check.
            adapter = new ListSongsAdapter(ListSongsActivity.this, songs);
            songList.setAdapter(adapter);
            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            // A screen left while its songs loaded plays nothing: its player is released.
            if (!isDestroyed())
                playSong(0);
        }
    }

    /**
     * Creates the songs list, the handler and the player, with this activity as all three player
     * listeners. setListeners and LoadSongsTask use these fields, so this must run first.
     */
    private void initViews() {
        songs = new ArrayList<HashMap<String, String>>();
        handler = new Handler();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        songList = findViewById(R.id.list_song);
        startTime = findViewById(R.id.start_time);
        stopTime = findViewById(R.id.stop_time);
        titleSong = findViewById(R.id.title_song);
        seekBar = findViewById(R.id.seekbar_play);
        rangeSlider = findViewById(R.id.rangeSeekbar);
        rewButton = findViewById(R.id.rew);
        ffwdButton = findViewById(R.id.ffwd);
        progressLayout = findViewById(R.id.progress_show);
        saveButton = findViewById(R.id.save_file_audio);
        toolbar = findViewById(R.id.toolbar);
        playButton = findViewById(R.id.play);
        progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
        progressDialog.setCancelable(false);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        final TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        // The built-in title is hidden so that the custom toolbar_title text view is shown in its
        // place.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        AppUtils.applyRobotoToView(this, toolbarTitle);
        toolbarTitle.setText(getString(R.string.select_music).toUpperCase());
    }

    private void setListeners() {
        rewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While playing past the range start, rewind jumps back 5 s but never before
                // startPosition. With startPosition 10000, a position of 12000 gives 7000, which
                // is not after the start, so it seeks to 10000. A position of 20000 seeks to
                // 15000.
                if (mediaPlayer != null && mediaPlayer.isPlaying() && mediaPlayer.getCurrentPosition() > startPosition) {
                    if (mediaPlayer.getCurrentPosition() - 5000 > startPosition) {
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 5000);
                    } else {
                        mediaPlayer.seekTo(startPosition);
                    }
                    // Reposting the runnable after 50 ms lets the seek bar catch up with the new
                    // position quickly.
                    handler.removeCallbacks(progressRunnable);
                    handler.postDelayed(progressRunnable, 50);
                } else if (mediaPlayer != null && mediaPlayer.getCurrentPosition() < startPosition) {
                    handler.removeCallbacks(progressRunnable);
                    handler.postDelayed(progressRunnable, 50);
                    mediaPlayer.seekTo(startPosition);
                }
            }
        });

        ffwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null && mediaPlayer.isPlaying() && mediaPlayer.getCurrentPosition() < endPosition) {
                    // The jump is not capped here. ProgressRunnable pauses playback on its next
                    // tick once the position reaches endPosition.
                    mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 5000);
                    handler.removeCallbacks(progressRunnable);
                    handler.postDelayed(progressRunnable, 50);
                } else if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    mediaPlayer.seekTo(startPosition);
                    handler.removeCallbacks(progressRunnable);
                    handler.postDelayed(progressRunnable, 50);
                }
            }
        });

        songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playSong(position);
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedIndex == -1) {
                    playSong(0);
                } else {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        playButton.setImageResource(R.drawable.ic_play);
                    } else {
                        mediaPlayer.start();
                        playButton.setImageResource(R.drawable.ic_pause);
                        // ProgressRunnable stops reposting itself once playback pauses, so every
                        // resume has to post it again.
                        handler.removeCallbacks(progressRunnable);
                        handler.postDelayed(progressRunnable, 100);
                    }
                }
            }
        });

        rangeSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                // Thumb 0 sets the start and thumb 1 sets the end, both in milliseconds, because
                // onPrepared sets the slider maximum to the track duration.
                if (thumbIndex == 0) {
                    startPosition = value;
                    startTime.setText(AppUtils.formatDuration(startPosition));
                } else if (thumbIndex == 1) {
                    endPosition = value;
                    stopTime.setText(AppUtils.formatDuration(endPosition));
                }
                // Any range change pauses playback and hides the seek bar. Playback resumes only
                // through the play button, which restarts polling.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    seekBar.setVisibility(View.GONE);
                    playButton.setImageResource(R.drawable.ic_play);
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving needs the song list to have loaded at least one entry.
                if (songs.size() > 0) {
                    SaveClipTask task = new SaveClipTask();
                    task.execute();
                }
            }
        });
    }

    /**
     * The ad view stays hidden until an ad loads, and a failed load hides it again.
     */
    private void initAds() {
        adView = findViewById(R.id.adViewN);
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                adView.setVisibility(View.GONE);
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_songs);
        initViews();
        setListeners();
        String idCate = getIntent().getStringExtra("id");

        // A non-empty id builds the category URL from the device locale. For an en_US device and
        // id 7, the query carries id=7, country=US and lang=en.
        if (!idCate.equals("")) {
            songsUrl = "http://www.music-service.example/music_classify_data?id=" + idCate + "&country=" + Locale.getDefault().getCountry() + "&lang=" + Locale.getDefault().getLanguage();
        }

        // load song to list view
        new LoadSongsTask().execute();
        // The ad view is hidden when the flag is off, so it takes no space.
        if (FeatureFlags.isEnabled()) {
            initAds();
        } else {
            findViewById(R.id.adViewN).setVisibility(View.GONE);
        }
    }

    public void onBufferingUpdate(MediaPlayer arg0, int percent) {
        // This moves the seek bar but hides it. ProgressRunnable shows it again on its next tick
        // while the player is playing.
        seekBar.setProgress(arg0.getCurrentPosition());
        seekBar.setVisibility(View.GONE);
    }

    public void onCompletion(MediaPlayer mp) {
        // Only the icon is reset here. Polling ends by itself because the player is no longer
        // playing.
        playButton.setImageResource(R.drawable.ic_play);
    }

    /**
     * Each tick while playing either pauses at endPosition or updates the seek bar, then reposts
     * itself after 100 ms. After a pause at the end, one more tick runs, finds the player stopped,
     * and the chain ends. With endPosition 30000, a position of 30040 pauses playback.
     */
    class ProgressRunnable implements Runnable {
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                if (mediaPlayer.getCurrentPosition() >= endPosition) {
                    mediaPlayer.pause();
                    playButton.setImageResource(R.drawable.ic_play);
                } else {
                    if (seekBar.getVisibility() != View.VISIBLE) {
                        seekBar.setVisibility(View.VISIBLE);
                    }
                    seekBar.setProgress(mediaPlayer.getCurrentPosition());
                }
                handler.postDelayed(progressRunnable, 100);
            }
        }
    }

    private void playSong(int pos) {
        // Choosing the current song again toggles play and pause instead of reloading it.
        if (selectedIndex == pos) {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                handler.removeCallbacks(progressRunnable);
                handler.postDelayed(progressRunnable, 100);
                playButton.setImageResource(R.drawable.ic_pause);
            } else {
                mediaPlayer.pause();
                playButton.setImageResource(R.drawable.ic_play);
            }
        } else if (songs.size() > 0) {
            selectedIndex = pos;

            // The progress layout acts as a loading indicator until onPrepared hides it.
            if (progressLayout.getVisibility() != View.VISIBLE) {
                progressLayout.setVisibility(View.VISIBLE);
            }

            try {
                titleSong.setText(songs.get(pos).get("name"));
                // MediaPlayer accepts setDataSource only in its idle state, which reset returns it
                // to from any earlier track.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(songs.get(pos).get("media"));
                // The stream is prepared off the main thread; onPrepared sets the range and plays.
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each newly prepared track resets the trim range to the whole duration and updates the
     * labels, the seek bar and both slider thumbs to match.
     */
    public void onPrepared(MediaPlayer mp) {
        startPosition = 0;
        endPosition = mediaPlayer.getDuration();
        startTime.setText(AppUtils.formatDuration(startPosition));
        stopTime.setText(AppUtils.formatDuration(endPosition));
        seekBar.setMax(endPosition);
        rangeSlider.setMax(endPosition);
        rangeSlider.getThumb(0).setValue(0);
        rangeSlider.getThumb(1).setValue(mediaPlayer.getDuration());

        mediaPlayer.start();
        handler.removeCallbacks(progressRunnable);
        handler.postDelayed(progressRunnable, 100);
        playButton.setImageResource(R.drawable.ic_pause);

        // The loading layout is hidden only once playback has actually started.
        if (progressLayout.getVisibility() == View.VISIBLE && mediaPlayer.isPlaying()) {
            progressLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
        // Pending ticks are removed before release so that ProgressRunnable never touches a
        // released player.
        handler.removeCallbacks(progressRunnable);
        mediaPlayer.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        if (adView != null) {
            adView.pause();
        }
        super.onStop();
        // Playback pauses when the screen stops being visible, and the polling chain then ends on
        // its own.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * Downloads the selected song's media file, cuts it to the trim range with ffmpeg, and returns
     * the result through the application object.
     */
    public class SaveClipTask extends AsyncTask<Void, Void, Void> {
        /**
         * This field shadows the activity's dialog. It is null for each new task, so onPreExecute
         * always builds and shows a fresh dialog.
         */
        ProgressDialog progressDialog;
        // the cut
        File outputFile;
        // the downloaded song
        File downloadFile;
        String[] ffmpegCommand;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(ListSongsActivity.this, R.style.AppCompatAlertDialogStyle);
                progressDialog.setTitle(getString(R.string.please_wait));
                progressDialog.setMessage(getString(R.string.save_music) + "...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            // Preview playback is paused for the length of the save.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Downloads the same media URL that the player streamed, for the song at
                // selectedIndex.
                URL url = new URL(songs.get(selectedIndex).get("media"));
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.connect();
                c.getContentLength();

                // The fixed temp name is reused, so any earlier download is deleted before
                // writing.
                downloadFile = new File(FileUtils.TEMP_DIRECTORY_AUDIO, "temp_online.m4a");
                if (downloadFile.exists()) {
                    FileUtils.deleteFile(downloadFile);
                }
                InputStream input = c.getInputStream();
                OutputStream output = new FileOutputStream(downloadFile.getAbsolutePath());

                // The copy runs in 4 KB chunks and checks for cancellation between chunks.
                byte[] buffer = new byte[4096];
                int len;
                while ((len = input.read(buffer)) != -1) {
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    output.write(buffer, 0, len);
                }
                output.close();
                input.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Nothing to cut: onPostExecute finds no output.
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            outputFile = new File(FileUtils.TEMP_DIRECTORY_AUDIO, "temp.mp3");
            if (outputFile.exists()) {
                FileUtils.deleteFile(outputFile);
            }

            // The range is converted to whole seconds by integer division. For start 12500 and end
            // 47900, this gives -ss 12 and -t 35, since 35400/1000 is 35. Placing -ss before -i
            // seeks the input, and libmp3lame encodes the output as MP3.
            ffmpegCommand = new String[]{
                    FileUtils.getFFmpeg(ListSongsActivity.this),
                    "-ss", (startPosition / 1000) + "",
                    "-t", ((endPosition - startPosition) / 1000) + "",
                    "-i", downloadFile.getAbsolutePath(),
                    "-acodec", "libmp3lame",
                    outputFile.getAbsolutePath()
            };


            Process ffmpeg = null;
            try {
                // The process runs through Runtime.exec. Its error stream is read until Util
                // reports completion, and the finally block destroys the process whatever happens.
                ffmpeg = Runtime.getRuntime().exec(ffmpegCommand);
                while (!Util.isProcessCompleted(ffmpeg)) {
                    // drain the error stream so the process does not block
                    BufferedReader reader = new BufferedReader(new InputStreamReader(ffmpeg.getErrorStream()));
                    while (reader.readLine() != null) {
                    }
                }
            } catch (IOException e) {
                e.toString();
            } finally {
                Util.destroyProcess(ffmpeg);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Only this task's own dialog is dismissed here.
            progressDialog.dismiss();
            if (outputFile == null || !outputFile.exists()) {
                // The song couldn't be downloaded or cut: nothing is chosen and the screen stays.
                Toast.makeText(ListSongsActivity.this, getString(R.string.read_error), Toast.LENGTH_SHORT).show();
                return;
            }
            // On success the cut file's path becomes the application's selected music, and the
            // screen closes.
            MediaItem mediaItem = new MediaItem();
            mediaItem.setFilePath(outputFile.getAbsolutePath());
            MyApplication.getInstance().setSelectedMusic(mediaItem);
            finish();
        }
    }
}
