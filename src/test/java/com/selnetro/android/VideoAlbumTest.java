/*
 * Tests the video album screen against real MP4 files made by an external ffmpeg and registered in
 * the media store through DeviceHost.addMedia. The first test covers newest-first order,
 * durations, select mode, each row's options panel, deleting down to the empty view, and the
 * disabled delete item. The second test checks that rows whose file is gone are skipped and that a
 * zero-length video gives an error toast instead of playing. It also lists .mp4 files from an SD
 * card supplied by the SdCard shadow and checks that a card video indexed twice shows up once.
 * openAlbum, idle, row and deleteFirstRow drive the screen; makeVideo and idle are also used by
 * VideoPlayTest.
 */
package com.selnetro.android;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.selnetro.android.activity.VideoAlbumActivity;
import com.selnetro.android.activity.VideoPlayActivity;
import com.selnetro.android.host.DeviceHost;
import com.videolib.libffmpeg.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoAlbumTest {
    private static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    /**
     * The app's video directory, created before each test so that makeVideo can write into it.
     */
    private File folder;

    @Before
    public void setUp() {
        DeviceHost.install();
        folder = FileUtils.getAppDirectory();
        folder.mkdirs();
    }

    /** An MP4 of the given length made by ffmpeg, dated `modified`. */
    static File makeVideo(File dir, String name, int seconds, long modified) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        // Generates a solid blue 64×48 clip of the given number of seconds with libx264,
        // overwriting any existing file (-y). inheritIO shows ffmpeg's errors in the test output.
        // If ffmpeg is not on the path, start throws an IOException.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi",
                "-i", "color=c=blue:s=64x48:d=" + seconds, "-c:v", "libx264", "-preset", "ultrafast",
                "-pix_fmt", "yuv420p", file.getAbsolutePath()).inheritIO().start();
        // A non-zero exit code fails the test before the file is used.
        assertEquals(0, ffmpeg.waitFor());
        // The timestamp is set after encoding, because writing the file sets its modification time
        // to now. The timestamps given by the tests decide the album's order.
        file.setLastModified(modified);
        return file;
    }

    static void idle() {
        // Advances 500 ms of virtual time on the main looper, running any posted or delayed work
        // due in that window, such as list refreshes after a click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static View row(RecyclerView list, int position) {
        // Only rows that are laid out have a view holder; an unlaid position returns null and this
        // throws a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void assertRow(RecyclerView list, int position, String name, String duration) {
        View row = row(list, position);
        // Titles are shown without the extension for media-store rows, and durations as mm:ss, so
        // a 3 s clip reads 00:03.
        assertEquals(name, ((TextView) row.findViewById(R.id.list_item_video_title)).getText().toString());
        assertEquals(duration, ((TextView) row.findViewById(R.id.list_item_video_duration)).getText().toString());
    }

    /** Select mode, the first row picked, the delete confirmed. */
    private static void deleteFirstRow(VideoAlbumActivity album, RecyclerView list) {
        ((Toolbar) album.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_delete, 0);
        // Lets select mode show the selection marks before a row is tapped.
        idle();
        row(list, 0).findViewById(R.id.list_item_video_clicker).performClick();
        album.findViewById(R.id.btn_del_list).performClick();
        // The latest dialog is the delete confirmation opened by the bottom bar's delete button.
        ShadowDialog.getLatestDialog().findViewById(R.id.action_delete).performClick();
        idle();
    }

    private static VideoAlbumActivity openAlbum() {
        VideoAlbumActivity album = Robolectric.buildActivity(VideoAlbumActivity.class).setup().get();
        idle();
        return album;
    }

    @Test
    public void listsTheVideosThenDeletesTheSelectedAndTheLastDownToTheEmptyView() throws Exception {
        File older = makeVideo(folder, "first.mp4", 2, 1_000_000_000L);
        // A larger timestamp than older, so this file is listed first.
        File newer = makeVideo(folder, "second.mp4", 3, 2_000_000_000L);
        DeviceHost.addMedia(VIDEOS, older);
        DeviceHost.addMedia(VIDEOS, newer);

        VideoAlbumActivity album = openAlbum();
        RecyclerView list = album.findViewById(R.id.rvVideoAlbum);
        assertEquals(2, list.getAdapter().getItemCount());
        // Newest first: second.mp4, dated later, is row 0 even though it was added to the media
        // store last.
        assertRow(list, 0, "second", "00:03");
        assertRow(list, 1, "first", "00:02");
        assertEquals(View.GONE, album.findViewById(R.id.list_empty).getVisibility());
        assertEquals(folder.getAbsolutePath(), ((TextView) album.findViewById(R.id.path_location)).getText().toString());

        // Select mode from the toolbar's delete item, left by Cancel: the rows get their options back.
        Toolbar toolbar = album.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        idle();
        View bottom = album.findViewById(R.id.layout_bottom_list);
        assertEquals(View.VISIBLE, bottom.getVisibility());
        // In select mode each row shows its selection mark in place of the more icon.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.img_select).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.ic_more).getVisibility());
        album.findViewById(R.id.btn_cancel_list).performClick();
        idle();
        assertEquals(View.GONE, bottom.getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.img_select).getVisibility());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.ic_more).getVisibility());
        // The more icon opens the row's options; a second tap closes them.
        for (int shown : new int[]{View.VISIBLE, View.GONE}) {
            row(list, 0).findViewById(R.id.ic_more).performClick();
            idle();
            assertEquals(shown, row(list, 0).findViewById(R.id.ll_list_more).getVisibility());
        }
        // Another row's more icon moves the panel there; a tap on the open panel closes it.
        row(list, 0).findViewById(R.id.ic_more).performClick();
        idle();
        row(list, 1).findViewById(R.id.ic_more).performClick();
        idle();
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.ll_list_more).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.ll_list_more).getVisibility());
        row(list, 1).findViewById(R.id.ll_list_more).performClick();
        idle();
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.ll_list_more).getVisibility());

        // Select mode again; pick the newer video and confirm.
        deleteFirstRow(album, list);
        assertFalse(newer.exists());
        assertTrue(older.exists());
        assertEquals(View.GONE, bottom.getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
        assertRow(list, 0, "first", "00:02");

        // The row's own delete, confirmed, empties the album: the empty view, no delete item.
        row(list, 0).findViewById(R.id.img_delete_video).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(older.exists());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, album.findViewById(R.id.list_empty).getVisibility());
        // With no videos left, the toolbar's delete item is disabled, so select mode cannot be
        // entered.
        assertFalse(toolbar.getMenu().findItem(R.id.menu_delete).isEnabled());
    }

    /** The device's storage volumes: the primary one and an SD card. */
    @Implements(className = "android.app.ContextImpl")
    public static class SdCard extends ShadowContextImpl {
        /**
         * Set by the test before the album opens; static because Robolectric creates the shadow
         * instance itself.
         */
        static File root;

        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            // The first entry is the primary volume's normal directory. The second stands for a
            // removable volume under root, from which the album has to reach the card folder the
            // test fills.
            return new File[]{getExternalFilesDir(type), new File(root, "Android/data/com.selnetro.android/files")};
        }
    }

    @Test
    @Config(shadows = SdCard.class)
    public void rowsOfGoneFilesAreSkippedAZeroLengthVideoIsNotPlayedAndSdCardVideosAreListed() throws Exception {
        SdCard.root = RuntimeEnvironment.getTempDirectory().create("sdcard").toFile();
        // Registered in the media store but never written to disk, so the album must leave this
        // row out.
        DeviceHost.addMedia(VIDEOS, new File(folder, "gone.mp4"));
        File zero = makeVideo(folder, "zero.mp4", 1, 1_000_000_000L);
        ContentValues noDuration = new ContentValues();
        noDuration.put("duration", 0);
        // The media store row's duration is overwritten with 0, and the album then shows 00:00 for
        // the file.
        RuntimeEnvironment.getApplication().getContentResolver()
                .update(DeviceHost.addMedia(VIDEOS, zero), noDuration, null, null);
        File playable = makeVideo(folder, "play.mp4", 2, 2_000_000_000L);
        DeviceHost.addMedia(VIDEOS, playable);
        // An SD card: its app folder's .mp4 files are read from disk, nothing else.
        File sdFolder = new File(SdCard.root, getString(R.string.file_path));
        File onCard = makeVideo(sdFolder, "card.mp4", 3, 3_000_000_000L);
        new File(sdFolder, "notes.txt").createNewFile();

        VideoAlbumActivity album = openAlbum();
        RecyclerView list = album.findViewById(R.id.rvVideoAlbum);
        // Three rows: play and zero from the media store, newest first, then the card file. The
        // card file keeps its extension and comes after the store rows despite having the newest
        // date.
        assertEquals(3, list.getAdapter().getItemCount());
        assertRow(list, 0, "play", "00:02");
        assertRow(list, 1, "zero", "00:00");
        assertRow(list, 2, "card.mp4", "00:03");

        row(list, 1).findViewById(R.id.list_item_video_clicker).performClick();
        // Tapping the zero-duration row shows the play_error toast and starts no activity.
        assertEquals(getString(R.string.play_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Shared through the FileProvider from the card too.
        row(list, 2).findViewById(R.id.img_share_video).performClick();
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // A card file is shared through the sd_card path of the provider, followed by the file's
        // canonical path.
        assertEquals("content://com.selnetro.android.provider/sd_card" + onCard.getCanonicalPath(),
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        row(list, 2).findViewById(R.id.list_item_video_clicker).performClick();
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        // The player receives the file's absolute path in EXTRA_TEXT, the same extra VideoPlayTest
        // passes.
        assertEquals(onCard.getAbsolutePath(), play.getStringExtra(Intent.EXTRA_TEXT));

        // Indexed by the media store too, the card's video is listed once; a file without a
        // duration is listed; deleting a video keeps the card's other files listed.
        DeviceHost.addMedia(VIDEOS, onCard);
        // An empty file has no duration but is still listed, which brings the count to four: play,
        // zero, card.mp4 and partial.mp4.
        new File(sdFolder, "partial.mp4").createNewFile();
        album = openAlbum();
        list = album.findViewById(R.id.rvVideoAlbum);
        assertEquals(4, list.getAdapter().getItemCount());
        // Indexed now with the newest date, the card video is row 0, so deleteFirstRow removes
        // onCard and three rows remain.
        deleteFirstRow(album, list);
        assertFalse(onCard.exists());
        assertEquals(3, list.getAdapter().getItemCount());
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
