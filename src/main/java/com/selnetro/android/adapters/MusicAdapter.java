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

/**
 * Track picker over MediaItem rows. The row whose path equals the activity's sourcePath is drawn
 * in yellow, and every other row in white.
 */
public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.Holder> {

    private ArrayList<MediaItem> musicDatas;
    /**
     * Filtered copy that feeds getItemCount and binding. Row positions and stored indexes refer to
     * this list, not to musicDatas.
     */
    public ArrayList<MediaItem> musicDatas2;

    public SparseBooleanArray booleanArray = new SparseBooleanArray();
    public int mSelectedChoice = 0;
    int itemClick = 0;
    SongEditActivity activity;

    /**
     * Rebuilds the shown list from the full list, ignoring case. An empty charText keeps every
     * item, because every string contains "".
     */
    public void filter(String charText) {
        this.musicDatas2.clear();
        for (int i = 0; i < this.musicDatas.size(); i++) {
            if (this.musicDatas.get(i).getFileName().toUpperCase().contains(charText.toUpperCase())) {
                this.musicDatas2.add(this.musicDatas.get(i));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * All items are shown at first, and the activity's selectedIndex starts out marked as
     * selected.
     */
    public MusicAdapter(SongEditActivity a, ArrayList<MediaItem> list) {
        this.musicDatas = list;
        this.musicDatas2 = new ArrayList<>();
        this.musicDatas2.addAll(this.musicDatas);
        this.activity = a;
        this.booleanArray.put(this.activity.selectedIndex, true);
    }

    @Override
    public int getItemCount() {
        return this.musicDatas2.size();
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.radioMusicName.setText(this.musicDatas2.get(position).getFileName());
        holder.musicDuration.setText(AppUtils.formatDuration((int) this.musicDatas2.get(position).getDuration()));
        // Both branches set colour and icon, because a recycled holder would otherwise keep the
        // previous row's look.
        if (this.musicDatas2.get(position).getFilePath().equals(this.activity.sourcePath)) {
            holder.musicDuration.setTextColor(this.activity.getResources().getColor(R.color.yellow));
            holder.radioMusicName.setTextColor(this.activity.getResources().getColor(R.color.yellow));
            holder.ivMusic.setImageResource(R.drawable.ic_music_yellow);
        } else {
            holder.musicDuration.setTextColor(this.activity.getResources().getColor(R.color.white));
            holder.radioMusicName.setTextColor(this.activity.getResources().getColor(R.color.white));
            holder.ivMusic.setImageResource(R.drawable.ic_music);
        }
        // Position in musicDatas2 at bind time. Filtering calls notifyDataSetChanged, so rows
        // rebind and get fresh indexes.
        final int i = position;
        holder.radioMusicName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag blocks re-entrant clicks while a track switch is in progress
                if (MusicAdapter.this.activity.autoPlay) {
                    MusicAdapter.this.activity.autoPlay = false;
                    // Clicking the track that is already the source does nothing.
                    if (!MusicAdapter.this.musicDatas2.get(i).getFilePath().equals(MusicAdapter.this.activity.sourcePath)) {
                        MusicAdapter.this.booleanArray.clear();
                        MusicAdapter.this.resetBoolean();
                        MusicAdapter.this.booleanArray.put(i, true);
                        MusicAdapter.this.playMusic(i);
                        MusicAdapter.this.notifyDataSetChanged();
                        MusicAdapter.this.activity.selectedIndex = i;
                    }
                    // Clicks are enabled again as soon as the switch returns, with no delay.
                    MusicAdapter.this.activity.autoPlay = true;
                }
            }
        });
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false lets RecyclerView attach the row itself while the parent still supplies
        // layout params.
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false));
    }

    public void resetBoolean() {
        for (int i = 0; i < this.booleanArray.size(); i++) {
            this.booleanArray.put(i, false);
        }
    }

    public void playMusic(int position) {
        this.activity.selectTrack(position);
    }

    public class Holder extends RecyclerView.ViewHolder {
        public ImageView ivMusic;
        public TextView musicDuration;
        public TextView radioMusicName;

        public Holder(View view) {
            super(view);
            this.radioMusicName = (TextView) view.findViewById(R.id.radioMusicName);
            this.musicDuration = (TextView) view.findViewById(R.id.duration_song);
            this.ivMusic = (ImageView) view.findViewById(R.id.iv_music);
        }
    }
}
