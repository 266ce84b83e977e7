/*
 * Shows scanned audio files as song rows, filters them by file name and plays a tapped file
 * through the activity. The constructor copies the full list into shownSongs; filter later refills
 * shownSongs from allSongs and redraws. Each bind reads the file's duration from its metadata and
 * colours the row yellow when its path equals the activity's sourcePath. A tap on a different file
 * clears checkedStates, marks the tapped position, calls playSong and records the position as
 * selectedIndex. The activity's clickEnabled flag is turned off by a tap and turned back on 300 ms
 * later.
 */
package com.selnetro.android.adapters;

import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnetro.android.R;
import com.selnetro.android.activity.SongEditScanActivity;
import com.selnetro.android.model.AudioFileItem;

import java.util.LinkedList;
import java.util.Locale;

public class MusicScanAdapter extends RecyclerView.Adapter<MusicScanAdapter.Holder> {

    /**
     * Held by reference; the list passed to the constructor is the one that filter reads from.
     */
    private LinkedList<AudioFileItem> allSongs;
    public LinkedList<AudioFileItem> shownSongs;

    /**
     * Maps a row position to whether it is marked; a tap leaves a single true entry at the tapped
     * position.
     */
    public SparseBooleanArray checkedStates = new SparseBooleanArray();
    public int mSelectedChoice = 0;
    int itemClick = 0;
    SongEditScanActivity activity;

    /**
     * Matches getFileName without regard to case. An empty charText shows every item. Indexes then
     * refer to shownSongs.
     */
    public void filter(String charText) {
        this.shownSongs.clear();
        for (int i = 0; i < this.allSongs.size(); i++) {
            if (this.allSongs.get(i).getFileName().toUpperCase().contains(charText.toUpperCase())) {
                this.shownSongs.add(this.allSongs.get(i));
            }
        }
        notifyDataSetChanged();
    }

    public MusicScanAdapter(SongEditScanActivity activity, LinkedList<AudioFileItem> list) {
        this.allSongs = list;
        this.shownSongs = new LinkedList<>();
        this.shownSongs.addAll(this.allSongs);
        this.activity = activity;
        // The activity's selectedIndex is the position marked as selected at the start.
        this.checkedStates.put(this.activity.selectedIndex, true);
    }

    @Override
    public int getItemCount() {
        return this.shownSongs.size();
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        holder.radioMusicName.setText(this.shownSongs.get(position).getFileName());
        // Starts empty so that a failed lookup shows blank text instead of a stale duration left
        // by a recycled row.
        String duration = "";
        try {
            // Metadata is read again on every bind and on the binding thread, so scrolling reopens
            // each file it brings into view.
            duration = getDuration(this.shownSongs.get(position).getFilePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.musicDuration.setText(duration);
        // The highlight follows the file path, not checkedStates, so the playing file stays yellow
        // after filtering changes positions.
        if (this.shownSongs.get(position).getFilePath().equals(this.activity.sourcePath)) {
            holder.musicDuration.setTextColor(this.activity.getResources().getColor(R.color.yellow));
            holder.radioMusicName.setTextColor(this.activity.getResources().getColor(R.color.yellow));
            holder.ivMusic.setImageResource(R.drawable.ic_music_yellow);
        } else {
            // Both branches set colours and icon, because recycled holders keep the look of their
            // previous row.
            holder.musicDuration.setTextColor(this.activity.getResources().getColor(R.color.white));
            holder.radioMusicName.setTextColor(this.activity.getResources().getColor(R.color.white));
            holder.ivMusic.setImageResource(R.drawable.ic_music);
        }
        holder.radioMusicName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MusicScanAdapter.this.activity.clickEnabled) {
                    MusicScanAdapter.this.activity.clickEnabled = false;
                    // Tapping the file already playing skips this block but still starts the delay
                    // below.
                    if (!MusicScanAdapter.this.shownSongs.get(position).getFilePath().equals(MusicScanAdapter.this.activity.sourcePath)) {
                        MusicScanAdapter.this.checkedStates.clear();
                        MusicScanAdapter.this.resetBoolean();
                        MusicScanAdapter.this.checkedStates.put(position, true);
                        MusicScanAdapter.this.playMusic(position);
                        MusicScanAdapter.this.notifyDataSetChanged();
                        // This is a shownSongs position, so after filtering it may not match the
                        // item's index in allSongs.
                        MusicScanAdapter.this.activity.selectedIndex = position;
                    }
                    // Accept clicks again after a short delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MusicScanAdapter.this.activity.clickEnabled = true;
                        }
                    }, 300);
                }
            }
        });
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets RecyclerView attach the row itself while the row
        // still uses the parent's layout params.
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false));
    }

    public void resetBoolean() {
        for (int i = 0; i < this.checkedStates.size(); i++) {
            this.checkedStates.put(i, false);
        }
    }

    /**
     * Passes a shownSongs position straight to the activity's playSong.
     */
    public void playMusic(int position) {
        this.activity.playSong(position);
    }

    public class Holder extends RecyclerView.ViewHolder {
        public ImageView ivMusic;
        public TextView musicDuration;
        public TextView radioMusicName;

        /**
         * Looks up the three row views once per holder, so binding skips the tree search.
         */
        public Holder(View view) {
            super(view);
            this.radioMusicName = view.findViewById(R.id.radioMusicName);
            this.musicDuration = view.findViewById(R.id.duration_song);
            this.ivMusic = view.findViewById(R.id.iv_music);
        }
    }

    /**
     * Returns mm:ss, or hh:mm:ss from one hour up, built from the file's duration metadata in
     * milliseconds. It returns an empty string below GINGERBREAD_MR1 or after any exception.
     */
    private String getDuration(String url) {
        String duration = "";
        try {
            // Below this API level the retriever is not used and the method returns an empty
            // string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(url);
                // Integer division drops the milliseconds, so 125900 ms becomes 125 seconds. A
                // missing duration makes parseLong throw, and the catch turns that into an empty
                // string.
                long seconds = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
                mediaMetadataRetriever.release();
                // For example, 3725 seconds gives 01:02:05 and 125 seconds gives 02:05. Locale.US
                // keeps ASCII digits whatever the device locale is.
                if (seconds >= 3600) {
                    return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
                } else
                    return String.format(Locale.US, "%02d:%02d", (seconds / 60) % 60, seconds % 60);
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only after an exception, when duration is still empty.
        return duration + "";
    }
}
