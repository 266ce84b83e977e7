/*
 * Plays a list of HistoryEntry videos passed in the intent, starting at the VIDEO_POS index. The
 * platform MediaController's next and previous buttons step through the list and wrap around at
 * either end. The playback position and list index are written in onSaveInstanceState and read
 * back in setupPlayer. savedPos is also refreshed in onPause, so onResume continues from where
 * playback stopped.
 */
package com.selnetro.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.selnetro.android.R;
import com.selnetro.android.model.HistoryEntry;
import com.selnetro.android.util.AppUtils;

import java.util.ArrayList;

public class VideoPlayer extends AppCompatActivity {
    private VideoView videoView;
    private MediaController mediaController;
    private ArrayList<HistoryEntry> videoList;
    /**
     * currentIndex selects the playing entry, firstIndex is the lower wrap bound (always 0) and
     * totalCount is the list size used as the upper wrap bound.
     */
    private int currentIndex, firstIndex, totalCount;
    private int startPos = 0, savedPos = 0;

    private void findViews() {
        videoView = findViewById(R.id.videoPlayer);
    }

    private void setupPlayer(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            savedPos = savedInstanceState.getInt("pos");
        }
        // Requires extras with a serialized HistoryEntry list and a VIDEO_POS index into it.
        videoList = (ArrayList<HistoryEntry>) getIntent().getExtras().getSerializable("SER_VIDEO_DATA");
        startPos = getIntent().getExtras().getInt("VIDEO_POS");
        // A saved index wins over the intent's start position, so the same entry plays again after
        // the activity is recreated.
        currentIndex = savedInstanceState != null ? savedInstanceState.getInt("index", startPos) : startPos;
        totalCount = videoList.size();
        firstIndex = 0;

        mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        // The MediaController takes the next listener first and the previous listener second.
        mediaController.setPrevNextListeners(new NextListener(), new PreviousListener());

        videoView.setMediaController(mediaController);
        // Needs a non-empty list and an index inside it; otherwise get throws before anything
        // plays.
        videoView.setVideoPath(videoList.get(currentIndex).getFilePath());
        videoView.requestFocus();
        videoView.seekTo(savedPos);
        videoView.start();
    }

    private void setupExtras() {

    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        findViews();
        setupPlayer(savedInstanceState);
        setupExtras();
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the position so onResume can seek back to it after the activity returns to the
        // foreground.
        savedPos = videoView.getCurrentPosition();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // savedPos is the position restored at creation, or the one onPause kept.
        videoView.seekTo(savedPos);
        videoView.start();

        AppUtils.applyKeepScreenOn(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("pos", videoView.getCurrentPosition());
        outState.putInt("index", currentIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        videoView.pause();
    }

    class PreviousListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // At the first entry the index jumps to totalCount before the decrement, so it wraps
            // to the last entry; e.g. with 5 videos, 0 becomes 5 and then 4, while 3 simply
            // becomes 2.
            currentIndex = currentIndex > firstIndex ? currentIndex : totalCount;
            currentIndex--;
            videoView.setVideoPath(videoList.get(currentIndex).getFilePath());
        }
    }

    class NextListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // From the last entry the index wraps to firstIndex; e.g. with 5 videos, 4 goes to 0
            // and 2 goes to 3.
            currentIndex = currentIndex != totalCount - 1 ? currentIndex + 1 : firstIndex;
            videoView.setVideoPath(videoList.get(currentIndex).getFilePath());
        }
    }
}
