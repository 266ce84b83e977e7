/*
 * Tests the two video screens under Robolectric. In VideoPlayActivity it checks the labels,
 * preparing a real four-second file, play and pause, a seek by dragging the bar's thumb, the
 * details dialog, the shared content URI, and deleting back to an empty album. In VideoPlayer it
 * checks that previous and next wrap around a list of three entries, and that the position and
 * video survive a restart and a recreate. It uses VideoAlbumTest's makeVideo and idle.
 */
package com.selnetro.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selnetro.android.activity.VideoAlbumActivity;
import com.selnetro.android.activity.VideoPlayActivity;
import com.selnetro.android.activity.VideoPlayer;
import com.selnetro.android.host.DeviceHost;
import com.selnetro.android.model.HistoryEntry;
import com.selnetro.android.view.MyVideoView;
import com.videolib.libffmpeg.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

import static com.selnetro.android.VideoAlbumTest.idle;
import static com.selnetro.android.VideoAlbumTest.makeVideo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayTest {

    @Before
    public void setUp() {
        DeviceHost.install();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Sends a down, a move and an up event sharing one down time, 50 ms apart, at half the view's
     * height. The view must already be laid out, or the height is 0 and the events land on its top
     * edge.
     */
    private static void drag(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void playsPausesSeeksShowsDetailsSharesAndDeletesBackToTheAlbum() throws Exception {
        File video = makeVideo(FileUtils.getAppDirectory(), "show.mp4", 4, 1_000_000_000L);
        DeviceHost.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
        String path = video.getAbsolutePath();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayActivity.class)
                .putExtra(Intent.EXTRA_TEXT, path);
        VideoPlayActivity screen = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
        // The name label shows the file name without its extension, after the file_name string.
        assertEquals(getString(R.string.file_name) + " show", text(screen.getWindow().getDecorView(), R.id.file_name));
        assertEquals(getString(R.string.file_location) + " " + path, text(screen.getWindow().getDecorView(), R.id.file_path));

        // The device's player prepares the file (its length read by ffprobe).
        MyVideoView videoView = screen.findViewById(R.id.videoView);
        ShadowVideoView player = shadowOf(videoView);
        assertEquals(path, player.getVideoURIString());
        // A MediaPlayer opened on the same file supplies the real length, which is copied into the
        // shadow view. The prepared callback is then called by hand, as the view would call it
        // after preparing.
        MediaPlayer media = new MediaPlayer();
        media.setDataSource(path);
        media.prepare();
        player.setDuration(media.getDuration());
        player.getOnPreparedListener().onPrepared(media);
        SeekBar seekBar = screen.findViewById(R.id.sbVideo);
        // The seek bar counts milliseconds, so a 4 s clip gives a maximum of 4000, and the
        // duration label reads 00:04.
        assertEquals(4000, seekBar.getMax());
        assertEquals("00:04", text(screen.getWindow().getDecorView(), R.id.tvDuration));

        View playPause = screen.findViewById(R.id.ivPlayPause);
        // Play hides the button (INVISIBLE, so the layout keeps its space); tapping the video
        // pauses and shows the button again.
        playPause.performClick();
        idle();
        assertTrue(videoView.isPlaying());
        assertEquals(View.INVISIBLE, playPause.getVisibility());
        screen.findViewById(R.id.videoView).performClick();
        idle();
        assertFalse(videoView.isPlaying());
        assertEquals(View.VISIBLE, playPause.getVisibility());

        // Dragging the seek bar's thumb to its middle seeks there.
        int left = seekBar.getPaddingLeft();
        // The track width excludes both paddings. For example, a bar 300 px wide with 16 px
        // padding on each side has a 268 px track; the thumb moves from 16 to 150, about half of
        // 4000 ms. The 100 ms tolerance absorbs rounding.
        int width = seekBar.getWidth() - left - seekBar.getPaddingRight();
        drag(seekBar, left, left + width / 2f);
        assertEquals(2000, videoView.getCurrentPosition(), 100);

        screen.findViewById(R.id.img_detail_video).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("show", text(details.getWindow().getDecorView(), R.id.tv_file_name));
        assertEquals(path, text(details.getWindow().getDecorView(), R.id.file_path_location));
        // The details dialog shows the duration as mm:ss followed by an s.
        assertEquals("00:04s", text(details.getWindow().getDecorView(), R.id.tv_duration));
        details.dismiss();

        screen.findViewById(R.id.img_share_video).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The chooser's EXTRA_INTENT carries the share intent, and that intent's EXTRA_STREAM is
        // the provider URI. Files in app storage use the external_files path.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.selnetro.android.provider/external_files/"
                + getString(R.string.file_path) + "/show.mp4", shared.toString());

        screen.findViewById(R.id.img_delete_video).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(video.exists());
        // Confirming the delete removes the file, finishes the player and opens the album, which
        // then shows its empty view.
        assertTrue(screen.isFinishing());
        Activity album = DeviceHost.nextActivity();
        assertTrue(album instanceof VideoAlbumActivity);
        idle();
        assertEquals(View.VISIBLE, album.findViewById(R.id.list_empty).getVisibility());
    }

    @Test
    public void videoPlayerWrapsAroundOnPreviousAndNext() {
        // The files are never created; only the paths in the list are compared.
        ArrayList<HistoryEntry> videos = new ArrayList<>();
        for (String name : new String[]{"a.mp4", "b.mp4", "c.mp4"}) {
            HistoryEntry entry = new HistoryEntry();
            entry.setFilePath(new File(FileUtils.getAppDirectory(), name).getAbsolutePath());
            videos.add(entry);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayer.class)
                .putExtra("SER_VIDEO_DATA", videos).putExtra("VIDEO_POS", 0);
        ActivityController<VideoPlayer> activity = Robolectric.buildActivity(VideoPlayer.class, intent).setup();
        VideoPlayer screen = activity.get();
        ShadowVideoView player = shadowOf((android.widget.VideoView) screen.findViewById(R.id.videoPlayer));
        assertEquals(videos.get(0).getFilePath(), player.getVideoPath());

        // The MediaController is reached through a private field. Its previous and next buttons
        // have platform ids, so they are looked up in the android package.
        View controller = ReflectionHelpers.getField(screen, "mediaController");
        View previous = controller.findViewById(screen.getResources().getIdentifier("prev", "id", "android"));
        View next = controller.findViewById(screen.getResources().getIdentifier("next", "id", "android"));
        // From index 0, previous wraps to 2; next from 2 wraps to 0. Two more nexts go 1 then 2,
        // and a final previous returns to 1.
        previous.performClick();
        assertEquals(videos.get(2).getFilePath(), player.getVideoPath());
        next.performClick();
        assertEquals(videos.get(0).getFilePath(), player.getVideoPath());
        next.performClick();
        next.performClick();
        assertEquals(videos.get(2).getFilePath(), player.getVideoPath());
        previous.performClick();
        assertEquals(videos.get(1).getFilePath(), player.getVideoPath());

        // Leaving and coming back keeps the place; turning the device keeps the video too.
        android.widget.VideoView view = screen.findViewById(R.id.videoPlayer);
        view.seekTo(1500);
        // A full stop and restart of the same instance must keep the position seeked to earlier.
        activity.pause().stop().restart().start().resume();
        assertEquals(1500, view.getCurrentPosition());
        // recreate replaces the activity, so the view is fetched again from the new instance; it
        // must show video 1 at 1500 ms.
        view = activity.recreate().get().findViewById(R.id.videoPlayer);
        assertEquals(videos.get(1).getFilePath(), shadowOf(view).getVideoPath());
        assertEquals(1500, view.getCurrentPosition());
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
