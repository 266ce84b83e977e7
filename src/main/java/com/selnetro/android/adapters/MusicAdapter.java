/*
 * Binds a list of media items to song rows, filters them by file name and lets a tap choose a new
 * track in the activity. The constructor copies every item into shownSongs and marks the
 * activity's selectedIndex in checkedStates. filter rebuilds shownSongs from allSongs and redraws.
 * Binding colours a row yellow when its path equals the activity's sourcePath. A tap on a
 * different file marks that position, calls selectTrack and stores the position back in
 * selectedIndex, guarded by the activity's clickEnabled flag.
 */
package com.selnetro.android.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnetro.android.R;
import com.selnetro.android.model.MediaItem;
import com.selnetro.android.activity.SongEditActivity;
import com.selnetro.android.util.AppUtils;

import java.util.ArrayList;

public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.Holder> {

    /**
     * Held by reference, so the list passed to the constructor is the one that filter reads.
     */
    private ArrayList<MediaItem> allSongs;
    /**
     * Filtered copy that feeds getItemCount and binding. Row positions and stored indexes refer to
     * this list, not to allSongs.
     */
    public ArrayList<MediaItem> shownSongs;

    /**
     * Maps a row position to whether it is marked; a tap leaves a single true entry at the tapped
     * position.
     */
    public SparseBooleanArray checkedStates = new SparseBooleanArray();
    public int mSelectedChoice = 0;
    int itemClick = 0;
    SongEditActivity activity;

    /**
     * Keeps names that contain charText, ignoring case: "rock" matches "my_rock.mp3" because both
     * sides are upper-cased to "ROCK" and "MY_ROCK.MP3". An empty charText keeps every item.
     */
    public void filter(String charText) {
        // Clearing first stops repeated calls from stacking matches from earlier queries.
        this.shownSongs.clear();
        for (int i = 0; i < this.allSongs.size(); i++) {
            if (this.allSongs.get(i).getFileName().toUpperCase().contains(charText.toUpperCase())) {
                this.shownSongs.add(this.allSongs.get(i));
            }
        }
        // A full redraw is needed because the positions of all remaining items may have shifted.
        notifyDataSetChanged();
    }

    public MusicAdapter(SongEditActivity activity, ArrayList<MediaItem> list) {
        this.allSongs = list;
        this.shownSongs = new ArrayList<>();
        this.shownSongs.addAll(this.allSongs);
        this.activity = activity;
        // Records the starting choice before any tap, so the activity must set selectedIndex
        // before it builds the adapter.
        this.checkedStates.put(this.activity.selectedIndex, true);
    }

    @Override
    public int getItemCount() {
        return this.shownSongs.size();
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        holder.radioMusicName.setText(this.shownSongs.get(position).getFileName());
        holder.musicDuration.setText(AppUtils.formatDuration((int) this.shownSongs.get(position).getDuration()));
        // The highlight follows the file path, not checkedStates, so the playing file stays yellow
        // whatever filtering does to positions.
        if (this.shownSongs.get(position).getFilePath().equals(this.activity.sourcePath)) {
            holder.musicDuration.setTextColor(this.activity.getResources().getColor(R.color.yellow));
            holder.radioMusicName.setTextColor(this.activity.getResources().getColor(R.color.yellow));
            holder.ivMusic.setImageResource(R.drawable.ic_music_yellow);
        } else {
            // Both branches set colours and icon, because a recycled holder keeps the look of the
            // row it showed last.
            holder.musicDuration.setTextColor(this.activity.getResources().getColor(R.color.white));
            holder.radioMusicName.setTextColor(this.activity.getResources().getColor(R.color.white));
            holder.ivMusic.setImageResource(R.drawable.ic_music);
        }
        // Position in shownSongs at bind time. Filtering calls notifyDataSetChanged, so rows
        // rebind and get fresh indexes.
        holder.radioMusicName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag blocks re-entrant clicks while a track switch is in progress
                if (MusicAdapter.this.activity.clickEnabled) {
                    MusicAdapter.this.activity.clickEnabled = false;
                    // A tap on the row that is already playing only turns the flag off and back
                    // on.
                    if (!MusicAdapter.this.shownSongs.get(position).getFilePath().equals(MusicAdapter.this.activity.sourcePath)) {
                        MusicAdapter.this.checkedStates.clear();
                        MusicAdapter.this.resetBoolean();
                        MusicAdapter.this.checkedStates.put(position, true);
                        MusicAdapter.this.playMusic(position);
                        MusicAdapter.this.notifyDataSetChanged();
                        // This is a shownSongs position, so after filtering it may differ from the
                        // item's place in allSongs.
                        MusicAdapter.this.activity.selectedIndex = position;
                    }
                    // The flag is turned back on in the same call, so it only guards against
                    // re-entry during the synchronous work above.
                    MusicAdapter.this.activity.clickEnabled = true;
                }
            }
        });
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets RecyclerView attach the row itself while the row
        // still gets the parent's layout params.
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false));
    }

    public void resetBoolean() {
        for (int i = 0; i < this.checkedStates.size(); i++) {
            this.checkedStates.put(i, false);
        }
    }

    /**
     * Passes a shownSongs position straight to the activity's selectTrack.
     */
    public void playMusic(int position) {
        this.activity.selectTrack(position);
    }

    public class Holder extends RecyclerView.ViewHolder {
        public ImageView ivMusic;
        public TextView musicDuration;
        public TextView radioMusicName;

        /**
         * Looks up the three row views once per holder, so binding never searches the view tree
         * again.
         */
        public Holder(View view) {
            super(view);
            this.radioMusicName = view.findViewById(R.id.radioMusicName);
            this.musicDuration = view.findViewById(R.id.duration_song);
            this.ivMusic = view.findViewById(R.id.iv_music);
        }
    }
}
