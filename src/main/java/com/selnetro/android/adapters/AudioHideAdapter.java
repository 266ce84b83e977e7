/*
 * Lists audio files in a RecyclerView, showing each file's name and a duration string read from
 * the file's metadata at bind time. The adapter keeps its own LinkedList, which the constructor
 * and setDataAudio fill by copying the caller's items. Later additions or removals on the caller's
 * list therefore do not show up here. setDataAudio does not notify the RecyclerView, so the caller
 * has to request a refresh after calling it.
 */
package com.selnetro.android.adapters;

import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnetro.android.R;
import com.selnetro.android.activity.ScanHideAudioActivity;
import com.selnetro.android.model.AudioFileItem;

import java.util.LinkedList;
import java.util.Locale;

public class AudioHideAdapter extends RecyclerView.Adapter<AudioHideAdapter.Holder> {
    public SparseBooleanArray checkedStates = new SparseBooleanArray();
    public int mSelectedChoice = 0;
    public LinkedList<AudioFileItem> songs = new LinkedList<>();
    int itemClick = 0;

    public AudioHideAdapter(ScanHideAudioActivity scanHideAudioActivity, LinkedList<AudioFileItem> mSongs) {
        songs.addAll(mSongs);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false));
    }

    public void setDataAudio(LinkedList<AudioFileItem> audioList) {
        // The list object is cleared and refilled in place rather than replaced, so the songs
        // field keeps pointing at the same list.
        songs.clear();
        songs.addAll(audioList);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.radioMusicName.setText(songs.get(position).getFileName());

        // The duration cell is left blank whenever reading the metadata fails.
        String time = "";
        try {
            time = getDuration(songs.get(position).getFilePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.musicDuration.setText(time);
    }

    /**
     * Opens the file with MediaMetadataRetriever and converts the duration key from milliseconds
     * to whole seconds. Any exception, including a parse failure when the key is absent, is
     * caught, and the method then returns an empty string.
     */
    private String getDuration(String path) {
        String time = "";
        try {
            // On devices below GINGERBREAD_MR1 nothing is read, and an empty string is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(path);
                // Integer division truncates the value, so 3,725,400 ms becomes 3725 s.
                long songDuration = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
                mmr.release();
                // The hours field appears only from one hour up. For example, 3725 s gives
                // 3725/3600 = 1, (3725/60)%60 = 2 and 3725%60 = 5, which formats as "01:02:05".
                if (songDuration >= 3600) {
                    time = String.format(Locale.US, "%02d:%02d:%02d", songDuration / 3600,
                            (songDuration / 60) % 60, songDuration % 60);
                } else {
                    // Below one hour the minutes are already under 60. For example, 125 s formats
                    // as "02:05".
                    time = String.format(Locale.US, "%02d:%02d", (songDuration / 60) % 60,
                            songDuration % 60);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }


    /**
     * Holds the row's three views, looked up once per inflated row. onBindViewHolder only writes
     * to the two text views.
     */
    public class Holder extends RecyclerView.ViewHolder {
        public TextView radioMusicName;
        public TextView musicDuration;
        public ImageView ivMusic;

        public Holder(View itemView) {
            super(itemView);
            radioMusicName = itemView.findViewById(R.id.radioMusicName);
            musicDuration = itemView.findViewById(R.id.duration_song);
            ivMusic = itemView.findViewById(R.id.iv_music);
        }

    }
}
