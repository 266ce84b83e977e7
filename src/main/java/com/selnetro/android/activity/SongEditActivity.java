package com.selnetro.android.activity;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;

import com.selnetro.android.R;
import com.selnetro.android.adapters.MusicAdapter;
import com.selnetro.android.model.MediaItem;

/**
 * NewSongEditActivity's screen (the device's songs from MediaStore, the player, the start and end
 * thumbs, the ffmpeg cut that becomes the slideshow's music) with the songs shown by MusicAdapter,
 * which the toolbar's search filters.
 */
public class SongEditActivity extends NewSongEditActivity implements SearchView.OnQueryTextListener {
    public String sourcePath = "record";
    private MusicAdapter musicAdapter;
    private MusicListAdapter songSwitch;

    @Override
    void setupRecycler() {
        super.setupRecycler();
        // NewSongEditActivity's own adapter still switches the song; MusicAdapter shows the list.
        RecyclerView list = findViewById(R.id.rvMusicList);
        songSwitch = (MusicListAdapter) list.getAdapter();
        musicAdapter = new MusicAdapter(this, musicList);
        list.setAdapter(musicAdapter);
        sourcePath = musicList.get(selectedIndex).getFilePath();
    }

    public void selectTrack(int position) {
        MediaItem song = musicAdapter.shownSongs.get(position);
        songSwitch.selectSong(musicList.indexOf(song));
        // A song that can't be read leaves the one that plays selected.
        sourcePath = musicList.get(songSwitch.selectedPosition).getFilePath();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_new_song, menu);
        menu.findItem(R.id.menu_reload).setVisible(false);
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String text) {
        if (text != null && musicAdapter != null) {
            musicAdapter.filter(text);
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            seekBar.setVisibility(View.GONE);
        }
        playButton.setImageResource(R.drawable.ic_play);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String text) {
        return true;
    }
}
