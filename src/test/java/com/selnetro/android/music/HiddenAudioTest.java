/*
 * Robolectric tests of the hidden-audio scan screen and the song screen on audio files written
 * under a fresh storage folder from MusicScreens.setUpDevice. Screens share the stored scan
 * results, so later screens in a test see what earlier ones stored. toastAfter resets the last
 * toast and idles until a new one shows, and MusicScreens' helpers create files, settle the looper
 * and cut and save. The first and second tests rely on the order of their steps: each screen is
 * opened against the files and stored results the previous step left.
 */
package com.selnetro.android.music;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.selnetro.android.MyApplication;
import com.selnetro.android.R;
import com.selnetro.android.activity.ScanHideAudioActivity;
import com.selnetro.android.activity.SongEditScanActivity;
import com.selnetro.android.host.DeviceHost;

import io.apptik.widget.MultiSlider;
import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import static com.selnetro.android.music.MusicScreens.assertMusicIsCut;
import static com.selnetro.android.music.MusicScreens.cutAndSave;
import static com.selnetro.android.music.MusicScreens.row;
import static com.selnetro.android.music.MusicScreens.save;
import static com.selnetro.android.music.MusicScreens.settle;
import static com.selnetro.android.music.MusicScreens.tone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class HiddenAudioTest {
    /**
     * The root folder under which each test writes its audio files.
     */
    private File storage;

    @Before
    public void setUp() {
        storage = MusicScreens.setUpDevice();
    }

    private static String toastAfter(Runnable action) {
        // Cleared first so that a toast from an earlier step can't satisfy the wait.
        ShadowToast.reset();
        action.run();
        // Idles the main looper for up to 20 s while the scan's background work posts its result.
        DeviceHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String found(ScanHideAudioActivity activity) {
        // The count text that the scan screen shows when it opens.
        return ((TextView) activity.findViewById(R.id.count_file)).getText().toString();
    }

    @Test
    public void hiddenAudioIsStoredKeptAcrossRestartsDroppedWhenMissingAndReloaded() throws Exception {
        // memo lies in a folder whose name starts with a dot, bell in a folder that gets a
        // .nomedia file, and song in an ordinary folder. The scan is expected to report two files,
        // bell and memo, and not song.
        File memo = tone(new File(storage, ".voice/memo.mp3"), 3, 500);
        File bell = tone(new File(storage, "Ringtones/bell.mp3"), 3, 700);
        File noMedia = new File(storage, "Ringtones/.nomedia");
        assertTrue(noMedia.createNewFile());
        tone(new File(storage, "Music/song.mp3"), 3, 300);

        ScanHideAudioActivity scan = Robolectric.buildActivity(ScanHideAudioActivity.class).setup().get();
        View button = scan.findViewById(R.id.scan_hide_file_audio);
        assertEquals("finish! 2", toastAfter(button::performClick));
        settle();
        RecyclerView list = scan.findViewById(R.id.rvMusicHideList);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("bell.mp3", row(list, 0));
        assertEquals("memo.mp3", row(list, 1));
        // After a scan the scan button is hidden.
        assertEquals(View.INVISIBLE, button.getVisibility());

        // The song screen lists the stored files at once, without a scan of its own.
        ShadowToast.reset();
        SongEditScanActivity songs = Robolectric.buildActivity(SongEditScanActivity.class).setup().get();
        settle();
        // No toast: the screen filled its list from what was stored, without a scan.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((RecyclerView) songs.findViewById(R.id.rvMusicList)).getAdapter().getItemCount());

        // bell is no longer hidden but stays stored while it exists; memo is gone and is dropped.
        assertTrue(noMedia.delete());
        assertTrue(memo.delete());
        // A new scan screen reads what was stored: bell still exists and stays, memo no longer
        // exists and is dropped, leaving 1.
        assertEquals("found 1 files", found(Robolectric.buildActivity(ScanHideAudioActivity.class).setup().get()));

        // Reload forgets what was stored and scans again: nothing hidden is left.
        ScanHideAudioActivity again = Robolectric.buildActivity(ScanHideAudioActivity.class).setup().get();
        // With the .nomedia file gone, the fresh scan finds nothing hidden in Ringtones.
        assertEquals("finish! 0", toastAfter(() -> shadowOf(again).clickMenuItem(R.id.menu_reload)));
        assertEquals("found 0 files", found(Robolectric.buildActivity(ScanHideAudioActivity.class).setup().get()));
        // Reloading forgets stored entries without touching the files on disk.
        assertTrue(bell.isFile());

        // A stored file that can't be read: the song screen says so instead of playing it.
        Files.write(new File(storage, ".voice/broken.mp3").toPath(), new byte[1024]);
        // The scan still counts this file as one of its results.
        assertEquals("finish! 1", toastAfter(() -> shadowOf(again).clickMenuItem(R.id.menu_reload)));
        assertEquals(again.getString(R.string.read_error),
                toastAfter(() -> Robolectric.buildActivity(SongEditScanActivity.class).setup()));
    }

    @Test
    public void aScreenLeftStopsItsScanItsTickAndItsStore() throws Exception {
        tone(new File(storage, ".sounds/tone.mp3"), 3, 440);
        // Left while its scan runs: the scan's end plays nothing, and the store is closed.
        ActivityController<SongEditScanActivity> left = Robolectric.buildActivity(SongEditScanActivity.class).create();
        left.destroy();
        Handler scan = ReflectionHelpers.<Handler>getField(left.get(), "scanHandler");
        // Sleeps instead of idling, so the message with what 2 stays queued on the handler until
        // settle runs it after destroy.
        for (long end = System.currentTimeMillis() + 20000; !scan.hasMessages(2) && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        settle();
        // The queued message ran after destroy and still left no player.
        assertNull(left.get().player);
        assertTrue(ReflectionHelpers.<Realm>getField(left.get(), "realm").isClosed());

        // Left while it plays: its progress tick is gone.
        ActivityController<SongEditScanActivity> played = Robolectric.buildActivity(SongEditScanActivity.class).setup();
        // Waits until playback has started, so the progress tick has been scheduled.
        DeviceHost.waitFor(() -> played.get().player != null, 20000);
        // Takes the screen through the full teardown that leaving it causes.
        played.pause().stop().destroy();
        Handler progress = ReflectionHelpers.<Handler>getField(played.get(), "progressHandler");
        // The progress runnable must be removed from its handler, not just left to run.
        assertFalse(progress.hasCallbacks(ReflectionHelpers.<Runnable>getField(played.get(), "progressRunnable")));
    }

    @Test
    public void scannedSongIsCutAndBecomesTheMusic() throws Exception {
        File tone = tone(new File(storage, ".sounds/tone.mp3"), 6, 440);
        SongEditScanActivity activity = Robolectric.buildActivity(SongEditScanActivity.class).setup().get();
        DeviceHost.waitFor(() -> ((View) activity.findViewById(R.id.rvMusicList)).getVisibility() == View.VISIBLE, 20000);
        settle();
        RecyclerView list = activity.findViewById(R.id.rvMusicList);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("tone.mp3", row(list, 0));
        // The title shown is the file name without its extension.
        assertEquals("tone", ((TextView) activity.findViewById(R.id.title_song)).getText().toString());

        cutAndSave(activity, tone, 0.4f, 2);
        // A saved cut renames the app's audio title with an "Edit_" prefix.
        assertEquals("Edit_tone", MyApplication.getInstance().audioTitle);
    }

    @Test
    public void aCutUnderTwoSecondsIsRefused() throws Exception {
        File tone = tone(new File(storage, ".sounds/short.mp3"), 4, 880);
        SongEditScanActivity activity = Robolectric.buildActivity(SongEditScanActivity.class).setup().get();
        DeviceHost.waitFor(() -> ((View) activity.findViewById(R.id.rvMusicList)).getVisibility() == View.VISIBLE, 20000);
        MultiSlider slider = activity.findViewById(R.id.rangeSeekbar);
        View save = activity.findViewById(R.id.save_file_audio);

        // 1999 is one below the 2000 that the second half of this test accepts.
        slider.getThumb(2).setValue(1999);
        assertEquals(activity.getString(R.string.too_small_error), toastAfter(save::performClick));
        // A refused cut leaves the screen open and sets no background audio.
        assertFalse(activity.isFinishing());
        assertNull(MyApplication.getInstance().getBackgroundAudio());

        // Exactly 2000 passes the length check and is saved.
        slider.getThumb(2).setValue(2000);
        save(activity);
        assertMusicIsCut(tone, 0, 2000);
    }
}
